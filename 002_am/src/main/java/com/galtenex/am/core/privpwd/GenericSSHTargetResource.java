/*
 * Drives password operations on an SSH host: it opens a session by one of three login paths, then
 * hands the open session to a BeanShell script read from the target resource's attributes, which
 * does the actual password work. Connection details, shells, the script interpreter and the
 * repository are inherited from GenericTargetResource. Login goes through a functional ID with a
 * role switch, through a reserved "enabled" credential during change password, or directly, with a
 * shell that depends on whether the credential is root or privileged. Each script run closes the
 * session afterwards, whether or not it succeeds.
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
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;

public class GenericSSHTargetResource extends com.galtenex.am.core.privpwd.GenericTargetResource implements
		IConnectorFeature.ITestConnection, IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword {

	// 执行shll
	protected void executeBeanShell(SshSession session,
			IUCMCredential credential, Password newPassword, String script) {
		try {
			beanShell.set("targetResource", targetResource);
			beanShell.set("credential", credential);
			beanShell.set("timeout", timeout);
			beanShell.set("session", session);
			beanShell.set("logger", logger);
			beanShell.set("userId", credential.getTargetResourceUserId());
			// The script sees these names as variables; oldPassword is "" when the credential has
			// no password, so a script cannot tell a missing password from an empty one.
			beanShell.set("oldPassword", credential.getPassword() != null ? credential
					.getPassword().getClearValue() : "");
			beanShell.set("newPassword", newPassword.getClearValue());

			beanShell.eval(script);
		} catch (ParseException e) {
			// ParseException and TargetError are subclasses of EvalError in BeanShell, so they
			// must be caught before EvalError to keep their own messages; a TargetError carries
			// the exception thrown by the script itself.
			logger.error("Script parsing failed. Message : ." + e.getMessage());
			throw new UCMException(e.getMessage());
		} catch (TargetError e) {
			logger.error("Script throws an exception. Message : ."
					+ e.getTarget().getLocalizedMessage());
			throw new UCMException(e.getTarget().getLocalizedMessage());
		} catch (EvalError e) {
			logger.error("EvalError Exception. Message : " + e.getMessage());
			throw new UCMException(e.getMessage());
		} finally {
			// The session is closed here, so it is unusable once this method returns and all SSH
			// work has to happen inside the script.
			conn.sshDisconnect(session);
		}
	}

	/**
	 * Logs in as the given user with the default shell, sends the command.switchRole attribute and
	 * waits for the switch-role password prompt, then sends password and waits for the shellSu
	 * prompt. Each failed step disconnects and throws with the server's buffered output. Both
	 * callers pass false for disconnectAfterLogin, so the session comes back open.
	 */
	private SshSession loginWithFuncId(AMSSHListener sshListener, String funcIdUserId, String funcIdPwd, String password,
			boolean disconnectAfterLogin) {

		SshSession session = conn.sshLogin(sshListener, funcIdUserId, funcIdPwd,
				host, port, shell, false);

		// Switch role for Password
		String switchRole = targetResource
				.getAttributeStringValue("command.switchRole");
		String switchRolePasswordPrompt = targetResource
				.getAttributeStringValueWithDefault("prompt.switchRolePassword");
		// When no prompt value is found, the constant's default prompt is used instead.
		if (switchRolePasswordPrompt == null) {
			switchRolePasswordPrompt = GenericSSHTargetResource.DEF_PROMPT_SWITCH_ROLE_PASSWORD
					.getDefaultValue().toString();
		}

		try {
			conn.sshSendAndWait(session, switchRole, switchRolePasswordPrompt, true);
		} catch (SshException e) {
			String msg = new StringBuilder("Sending switch role command failed. Message: Please confirm the configuration for ")
					.append(switchRolePasswordPrompt).append(".").append("\nResponse from server: ").append(sshListener.getMessageBuffer()).toString();
			logger.error(msg, e);
			conn.sshDisconnect(session);
			throw new UCMException.CredVerificationException(msg, e);
		}



		try {
			conn.sshSendAndWait(session, password, shellSu, true);
		} catch (SshException e) {
			String msg = new StringBuilder("Sending switch role password failed. Message: Please confirm the configuration for ")
					.append(shellSu).append(".").append("\nResponse from server: ").append(sshListener.getMessageBuffer()).toString();
			logger.error(msg, e);
			conn.sshDisconnect(session);
			throw new UCMException.CredVerificationException(msg, e);
		}


		if (disconnectAfterLogin) {
			conn.sshDisconnect(session);
		}

		return session;
	}

	private SshSession getSessionAndLogin(IUCMCredential credential,
			boolean isChangePassword) {

		AMSSHListener listener = new AMSSHListener();
		SshSession session;
		String user = credential.getTargetResourceUserId();
		String password = credential.getPassword().getClearValue();
		// shellCred only affects option 3; the functional-ID and enabled-credential paths log in
		// with shell and switch roles by command.
		String shellCred = shell;

		// 管理员账号 用的sudo 登录
		if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot
				|| credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged) {
			shellCred = shellSu;
		}

		/*
		 * Option 1. Functional ID
		 */
		IUCMCredential functional = credential.getFunctionalIdCredential();
		UCMAttributeTO enabledAttr = credential.getAttribute("EnabledCredential");

		// The order sets precedence: a functional ID wins even during change password, and the
		// enabled credential applies only when isChangePassword is true, which only changePassword
		// passes.
		if (credential.getFunctionalIdCredential() != null) {
			String funcIdUserId = functional.getTargetResourceUserId();
			String funcIdPwd = functional.getPassword().getClearValue();
			session = loginWithFuncId(listener, funcIdUserId, funcIdPwd, password, false);
			/*
			 * Option 2. Reserved Credential, substitute user id and password
			 * with reserved credential
			 */
		} else if (enabledAttr != null && isChangePassword
				) { // Only happen during change password

			String enabledUUID = enabledAttr.getStringValue();
			UCMCredentialTO enabledCredential = repository.findCredentialByUUID(
					ctx.getServerSession(), enabledUUID, null);

			String enablePassword = enabledCredential.getPassword()
					.getClearValue();

			// The credential's own user and password open the session, and the enabled
			// credential's password answers the switch-role prompt.
			session = loginWithFuncId(listener, user, password, enablePassword, false);
			/*
			 * Option 3. Default SSH Login with shell option 'su', or 'sudo'
			 */
		} else {
			session = conn.sshLogin(listener, user, password, host, port,
					shellCred, false);
		}

		return session;
	}

	protected void testResetPassword(IUCMCredential credential,
			Password newPassword) {
		// Builds a privileged credential from the testConnectionUser and testConnectionPassword
		// attributes, whose privileged object class makes a direct login use shellSu; the reset
		// script then runs for the given credential.
		MethodLogger ml = MethodLogger.enter(logger,
				"GenericSSHConnector: test reset password",
				targetResource.getId());

		// Privilege login credential
		UCMCredentialTO credentialTO = new UCMCredentialTO();
		credentialTO
				.setUserId(targetResource
						.getAttributeStringValueWithDefault("testConnectionUser"));

		Password password = new Password(
				targetResource
						.getAttributeStringValueWithDefault("testConnectionPassword"));
		credentialTO.setPassword(password);
		credentialTO
				.setObjectClass(EnumConstant.ObjectClass.UCMCredentialPrivileged
						);
		IUCMCredential privilegeResetCredential = new UCMCredential(
				credentialTO);

		/*
		 * Only login with privileged credential, ignore substitute and FuncID
		 */
		SshSession session = getSessionAndLogin(privilegeResetCredential, false);

		String script = targetResource
				.getAttributeStringValueWithDefault("script.sshResetPassword");

		executeBeanShell(session, credential, newPassword, script);

		ml.exit();
	}

	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger,
				"GenericSSHConnector: test connection", targetResource.getId());

		String user = targetResource
				.getAttributeStringValue("testConnectionUser");
		String password = targetResource
				.getAttributeStringValue("testConnectionPassword");

		// Unlike verifyLogin, this logs in directly with the test user and the default shell, with
		// no role switch and no script.
		conn.sshLogin(new AMSSHListener(), user, password, host, port, shell, true);
		ml.exit();
	}

	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "GenericSSHConnector: verify login",
				targetResource.getId());

		// Test SSH connection with role switch
		SshSession session = getSessionAndLogin(credential, false);

		conn.sshDisconnect(session);

		ml.exit();
	}

	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger,
				"GenericSSHConnector: change password", targetResource.getId());

		// Passing true lets the reserved enabled credential serve as option 2 when no functional
		// ID exists.
		SshSession session = getSessionAndLogin(credential, true);

		String script = targetResource
				.getAttributeStringValueWithDefault("script.sshChangePassword");

		executeBeanShell(session, credential, newPassword, script);

		ml.exit();
	}

	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger,
				"GenericSSHConnector: reset password", targetResource.getId());

		/*
		 * Only login with privileged credential, ignore substitute and FuncID
		 */
		IUCMCredential privilegeResetCredential = targetResource
				.getPrivilegedCredential();

		// The session belongs to the privileged credential, while the script receives the target
		// credential, so userId, oldPassword and newPassword refer to the account being reset.
		SshSession session = getSessionAndLogin(privilegeResetCredential, false);

		String script = targetResource
				.getAttributeStringValueWithDefault("script.sshResetPassword");

		executeBeanShell(session, credential, newPassword, script);

		ml.exit();
	}
}
