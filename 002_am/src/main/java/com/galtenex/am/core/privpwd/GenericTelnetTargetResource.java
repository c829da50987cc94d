/*
 * Verifies logins, tests connections and changes or resets passwords on a target reached by
 * telnet, using the connection, prompts and interpreter prepared by the base class's initialize.
 * getSessionAndLogin picks one of three login paths: a direct login, a functional-id login
 * followed by a switch-role command, or a login followed by switch-role with an enabled
 * credential's password. executeBeanShell then binds the session and credential values into the
 * shared interpreter, runs a script taken from a target-resource attribute and always disconnects.
 * Because the interpreter is a field, values bound by one call stay set until the next call
 * overwrites them.
 */
package com.galtenex.am.core.privpwd;

import bsh.EvalError;
import bsh.ParseException;
import bsh.TargetError;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.exception.UCMException;
import com.jscape.inet.telnet.TelnetException;
import com.jscape.inet.telnet.TelnetSession;

public class GenericTelnetTargetResource
		extends GenericTargetResource
	    implements IConnectorFeature.ITestConnection, IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword {

	/**
	 * Runs a password script against an open session. Script failures become UCMException, with
	 * the script's own exception message when it throws. ParseException and TargetError must be
	 * caught before EvalError because BeanShell declares them as subclasses of it. The finally
	 * block disconnects on both success and failure, so callers must not use the session
	 * afterwards.
	 */
	protected void executeBeanShell(TelnetSession session, IUCMCredential credential, Password newPassword, String script) {
		try {
			beanShell.set("targetResource", targetResource);
			beanShell.set("credential", credential);
			beanShell.set("timeout", timeout);
			beanShell.set("session", session);
			beanShell.set("logger", logger);
			beanShell.set("userId", credential.getTargetResourceUserId());
			// A credential with no stored password gives the script an empty oldPassword instead
			// of null.
			beanShell.set("oldPassword", credential.getPassword() != null ? credential.getPassword().getClearValue() : "");
			beanShell.set("newPassword", newPassword.getClearValue());
			beanShell.eval(script);
		}catch(ParseException e) {
			logger.error("Script parsing failed. Message : ." + e.getMessage(), e);
		    throw new UCMException(e.getMessage());
		}catch(TargetError e) {
			logger.error("Script throws an exception. Message : ." + e.getTarget().getLocalizedMessage(), e);
		    throw new UCMException(e.getTarget().getLocalizedMessage());
		}catch(EvalError e) {
			logger.error("EvalError Exception. Message : " + e.getMessage(), e);
			throw new UCMException(e.getMessage());
		}finally {
			conn.telnetDisconnect(session);
		}
	}

	/**
	 * Logs in as funcIdUserId, sends the command.switchRole attribute and waits for the
	 * switch-role password prompt, then sends password and waits for the su shell prompt. On
	 * either step's TelnetException the session is disconnected and a CredVerificationException is
	 * thrown that includes the server's buffered response. With disconnectAfterLogin true, the
	 * returned session is already closed; the callers in this class pass false.
	 */
	private TelnetSession loginWithFuncId(AMTelnetListener telnetListener,
			String funcIdUserId, String funcIdPwd, String password, boolean disconnectAfterLogin) {
		TelnetSession session = conn.telnetLogin(telnetListener, funcIdUserId, funcIdPwd, host, port, shell, 
				loginPrompt, passwordPrompt, false); 
		String switchRole = targetResource.getAttributeStringValue("command.switchRole");
		String switchRolePasswordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.switchRolePassword");
		// A null prompt attribute falls back to the definition default.
		if (switchRolePasswordPrompt == null) switchRolePasswordPrompt = DEF_PROMPT_SWITCH_ROLE_PASSWORD.getDefaultValue().toString();
		try {
			conn.telnetSendAndWait(session, switchRole, switchRolePasswordPrompt, true);
		}catch(TelnetException e) {
			StringBuilder msg = new StringBuilder("Sending switch role command failed. Message: Please confirm the configuration for ")
				.append(switchRolePasswordPrompt).append(".").append("\nResponse from server: ").append(telnetListener.getMessageBuffer());
			logger.error(msg.toString(), e);
			conn.telnetDisconnect(session);
			throw new UCMException.CredVerificationException(msg.toString(), e);
		}
		try {
			conn.telnetSendAndWait(session, password, shellSu, true);
		}catch(TelnetException e) {
			StringBuilder msg = new StringBuilder("Sending switch role password failed. Message: Please confirm the configuration for ")
				.append(shellSu).append(".").append("\nResponse from server: ").append(telnetListener.getMessageBuffer());
			logger.error(msg.toString(), e);
			conn.telnetDisconnect(session);
			throw new UCMException.CredVerificationException(msg.toString(), e);
		}
		if(disconnectAfterLogin) { 
			conn.telnetDisconnect(session);
		}
		return session;
	}

	/**
	 * Returns a logged-in session, choosing the path as follows. If a functional-id credential is
	 * set, that account logs in and switches role with this credential's password. Otherwise, when
	 * isChangePassword is true and an EnabledCredential attribute exists, this credential logs in
	 * and switches role with the password of the credential whose UUID the attribute holds.
	 * Otherwise it logs in directly. The credential must carry a password, because it is read
	 * before any branch is chosen.
	 */
	private TelnetSession getSessionAndLogin(IUCMCredential credential, boolean isChangePassword) {
		AMTelnetListener listener = new AMTelnetListener();
		String user = credential.getTargetResourceUserId();
		String password = credential.getPassword().getClearValue();
		String shellCred = shell;
		// Root and privileged credentials wait for the su shell prompt instead of the normal shell
		// prompt; this only matters on the direct-login path.
		if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot || 
				credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged) {
			shellCred = shellSu;
		}
		IUCMCredential functional = credential.getFunctionalIdCredential();
		UCMAttributeTO enabledAttr = credential.getAttribute("EnabledCredential");
		TelnetSession session = null;
		if (credential.getFunctionalIdCredential() != null) {
			String funcIdUserId = functional.getTargetResourceUserId();
			String funcIdPwd = functional.getPassword().getClearValue();
			session = loginWithFuncId(listener, funcIdUserId, funcIdPwd, password, false);
		}else if (enabledAttr != null && isChangePassword) {
			String enabledUUID = enabledAttr.getStringValue();
			// Looks up the enabled credential by the UUID stored in the attribute's string value.
			UCMCredentialTO enabledCredential = repository.findCredentialByUUID(ctx.getServerSession(), enabledUUID, null);
			String enablePassword = enabledCredential.getPassword().getClearValue();
			session = loginWithFuncId(listener, user, password, enablePassword, false);
		}else {
			session = conn.telnetLogin(listener, user, password, host, port, shellCred, loginPrompt, passwordPrompt, false);
		}
		return session;
	}
	
	/**
	 * Builds a temporary privileged credential from the testConnectionUser and
	 * testConnectionPassword attributes and logs in with it. It then runs the reset script on the
	 * given credential, so the real privileged credential is not needed.
	 */
	@Override
	protected void testResetPassword(IUCMCredential credential,
			Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "GenericTelnetConnector: test reset password", targetResource.getId());
		UCMCredentialTO credentialTO = new UCMCredentialTO();
		credentialTO.setUserId(targetResource.getAttributeStringValueWithDefault("testConnectionUser"));
		Password password = new Password(targetResource.getAttributeStringValueWithDefault("testConnectionPassword"));
		credentialTO.setPassword(password);
		credentialTO.setObjectClass(EnumConstant.ObjectClass.UCMCredentialPrivileged);
		IUCMCredential privilegeResetCredential = new UCMCredential(credentialTO);
		TelnetSession session = getSessionAndLogin(privilegeResetCredential, false);
		String script = targetResource.getAttributeStringValueWithDefault("script.telnetResetPassword");
		executeBeanShell(session, credential, newPassword, script);
		ml.exit();
	}

	/**
	 * Logs in directly with the test user and the normal shell prompt. Success means telnetLogin
	 * returned without throwing.
	 */
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger, "GenericTelnetConnector: test connection", targetResource.getId());
		String user = targetResource.getAttributeStringValue("testConnectionUser");
		String password = targetResource.getAttributeStringValue("testConnectionPassword");
		conn.telnetLogin(new AMTelnetListener(), user, password, host, port, shell, loginPrompt, passwordPrompt, true);
		ml.exit();
	}

	/**
	 * The login succeeding is the whole check; the session is closed right after.
	 */
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "GenericTelnetConnector: verify login", targetResource.getId());
		TelnetSession session = getSessionAndLogin(credential,false);
		conn.telnetDisconnect(session);
		ml.exit();
	}

	/**
	 * Passing true enables the enabled-credential login path. The session is closed inside
	 * executeBeanShell.
	 */
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "GenericTelnetConnector: change password", targetResource.getId());
		TelnetSession session = getSessionAndLogin(credential, true);
		String script = targetResource.getAttributeStringValueWithDefault("script.telnetChangePassword");
		executeBeanShell(session, credential, newPassword, script);
		ml.exit();
	}

	/**
	 * Logs in as the target resource's privileged credential, not as the credential being reset,
	 * and runs the reset script for the latter.
	 */
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "GenericTelnetConnector: reset password", targetResource.getId());
		IUCMCredential privilegeResetCredential = targetResource.getPrivilegedCredential();
		TelnetSession session = getSessionAndLogin(privilegeResetCredential,false);
		String script = targetResource.getAttributeStringValueWithDefault("script.telnetResetPassword");
		executeBeanShell(session, credential, newPassword, script);
		ml.exit();
	}
}
