/*
 * Drives a device's command line over SSH to check logins, test connectivity and reset account
 * passwords. initialize must run first, because it creates the shared TelnetSshConnection that
 * every other method calls through. verifyLogin and testConnection only open a login, choosing a
 * user, password and shell prompt. resetPassword logs in with the target's privileged credential.
 * It then either hands the open session to a configured shell script template or walks a fixed
 * prompt-and-answer dialogue in the private resetPassword overload. That overload closes the
 * session when it finishes.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;

import org.apache.log4j.Logger;

public class SSHTopsecTargetResource extends TopsecTargetResource implements
		IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection {
	private Logger logger = Logger
			.getLogger(SSHTopsecTargetResource.class);

	/**
	 * Stays null until initialize runs; each public method opens its own session through this one
	 * object.
	 */
	private TelnetSshConnection conn = null;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		super.initialize(ctx, baseObj);
		conn = new TelnetSshConnection(timeout, "");
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "SSHTopsecConnector: verify login", credential.getTargetResourceUserId() + "@"
				+host);   
		String userId = credential.getTargetResourceUserId();
		// A credential without a password passes null through to sshLogin, unlike resetPassword,
		// which substitutes an empty string.
		String password = credential.getPassword() == null ? null : credential
				.getPassword().getClearValue();

		// Both root and privileged object classes take the su prompt path; every other credential
		// class uses the target's plain shell prompt.
		boolean isRoot = EnumConstant.ObjectClass.UCMCredentialRoot.equals( credential.getObjectClass()) || EnumConstant.ObjectClass.UCMCredentialPrivileged.equals( credential.getObjectClass());
		String shellPrompt = "";
		if (isRoot) {
			logger.info("this is superuser credential");
			// A prompt stored on the credential itself wins; if it is missing or empty, the
			// target's su shell prompt default is used instead.
			shellPrompt = credential.getAttribute(
					"prompt.shellPrompt") == null ? null
					: credential.getAttribute("prompt.shellPrompt").getStringValue();
			if (shellPrompt == null || shellPrompt.length() == 0) {
				shellPrompt = targetResource
						.getAttributeStringValueWithDefault("prompt.suShellPrompt");
			}
		} else {
			shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
		}

		// The returned session is discarded, so success means only that sshLogin returned without
		// throwing.
		conn.sshLogin(new AMSSHListener(), userId, password, host, port,
				shellPrompt, true);
		ml.exit();
	}

	/**
	 * 1. Enter su administrative session. 2. Enter reset password flow. 3.
	 * Connection should support SSH.
	 * 
	 * @param credential
	 *            The credential to be reset.
	 * @param newPassword
	 *            The new password object to be reset.
	 */
	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "SSHTopsecTargetResource:resetPassword", credential
				.getTargetResourceUserId()
				+ "@"
				+ host);

		// Use a Sudo admin account or a root account to reset passwords
		IUCMCredential privilegedCredential = targetResource
				.getPrivilegedCredential();
		// Without a privileged account no login is possible, so the reset fails before any
		// connection is made.
		if (privilegedCredential == null) {
			logger.error("Privileged credential not found for target res "+targetResource.getId());
			throw new UCMException.CredResetPwdException("Privileged credential not found for target res "+targetResource.getId());
		}

		// Log on to the target system by using the privileged account
		SshSession session = null;
		AMSSHListener listener = new AMSSHListener();
		String userId = privilegedCredential.getUserId();
		// A missing privileged password becomes an empty string rather than null.
		String password = privilegedCredential.getPassword() == null ? "" :
				privilegedCredential.getPassword().getClearValue();
		// Uses the same prompt lookup as the root branch of verifyLogin: credential attribute
		// first, then the target's su shell prompt.
		String shellPrompt = privilegedCredential.getAttribute("prompt.shellPrompt") == null ? null :
				privilegedCredential.getAttribute("prompt.shellPrompt").getStringValue();
		if (shellPrompt == null || shellPrompt.length() == 0) {
			 shellPrompt = targetResource
						.getAttributeStringValueWithDefault("prompt.suShellPrompt");
		}
		// Passes false for the last flag where verifyLogin and testConnection pass true.
		session = conn.sshLogin(listener, userId, password,
				host, port, shellPrompt, false); /*
												 * If logon failed, a
												 * TargetResourceException will
												 * be thrown by below call and
												 * the session will not be null.
												 */
		session.removeSshListener(listener);
		// The listener is detached here and attached again at the start of the private
		// resetPassword, which then uses its buffer for error reporting.
		if (session != null) {
			String updatePasswordFlow = targetResource
					.getAttributeStringValueWithDefault("reset.password.flow");
			// The template is used only when one is configured and the reset.password.flow
			// attribute maps to USING_SHELL_SCRIPT_TEMPLATE; it then receives the live privileged
			// session plus the credential being reset, and the built-in dialogue is skipped.
			if (shellScriptTemplate != null
					&& IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
				shellScriptTemplate.executeResetPassword(session,
						credential, newPassword);
				ml.exit();
				return;
			}
			// The user id typed into the device dialogue is the target account's id, not the
			// privileged login's id.
			resetPassword(session, listener, credential
					.getTargetResourceUserId(), newPassword.getClearValue());

		}
		ml.exit();
	}

	// This resets the password
	private void resetPassword(SshSession session, AMSSHListener listener,
			String userId, String userNewPwd) {
		// Before each step the listener buffer is cleared, then one line is sent and the call
		// waits for the next prompt. expectedPrompt records the prompt being waited for, so a
		// failure can report where the dialogue stopped.
		logger.info("resetPassword {UserId=" + userId + ",Host=" + host + ",Port=" + port
				+ ",Timeout: " + timeout + "}");

		session.addSshListener(listener);
		// Clearing the buffer after re-attaching the listener keeps login output out of any later
		// error message.
		listener.clearMessageBuffer();

		targetResource
				.getAttributeIntegerValueWithDefault("timeout");
		String cmdSysAdmininfoModify = targetResource
				.getAttributeStringValueWithDefault("command.system.admininfo.modify");
		String promptInputManagersName = targetResource.getAttributeStringValueWithDefault("prompt.resetPassword.enterUsername");
		String promptModifyName = targetResource
				.getAttributeStringValueWithDefault("prompt.modify.name");
		String cmdModifyName = targetResource
				.getAttributeStringValueWithDefault("command.modify.name");
		String promptModifyPassword = targetResource
				.getAttributeStringValueWithDefault("prompt.modify.password");
		String cmdModifyPassword = targetResource
				.getAttributeStringValueWithDefault("command.modify.password");
		String promptNewPassword = targetResource
				.getAttributeStringValueWithDefault("prompt.resetPassword.enterNewPassword");
		String promptConfirmNewPassword = targetResource
				.getAttributeStringValueWithDefault("prompt.resetPassword.confirmNewPassword");
		String promptModifyPrivilege = targetResource
				.getAttributeStringValueWithDefault("prompt.modify.privilege");
		String cmdModifyPrivilege = targetResource
				.getAttributeStringValueWithDefault("command.modify.privilege");
		String promptModifyVsid = targetResource
				.getAttributeStringValueWithDefault("prompt.modify.vsid");
		String cmdModifyVsid = targetResource
				.getAttributeStringValueWithDefault("command.modify.vsid");
		String promptModifyComment = targetResource
				.getAttributeStringValueWithDefault("prompt.modify.comment");
		String cmdModifyComment = targetResource
				.getAttributeStringValueWithDefault("command.modify.comment");
		String msgResetPasswordSuccess = targetResource
				.getAttributeStringValueWithDefault(
						"result.message.resetPasswordSuccessful");
		// Read without a default, so an unset save command simply skips the final save step.
		String cmdSaveConfig = targetResource
				.getAttributeStringValue("command.save.config");
		String msgSaveConfigSuccess = targetResource
				.getAttributeStringValueWithDefault(
						"result.message.saveConfigSuccessful");

		/* flag for control conditional command */
		String expectedPrompt = null;
		// A prompt that is blank after trimming counts as absent and removes its step. Example:
		// with prompt.modify.name blank, sending the user id waits directly for
		// prompt.modify.password, and cmdModifyName is never sent.
		boolean hasPromptModifyName = (promptModifyName != null && !promptModifyName
				.trim().equals(""));
		boolean hasPromptModifyVsid = (promptModifyVsid != null && !promptModifyVsid
				.trim().equals(""));
		boolean hasCmdSaveConfig = (cmdSaveConfig != null && !cmdSaveConfig
				.trim().equals(""));

		try {
			// Enter system admininfo
			expectedPrompt = promptInputManagersName;
			conn.sshSendAndWait(session, cmdSysAdmininfoModify,
					expectedPrompt, true);

			// enter administrative name
			expectedPrompt = hasPromptModifyName ? promptModifyName : promptModifyPassword;
			listener.clearMessageBuffer();
			conn.sshSendAndWait(session, userId, expectedPrompt, true);

			// enter modify name
			if (hasPromptModifyName) {
				expectedPrompt = promptModifyPassword;
				listener.clearMessageBuffer();
				conn.sshSendAndWait(session, cmdModifyName,
						promptModifyPassword, true);
			}

			// enter modify password
			expectedPrompt = promptNewPassword;
			listener.clearMessageBuffer();
			conn.sshSendAndWait(session, cmdModifyPassword,
					expectedPrompt, true);

			// enter new password
			expectedPrompt = promptConfirmNewPassword;
			listener.clearMessageBuffer();
			// The new password is sent twice. The first send waits for the confirmation prompt and
			// the second waits for the privilege prompt.
			conn.sshSendAndWait(session, userNewPwd,
					expectedPrompt, true, "new password");

			// confirm new password
			expectedPrompt = promptModifyPrivilege;
			listener.clearMessageBuffer();
			conn.sshSendAndWait(session, userNewPwd,
					expectedPrompt, true, "confirm new password");

			// modify privilege
			expectedPrompt = hasPromptModifyVsid ? promptModifyVsid : promptModifyComment;
			listener.clearMessageBuffer();
			conn.sshSendAndWait(session, cmdModifyPrivilege,
					expectedPrompt, true);

			// modify VSID
			if (hasPromptModifyVsid) {
				expectedPrompt = promptModifyComment;
				listener.clearMessageBuffer();
				conn.sshSendAndWait(session, cmdModifyVsid,
						promptModifyComment, true);
			}

			// modify comment, at this time, the password has been changed.
			expectedPrompt = msgResetPasswordSuccess;
			listener.clearMessageBuffer();
			conn.sshSendAndWait(session, cmdModifyComment,
					expectedPrompt, true);

			// Saving config
			if (hasCmdSaveConfig) {
				expectedPrompt = msgSaveConfigSuccess;
				listener.clearMessageBuffer();
				conn.sshSendAndWait(session, cmdSaveConfig,
						expectedPrompt, true);
			}

		} catch (SshException e) {
			// Only SshException is caught; the message combines the prompt that was awaited with
			// whatever the server printed since the last buffer clear.
			String msg = "Reset password failed. Waiting for prompt : "+expectedPrompt+"\nResponse from server: "+listener.getMessageBuffer();
			logger.error(msg, e);
			throw new UCMException.TargetResourceException(msg, e);
		} finally {
			// Runs on success and on failure, so the privileged session opened by the public
			// resetPassword is always closed here.
			conn.sshDisconnect(session);
			listener.clearMessageBuffer();
		}

	}

	@Override
	public void testConnection() {
		// Uses the target-level test user, password and shell prompt attributes rather than any
		// stored credential.
		MethodLogger ml = MethodLogger.enter(logger, "SSHTopsecConnector: test connection", targetResource.getId() + "@" +
				host);
		String user = targetResource
				.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER
						.getName());
		String password = targetResource
				.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD
						.getName());
		String shellPrompt = targetResource
				.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT
						.getName());

		conn.sshLogin(new AMSSHListener(), user, password, host, port,
				shellPrompt, true);
		ml.exit();
	}

}
