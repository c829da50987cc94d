package com.galtenex.am.core.impl;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ModifyGroupCommand extends ModifyBaseObjectCommand<IEditableGroup> implements IValidator {
	private static final long serialVersionUID = 1L;

	/** @see ModifyBaseObjectCommand#ModifyBaseObjectCommand() */
	public ModifyGroupCommand() {
		super();
	}

	/** @see ModifyBaseObjectCommand#ModifyBaseObjectCommand(IEditableBaseObject) */
	public ModifyGroupCommand(IEditableGroup group) {
		super();
		setGroup(group);
	}

	/**
	 * @throws DataValidationException especially when it is for deleting the built-in initial admin group
	 * @see com.galtenex.am.core.impl.ModifyBaseObjectCommand#execute(com.galtenex.am.core.ISession)
	 */
	@Override
	public CommandResult execute(ISession session) throws BaseException {
		IEditableBaseObject baseObject = getBaseObject();
		// The guard applies only to a group with id "InitialAdminGroup" that has no parent and a
		// UUID that is not external, so a nested or external group with that id can still be
		// deleted.
		if (isDeletingBaseObject() && EnumConstant.ObjectClass.Group.equals(baseObject.getObjectClass()) && "InitialAdminGroup".equals(baseObject.getId())
				&& TypeUtil.stringEmpty(baseObject.getParentUUID(), true) && !UUIDUtil.isExternal(baseObject.getUUID())) {
			throw new DataValidationException("Initial admin group cannot be deleted, group=" + baseObject);
		}
		CommandResult rs = super.execute(session);
		// This runs only after the superclass save has returned without an exception, so a failed
		// save leaves the consent relation in place.
		if (baseObject.isDeleting()) { // Delete the User Consent Management relation
			deleteUCMRelation(baseObject.getUUID());
		}
		return rs;
	}

	/**
	 * Override the base class implementation so that we can add more events.
	 *
	 * @see com.galtenex.am.core.impl.ModifyBaseObjectCommand#setEventToResult(com.galtenex.am.core.ISession,
	 *      com.galtenex.am.core.CommandResult)
	 */
	@Override
	protected CommandResult setEventToResult(ISession session, CommandResult result) {
		// Do NOT generate any audit event for server session
		if (session == serverContext.getServerSession()) {
			return result;
		}
		IEditableBaseObject baseObject = getBaseObject();
		// Add privilege events
		result = AuditUtil.auditPrivileges(session, result, baseObject);
		// Add ESSO entitlement events
		result = AuditUtil.auditESSOEntitlements(session, result, baseObject);
		// Add application privilege events
		result = AuditUtil.auditAppPrivileges(session, result, baseObject);
		return result;
	}

	/**
	 * Override the base class implementation so that we can check User Group Delegation Authorization
	 *
	 * @see com.galtenex.am.core.impl.ModifyBaseObjectCommand#checkAuthorization(com.galtenex.am.core.ISession)
	 */
	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		// Superclass Authorization
		IAuthorizationResult result = super.checkAuthorization(session);
		// User Group Delegation Authorization
		return as.checkUserGroupDelegationAuthorization(session, (Principal) getBaseObject(), (AuthorizationResult) result);
	}

	public ModifyGroupCommand setGroup(IEditableGroup group) {
		super.setBaseObject(group);
		return this;
	}

	@Override
	protected AdminOperationTO.OpIdTO getAuthorizationOpIdForCreate() {
		return AdminOperationTO.OpIdTO.Create_Group;
	}

	@Override
	protected AdminOperationTO.OpIdTO getAuthorizationOpIdForDelete() {
		return AdminOperationTO.OpIdTO.Delete_Group;
	}

	/**
	 * @see com.galtenex.am.core.impl.ModifyBaseObjectCommand#getAuthorizationOpIdForEdit()
	 */
	@Override
	protected AdminOperationTO.OpIdTO getAuthorizationOpIdForEdit() {
		return AdminOperationTO.OpIdTO.Edit_Group;
	}

	/** @see ModifyBaseObjectCommand#evaluateWorkflowType(ISession) */
	@Override
	public String evaluateWorkflowType(ISession session) {
		Group grp = (Group) getBaseObject();
		List<EnumConstant.ObjectClass> resourceClasses = new ArrayList<>();
		List<AdminOperationTO.ActionTO> resourceOperations = new ArrayList<>();
		// Added privileges also need approval as an Assign on Right objects, except when the group
		// is being deleted.
		if (!grp.isDeleting() && !grp.getAddedPrivileges().isEmpty()) { // for "Assign" operation on the "Right" objects
			resourceClasses.add(EnumConstant.ObjectClass.Right);
			resourceOperations.add(AdminOperationTO.ActionTO.Assign);
		}
		AdminOperationTO.OpIdTO opId;
		if (isNewBaseObject()) {
			opId = getAuthorizationOpIdForCreate();
		} else if (isDeletingBaseObject()) {
			opId = getAuthorizationOpIdForDelete();
		} else {
			opId = getAuthorizationOpIdForEdit();
		}
		// The group's own operation is always added last, after any Assign entry, so the two lists
		// stay aligned index by index.
		resourceClasses.add(opId.getObjectClass());
		resourceOperations.add(opId.getActionTO());
		return serverContext.getWorkflowService().evaluateWorkflowRules(session, grp, resourceClasses, resourceOperations, null);
	}

	/** Delete the User Consent Management relation */
	private void deleteUCMRelation(String groupUUID) {
		serverContext.getUCMService().deleteUserFromUCMRelation(groupUUID);
	}

	/**
	 * Returns the modified field entry for the underlying base object
	 *
	 * @return The modified field entry for the underlying base object
	 * @throws BaseRuntimeException
	 * @throws BaseException
	 * @throws JSONException
	 */
	@Override
	public ModifiedFieldsEntry generateModifiedFieldsEntry() throws BaseRuntimeException, JSONException, BaseException {
		// A fresh entry on every call, so repeated calls do not pile up fields; the privilege
		// helpers need it to exist before they run.
		modifiedFieldsEntry = new ModifiedFieldsEntry();

		populateAdminPrivModifiedFields();
		populateAppPrivModifiedFields();
		populateChangeEntryModifiedFields(EnumConstant.ObjectClass.Group);

		return modifiedFieldsEntry;
	}

	/**
	 * @see com.galtenex.am.core.IValidator#validate()
	 */
	@Override
	public void validate() {
		// Group validation reuses the static user-command validator on this group.
		ModifyUserCommand.validate(this.serverContext, getBaseObject());
	}
}
