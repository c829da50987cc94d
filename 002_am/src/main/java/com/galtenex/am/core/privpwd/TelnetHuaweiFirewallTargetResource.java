/*
 * Drives a Huawei firewall over Telnet to verify logins, test connectivity and reset passwords.
 * Prompts and the shared connection are set up once in initialize. host, port, timeout,
 * targetResource and shellScriptTemplate come from the superclass. A reset logs in as the target
 * user and then takes one of three paths: it delegates to a shell script template, switches to a
 * privileged account before running the configured commands, or runs them directly. Each command
 * step clears the listener buffer and records the prompt it expects, so failures report what was
 * pending and what the device answered.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.jscape.inet.telnet.TelnetException;
import com.jscape.inet.telnet.TelnetSession;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Connector for Huawei firewalls over Telnet.
 */
public class TelnetHuaweiFirewallTargetResource extends HuaweiFirewallTargetResource implements IConnectorFeature.IVerifyLogin,
		IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection {

		/**
		 * Marked with the true flag, with a default of 23, which testConnection also uses when
		 * port is 0.
		 */
		public static final AttributeDefinition DEF_PORT = new AttributeDefinition(
				"port", AttributeTO.DataType.INTEGER,
				AttributeTO.EncryptionFlag.NO, true).setDefaultValue(23);

		/**
		 * For Shell Script Template, the target resource template type
		 */
		public static final AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE = new AttributeDefinition(
				"shell.script.template", AttributeTO.DataType.BASEOBJECT,
				AttributeTO.EncryptionFlag.NO, false)
				.setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate)
				.setCriteriaChoiceList(
						Restrictions.like(
								"attr_"
										+ IShellScriptTemplate.DEF_TargetResourceHandler
												.getName(),
								IUCMConstant.TargetResource.TELNET_HUAWEI_FIREWALL_TARGET_RESOURCE
										.getShortHandlerClass(),
								LikeExpression.MatchMode.anywhere));

		/**
		 * The template definition included here only offers shell script templates whose handler
		 * attribute contains this connector's short handler class.
		 */
		public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
				DEF_UPDATE_PASSWORD_MODE,
				DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
				DEF_TYPE,
				DEF_HOST,
				DEF_PORT,
				DEF_TIMEOUT,
				DEF_PROMPT_SHELL_PROMPT,
				DEF_PROMPT_SU_SHELL_PROMPT,
				DEF_PROMPT_ENTER_SU_PWD,
				DEF_PROMPT_LOGIN_USERNAME,
				DEF_PROMPT_LOGIN_PASSWORD,
				DEF_COMMAND_SYSTEM,
				DEF_COMMAND_RESET_PASSWORD,
				DEF_COMMAND_EXIT,
				DEF_COMMAND_SAVE,
				// used for test connection
				DEF_TEST_CONNECTION_USER,
				DEF_TEST_CONNECTION_PASSWORD,
				DEF_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER,
				DEF_MESSAGE_SUCCEED_COMMAND_SYSTEM,
				// shell script template
				DEF_SHELL_SCRIPT_TEMPLATE,
				DEF_RESET_PASSWORD_FLOW };

		public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
				.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

		@Override
		public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
			return ATTRIBUTE_DEFINITIONS_MAP;
		}

		@Override
		public IAttributeDefinition[] getAttributeDefinitions() {
			return ATTRIBUTE_DEFINITIONS;
		}

		private Logger logger = Logger
				.getLogger(TelnetHuaweiFirewallTargetResource.class);

		/**
		 * These are read once in initialize and reused by every login. The privileged reset path
		 * shadows shellPrompt with a value taken from the credential.
		 */
		private String shellPrompt;
		private String loginPrompt;
		private String passwordPrompt;

		/**
		 * Created once per instance with the inherited timeout and shared by verifyLogin,
		 * testConnection and both reset routines.
		 */
		private TelnetSshConnection conn;

		public TelnetHuaweiFirewallTargetResource( ) {
			super();
		}

		@Override
		public void initialize(IServerContext ctx, IBaseObject baseObj) {
			// Runs before the reads below, which depend on the inherited targetResource and
			// timeout.
			super.initialize(ctx, baseObj);

			shellPrompt = targetResource
					.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT
							.getName());
			loginPrompt = targetResource
					.getAttributeStringValueWithDefault(DEF_PROMPT_LOGIN_USERNAME
							.getName());
			passwordPrompt = targetResource
					.getAttributeStringValueWithDefault(DEF_PROMPT_LOGIN_PASSWORD
							.getName());

			conn = new TelnetSshConnection(timeout, null);
		}

		/**
		 * Use the credential's user id and password to verify login.
		 * 
		 * @param credential
		 */
		@Override
		public void verifyLogin(IUCMCredential credential) {
			MethodLogger ml = MethodLogger.enter(logger,
					"TelnetHuaweiFirewallConnector: verify login",
					credential.getTargetResourceUserId() + "@" + host);

			String userId = credential.getTargetResourceUserId();
			// A credential without a password sends a null password instead of failing here.
			String password = credential.getPassword() == null ? null
					: credential.getPassword().getClearValue();

			// Passes true as the final flag, as testConnection does, and discards the returned
			// session. Any login failure surfaces from telnetLogin.
			conn.telnetLogin(new AMTelnetListener(), userId, password, host,
					port, shellPrompt, loginPrompt, passwordPrompt, true);

			ml.exit();
		}

		/**
		 * Log in with the credential's user id and password and set the new
		 * password, using the privileged credential when one is configured.
		 * 
		 * @param credential
		 * @param newPassword
		 */
		@Override
		public void resetPassword(IUCMCredential credential,
				Password newPassword) {
			MethodLogger ml = MethodLogger.enter(logger,
					"TelnetHuaweiFirewallConnector: reset password",
					credential.getTargetResourceUserId() + "@" + host);
			// Whether a privileged credential is configured decides between the direct reset and
			// the reset that first switches to the superuser.
			IUCMCredential privilegedCredential = targetResource
					.getPrivilegedCredential();
			TelnetSession session = null;

			AMTelnetListener listener = new AMTelnetListener( );
			String userId = credential.getTargetResourceUserId();
			String userPwd = credential.getPassword().getClearValue();

			if (privilegedCredential == null) {
				/*
				 * No privileged credential: log in as the user, then either run
				 * the shell script template or reset the password directly.
				 */
				logger.info("Reset password Superuser credential");
				// Passes false, unlike verifyLogin, and keeps the returned session for the
				// commands that follow.
				session = conn.telnetLogin(listener, userId, userPwd, host,
						port, shellPrompt, loginPrompt, passwordPrompt, false);

				String updatePasswordFlow = targetResource
						.getAttributeStringValueWithDefault("reset.password.flow");

				// The template takes over only when one is configured and reset.password.flow
				// parses to USING_SHELL_SCRIPT_TEMPLATE. Otherwise the configured commands run
				// directly in this session.
				if (shellScriptTemplate != null
						&& IUCMConstant.UpdatePasswordFlow
								.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
					shellScriptTemplate.executeResetPassword(session,
							credential, newPassword);

					session.removeTelnetListener(listener);
					ml.exit();
					return;
				}

				resetPasswordForSuperuser(session, listener, userId,
						newPassword.getClearValue());
			} else {
				// The credential's own prompt.shellPrompt wins. If it is absent or empty, the
				// target resource's value is used; for example, a credential prompt of ">"
				// overrides a resource prompt of "#".
				String shellPrompt = privilegedCredential
						.getAttribute("prompt.shellPrompt") == null ? null
						: privilegedCredential.getAttribute(
								"prompt.shellPrompt").getStringValue();
				if (shellPrompt == null || shellPrompt.length() == 0)
					shellPrompt = targetResource
							.getAttributeStringValueWithDefault("prompt.shellPrompt");

				/*
				 * Privileged credential present: log in as the user, then either
				 * run the shell script template or switch to the privileged
				 * account and reset the password.
				 */

				logger.info("Reset password Normal credential");

				String superuserId = privilegedCredential.getUserId();

				// A privileged credential without a password yields an empty string, so the su
				// prompt still receives a line.
				String superuserPassword = privilegedCredential.getPassword() == null ? ""
						: privilegedCredential.getPassword().getClearValue();

				// Logs in as the target user, not the superuser. The switch to the superuser
				// happens inside the private resetPassword.
				session = conn.telnetLogin(listener, userId, userPwd, host,
						port, shellPrompt, loginPrompt, passwordPrompt, false);

				String updatePasswordFlow = targetResource
						.getAttributeStringValueWithDefault("reset.password.flow");
				if (shellScriptTemplate != null
						&& IUCMConstant.UpdatePasswordFlow
								.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
					shellScriptTemplate.executeResetPassword(session,
							credential, newPassword);
					session.removeTelnetListener(listener);
					ml.exit();
					return;
				}

				// The superuser id and password are sent over this same session before the reset
				// command.
				resetPassword(session, listener, superuserId,
						superuserPassword, userId, newPassword.getClearValue());
			}

			session.removeTelnetListener(listener);
			ml.exit();
		}

		private void resetPassword(TelnetSession session,
				AMTelnetListener listener, String superuserId,
				String superUserPassword, String userId, String userNewPwd) {
			logger.debug("Execute reset password command.");
			logger.info("Start ResetPassword. Host: " + host + ". Timeout: "
					+ timeout);

			// The listener is attached before anything is sent, so the device's replies collect in
			// its buffer for error messages.
			session.addTelnetListener(listener);
			listener.clearMessageBuffer();

			String promptEnterSUPassword = targetResource
					.getAttributeStringValueWithDefault("prompt.enterSuPassword");

			String msgSucceedLoginAsSuperuser = targetResource
					.getAttributeStringValueWithDefault("message.succeedLoginAsSuperuser");

			String cmdSystem = targetResource
					.getAttributeStringValueWithDefault("command.system");
			String msgSucceedCmdSystem = targetResource
					.getAttributeStringValueWithDefault("message.succeedSystem");

			String cmdResetPassword = targetResource
					.getAttributeStringValueWithDefault("command.reset.password");
			// quoteReplacement escapes the pattern so the literal token $userId is matched. A
			// template "set $userId" with user op1 becomes "set op1".
			cmdResetPassword = cmdResetPassword.replaceAll(
					Matcher.quoteReplacement("$userId"), userId);

			String cmdExit = targetResource
					.getAttributeStringValueWithDefault("command.exit");
			String cmdSave = targetResource
					.getAttributeStringValueWithDefault("command.save");

			// Updated before each step, so a TelnetException message names the prompt or command
			// that was pending.
			String expectedPrompt = null;
			try {
				expectedPrompt = promptEnterSUPassword;
				// The superuser id is sent first, then the code waits for the enter-su-password
				// prompt.
				conn.telnetSendAndWait(session, superuserId,
						promptEnterSUPassword, true);

				expectedPrompt = msgSucceedLoginAsSuperuser;
				listener.clearMessageBuffer();
				// Waits for the configured success message. The extra argument labels this send as
				// the superuser password.
				conn.telnetSendAndWait(session, superUserPassword,
						msgSucceedLoginAsSuperuser, true, "superuser password");

				expectedPrompt = msgSucceedCmdSystem;
				listener.clearMessageBuffer();
				// The system command must report success before the reset command is sent.
				conn.telnetSendAndWait(session, cmdSystem, msgSucceedCmdSystem,
						true);

				expectedPrompt = "new password";
				listener.clearMessageBuffer();
				// the password is inserted literally, '$' and '\' included
				cmdResetPassword = cmdResetPassword.replaceAll(
						Matcher.quoteReplacement("$newPassword"),
						userNewPwd == null ? null : Matcher.quoteReplacement(userNewPwd));
				// Sent without waiting for a reply, so a rejected password surfaces only if a
				// later step throws.
				conn.telnetSendNoWait(session, cmdResetPassword, "new password");

				expectedPrompt = cmdExit;
				listener.clearMessageBuffer();
				// The exit command is sent twice and then the save command, each without waiting.
				conn.telnetSendNoWait(session, cmdExit);

				expectedPrompt = cmdExit;
				listener.clearMessageBuffer();
				conn.telnetSendNoWait(session, cmdExit);

				expectedPrompt = cmdSave;
				listener.clearMessageBuffer();
				conn.telnetSendNoWait(session, cmdSave);
			} catch (TelnetException e) {
				// Only this branch includes the pending step, because expectedPrompt is meaningful
				// only for a send that failed on the prompt.
				String msg = "Reset password failed. Waiting for prompt : "
						+ expectedPrompt + "\nResponse from server: "
						+ listener.getMessageBuffer();
				logger.error(msg, e);
				throw new UCMException.CredResetPwdException(msg, e);
			} catch (IOException e) {
				String msg = "Reset password failed. Response from server: "
						+ listener.getMessageBuffer();
				logger.error(msg, e);
				throw new UCMException.CredResetPwdException(msg, e);
			} finally {
				// The session is disconnected on success as well as on failure, so the caller's
				// later removeTelnetListener runs on a closed session.
				conn.telnetDisconnect(session);
				listener.clearMessageBuffer();
			}
		}

		/**
		 * Same sequence as resetPassword without the superuser switch. The logged-in user's
		 * session goes straight to the system command.
		 */
		private void resetPasswordForSuperuser(TelnetSession session,
				AMTelnetListener listener, String userId, String userNewPwd) {
			logger.debug("Execute reset password command.");
			logger.info("Start ResetPassword. Host: " + host + ". Timeout: "
					+ timeout);

			session.addTelnetListener(listener);
			listener.clearMessageBuffer();

			String cmdSystem = targetResource
					.getAttributeStringValueWithDefault("command.system");
			String msgSucceedCmdSystem = targetResource
					.getAttributeStringValueWithDefault("message.succeedSystem");

			String cmdResetPassword = targetResource
					.getAttributeStringValueWithDefault("command.reset.password");
			cmdResetPassword = cmdResetPassword.replaceAll(
					Matcher.quoteReplacement("$userId"), userId);

			String cmdExit = targetResource
					.getAttributeStringValueWithDefault("command.exit");
			String cmdSave = targetResource
					.getAttributeStringValueWithDefault("command.save");

			String expectedPrompt = null;
			try {
				expectedPrompt = msgSucceedCmdSystem;
				listener.clearMessageBuffer();
				conn.telnetSendAndWait(session, cmdSystem, msgSucceedCmdSystem,
						true);

				// Here the label is "command reset password" rather than "new password", which
				// changes the step named in error messages.
				expectedPrompt = "command reset password";
				listener.clearMessageBuffer();
				// the password is inserted literally, '$' and '\' included
				cmdResetPassword = cmdResetPassword.replaceAll(
						Matcher.quoteReplacement("$newPassword"),
						userNewPwd == null ? null : Matcher.quoteReplacement(userNewPwd));
				conn.telnetSendNoWait(session, cmdResetPassword,
						"command reset password");

				expectedPrompt = cmdExit;
				listener.clearMessageBuffer();
				conn.telnetSendNoWait(session, cmdExit);

				expectedPrompt = cmdExit;
				listener.clearMessageBuffer();
				conn.telnetSendNoWait(session, cmdExit);

				expectedPrompt = cmdSave;
				listener.clearMessageBuffer();
				conn.telnetSendNoWait(session, cmdSave);
			} catch (TelnetException e) {
				String msg = "Reset password failed. Waiting for prompt : "
						+ expectedPrompt + "\nResponse from server: "
						+ listener.getMessageBuffer();
				logger.error(msg, e);
				throw new UCMException.CredResetPwdException(msg, e);
			} catch (IOException e) {
				String msg = "Reset password failed. Response from server: "
						+ listener.getMessageBuffer();
				logger.error(msg, e);
				throw new UCMException.CredResetPwdException(msg, e);
			} finally {
				conn.telnetDisconnect(session);
				listener.clearMessageBuffer();
			}
		}

		/**
		 * Test connection, check whether the connection parameters are valid
		 * by logging in with the configured test user and password.
		 */
		@Override
		public void testConnection() {
			MethodLogger ml = MethodLogger.enter(logger,
					"TelnetHuaweiFirewallConnector: test connection",
					targetResource.getId());

			String user = targetResource
					.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER
							.getName());
			String password = targetResource
					.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD
							.getName());

			// check port
			if (port == 0) {
				Object defaultVal = DEF_PORT.getDefaultValue();
				if (defaultVal != null)
					port = (Integer) defaultVal;
			}

			// Uses the configured test user and password, not a credential, and passes true as the
			// final flag, as verifyLogin does.
			conn.telnetLogin(new AMTelnetListener(), user, password, host,
					port, shellPrompt, loginPrompt, passwordPrompt, true);

			ml.exit();
		}

}
