/*
 * Runs login checks, connectivity tests and password resets against a Huawei switch over Telnet,
 * on top of the settings that HuaweiSwitchTargetResource supplies (host, port, timeout, target
 * resource attributes and an optional shell script template). initialize must run first: it reads
 * the three login prompts and creates the shared TelnetSshConnection that every other method uses.
 * verifyLogin and testConnection only log in. resetPassword logs in, then either hands the open
 * session to the shell script template or runs one of two command sequences (with or without a
 * superuser elevation step), which walk through system view, the user's password change and a
 * configuration save before disconnecting.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.jscape.inet.telnet.TelnetException;
import com.jscape.inet.telnet.TelnetSession;

import java.io.IOException;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class TelnetHuaweiSwitchTargetResource extends HuaweiSwitchTargetResource implements IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection {

    /**
     * Instance logger, passed to MethodLogger so entry and exit of each public operation are
     * traced.
     */
    private Logger logger = Logger.getLogger(TelnetHuaweiSwitchTargetResource.class);

    /**
     * Prompt texts awaited during Telnet login, filled from target resource attributes (or their
     * defaults) by initialize and reused by every later login on this instance.
     */
    private String shellPrompt;
    private String loginPrompt;
    private String passwordPrompt;

    /**
     * Created once per instance in initialize and shared by all operations; it is null until
     * initialize has run.
     */
    private TelnetSshConnection conn;

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        // The superclass call comes first because targetResource and timeout, which the lines
        // below read, come from it.
        super.initialize(ctx, baseObj);

        shellPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());
        loginPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_LOGIN_USERNAME.getName());
        passwordPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_LOGIN_PASSWORD.getName());

        // The connection gets the inherited timeout, so the same limit applies to each login and
        // command wait made through it.
        conn = new TelnetSshConnection(timeout, null);
    }

    @Override
    public void verifyLogin(IUCMCredential credential) {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetHuaweiSwitchConnector: verify login",
                credential.getTargetResourceUserId() + "@" + host);

        String userId = credential.getTargetResourceUserId();
        String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
        // The last argument is true here and in testConnection, whereas resetPassword passes false
        // because it keeps sending commands over the returned session.
        conn.telnetLogin(new AMTelnetListener(), userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, true);
        ml.exit();
    }

    @Override
    public void resetPassword(IUCMCredential credential, Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetHuaweiSwitchConnector: reset password",
                credential.getTargetResourceUserId() + "@" + host);

        // A null result selects the superuser branch below; any non-null credential selects the
        // elevation branch.
        IUCMCredential privilegedCredential = targetResource.getPrivilegedCredential();
        com.jscape.inet.telnet.TelnetSession session = null;
        AMTelnetListener listener = new AMTelnetListener();
        String userId = credential.getTargetResourceUserId();
        String userPwd = credential.getPassword().getClearValue();

        if (privilegedCredential == null) {
            logger.info("Reset password Superuser credential");

            // The user logs in with the current password, so that password must still be valid for
            // the reset to start.
            session = conn.telnetLogin(listener, userId, userPwd, host, port, shellPrompt, loginPrompt, passwordPrompt,
                    false);

            // The flow name is compared with USING_SHELL_SCRIPT_TEMPLATE; any other value, or a
            // null template, falls through to the built-in command sequence.
            String updatePasswordFlow = targetResource.getAttributeStringValueWithDefault("reset.password.flow");

            if (shellScriptTemplate != null
                    && IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow)
                    == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
                // The template receives the already logged-in session and does all the work; this
                // method then only detaches the listener and returns, skipping the built-in
                // sequence.
                shellScriptTemplate.executeResetPassword(session, credential, newPassword);

                session.removeTelnetListener(listener);

                ml.exit();

                return;
            }

            resetPasswordForSuperuser(session, listener, userId, newPassword.getClearValue());
        } else {
            // This local shadows the shellPrompt field, so the privileged credential's prompt
            // applies only to this reset and not to later calls on this instance.
            String shellPrompt = privilegedCredential.getAttribute("prompt.shellPrompt") == null ? null : privilegedCredential.getAttribute("prompt.shellPrompt").getStringValue();

            // An absent or empty prompt on the privileged credential falls back to the target
            // resource's configured shell prompt.
            if (shellPrompt == null || shellPrompt.length() == 0) {
                shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
            }

            logger.info("Reset password Normal credential");

            String superuserId = privilegedCredential.getUserId();
            // A privileged credential without a password becomes an empty string, so an empty line
            // is sent when the switch asks for the superuser password.
            String superuserPassword = privilegedCredential.getPassword() == null ? "" : privilegedCredential.getPassword()
                    .getClearValue();

            // Login is still done as the account being reset; the superuser id and password are
            // only sent afterwards inside the sub-flow.
            session = conn.telnetLogin(listener, userId, userPwd, host, port, shellPrompt, loginPrompt, passwordPrompt,
                    false);

            String updatePasswordFlow = targetResource.getAttributeStringValueWithDefault("reset.password.flow");

            if (shellScriptTemplate != null
                    && IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow)
                    == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
                shellScriptTemplate.executeResetPassword(session, credential, newPassword);

                session.removeTelnetListener(listener);

                ml.exit();

                return;
            }

            // Overload with six arguments: the private elevation sequence below, not this public
            // method.
            resetPassword(session, listener, superuserId, superuserPassword, userId, newPassword.getClearValue());
        }

        // Reached only after a built-in sequence, whose finally block has already disconnected the
        // session.
        session.removeTelnetListener(listener);

        ml.exit();
    }

    /**
     * Method : resetPassword. Sub flow for the normal user
     */
    private void resetPassword(com.jscape.inet.telnet.TelnetSession session, AMTelnetListener listener,
            String superuserId, String superUserPassword, String userId, String userNewPwd) {

        logger.debug("Execute reset password command.");
        logger.debug("Start ResetPassword. Host: " + host + ". Timeout: " + timeout);

        // Add listener into the session
        session.addTelnetListener(listener);
        listener.clearMessageBuffer();

        String promptEnterSUPassword =
                targetResource.getAttributeStringValueWithDefault("prompt.enterSuPassword");
        String msgSucceedLoginAsSuperuser =
                targetResource.getAttributeStringValueWithDefault("message.succeedLoginAsSuperuser");
        String cmdSystem =
                targetResource.getAttributeStringValueWithDefault("command.system");
        String msgSucceedCmdSystem =
                targetResource.getAttributeStringValueWithDefault("message.succeedSystem");
        String cmdPreResetPassword =
                targetResource.getAttributeStringValueWithDefault("command.prereset.password");
        // The pattern is quoted so the dollar sign is literal: quoteReplacement turns "$userId"
        // into "\$userId", which as a regex matches the text "$userId" in the configured command
        // and replaces it with the user id.
        cmdPreResetPassword = cmdPreResetPassword.replaceAll(
                Matcher.quoteReplacement("$userId"), userId);
        String cmdResetPassword =
                targetResource.getAttributeStringValueWithDefault("command.reset.password");
        String cmdSave =
                targetResource.getAttributeStringValueWithDefault("command.save");
        String promptWriteConfig =
                targetResource.getAttributeStringValueWithDefault("prompt.writeConfig");
        String cmdWriteConfig =
                targetResource.getAttributeStringValueWithDefault("command.write.config");
        String promptUnchanged =
                targetResource.getAttributeStringValueWithDefault("prompt.unchanged");
        String promptOverwrite =
                targetResource.getAttributeStringValueWithDefault("prompt.overwrite");
        String cmdOverwrite =
                targetResource.getAttributeStringValueWithDefault("command.overwrite");
        String msgSucceedOverwrite =
                targetResource.getAttributeStringValueWithDefault("message.succeedOverWrite");

        // Updated before each step so the TelnetException handler can name the step that failed;
        // for the no-wait steps it holds a label or the command itself rather than a real prompt.
        String expectedPrompt = null;

        try {
            // <Enter user name>
            expectedPrompt = promptEnterSUPassword;
            conn.telnetSendAndWait(session, superuserId, promptEnterSUPassword, true);
            // <Enter password>
            expectedPrompt = msgSucceedLoginAsSuperuser;
            // The buffer is cleared before every step so an error message shows only the output of
            // the failing step, not the whole session.
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, superUserPassword, msgSucceedLoginAsSuperuser, true, "superuser password");

            // system-view
            expectedPrompt = msgSucceedCmdSystem;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdSystem, msgSucceedCmdSystem, true);

            // aaa
            expectedPrompt = cmdPreResetPassword;
            listener.clearMessageBuffer();
            // No response is awaited after the pre-reset command; the next command is sent
            // straight after it.
            conn.telnetSendNoWait(session, cmdPreResetPassword);

            // local-user <user> password cipher <new password>
            expectedPrompt = "new password";
            listener.clearMessageBuffer();
            // The new password is quoted as a replacement so characters like "$" or "\" stay
            // literal: a password "a$1" becomes "a\$1" for replaceAll and is inserted as "a$1".
            cmdResetPassword = cmdResetPassword.replaceAll(
                    Matcher.quoteReplacement("$newPassword"),
                    userNewPwd == null ? null : Matcher.quoteReplacement(userNewPwd));
            conn.telnetSendNoWait(session, cmdResetPassword, "new password");

            // save
            expectedPrompt = promptWriteConfig;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdSave, promptWriteConfig, true);

            // current configuration will be written to the device.
            expectedPrompt = promptUnchanged;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdWriteConfig, promptUnchanged, true);

            // [Y/N]
            expectedPrompt = promptOverwrite;
            listener.clearMessageBuffer();
            // An empty string is sent here, i.e. a bare line, to move on from the
            // unchanged-configuration prompt to the overwrite prompt.
            conn.telnetSendAndWait(session, "", promptOverwrite, true);
            // Now saving the current configuration to the slot 0
            // Save the configuration successfully.
            expectedPrompt = msgSucceedOverwrite;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdOverwrite, msgSucceedOverwrite, true);

        } catch (TelnetException e) {
            String msg = "Reset password failed. Waiting for prompt : " + expectedPrompt;
            msg += "\nResponse from server: " + listener.getMessageBuffer();

            logger.error(msg, e);

            throw new UCMException.CredResetPwdException(msg, e);
        } catch (IOException e) {
            String msg = "Reset password failed. Response from server: " +
                    listener.getMessageBuffer();
            logger.error(msg, e);

            throw new UCMException.CredResetPwdException(msg, e);
        } finally {
            // Disconnecting in finally ends the session whether the sequence succeeds or fails, so
            // callers must not reuse the session after this method.
            conn.telnetDisconnect(session);
            listener.clearMessageBuffer();
        }
    }

    /**
     * Same change and save sequence as the elevation flow above minus the superuser id and
     * password steps, for a session whose login account already has the needed rights. Telnet and
     * I/O failures become CredResetPwdException, and the session is always disconnected.
     */
    private void resetPasswordForSuperuser(com.jscape.inet.telnet.TelnetSession session, AMTelnetListener listener, String userId, String userNewPwd) {
        logger.debug("Execute reset password command.");
        logger.debug("Start ResetPassword. Host: " + host + ". Timeout: " + timeout);

        // Add listener into the session
        session.addTelnetListener(listener);
        listener.clearMessageBuffer();

        String cmdSystem =
                targetResource.getAttributeStringValueWithDefault("command.system");
        String msgSucceedCmdSystem =
                targetResource.getAttributeStringValueWithDefault("message.succeedSystem");
        String cmdPreResetPassword =
                targetResource.getAttributeStringValueWithDefault("command.prereset.password");
        // As in the elevation flow, the quoted pattern matches the literal text "$userId" in the
        // configured command.
        cmdPreResetPassword = cmdPreResetPassword.replaceAll(
                Matcher.quoteReplacement("$userId"), userId);
        String cmdResetPassword =
                targetResource.getAttributeStringValueWithDefault("command.reset.password");
        String cmdSave =
                targetResource.getAttributeStringValueWithDefault("command.save");
        String promptWriteConfig =
                targetResource.getAttributeStringValueWithDefault("prompt.writeConfig");
        String cmdWriteConfig =
                targetResource.getAttributeStringValueWithDefault("command.write.config");
        String promptUnchanged =
                targetResource.getAttributeStringValueWithDefault("prompt.unchanged");
        String promptOverwrite =
                targetResource.getAttributeStringValueWithDefault("prompt.overwrite");
        String cmdOverwrite =
                targetResource.getAttributeStringValueWithDefault("command.overwrite");
        String msgSucceedOverwrite =
                targetResource.getAttributeStringValueWithDefault("message.succeedOverWrite");

        String expectedPrompt = null;

        try {

            // system-view
            expectedPrompt = msgSucceedCmdSystem;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdSystem, msgSucceedCmdSystem, true);

            // aaa
            expectedPrompt = cmdPreResetPassword;
            listener.clearMessageBuffer();
            conn.telnetSendNoWait(session, cmdPreResetPassword);

            // local-user <user> password cipher <new password>
            expectedPrompt = "new password";
            listener.clearMessageBuffer();
            // Quoting keeps "$" and "\" in the new password literal, as in the elevation flow.
            cmdResetPassword = cmdResetPassword.replaceAll(
                    Matcher.quoteReplacement("$newPassword"),
                    userNewPwd == null ? null : Matcher.quoteReplacement(userNewPwd));
            conn.telnetSendNoWait(session, cmdResetPassword, "new password");

            // save
            expectedPrompt = promptWriteConfig;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdSave, promptWriteConfig, true);

            // current configuration will be written to the device.
            expectedPrompt = promptUnchanged;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdWriteConfig, promptUnchanged, true);

            // [Y/N]
            expectedPrompt = promptOverwrite;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, "", promptOverwrite, true);
            // Now saving the current configuration to the slot 0
            // Save the configuration successfully.
            expectedPrompt = msgSucceedOverwrite;
            listener.clearMessageBuffer();
            conn.telnetSendAndWait(session, cmdOverwrite, msgSucceedOverwrite, true);

        } catch (TelnetException e) {
            String msg = "Reset password failed. Waiting for prompt : " + expectedPrompt;
            msg += "\nResponse from server: " + listener.getMessageBuffer();

            logger.error(msg, e);

            throw new UCMException.CredResetPwdException(msg, e);
        } catch (IOException e) {
            String msg = "Reset password failed. Response from server: " +
                    listener.getMessageBuffer();
            logger.error(msg, e);

            throw new UCMException.CredResetPwdException(msg, e);
        } finally {
            // The session is closed here for every outcome; the calling resetPassword only removes
            // the listener afterwards.
            conn.telnetDisconnect(session);
            listener.clearMessageBuffer();
        }
    }

    @Override
    public void testConnection() {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetHuaweiSwitchTargetResource:testConnection", targetResource.getId());

        String user = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
        String password = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());

        // A port of 0 is replaced by the DEF_PORT default, when one exists. The field itself is
        // overwritten, so later logins on this instance also use that port.
        if (port == 0) {
            Object defaultVal = DEF_PORT.getDefaultValue();

            if (defaultVal != null) {
                port = (Integer) defaultVal;
            }
        }

        conn.telnetLogin(new AMTelnetListener(), user, password, host, port, shellPrompt, loginPrompt, passwordPrompt, true);

        ml.exit();
    }
}
