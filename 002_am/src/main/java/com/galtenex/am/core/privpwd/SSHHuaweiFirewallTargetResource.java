/*
 * Manages passwords on a firewall reached over SSH: it checks that a credential can log in, tests
 * connectivity with configured test credentials, and resets a user's password. Every operation
 * goes through the TelnetSshConnection created in initialize, so initialize must run before any
 * other method. A reset logs in as the target user. It then either hands the open session to a
 * shell script template or runs a fixed command sequence built from resource attributes,
 * escalating with the privileged credential when one is configured. Failures in the command
 * sequence are logged with the server output collected by an AMSSHListener and rethrown as
 * CredResetPwdException.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;

import java.io.IOException;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class SSHHuaweiFirewallTargetResource extends HuaweiFirewallTargetResource
		implements IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection {
	private Logger logger = Logger.getLogger(SSHHuaweiFirewallTargetResource.class);
	/**
	 * Shared connection helper for every call on this instance; it stays null until initialize
	 * runs, so any operation called first fails on the null reference.
	 */
	private TelnetSshConnection conn = null;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		super.initialize(ctx, baseObj);
		this.conn = new TelnetSshConnection(this.timeout, "");
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(this.logger, "SSHHuaweiFirewallConnector: verify login",
				credential.getTargetResourceUserId() + "@" + this.host);
		String userId = credential.getTargetResourceUserId();
		// A credential with no password is sent as null rather than as an empty string.
		String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
		String shell = this.targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());

		// The returned session is ignored: this call passes true, whereas resetPassword passes
		// false and keeps the session for further commands. Verification succeeds exactly when
		// sshLogin returns without throwing.
		this.conn.sshLogin(new AMSSHListener(), userId, password, this.host, this.port, shell, true);
		ml.exit();
	}

	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(this.logger, "SSHHuaweiFirewallConnector: reset password",
				credential.getTargetResourceUserId() + "@" + this.host);
		// Whether a privileged credential exists picks the path. Without one, the target user's
		// own login runs the change directly through resetPasswordForSuperuser. With one, the user
		// logs in and then escalates with the privileged id and password.
		IUCMCredential privilegedCredential = this.targetResource.getPrivilegedCredential();
		SshSession session = null;
		AMSSHListener listener = new AMSSHListener();

		String userId = credential.getTargetResourceUserId();
		// Precondition: the credential must carry a password, because getPassword() is
		// dereferenced here without a null check.
		String userPwd = credential.getPassword().getClearValue();
		if (privilegedCredential == null) {
			String shellPrompt = this.targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
			this.logger.info("Reset password Superuser credential");

			session = this.conn.sshLogin(listener, userId, userPwd, this.host, this.port, shellPrompt, false);

			String updatePasswordFlow = this.targetResource.getAttributeStringValueWithDefault("reset.password.flow");
			// Delegation needs both conditions: a configured template, and reset.password.flow
			// naming USING_SHELL_SCRIPT_TEMPLATE. Otherwise the built-in command sequence below
			// runs.
			if ((this.shellScriptTemplate != null)
					&& (IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE)) {
				// The template drives the whole change on the open session, and the method returns
				// right after, skipping the built-in sequence.
				this.shellScriptTemplate.executeResetPassword(session, credential, newPassword);
				session.removeSshListener(listener);
				ml.exit();
				return;
			}
			resetPasswordForSuperuser(session, listener, userId, newPassword.getClearValue());
		} else {
			// The privileged credential's own shell prompt wins; a missing or empty value falls
			// back to the resource-wide prompt.shellPrompt.
			String shellPrompt = privilegedCredential.getAttribute("prompt.shellPrompt") == null ? null
					: privilegedCredential.getAttribute("prompt.shellPrompt").getStringValue();
			if ((shellPrompt == null) || (shellPrompt.length() == 0)) {
				shellPrompt = this.targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
			}
			this.logger.info("Reset password Normal credential");

			String superuserId = privilegedCredential.getUserId();
			// A privileged credential without a password escalates with an empty string.
			String superuserPassword = privilegedCredential.getPassword() == null ? "" : privilegedCredential.getPassword().getClearValue();

			// Login is still as the target user; the privileged account is used only afterwards,
			// inside the session, to escalate.
			session = this.conn.sshLogin(listener, userId, userPwd, this.host, this.port, shellPrompt, false);

			String updatePasswordFlow = this.targetResource.getAttributeStringValueWithDefault("reset.password.flow");
			if ((this.shellScriptTemplate != null)
					&& (IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE)) {
				this.shellScriptTemplate.executeResetPassword(session, credential, newPassword);
				session.removeSshListener(listener);
				ml.exit();
				return;
			}
			resetPassword(session, listener, superuserId, superuserPassword, userId, newPassword.getClearValue());
		}
		// Both private helpers disconnect the session in their finally blocks, so by this point
		// only the listener is still attached and is detached here.
		session.removeSshListener(listener);
		ml.exit();
	}

	/**
	 * Escalates and changes the password in a fixed order. It sends the privileged user id and
	 * waits for the password prompt, then sends the privileged password and waits for the login
	 * success message. Next it sends command.system and waits for its success message. The reset
	 * command, two command.exit and command.save follow without an expected reply. The buffer is
	 * cleared before each step, so an error shows only the failing step's output.
	 */
	private void resetPassword(SshSession session, AMSSHListener listener, String superuserId, String superUserPassword, String userId, String userNewPwd) {
		this.logger.debug("Execute reset password command.");
		this.logger.info("Start ResetPassword. Host: " + this.host + ". Timeout: " + this.timeout);
		session.addSshListener(listener);
		listener.clearMessageBuffer();

		String promptEnterSUPassword = this.targetResource.getAttributeStringValueWithDefault("prompt.enterSuPassword");
		String msgSucceedLoginAsSuperuser = this.targetResource.getAttributeStringValueWithDefault("message.succeedLoginAsSuperuser");

		String cmdSystem = this.targetResource.getAttributeStringValueWithDefault("command.system");
		String msgSucceedCmdSystem = this.targetResource.getAttributeStringValueWithDefault("message.succeedSystem");

		String cmdResetPassword = this.targetResource.getAttributeStringValueWithDefault("command.reset.password");
		// quoteReplacement escapes the dollar sign, giving the regex \$userId, which matches the
		// literal text $userId. Left unescaped, $ would be an end-of-input anchor and nothing
		// would ever be replaced.
		cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$userId"), userId);
		String cmdExit = this.targetResource.getAttributeStringValueWithDefault("command.exit");

		String cmdSave = this.targetResource.getAttributeStringValueWithDefault("command.save");

		// Records which step is running so that an SshException can report what the session was
		// waiting for; it is updated before each send.
		String expectedPrompt = null;
		try {
			expectedPrompt = promptEnterSUPassword;
			this.conn.sshSendAndWait(session, superuserId, promptEnterSUPassword, true);

			expectedPrompt = "superuser password";
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, superUserPassword, msgSucceedLoginAsSuperuser, true, "superuser password");

			expectedPrompt = msgSucceedCmdSystem;
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, cmdSystem, msgSucceedCmdSystem, true);

			expectedPrompt = "command reset password";
			listener.clearMessageBuffer();
			// The new password is substituted only here, just before sending, and through
			// quoteReplacement, so $ and \ are inserted literally. For example, the template set
			// $userId $newPassword with user admin1 and password p$1 becomes set admin1 p$1, not a
			// group reference error.
			cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(userNewPwd));
			this.conn.sshSendNoWait(session, cmdResetPassword, "command reset password");

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			// Unlike the earlier steps, the two exits and the save name no expected reply, so
			// nothing here checks the device's answer.
			this.conn.sshSendNoWait(session, cmdExit);

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);

			expectedPrompt = cmdSave;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdSave);
		} catch (SshException e) {
			String msg = "Reset password failed. Waiting for prompt : " + expectedPrompt + "\nResponse from server: "
					+ listener.getMessageBuffer();
			this.logger.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		} catch (IOException e) {
			String msg = "Reset password failed. Response from server: " + listener.getMessageBuffer();
			this.logger.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		} finally {
			// The session is disconnected whether the sequence succeeded or failed, and the
			// listener buffer is emptied.
			if (session != null) {
				session.disconnect();
				this.logger.info("Session disconnected");
			}
			listener.clearMessageBuffer();
		}
	}

	/**
	 * Same steps as resetPassword minus the escalation. The sequence starts directly with
	 * command.system because no privileged credential is available to switch to.
	 */
	private void resetPasswordForSuperuser(SshSession session, AMSSHListener listener, String userId, String userNewPwd) {
		this.logger.debug("Execute reset password command.");
		this.logger.info("Start ResetPassword. Host: " + this.host + ". Timeout: " + this.timeout);
		session.addSshListener(listener);
		listener.clearMessageBuffer();

		String cmdSystem = this.targetResource.getAttributeStringValueWithDefault("command.system");
		String msgSucceedCmdSystem = this.targetResource.getAttributeStringValueWithDefault("message.succeedSystem");

		String cmdResetPassword = this.targetResource.getAttributeStringValueWithDefault("command.reset.password");
		cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$userId"), userId);
		String cmdExit = this.targetResource.getAttributeStringValueWithDefault("command.exit");

		String cmdSave = this.targetResource.getAttributeStringValueWithDefault("command.save");

		String expectedPrompt = null;
		try {
			expectedPrompt = msgSucceedCmdSystem;
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, cmdSystem, msgSucceedCmdSystem, true);

			expectedPrompt = "command new password";
			listener.clearMessageBuffer();
			cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(userNewPwd));
			this.conn.sshSendNoWait(session, cmdResetPassword, "command new password");

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);

			expectedPrompt = cmdSave;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdSave);
		} catch (SshException e) {
			String msg = "Reset password failed. Waiting for prompt : " + expectedPrompt + "\nResponse from server: "
					+ listener.getMessageBuffer();
			this.logger.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		} catch (IOException e) {
			String msg = "Reset password failed. Response from server: " + listener.getMessageBuffer();
			this.logger.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		} finally {
			if (session != null) {
				session.disconnect();
				this.logger.info("session disconnected");
			}
			listener.clearMessageBuffer();
		}
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(this.logger, "SSHHuaweiFirewallConnector: test connection",
				this.targetResource.getId());

		String user = this.targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		String password = this.targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
		String shell = this.targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());

		// A port of zero is treated as unset and replaced by the DEF_PORT default, if there is
		// one. The new value is written back to the field and persists for later calls. The
		// default is cast to Integer, so any other type throws ClassCastException.
		if (this.port == 0) {
			Object defaultVal = DEF_PORT.getDefaultValue();
			if (defaultVal != null) {
				this.port = ((Integer) defaultVal).intValue();
			}
		}

		// Logs in with the resource's configured test user rather than any user credential; an
		// exception thrown by sshLogin is the failure signal.
		this.conn.sshLogin(new AMSSHListener(), user, password, this.host, this.port, shell, true);
		ml.exit();
	}
}
