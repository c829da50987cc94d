/*
 * Manages passwords on a switch reached over SSH: login verification for a credential, a
 * connectivity test with configured test credentials, and password reset. All operations share the
 * TelnetSshConnection built in initialize, which must therefore run first. A reset logs in as the
 * target user and runs a fixed command sequence taken from resource attributes, escalating with
 * the privileged credential when one is configured. The sequence finishes by writing and
 * confirming the configuration before exiting. Both reset helpers disconnect the session in a
 * finally block and turn SSH or I/O failures into CredResetPwdException carrying the buffered
 * server output.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;

import java.io.IOException;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class SSHHuaweiSwitchTargetResource extends HuaweiSwitchTargetResource implements IConnectorFeature.IVerifyLogin,
		IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection {
	private Logger logger = Logger.getLogger(SSHHuaweiSwitchTargetResource.class);
	/**
	 * Set only in initialize; calls made before it fail on the null reference.
	 */
	private TelnetSshConnection conn;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		super.initialize(ctx, baseObj);
		this.conn = new TelnetSshConnection(this.timeout, null);
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(this.logger, "verifyLogin", credential.getTargetResourceUserId() + "@" + this.host);
		String userId = credential.getTargetResourceUserId();
		// A credential without a password is passed to the login as null.
		String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
		String shell = this.targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());

		// Passes true and discards the returned session. Verification succeeds exactly when
		// sshLogin returns without throwing, unlike resetPassword, which passes false and keeps
		// the session open.
		this.conn.sshLogin(new AMSSHListener(), userId, password, this.host, this.port, shell, true);
		ml.exit();
	}

	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(this.logger, "resetPwd", credential.getTargetResourceUserId() + "@" + this.host);
		// A missing privileged credential means the target user changes the password from its own
		// login. Otherwise the privileged id and password are used to escalate inside the session.
		IUCMCredential privilegedCredential = this.targetResource.getPrivilegedCredential();
		SshSession session = null;
		AMSSHListener listener = new AMSSHListener();

		String userId = credential.getTargetResourceUserId();
		// Precondition: the credential must carry a password, since getPassword() is dereferenced
		// with no null check.
		String userPwd = credential.getPassword().getClearValue();
		if (privilegedCredential == null) {
			String shellPrompt = this.targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
			this.logger.info("Reset password Superuser credential");

			// There is no shell-script-template option on this connector; both branches always run
			// the built-in command sequence.
			session = this.conn.sshLogin(listener, userId, userPwd, this.host, this.port, shellPrompt, false);
			resetPasswordForSuperuser(session, listener, userId, newPassword.getClearValue());
		} else {
			// The privileged credential's prompt is preferred; null or empty falls back to the
			// resource's prompt.shellPrompt.
			String shellPrompt = privilegedCredential.getAttribute("prompt.shellPrompt") == null ? null
					: privilegedCredential.getAttribute("prompt.shellPrompt").getStringValue();
			if ((shellPrompt == null) || (shellPrompt.length() == 0)) {
				shellPrompt = this.targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
			}
			this.logger.info("Reset password Normal credential");

			String superuserId = privilegedCredential.getUserId();
			// A privileged credential without a password escalates with an empty string.
			String superuserPassword = privilegedCredential.getPassword() == null ? "" : privilegedCredential.getPassword().getClearValue();

			session = this.conn.sshLogin(listener, userId, userPwd, this.host, this.port, shellPrompt, false);
			resetPassword(session, listener, superuserId, superuserPassword, userId, newPassword.getClearValue());
		}
		// The helper has already disconnected the session in its finally block; only the listener
		// is detached here.
		session.removeSshListener(listener);
		ml.exit();
	}

	/**
	 * The escalated sequence runs in this order: user id, then wait for the password prompt;
	 * password, then wait for the login success message; command.system, then its success message.
	 * Next come the pre-reset and reset commands. command.exit must draw the write-config prompt,
	 * command.write.config the overwrite prompt, and command.overwrite its success message. Two
	 * final exits follow.
	 */
	private void resetPassword(SshSession session, AMSSHListener listener, String superuserId, String superUserPassword, String userId, String userNewPwd) {
		this.logger.debug("Execute reset password command.");
		this.logger.debug("Start ResetPassword. Host: " + this.host + ". Timeout: " + this.timeout);
		session.addSshListener(listener);
		listener.clearMessageBuffer();

		String promptEnterSUPassword = this.targetResource.getAttributeStringValueWithDefault("prompt.enterSuPassword");
		String msgSucceedLoginAsSuperuser = this.targetResource.getAttributeStringValueWithDefault("message.succeedLoginAsSuperuser");

		String cmdSystem = this.targetResource.getAttributeStringValueWithDefault("command.system");
		String msgSucceedCmdSystem = this.targetResource.getAttributeStringValueWithDefault("message.succeedSystem");

		String cmdPreResetPassword = this.targetResource.getAttributeStringValueWithDefault("command.prereset.password");
		// Here $userId goes only into the pre-reset command; the reset command later receives only
		// $newPassword. Escaping with quoteReplacement makes the pattern match the literal text
		// $userId rather than an end-of-input anchor.
		cmdPreResetPassword = cmdPreResetPassword.replaceAll(Matcher.quoteReplacement("$userId"), userId);
		String cmdResetPassword = this.targetResource.getAttributeStringValueWithDefault("command.reset.password");

		String promptWriteConfig = this.targetResource.getAttributeStringValueWithDefault("prompt.writeConfig");
		String cmdWriteConfig = this.targetResource.getAttributeStringValueWithDefault("command.write.config");

		String promptOverwrite = this.targetResource.getAttributeStringValueWithDefault("prompt.overwrite");
		String cmdOverwrite = this.targetResource.getAttributeStringValueWithDefault("command.overwrite");
		String msgSucceedOverwrite = this.targetResource.getAttributeStringValueWithDefault("message.succeedOverWrite");

		String cmdExit = this.targetResource.getAttributeStringValueWithDefault("command.exit");

		// Updated before every send so that an SshException message names the reply the session
		// was waiting for.
		String expectedPrompt = null;
		try {
			expectedPrompt = promptEnterSUPassword;
			this.conn.sshSendAndWait(session, superuserId, promptEnterSUPassword, true);

			expectedPrompt = msgSucceedLoginAsSuperuser;
			listener.clearMessageBuffer();
			// The buffer is cleared before each step, so a failure message carries only the output
			// produced since the last successful step.
			this.conn.sshSendAndWait(session, superUserPassword, msgSucceedLoginAsSuperuser, true, "superuser password");

			expectedPrompt = msgSucceedCmdSystem;
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, cmdSystem, msgSucceedCmdSystem, true);

			expectedPrompt = cmdPreResetPassword;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdPreResetPassword);

			expectedPrompt = "command reset password";
			listener.clearMessageBuffer();
			// The password passes through quoteReplacement, so a value such as a$1 is inserted
			// literally rather than as a reference to group 1.
			cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(userNewPwd));
			this.conn.sshSendNoWait(session, cmdResetPassword, "command reset password");

			expectedPrompt = promptWriteConfig;
			listener.clearMessageBuffer();
			// The first exit must be answered by the write-config prompt. If this wait fails, the
			// resulting error names promptWriteConfig as the expected text.
			this.conn.sshSendAndWait(session, cmdExit, promptWriteConfig, true);

			expectedPrompt = promptOverwrite;
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, cmdWriteConfig, promptOverwrite, true);

			expectedPrompt = msgSucceedOverwrite;
			listener.clearMessageBuffer();
			// Saving counts as confirmed only once msgSucceedOverwrite is seen; the two trailing
			// exits name no expected reply.
			this.conn.sshSendAndWait(session, cmdOverwrite, msgSucceedOverwrite, true);

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);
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
			// Runs on success and failure alike, closing the session the caller opened and
			// emptying the listener buffer.
			if (session != null) {
				session.disconnect();
			}
			listener.clearMessageBuffer();
		}
	}

	/**
	 * Same save sequence as resetPassword, but without escalation. Here $userId is substituted
	 * into both the pre-reset command and the reset command.
	 */
	private void resetPasswordForSuperuser(SshSession session, AMSSHListener listener, String userId, String userNewPwd) {
		this.logger.debug("Execute reset password command.");
		this.logger.debug("Start ResetPassword. Host: " + this.host + ". Timeout: " + this.timeout);
		session.addSshListener(listener);
		listener.clearMessageBuffer();

		String cmdSystem = this.targetResource.getAttributeStringValueWithDefault("command.system");
		String msgSucceedCmdSystem = this.targetResource.getAttributeStringValueWithDefault("message.succeedSystem");

		String cmdPreResetPassword = this.targetResource.getAttributeStringValueWithDefault("command.prereset.password");
		cmdPreResetPassword = cmdPreResetPassword.replaceAll(Matcher.quoteReplacement("$userId"), userId);
		String cmdResetPassword = this.targetResource.getAttributeStringValueWithDefault("command.reset.password");
		// The user id is substituted now, while $newPassword stays in the template until just
		// before the reset command is sent.
		cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$userId"), userId);

		String cmdExit = this.targetResource.getAttributeStringValueWithDefault("command.exit");

		String promptWriteConfig = this.targetResource.getAttributeStringValueWithDefault("prompt.writeConfig");
		String cmdWriteConfig = this.targetResource.getAttributeStringValueWithDefault("command.write.config");

		String promptOverwrite = this.targetResource.getAttributeStringValueWithDefault("prompt.overwrite");
		String cmdOverwrite = this.targetResource.getAttributeStringValueWithDefault("command.overwrite");
		String msgSucceedOverwrite = this.targetResource.getAttributeStringValueWithDefault("message.succeedOverWrite");

		String expectedPrompt = null;
		try {
			expectedPrompt = msgSucceedCmdSystem;
			listener.clearMessageBuffer();
			// The sequence starts at command.system, since this login is already the account whose
			// password changes.
			this.conn.sshSendAndWait(session, cmdSystem, msgSucceedCmdSystem, true);

			expectedPrompt = cmdPreResetPassword;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdPreResetPassword);

			expectedPrompt = "command reset password";
			listener.clearMessageBuffer();
			cmdResetPassword = cmdResetPassword.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(userNewPwd));
			this.conn.sshSendNoWait(session, cmdResetPassword, "command reset password");

			expectedPrompt = promptWriteConfig;
			listener.clearMessageBuffer();
			// Exit, write-config and overwrite each wait for their configured reply before the
			// next send, so a missing confirmation stops the sequence with that reply named in the
			// error.
			this.conn.sshSendAndWait(session, cmdExit, promptWriteConfig, true);

			expectedPrompt = promptOverwrite;
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, cmdWriteConfig, promptOverwrite, true);

			expectedPrompt = msgSucceedOverwrite;
			listener.clearMessageBuffer();
			this.conn.sshSendAndWait(session, cmdOverwrite, msgSucceedOverwrite, true);

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);

			expectedPrompt = cmdExit;
			listener.clearMessageBuffer();
			this.conn.sshSendNoWait(session, cmdExit);
		} catch (SshException e) {
			// Both failure kinds report expectedPrompt here, unlike resetPassword, where I/O
			// failures omit it.
			String msg = "Reset password failed. Waiting for prompt : " + expectedPrompt + "\nResponse from server: " + listener.getMessageBuffer();
			this.logger.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		} catch (IOException e) {
			String msg = "Reset password failed. Waiting for prompt : " + expectedPrompt + "\nResponse from server: " + listener.getMessageBuffer();
			this.logger.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		} finally {
			if (session != null) {
				// Closes the session opened in the public resetPassword, whether the sequence
				// finished or threw.
				session.disconnect();
			}
			listener.clearMessageBuffer();
		}
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(this.logger, "testConnection", this.targetResource.getId());

		String user = this.targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		String password = this.targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
		String shell = this.targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());

		// Zero means no port is configured; the DEF_PORT default replaces it and is stored back
		// into the field for later calls. The default must be an Integer, or the cast throws.
		if (this.port == 0) {
			Object defaultVal = DEF_PORT.getDefaultValue();
			if (defaultVal != null) {
				this.port = ((Integer) defaultVal).intValue();
			}
		}
		// Uses the configured test user and password, not a managed credential; a thrown exception
		// signals that the connection test failed.
		this.conn.sshLogin(new AMSSHListener(), user, password, this.host, this.port, shell, true);
		ml.exit();
	}
}
