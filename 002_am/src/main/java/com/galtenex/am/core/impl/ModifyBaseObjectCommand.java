/*
 * Base for commands that create, edit or delete an editable base object, keeping the object's
 * identity and change log in string parameters so the command can be serialized while the live
 * object is transient. setBaseObject writes those parameters, and merge stores an incoming
 * transfer object and raises a flag. On first use, getBaseObject then rebuilds the live object by
 * replaying the change log onto it. The new and deleting flags pick the operation id for
 * authorization and workflow, the audit event type and the lock list, with new checked first.
 * Subclasses supply the three operation ids and build the shared modifiedFieldsEntry through the
 * populate helpers.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.dto.bean.ModifyBaseObjectCmdTO;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.infra.ModifiedField;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.util.ChangeLogUtil;
import com.galtenex.am.util.ModifiedFieldUtil;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an abstract command class for all the modify commands
 *
 */
public abstract class ModifyBaseObjectCommand<E extends IEditableBaseObject> extends AbstractCommand
		implements ICommand.AdminWorkflowSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * Parameter keys written by setBaseObject and read back by the getters below; they keep the
	 * object's identity and state after the transient baseObject field is lost in serialization.
	 */
	public static final String PARAM_isNew = "isNew";
	public static final String PARAM_isDeleting = "isDeleting";
	public static final String PARAM_objectClass = "objectClass";
	public static final String PARAM_uuid = "uuid";
	public static final String PARAM_id = "id";
	public static final String PARAM_baseObjectTO = "baseObjectTO";
	/** This is used to send the change log in JSON */
	public static final String PARAM_changeEntries = "changeEntries";

	/**
	 * Transient, so it is null after deserialization until getBaseObject rebuilds it from the
	 * parameters and toToMerge.
	 */
	protected transient E baseObject;

	/**
	 * Set by merge and cleared by getBaseObject once the rebuild has run; while it is true,
	 * getBaseObjectTO returns the received TO instead of rebuilding.
	 */
	private transient boolean requiresExtraMergingProcessing = false;

	/**
	 * Received in merge; its BaseObjectTO is merged into the rebuilt object and is also the source
	 * of the temporary copy in checkAuthorizationOnRequestCopy.
	 */
	private transient ModifyBaseObjectCmdTO toToMerge;

	/**
	 * Accumulator shared by the populate helpers and by generateModifiedFieldsEntry in subclasses;
	 * unlike baseObject it is not transient.
	 */
	protected ModifiedFieldsEntry modifiedFieldsEntry;

	public ModifyBaseObjectCommand() {
		super();
	}

	/**
	 * Records the object's parameters immediately, so the command is complete without a later
	 * setBaseObject call.
	 */
	public ModifyBaseObjectCommand(E baseObject) {
		super();
		setBaseObject(baseObject);
	}

	/** @see AbstractCommand#initialize() */
	@Override
	protected void initialize() {
		super.initialize();
	}

	/**
	 * Returns OpIdTO which identifies Operation for this Modification command.
	 *
	 * @return OpIdTO which identifies Operation for this Modification command.
	 */
	protected abstract AdminOperationTO.OpIdTO getAuthorizationOpIdForCreate();

	/**
	 * Returns OpIdTO which identifies Operation for this Modification command.
	 *
	 * @return OpIdTO which identifies Operation for this Modification command.
	 */
	protected abstract AdminOperationTO.OpIdTO getAuthorizationOpIdForEdit();

	/**
	 * Returns OpIdTO which identifies Operation for this Modification command.
	 *
	 * @return OpIdTO which identifies Operation for this Modification command.
	 */
	protected abstract AdminOperationTO.OpIdTO getAuthorizationOpIdForDelete();

	/**
	 * In the group command this resets modifiedFieldsEntry and then calls the three populate
	 * helpers, which write into it.
	 */
	public abstract ModifiedFieldsEntry generateModifiedFieldsEntry() throws BaseRuntimeException,
			JSONException, BaseException;

	/** @see ICommand#execute(ISession) */
	@Override
	public CommandResult execute(final ISession session) throws BaseException {
		CommandResult result = new CommandResult();
		// May trigger the lazy rebuild if this command was produced by merge.
		final IEditableBaseObject baseObject = getBaseObject();
		// Check for duplicates
		Preconditions.ensureNoDuplicateBaseObject(baseObject);
		// The audit event is added before the object is passed on for saving, so it is already
		// marked successful at that point.
		result = setEventToResult(session, result);
		us.save(session, baseObject, null);
		return result;
	}

	/**
	 * Chooses Add, Delete or Modify from the parameters; a command flagged both new and deleting
	 * reports Add.
	 */
	protected CommandResult setEventToResult(ISession session, CommandResult result) {
		// Do NOT generate any audit event for server session
		if (session == serverContext.getServerSession()) {
			return result;
		}
		EnumConstant.EventTypeTO eventType;
		if (isNewBaseObject()) {
			eventType = EnumConstant.EventType.Modification.Add;
		} else if (isDeletingBaseObject()) {
			eventType = EnumConstant.EventType.Modification.Delete;
		} else {
			eventType = EnumConstant.EventType.Modification.Modify;
		}
		// The session is wrapped as a one-element list, and the event is created already marked
		// SUCCESSFUL.
		result.addEventToReport(new Event(null, EnumConstant.EventCategoryTO.Modification, eventType, null, getBaseObject(), null, TypeUtil.listSingleValue(session)).setResult(EventResult.SUCCESSFUL));

		return result;
	}

	public ModifyBaseObjectCommand<E> setBaseObject(E baseObject) {
		this.baseObject = baseObject;
		// Store the base object's attributes as command parameters, which can be serialized.
		// A null base object clears them
		if (baseObject != null) {
			// Stored as the enum name so that getObjectClass can turn it back with valueOf.
			setParameter(PARAM_objectClass, baseObject.getObjectClass().name());
			setParameter(PARAM_uuid, baseObject.getUUID());
			setParameter(PARAM_isNew, Boolean.valueOf(baseObject.isNew()));
			setParameter(PARAM_isDeleting, Boolean.valueOf(baseObject.isDeleting()));
			setParameter(PARAM_id, baseObject.getId());

			// Set the change log
			List<ChangeEntry> changes = ((BaseObject) baseObject).getChanges();
			JSONArray json = ChangeLogUtil.toJSONArray(changes);
			// When no JSON array is produced, any change-entry parameter set earlier is left as it
			// was.
			if (json != null) {
				setParameter(PARAM_changeEntries, json.toString());
			}
		} else {
			// The casts select the String and Boolean overloads of setParameter for a null value.
			setParameter(PARAM_objectClass, (String) null);
			setParameter(PARAM_uuid, (String) null);
			setParameter(PARAM_id, (String) null);
			setParameter(PARAM_isNew, (Boolean) null);
			setParameter(PARAM_isDeleting, (Boolean) null);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	protected E getBaseObject() {
		// Rebuilds at most once, and only after merge and while no object is held; otherwise the
		// cached field is returned.
		if (requiresExtraMergingProcessing && baseObject == null) {
			Map<String, Object> mergingMap = new HashMap<>();

			// Change entries
			String changeEntriesString = getParameterAsString(PARAM_changeEntries);
			// Each element of the JSON array becomes a ChangeEntry, and the resulting list is
			// handed to merge under the key "changeEntries".
			if (changeEntriesString != null) {
				List<ChangeEntry> changeEntries = new ArrayList<>();
				try {
					JSONArray jsonArray = new JSONArray(changeEntriesString);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						ChangeEntry entry = new ChangeEntry(json);
						changeEntries.add(entry);
					}
				} catch (JSONException e) {
					// The detailed message calls getObjectClass, which throws for a missing or
					// unknown class name, so a plain message is used as a fallback.
					UpdateException e2;
					try {
						e2 = new UpdateException.OtherReasons(
								"Failed to get changes for BaseObject: " + getObjectClass() + ": " + getBaseObjectID() + " (" + getBaseObjectUUID() + ")", e);
					} catch (Exception e3) {
						e2 = new UpdateException.OtherReasons("Failed to get changes for BaseObject", e);
					}
					throw e2;
				}
				mergingMap.put("changeEntries", changeEntries);
			}

			// A new object is stamped with the UUID recorded in the parameters, so the rebuilt
			// object keeps the identity it had before serialization.
			if (isNewBaseObject()) {
				baseObject = (E) us.create(serverContext.getServerSession(), getObjectClass(), null);
				((BaseObject) baseObject).setUUID(getBaseObjectUUID());
			} else {
				IBaseObject u = qs.getObjectByUUID(serverContext.getServerSession(), getBaseObjectUUID(), null);
				baseObject = (E) us.edit(serverContext.getServerSession(), u, null);
			}
			// The stored TO and the replayed change entries are merged in, so the object carries
			// both the current values and the change history.
			if (baseObject != null) {
				baseObject.merge(toToMerge.getBaseObject(), null, mergingMap);
			}
			// Cleared so later calls return the cached object and getBaseObjectTO switches to
			// toBaseObjectTO.
			requiresExtraMergingProcessing = false;
		}

		return baseObject;
	}

	/**
	 * Enum.valueOf throws NullPointerException when the parameter is absent and
	 * IllegalArgumentException for an unknown name.
	 */
	protected EnumConstant.ObjectClass getObjectClass() {
		String string = getParameterAsString(PARAM_objectClass);
		return EnumConstant.ObjectClass.valueOf(string);
	}

	protected String getBaseObjectUUID() {
		return getParameterAsString(PARAM_uuid);
	}

	public String getBaseObjectID() {
		return getParameterAsString(PARAM_id);
	}

	/**
	 * Defaults to false when the parameter is absent, for example after setBaseObject(null).
	 */
	protected boolean isDeletingBaseObject() {
		return getParameterAsBoolean(PARAM_isDeleting, false);
	}

	protected boolean isNewBaseObject() {
		return getParameterAsBoolean(PARAM_isNew, false);
	}

	/**
	 * Get the {@link BaseObjectTO} instance of the base object.
	 * 
	 * @return {@link BaseObjectTO}
	 */
	protected BaseObjectTO getBaseObjectTO() {
		// While a merge is pending, this returns the received TO, which avoids the rebuild that
		// getBaseObject would trigger.
		if (requiresExtraMergingProcessing) {
			return toToMerge.getBaseObject();
		} else {
			return getBaseObject().toBaseObjectTO();
		}
	}

	/**
	 * @see IAuthorizable#checkAuthorization(ISession)
	 */
	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		// Same precedence as setEventToResult: create is checked before delete, and edit is the
		// fallback.
		IBaseObject baseObject = getBaseObject();
		if (isNewBaseObject()) { // For create
			return as.authorize(session, getAuthorizationOpIdForCreate(), baseObject, baseObject.getObjectClass(), null);
		} else if (isDeletingBaseObject()) { // For delete
			return as.authorize(session, getAuthorizationOpIdForDelete(), baseObject, baseObject.getObjectClass(), null);
		} else {
			return as.authorize(session, getAuthorizationOpIdForEdit(), baseObject, baseObject.getObjectClass(), null);
		}
	}

	/** @see IAuthorizable#checkAuthorizationOnRequestCopy(ISession) */
	@Override
	public IAuthorizationResult checkAuthorizationOnRequestCopy(ISession session) {
		// Authorizes a temporary object built from the received TO rather than the rebuilt one;
		// merge receives "isNew.check" set to false.
		BaseObjectTO bto = toToMerge.getBaseObject();
		Map<String, String> params = new HashMap<>();
		params.put("isNew.check", Boolean.FALSE.toString());
		IEditableBaseObject ebo = (IEditableBaseObject) GenericRepository.getInstance().create(serverContext.getServerSession(), bto.getObjectClass(), bto.getHandlerClass(),
				bto.getFirstAttrTemplateId(), null);
		ebo.merge(bto, params, null);

		if (isNewBaseObject()) {
			return as.authorize(session, getAuthorizationOpIdForCreate(), ebo, ebo.getObjectClass(), null);
		} else if (isDeletingBaseObject()) {
			return as.authorize(session, getAuthorizationOpIdForDelete(), ebo, ebo.getObjectClass(), null);
		} else {
			return as.authorize(session, getAuthorizationOpIdForEdit(), ebo, ebo.getObjectClass(), null);
		}
	}

	/**
	 * @see AdminWorkflowSupport#getBaseObjectUUIDsToLock()
	 */
	@Override
	public Collection<String> getBaseObjectUUIDsToLock() {
		// Only existing objects are locked, since a new object has no stored copy to protect.
		if (isNewBaseObject()) { // For creating new one, there is no need to lock.
			return Collections.emptyList();
		} else { // For editing/deleting, lock the BaseObject
			return Arrays.asList(getBaseObjectUUID());
		}
	}

	/**
	 * This command stores TO into the member variable so that it can merge the values into the
	 * {@link BaseObject} instance when the base object is first requested.
	 */
	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
		// Rejects any other TO type before touching state, so the flag is never set without a
		// usable toToMerge.
		if (!(to instanceof ModifyBaseObjectCmdTO)) {
			throw new IllegalArgumentException("TO must be an instance of " + ModifyBaseObjectCmdTO.class.getName() + ", to=" + to);
		}
		super.merge(to, params, cachedObjects);
		requiresExtraMergingProcessing = true; // Set the merging flag
		this.toToMerge = (ModifyBaseObjectCmdTO) to;
	}

	/**
	 * Change entries are read only for User and Group; for any other class a null list is passed
	 * to ModifiedFieldUtil.
	 */
	protected List<ModifiedFieldTO> populateChangeEntryModifiedFields(EnumConstant.ObjectClass objectClass) throws BaseRuntimeException, JSONException, BaseException {
		// Created on demand, so this helper can run even if generateModifiedFieldsEntry has not
		// reset the field.
		if (modifiedFieldsEntry == null) {
			modifiedFieldsEntry = new ModifiedFieldsEntry();
		}

		List<ChangeEntry> changeEntries = null;

		// Get the changes to be audited based on whether User or Group Modification
		if (objectClass.equals(EnumConstant.ObjectClass.User)) {
			User user = (User) getBaseObject();
			changeEntries = user.getChanges();
		} else if (objectClass.equals(EnumConstant.ObjectClass.Group)) {
			Group user = (Group) getBaseObject();
			changeEntries = user.getChanges();
		}

		// Use the business logic in ModifiedFieldUtil for generating the list of ModifiedFieldTO(s) 
		ModifiedFieldUtil modifiedFieldUtil = new ModifiedFieldUtil(changeEntries, "User", "en_US", false);

		// Store the list of ModifiedFieldTO into the ModifiedFieldsEntry
		modifiedFieldsEntry.addChangeEntriesFieldTOs(modifiedFieldUtil.getModifiedFields());

		// The result is delivered only through modifiedFieldsEntry; callers get null.
		return null;
	}

	/**
	 * Needs modifiedFieldsEntry to be non-null before the call. Added, modified and removed
	 * privileges are filed under the tags a_ar, m_ar and d_ar, each keyed by the role id.
	 */
	protected void populateAdminPrivModifiedFields() {
		Principal principal = ((Principal) getBaseObject());

		for (Map.Entry<String, IPrincipal.IPrivilege> i : principal.getAddedPrivileges().entrySet()) {
			modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields("a_ar", i.getValue().getRole().getId(), ModifiedField.toModifiedFields(((Principal.Privilege) i.getValue()).getModifiedFields()));
		}

		for (Map.Entry<String, IPrincipal.IPrivilege> i : principal.getModifiedPrivileges().entrySet()) {
			modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields("m_ar", i.getValue().getRole().getId(), ModifiedField.toModifiedFields(((Principal.Privilege) i.getValue()).getModifiedFields()));
		}

		for (Map.Entry<String, IPrincipal.IPrivilege> i : principal.getRemovedPrivileges().entrySet()) {
			modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields("d_ar", i.getValue().getRole().getId(), ModifiedField.toModifiedFields(((Principal.Privilege) i.getValue()).getModifiedFields()));
		}
	}

	/**
	 * Needs modifiedFieldsEntry to be non-null before the call. Application privileges are filed
	 * under a_ap, m_ap and d_ap, each keyed by the role in fld_Role.
	 */
	protected void populateAppPrivModifiedFields() {
		Principal principal = ((Principal) getBaseObject());

		for (Map.Entry<String, PrivilegeTO> i : principal.getAddedApplicationPrivileges().entrySet()) {
			modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields("a_ap", i.getValue().fld_Role, ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
		}

		for (Map.Entry<String, PrivilegeTO> i : principal.getModifiedApplicationPrivileges().entrySet()) {
			modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields("m_ap", i.getValue().fld_Role, ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
		}

		for (Map.Entry<String, PrivilegeTO> i : principal.getRemovedApplicationPrivileges().entrySet()) {
			modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields("d_ap", i.getValue().fld_Role, ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
		}
	}

	/**
	 * @see ICommand#toTO()
	 * @see ModifyBaseObjectCommand#merge(ITransferObject, Map, Map)
	 */
	@Override
	public ITransferObject toTO() {
		// Wraps the generic command TO together with the object's TO; merge accepts this same
		// ModifyBaseObjectCmdTO type when it rebuilds the command.
		CommandTO cto = (CommandTO) super.toTO();
		return new ModifyBaseObjectCmdTO(cto, getBaseObjectTO());
	}

	/**
	 * @see com.galtenex.am.core.ICommand.AdminWorkflowSupport#getWorkflowAction()
	 */
	@Override
	public String getWorkflowAction() {
		// Uses the same new-before-deleting precedence as authorization and auditing.
		if (isNewBaseObject()) {
			return AdminOperationTO.ActionTO.Create.name();
		} else if (isDeletingBaseObject()) {
			return AdminOperationTO.ActionTO.Delete.name();
		} else {
			return AdminOperationTO.ActionTO.Edit.name();
		}
	}

	/**
	 * @see com.galtenex.am.core.ICommand.AdminWorkflowSupport#getWorkflowType()
	 */
	@Override
	public String getWorkflowType() {
		// The workflow type is the object class's enum name, and getWorkflowContent returns the
		// object id.
		return getObjectClass().name();
	}

	/**
	 * @see com.galtenex.am.core.ICommand.AdminWorkflowSupport#getWorkflowContent()
	 */
	@Override
	public String getWorkflowContent() {
		return getBaseObjectID();
	}

	/**
	 * Evaluates the rules for one object class and action, both taken from the operation id chosen
	 * by the flags; the group command overrides this method to add the Assign action on Right when
	 * privileges are added.
	 */
	@Override
	public String evaluateWorkflowType(ISession session) {
		AdminOperationTO.OpIdTO opId;
		if (isNewBaseObject()) {
			opId = getAuthorizationOpIdForCreate();
		} else if (isDeletingBaseObject()) {
			opId = getAuthorizationOpIdForDelete();
		} else {
			opId = getAuthorizationOpIdForEdit();
		}
		return serverContext.getWorkflowService().evaluateWorkflowRules(session, getBaseObject(), opId.getObjectClass(), opId.getActionTO(), null);
	}
}
