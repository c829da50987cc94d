/*
 * Captures the attribute sets and removals made on an in-memory token and applies them later, as
 * one batch, to the stored token. setToken reduces the token's change list to two JSON parameters,
 * attrsToSet and attrsToRemove, and also stores identifying fields and a reduced snapshot. execute
 * rebuilds the transient maps from those parameters, reloads the token, replays the sets and then
 * the removals, reports a Modify event, and saves the token. Because the transient fields are
 * empty after deserialization, the parameters are the lasting record of the change.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.CmdTokenTO;
import com.galtenex.am.dto.bean.CommandTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.ChangeEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This command modifies attributes of an existing token in one batch.
 * Workflow is also supported for this command.
 */
public class CmdModifyTokenAttrs extends AbstractCommand {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager
			.getLogger(CmdModifyTokenAttrs.class);

	public static final String PARAM_simpleTokenTO = "simpleTokenTO";

	public static final String PARAM_tokenUUID = "tokenUUID";

	public static final String PARAM_tokenId = "tokenId";

	public static final String PARAM_tokenName = "tokenName";

	public static final String PARAM_tokenSerial = "tokenSerial";

	public static final String PARAM_tokenVendor = "tokenVendor";

	public static final String PARAM_tokenModel = "tokenModel";

	public static final String PARAM_attrsToSet = "attrsToSet";

	public static final String PARAM_attrsToRemove = "attrsToRemove";

	/* serialized */
	public String getTokenUUID() {
		return getParameterAsString(PARAM_tokenUUID);
	}

	/* non-serialized caching fields */
	private transient Map<String, AttributeTO> attrsToSet;

	private transient Set<String> attrsToRemove;

	private transient Token token;

	private static TokenRepository repository = new TokenRepository();

	/**
	 * Loads only when nothing is cached or forceReload is true. withProperties matters only for a
	 * load, so a token already cached is returned whatever was asked for.
	 */
	private Token getToken(ISession session, boolean withProperties,
			boolean forceReload) {
		if (this.token == null || forceReload) {
			this.token = repository.findTokenByUUID(session,
					getTokenUUID(), withProperties,
					getParameterAsMap("params"));
		}
		return this.token;
	}

	public void setToken(IToken token) {
		// The token must be an IEditableBaseObject, or the cast fails. New tokens and tokens being
		// deleted are rejected.
		if (((IEditableBaseObject) token).isNew()
				|| ((IEditableBaseObject) token).isDeleting()) {
			throw new UpdateException.OtherReasons(
					"Token creation and deletion should not use "
							+ getClass().getSimpleName() + " command");
		} else {
			// Besides the reduced snapshot, id, name, serial, vendor and model are stored as
			// separate parameters, and getWorkflowContent later reads tokenId without loading the
			// token.
			TokenTO tokenTO = token.toTokenTO();
			tokenTO.setStatusHistories(new ArrayList<>(0));
			tokenTO.setProperties(new ArrayList<>(0));
			setParameter(PARAM_simpleTokenTO, JSONSerializer
					.toJSONObject(tokenTO).toString());
			setParameter(PARAM_tokenUUID, token.getUUID());
			setParameter(PARAM_tokenId, token.getId());
			setParameter(PARAM_tokenName, token.getName());
			setParameter(PARAM_tokenSerial, token.getSerialNum());
			setParameter(PARAM_tokenVendor, token.getVendor());
			setParameter(PARAM_tokenModel, token.getModel());
			// Needs the token that still holds its unsaved change list, since that list defines
			// the batch.
			this.setModifiedAttributes(token);
		}
	}

