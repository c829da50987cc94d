/*
 * Resets the static password of a password-protected token through the vendor handler that
 * GenericTokenService resolves for it. The token is loaded with properties under the server
 * session, then replaced by the result of editToken before the handler is called. A
 * ResetStaticPassword event is reported as a success or as a translated TokenException, and the
 * token's internal data is saved in the finally block on both paths. checkAuthorization,
 * getWorkflowContent and evaluateWorkflowType reuse the cached token when execute has set it.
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

public class CmdResetStaticPassword extends AbstractCommand {

	private static final long serialVersionUID = 1L;

	/* external parameters */
	public String getTokenUUID() {
		return getParameterAsString("tokenUUID");
	}

	public void setTokenUUID(String uuid) {
		setParameter("tokenUUID", uuid);
	}

	/* caching fields */
	private IAuthorizationService as = J2seServerContext.getInstance()
			.getAuthorizationService();
	/**
	 * Set by execute; the other methods read it when present but do not fill it.
	 */
	private Token token; // cache token for checkAuthorization
	private static TokenRepository repository = new TokenRepository();

	/**
	 * Each call queries the repository again, without caching.
	 */
	private Token getToken(ISession session, boolean withProperties) {
		return repository.findTokenByUUID(session, getTokenUUID(),
				withProperties, getParameterAsMap("params"));
	}

	@Override
	public CommandResult execute(ISession session) throws BaseException {
		Map<String, String> params = getParameterAsMap("params");
		token = getToken(serverContext.getServerSession(), true);
		ITokenVendorHandler.PasswordProtectedToken h = GenericTokenService
				.getPasswordProtectedTokenHandler(token);
		// Created before the try block so that success and error use the same event settings.
		GenericTokenService.EventReporter reporter = new GenericTokenService.EventReporter(
				null, //
				TypeUtil.listSingleValue(session), //
				EnumConstant.EventCategoryTO.Token, //
				EnumConstant.EventType.Token.ResetStaticPassword, //
				EventResult.SUCCESSFUL, //
				token, //
				null, null, null, null, null, null, params);
		try {
			// From here the token field holds the token returned by editToken, and the handler
			// resolved above is applied to it.
			token = GenericTokenService.editToken(Session.SERVER_SESSION,
					TokenRepository.getTokenStoreHandler(token),
					token.getUUID(), true, null);
			IResponse res = h.resetStaticPassword(token, params);
			// A null response becomes an empty Challenge, so the result and the success event
			// always carry one.
			if (res == null) {
				res = new Challenge();
			}
			reporter.reportSuccess(token, res);
			CommandResult cr = new CommandResult();
			cr.setField("response", res);
			return cr;
		} catch (TokenException e) {
			// The exception is translated by translateAutheError and reported as an error for the
			// token.
			reporter.reportError(e, GenericTokenService.translateAutheError(e),
					token, params);
			return null; // dummy
		} finally {
			// Runs on both paths and saves with the caller's session, even though the token was
			// loaded under the server session.
			GenericTokenService.saveInternalData(session, token);
		}
	}

	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		// Checks the ResetPassword_Token operation against the cached token, or against one loaded
		// without properties that is not cached.
		return as.authorize(session, AdminOperationTO.OpIdTO.ResetPassword_Token,
				token != null ? token : getToken(session, false),
				EnumConstant.ObjectClass.Token, null);
	}

	@Override
	public Collection<String> getBaseObjectUUIDsToLock() {
		return Arrays.asList(getTokenUUID());
	}

	@Override
	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.ResetPassword.name();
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
		// Workflow rules use the ResetPassword_Token object class and action, with the cached or
		// freshly loaded token.
		return serverContext.getWorkflowService().evaluateWorkflowRules(
				session,
				token != null ? token : getToken(session, false),
				AdminOperationTO.OpIdTO.ResetPassword_Token.getObjectClass(),
				AdminOperationTO.OpIdTO.ResetPassword_Token.getActionTO(), null);
	}

}
