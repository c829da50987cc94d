/*
 * Deletes a token from its token store, refusing when the token still has assignments unless the
 * caller sets unassigningTokens; in that case the assignments are passed to saveTokenAssignments
 * and an Unassign event is reported for each. With simulation set, nothing is saved or deleted,
 * and the result only describes the token that would be deleted. The command's state lives in its
 * parameters (tokenUUID, simpleTokenTO, the two flags and "params"), while the token field caches
 * the loaded token. checkAuthorization, getWorkflowContent and evaluateWorkflowType use that cache
 * when it is set and otherwise load the token without properties.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.CmdTokenTO;
import com.galtenex.am.dto.bean.CommandTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdDeleteToken extends AbstractCommand {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(CmdChgTokenStatus.class);

	public static final String PARAM_simpleTokenTO = "simpleTokenTO";

	public static final String PARAM_tokenUUID = "tokenUUID";

	public String getTokenUUID() {
		return getParameterAsString(PARAM_tokenUUID);
	}

	public void setTokenUUID(String uuid) {
		setParameter(PARAM_tokenUUID, uuid);
	}

	/**
	 * Stores a reduced snapshot of the token: status histories and properties are emptied before
	 * it is turned into JSON, so the simpleTokenTO parameter carries only the plain token fields.
	 * The UUID is stored separately because lookups and locking read it.
	 */
	public void setToken(IToken token) {
		TokenTO tokenTO = token.toTokenTO();
		tokenTO.setStatusHistories(new ArrayList<>(0));
		tokenTO.setProperties(new ArrayList<>(0));
		setParameter(PARAM_simpleTokenTO, JSONSerializer.toJSONObject(tokenTO)
				.toString());
		setParameter(PARAM_tokenUUID, token.getUUID());
	}

	/**
	 * Returns null when no snapshot was stored. A malformed JSON string is logged together with
	 * its raw text and rethrown as a runtime SystemException.
	 */
	protected TokenTO getSimpleTokenTO() {
		String string = getParameterAsString(PARAM_simpleTokenTO);
		if (string != null) {
			try {
				return JSONSerializer.toObject(new JSONObject(string),
						TokenTO.class);
			} catch (JSONException e) {
				logger.error(
						"Failed to deserialize string value to JSON, msg="
								+ e.getMessage() + ", jsonString=" + string, e);
				throw new SystemException.JavaRuntimeException(
						"Failed to deserialize string value to JSON, msg="
								+ e.getMessage(), e);
			}
		}
		return null;
	}

	/* special parameters */
	public boolean isUnassigningTokens() {
		// Defaults to false, so execute throws on a token that has assignments unless the caller
		// opted in.
		return getParameterAsBoolean("unassigningTokens", false);
	}

	public void setUnassigningTokens(boolean b) {
		setParameter("unassigningTokens", b);
	}

	public boolean isSimulation() {
		// Defaults to false; when true, execute makes no store changes but still reports unassign
		// events.
		return getParameterAsBoolean("simulation", false);
	}

	public void setSimulation(boolean b) {
		setParameter("simulation", b);
	}

	/* caching fields */
	private IAuthorizationService as = J2seServerContext.getInstance()
			.getAuthorizationService();
	/**
	 * Static, so one repository is shared by every instance of this command.
	 */
	private static TokenRepository repository = new TokenRepository();
	private Token token; // cache token for checkAuthorization

	@Override
	public CommandResult execute(ISession session) throws BaseException {
		String tokenUUID = getTokenUUID();

		// Loaded with properties under the server session, not the caller's session; this
		// overwrites any token cached earlier by checkAuthorization.
		token = getToken(serverContext.getServerSession(), true);

		if (token == null) {
			throw new UpdateException.ObjectNotFound("tokenUUID=" + getTokenUUID());
		}

		Map<String, String> params = getParameterAsMap("params");
		// The store handler is chosen from the store id that UUIDUtil reads out of the token UUID,
		// and every later store call in execute goes through it.
		ITokenStoreHandler h = TokenRepository.getTokenStoreHandler(UUIDUtil
				.getUserStoreId(tokenUUID));

		List<TokenAssignment> ass = h.findTokenAssignmentByToken(session,
				tokenUUID, params);
		CommandResult cr = new CommandResult();
		// A null or empty list means there are no assignments, so execution goes straight to
		// deletion.
		if (ass != null && ass.size() > 0) {
			// Recorded on the command before the flag is checked, so the count is set even when
			// the constraint exception follows.
			setParameter("assignmentCount", ass.size());
			if (!isUnassigningTokens()) {
				throw new UpdateException.ConstraintViolated("There are " + ass.size()
						+ " assignments on this token. Please unassign first.");
			} else {
				if (!isSimulation()) {
					h.saveTokenAssignments(session, null, ass, params);
				}

				// generate unassign events
				IResponse res = new Challenge();
				// Every assignment gets its own Unassign event, and all of them share the single
				// Challenge created above as their response. This happens in simulation mode too.
				for (TokenAssignment a : ass) {
					TokenEvent te = TokenEvent.ev_set(res, a);
					TokenEvent.reportEvent(te, //
							TypeUtil.listSingleValue(session), //
							EnumConstant.EventCategoryTO.Token, //
							EnumConstant.EventType.Token.Unassign, //
							EventResult.SUCCESSFUL, //
							a.getHolder(), //
							res, //
							null, null, null, null, null, params);
				}
			}
		}

		// The store lookup and the assignment lookup above used the UUID as given. Only
		// deleteToken receives the converted external UUID.
		if (UUIDUtil.isExternal(tokenUUID)) {
			tokenUUID = UUIDUtil.getExternalUUID(tokenUUID);
		}
		if (!isSimulation()) {
			// The token's internal data is deleted before the store record is removed.
			token.deleteInternalData();
			h.deleteToken(session, tokenUUID);
		} else {
			// For example, model "X1" with serial "42" yields the simulation field "deleted token
			// X1 42".
			cr.setField("simulation", "deleted token " + token.getModel()
					+ ' ' + token.getSerialNum());
		}
		return cr;
	}

	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {

		// When execute has not yet run, the token is loaded without properties and cached, but
		// execute reloads it with properties anyway.
		if (token == null) {
			token = getToken(session, false);
		}
		return as.authorize(session, AdminOperationTO.OpIdTO.Delete_Token, token,
				EnumConstant.ObjectClass.Token, null);
	}

	@Override
	public Collection<String> getBaseObjectUUIDsToLock() {
		// The lock key is the tokenUUID parameter as given, before any external UUID conversion.
		return Arrays.asList(getTokenUUID());
	}

	@Override
	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.Delete.name();
	}

	@Override
	public String getWorkflowType() {
		return EnumConstant.ObjectClass.Token.name();
	}

	@Override
	public String getWorkflowContent() {
		// Falls back to a load without properties, and that loaded token is not cached.
		if (this.token != null) {
			return this.token.getId();
		} else {
			// only the id is needed, so the token is loaded without properties
			IToken token = getToken(serverContext.getServerSession(), false);
			return token.getId();
		}
	}

	private Token getToken(ISession session, boolean withProperties) {
		return repository.findTokenByUUID(session, getTokenUUID(),
				withProperties, getParameterAsMap("params"));
	}

	@Override
	public String evaluateWorkflowType(ISession session) {
		// Workflow rules get the cached token, or a fresh load without properties that is not
		// cached.
		return serverContext.getWorkflowService().evaluateWorkflowRules(
				session,
				token != null ? token : getToken(session, false),
				AdminOperationTO.OpIdTO.Delete_Token.getObjectClass(),
				AdminOperationTO.OpIdTO.Delete_Token.getActionTO(), null);
	}

	@Override
	public ITransferObject toTO() {
		CommandTO cto = (CommandTO) super.toTO();
		// The raw JSON snapshot is removed from the field map and handed to CmdTokenTO as a
		// deserialized TokenTO instead.
		cto.getFieldsAsMap().remove(PARAM_simpleTokenTO);
		return new CmdTokenTO(cto, getSimpleTokenTO());
	}

	/**
	 * Returns null until execute or checkAuthorization has loaded the token.
	 */
	public Token getToken() {
		return token;
	}

}