	protected TokenTO getSimpleTokenTO() {
		String string = getParameterAsString(PARAM_simpleTokenTO);
		if (string != null) {
			try {
				return JSONSerializer.toObject(new JSONObject(string),
						TokenTO.class);
			} catch (JSONException e) {
				log.error(
						"Failed to deserialize string value to JSON, msg="
								+ e.getMessage() + ", jsonString=" + string, e);
				throw new SystemException.JavaRuntimeException(
						"Failed to deserialize string value to JSON, msg="
								+ e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Each setAttribute or removeAttribute entry is classified by whether the attribute exists on
	 * the token's current TO. Example: set "a", remove "a", then set "b" twice gives attrsToRemove
	 * {a} and attrsToSet {b: current value}. A name can never appear in both collections.
	 */
	private void setModifiedAttributes(IToken tk) {
		TokenTO to = tk.toTokenTO();
		List<ChangeEntry> changes = ((BaseObject) tk).getChanges();

		// reduce the changes into the last change for each property;
		this.attrsToSet = new HashMap<String, AttributeTO>();
		this.attrsToRemove = new HashSet<String>();
		for (ChangeEntry change : changes) {
			if (ChangeEntry.ChangeAction.BaseObject.setAttribute.equals(change.getAction())
					|| ChangeEntry.ChangeAction.BaseObject.removeAttribute.equals(change
							.getAction())) {
				String attrName = change.getPropertyName();
				AttributeTO attr = to.getAttribute(attrName);
				if (attr != null) {
					// The first occurrence is enough, because the value always comes from the
					// final TO and never from the change entry.
					if (!this.attrsToSet.containsKey(attrName)) {
						this.attrsToSet.put(attrName, attr);
					}
				} else {
					this.attrsToRemove.add(attrName);
				}
			}
		}

		// Written to parameters so that they outlive the transient fields.
		setParameter(PARAM_attrsToSet, JSONSerializer.toJSONObject(attrsToSet)
				.toString());
		setParameter(PARAM_attrsToRemove, JSONSerializer.toJSONObject(
				attrsToRemove).toString());
	}

	@SuppressWarnings("unchecked")
	private void unmarshallAttrs() {
		try {
			if (this.attrsToSet == null) {
				String jsonString = getParameterAsString(PARAM_attrsToSet);
				if (jsonString != null) {
					// Deserialized as a raw HashMap and HashSet, which is why the unchecked
					// warning is suppressed.
					attrsToSet = JSONSerializer.toObject(
							new JSONObject(jsonString), HashMap.class);
				}
			}
			if (this.attrsToRemove == null) {
				String jsonString = getParameterAsString(PARAM_attrsToRemove);
				if (jsonString != null) {
					attrsToRemove = JSONSerializer.toObject(new JSONObject(
							jsonString), HashSet.class);
				}
			}
		} catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to unmarshall data", e);
		}
	}

	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		// Checks the Edit_Token operation against the cached token, or against one loaded without
		// properties and then cached.
		return as.authorize(session, AdminOperationTO.OpIdTO.Edit_Token, //
				this.token != null ? this.token : getToken(session, false,
						false), //
				EnumConstant.ObjectClass.Token, null);
	}

	@Override
	public String evaluateWorkflowType(ISession session) {
		return serverContext.getWorkflowService().evaluateWorkflowRules(
				session,
				getToken(session, false, false),
				AdminOperationTO.OpIdTO.Edit_Token.getObjectClass(),
				AdminOperationTO.OpIdTO.Edit_Token.getActionTO(), null);
	}

	@Override
	public CommandResult execute(ISession session) throws BaseException {
		this.unmarshallAttrs();
		// forceReload replaces any token cached by authorization or workflow evaluation, so the
		// batch is applied to a fresh load.
		Token token = getToken(session, false, true);
		// Sets run before removals, and the two name collections are disjoint, so their order does
		// not change the outcome.
		for (AttributeTO attr : attrsToSet.values()) {
			token.setAttribute(attr.getName(), attr.getObjectValue(),
					attr.getDataType(), attr.getEncryptionFlag());
		}
		for (String attrName : attrsToRemove) {
			token.removeAttribute(attrName);
		}
		// The Modify event is added to the result before saving, attributed to the session's
		// authenticated user.
		TokenEvent te = new TokenEvent();
		te.newEventForToken(session, Arrays.asList(session));
		te.setBaseEventInfo(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Modify,
				token, session.getAuthenticatedUser(),
				EventResult.SUCCESSFUL);

		CommandResult cr = new CommandResult();
		IResponse res = te.toEventResponseData(null);
		cr.addEventToReport(te.toEvent(res));

		// Saved after the event is assembled; the false argument is passed through to saveToken.
		repository.saveToken(session, token, false);
		return cr;
	}

	@Override
	public Collection<String> getBaseObjectUUIDsToLock() {
		return Arrays.asList(getTokenUUID());
	}

	@Override
	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.Edit.name();
	}

	@Override
	public String getWorkflowContent() {
		// Read from the tokenId parameter written by setToken, so the token is not loaded.
		return getParameterAsString(PARAM_tokenId);
	}

	@Override
	public String getWorkflowType() {
		return EnumConstant.ObjectClass.Token.name();
	}

	@Override
	public ITransferObject toTO() {
		CommandTO cto = (CommandTO) super.toTO();
		// The raw JSON snapshot is removed from the field map and passed to CmdTokenTO as a
		// deserialized TokenTO.
		cto.getFieldsAsMap().remove(PARAM_simpleTokenTO);
		return new CmdTokenTO(cto, getSimpleTokenTO());
	}
}
