/*
 * Obtains an unlock code for a password-protected token from the caller's challenge string, using
 * the vendor handler that GenericTokenService resolves for the token. The token is loaded with the
 * caller's session, then replaced by the result of editToken under the server session before the
 * handler is called. A GetUnlockCode event is reported through an EventReporter, as a success or
 * as a translated error. In both cases the token's internal data is saved in the finally block.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.J2seServerContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class CmdGetUnlockTokenCode extends AbstractCommand {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(CmdGetUnlockTokenCode.class);

	/* external parameters */
	public String getTokenUUID() {
		return getParameterAsString("tokenUUID");
	}

	public void setTokenUUID(String uuid) {
		setParameter("tokenUUID", uuid);
	}

	public String getChallenge() {
		return getParameterAsString("challenge");
	}

	public void setChallenge(String v) {
		setParameter("challenge", v);
	}

	/**
	 * Queries the repository on every call; the result is cached only where the caller assigns it
	 * to the token field.
	 */
	private Token getToken(ISession session, boolean withProperties) {
		return repository.findTokenByUUID(session, getTokenUUID(),
				withProperties, getParameterAsMap("params"));
	}

	/* caching fields */
	private IAuthorizationService as = J2seServerContext.getInstance()
			.getAuthorizationService();
	/**
	 * Set by execute; checkAuthorization, getWorkflowContent and evaluateWorkflowType use it when
	 * present.
	 */
	private Token token; // cache token for checkAuthorization
	private static TokenRepository repository = new TokenRepository();

	@Override
	public CommandResult execute(ISession session) throws BaseException {

		String challenge = getChallenge();
		Map<String, String> params = getParameterAsMap("params");

		token = getToken(session, true);
		// The handler is resolved from the token as first loaded, before that token is swapped for
		// the result of editToken.
		ITokenVendorHandler.PasswordProtectedToken h = GenericTokenService
				.getPasswordProtectedTokenHandler(token);
		// Created before the try block so that the success path and the error path report with the
		// same category, type and parameters.
		GenericTokenService.EventReporter reporter = new GenericTokenService.EventReporter(
				null, //
				TypeUtil.listSingleValue(session), //
				EnumConstant.EventCategoryTO.Token, //
				EnumConstant.EventType.Token.GetUnlockCode, //
				EventResult.SUCCESSFUL, //
				token, //
				null, null, null, null, null, null, params);
		try {
			// From here the token field holds the token returned by editToken, so both the success
			// event and the finally block use that instance.
			token = GenericTokenService.editToken(Session.SERVER_SESSION,
					TokenRepository.getTokenStoreHandler(token),
					token.getUUID(), true, null);
			IResponse res = h.getUnlockTokenCode(token, challenge, params);
			// A null response is replaced with an empty Challenge, so both the result field and
			// the success event always have a response object.
			if (res == null) {
				res = new Challenge();
			}
			reporter.reportSuccess(token, res);
			CommandResult cr = new CommandResult();
			cr.setField("response", res);
			return cr;
		} catch (TokenException e) {
			// The TokenException is translated by GenericTokenService.translateAutheError and
			// reported as an error for the same token and params.
			reporter.reportError(e, GenericTokenService.translateAutheError(e),
					token, params);
			return null; // dummy
		} finally {
			// Runs on success and on failure, and saves the internal data of whichever token the
			// field holds at that point, using the caller's session.
			GenericTokenService.saveInternalData(session, token);
		}

	}

	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		// Checks the Unlock_Token operation against the cached token, or against a token loaded
		// without properties that is not cached.
		return as.authorize(session, AdminOperationTO.OpIdTO.Unlock_Token, token != null ? token
				: getToken(session, false), EnumConstant.ObjectClass.Token, null);
	}

	@Override
	public Collection<String> getBaseObjectUUIDsToLock() {
		return Arrays.asList(getTokenUUID());
	}

	@Override
	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.Unlock.name();
	}

	@Override
	public String getWorkflowType() {
		return EnumConstant.ObjectClass.Token.name();
	}

	@Override
	public String getWorkflowContent() {
		// Falls back to a load under the server session without properties, and that token is not
		// cached.
		if (this.token != null) {
			return this.token.getId();
		} else {
			// only the id is needed, so the token is loaded without properties
			IToken token = getToken(serverContext.getServerSession(), false);
			return token.getId();
		}
	}

	@Override
	public String evaluateWorkflowType(ISession session) {
		// Workflow rules use the Unlock_Token object class and action, with the cached or freshly
		// loaded token.
		return serverContext.getWorkflowService().evaluateWorkflowRules(
				session,
				token != null ? token : getToken(session, false),
				AdminOperationTO.OpIdTO.Unlock_Token.getObjectClass(),
				AdminOperationTO.OpIdTO.Unlock_Token.getActionTO(), null);
	}

}
