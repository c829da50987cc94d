/*
 * Changes a token's static password. The token is looked up by the "tokenUUID" parameter, and its
 * password-protected vendor handler receives the clear values of password1 and password2. The
 * token is first reopened for editing under the server session, and its internal data is saved in
 * a finally block whether the change succeeds or fails. A ResetStaticPassword event is reported,
 * and the handler's response is returned in the "response" field. Authorization, locking and the
 * workflow content all refer to the same token. They reuse the token cached by execute, or load
 * one without properties if execute has not run yet.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.J2seServerContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class CmdChangeStaticPassword extends AbstractCommand {
	private static final long serialVersionUID = 1L;
	private IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
	private Token token;
	/**
	 * This repository is static, so every command instance shares it.
	 */
	private static TokenRepository repository = new TokenRepository();

	/**
	 * The "params" parameter map is passed to the lookup on each call.
	 */
	private Token getToken(ISession session, boolean withProperties) {
		return repository.findTokenByUUID(session, getTokenUUID(), withProperties, getParameterAsMap("params"));
	}

	public String getTokenUUID() {
		return getParameterAsString("tokenUUID");
	}

	public void setTokenUUID(String uuid) {
		setParameter("tokenUUID", uuid);
	}

	public CommandResult execute(ISession session) throws BaseException {
		Map<String, String> params = getParameterAsMap("params");
		// The token is kept in a field so that checkAuthorization and getWorkflowContent can reuse
		// it instead of reloading it.
		token = this.getToken(session, true);
		ITokenVendorHandler.PasswordProtectedToken handler = GenericTokenService.getPasswordProtectedTokenHandler(token);

		GenericTokenService.EventReporter reporter = new GenericTokenService.EventReporter(null, TypeUtil.listSingleValue(session),
				EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ResetStaticPassword, EventResult.SUCCESSFUL,
				token, null, null, null, null, null, null, params);

		try {
			Password password1 = getPassword1();
			Password password2 = getPassword2();
			// The token is replaced by the edited copy before the handler call. That copy is the
			// one the handler changes and the one saved in the finally block.
			token = GenericTokenService.editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token), token.getUUID(), true, null);

			IResponse res = handler.changeStaticPassword(token, password1.getClearValue(), password2.getClearValue(), params);

			// A null handler response becomes an empty Challenge, so the success report and the
			// result field are never given null.
			if (res == null) res = new com.galtenex.am.core.auth.Challenge();
			reporter.reportSuccess(token, res);
			CommandResult cr = new CommandResult();
			cr.setField("response", res);
			return cr;
		} catch (TokenException e) {
			// Only TokenException is caught: it is reported and the command returns null. Other
			// exceptions propagate once the finally block has run.
			reporter.reportError(e, GenericTokenService.translateAutheError(e), token, params);
			return null;
		} finally {
			// The save runs on both paths, so token state changed by a failed attempt is stored
			// too.
			GenericTokenService.saveInternalData(session, token);
		}
	}

	public Password getPassword2() {
		return getParameterAsPassword("password2");
	}

	public void setPassword2(Password password2) {
		setParameter("password2", password2);
	}

	public Password getPassword1() {
		return getParameterAsPassword("password1");
	}

	public void setPassword1(Password password) {
		setParameter("password1", password);
	}


	public IAuthorizationResult checkAuthorization(ISession session) {
		// Before execute runs, the token is loaded here without properties, which is enough for
		// the authorization check.
		return as.authorize(session, AdminOperationTO.OpIdTO.ResetPassword_Token, token != null ? token:getToken(session,false), EnumConstant.ObjectClass.Token, null);
	}

	public Collection<String> getBaseObjectUUIDsToLock() {
		return Arrays.asList(new String[]{getTokenUUID()});
	}

	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.ResetPassword.name();
	}

	public String getWorkflowType() {
		return EnumConstant.ObjectClass.Token.name();
	}

	public String getWorkflowContent() {
		if (token != null) return token.getId();
		IToken token = this.getToken(serverContext.getServerSession(), false);
		return token.getId();
	}
	/**
	 * This returns null, so this command supplies no workflow type.
	 */
	public String evaluateWorkflowType(ISession session) {
		return null;
	}
}
