/*
 * Drives password change, password reset, login checks, connection tests and account discovery on
 * network devices over SSH, or sends the first three and connection tests to an ACS service when
 * the configured "type" is ACS. Each SSH operation opens a session with connection.sshLogin and
 * then steps through device modes with sshSendAndWait; each step waits for a configured prompt
 * before the next command is sent. A fresh AMSSHListener per call gathers server output, which
 * goes into error messages and is cleared after every step. Commands, prompts, host, port and type
 * all come from baseObj attributes and inherited fields, so behaviour is set by configuration
 * rather than code.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.UCMException;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Cisco SSH TargetResourceConnector class
 */
public class SSHCiscoTargetResource extends CiscoTargetResource implements IConnectorFeature.IChangePassword,
        IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection,
        IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes,
        IConnectorFeature.IRetrieveTargetResourceCredentials
{

    private Logger logger = Logger.getLogger(SSHCiscoTargetResource.class);

    /**
     * Sets 22 as the default for DEF_PORT, so callers that find no configured port fall back to
     * it; testConnection, for example, uses this value when the port attribute reads 0.
     */
    public SSHCiscoTargetResource()
    {
        DEF_PORT.setDefaultValue(22);
    }

    /**
     * Changes a credential's password. For ACS it hands off to ChangePasswordImpl. Otherwise it
     * picks a login account and enable password by credential kind, logs in, and either runs the
     * shell script template or goes enable, config, change, optional save and end config. Any SSH
     * step failure disconnects and throws BaseRuntimeException carrying the device's response.
     */
    @Override
    public void changePassword(IUCMCredential credential, Password newPassword)
    {
        MethodLogger ml = MethodLogger.enter(logger, "SSHCiscoConnector: change password", credential.getId(),
                credential.getTargetResourceUserId() + "@" + host);
        
        // The "type" attribute picks the protocol: the ACS enum name routes to the ACS client, and
        // any other value takes the SSH path; "Array" and "Cisco" also decide later when the
        // configuration is saved.
        String type = baseObj.getAttributeStringValueWithDefault("type");
        if(type.equals(ICiscoTargetResource.connector.ACS.name()))
        {
        	// These locals hide the inherited host and port fields inside this branch; the ACS
        	// port comes from its own "acsport" attribute and stays a string.
        	String host = baseObj.getAttributeStringValueWithDefault("host");
        	String port = baseObj.getAttributeStringValueWithDefault("acsport");
        	
        	String truststore = baseObj.getAttributeStringValueWithDefault("acsSslTrustStore");
        	String truststorePassword = baseObj.getAttributeStringValueWithDefault("acsSslTrustStorePassword");
        	// The trust store path is rootFolder/ucm/keystore/<acsSslTrustStore>; with rootFolder
        	// "/opt/app" and a store named "acs.jks" on a '/' system it becomes
        	// /opt/app/ucm/keystore/acs.jks.
        	StringBuilder trustStorePath = new StringBuilder(rootFolder);
        	try
        	{
        		trustStorePath.append(fileSeparator).append("ucm");
            	trustStorePath.append(fileSeparator).append("keystore");
            	trustStorePath.append(fileSeparator).append(truststore);
            	// These are JVM-wide system properties, so they stay set after this call and apply
            	// to any later SSL setup in the process that reads them.
            	System.setProperty("javax.net.ssl.trustStore",trustStorePath.toString());
            	System.setProperty("javax.net.ssl.trustStorePassword",truststorePassword);
            	
        		// Any exception from the ACS call, including the trust store setup above, is
        		// rethrown as CredChangePwdException naming host, port and keystore path; ml.exit
        		// runs in finally on both outcomes.
        		ChangePasswordImpl.AcsChangePassword(host, port, credential, newPassword);
        	}catch (Exception e) {
        		String msg = "ACS UCP change password failed! Please check configuration for host{host=" +
        				 host + "}, port{" + port + "}, keystore={" + trustStorePath.toString() +
        				 "}, credential user id and password!";
        		logger.error(msg, e);
        		throw new UCMException.CredChangePwdException( msg,e);
			}finally {
                ml.exit();
            }
        }
        else
        {
        	// Default login prompt; the enable branch may swap in the functional account's own
        	// prompt and the privileged/root branch replaces it with the su prompt.
        	String shellPrompt = baseObj.getAttributeStringValueWithDefault("prompt.shellPrompt");
            String loginId = null;
            String password = null;
            String enabledPassword = null;
            
            // The enable secret is recognised only by its target user id, compared ignoring case,
            // so "ENABLE" and "Enable" both count.
            boolean isEnable = credential.getTargetResourceUserId().equalsIgnoreCase("enable");
            
            if (isEnable)
            {
            	logger.info("this is enable credential");
                // An enable credential cannot log in by itself; the linked functional account
                // supplies the SSH login, and the enable credential's own password is used later
                // at the enable prompt.
                IUCMCredential functionalCredential = credential.getFunctionalIdCredential();
                if (functionalCredential == null)
                {
                    String msg = "Functional credential not found for " +  credential.getId() +
                            ", enable must have a functional account to login";
                    logger.error(msg);
                    throw new UCMException.CredVerificationException(msg);
                }
    
                // The functional account's "prompt.shellPrompt" attribute wins only when present
                // and non-empty; otherwise the target-wide prompt read above stays.
                UCMAttributeTO fshellPrompt = functionalCredential.getAttribute("prompt.shellPrompt");
    
                String functionalShellPrompt = fshellPrompt == null ? null : fshellPrompt.getStringValue();
                if (functionalShellPrompt != null && functionalShellPrompt.length() > 0)
                {
                    logger.info("Using functional shell prompt: " + functionalShellPrompt);
                    shellPrompt = functionalShellPrompt;
                }
    
                loginId = functionalCredential.getUserId();
                password = functionalCredential.getPassword() == null ? null : functionalCredential.getPassword().getClearValue();
                
                logger.info("Functional login id: " + loginId);
                
                if (loginId == null || password == null)
                {
                    logger.error("Functional login id or password is null!");
                    throw new BaseRuntimeException("Functional login id or password is null!");
                }
                
                // The current enable password answers the enable prompt; null is allowed here and
                // is turned into a bare newline before it is sent.
                enabledPassword = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
            }
            else if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged
            		|| credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot)
            {
            	// Privileged and root credentials log in as themselves with the su shell prompt
            	// and, unless they are the enable credential, skip enable mode entirely (see the
            	// check before sending 'enable').
            	logger.info("this is privilege reset credential or root credential, but not enable credential");
            	loginId = credential.getUserId();
            	password = credential.getPassword().getClearValue();
            	 logger.info("Login id: " + loginId);
                 if (loginId == null || password == null)
                 {
                     logger.error("Login id or password is null!");
                     throw new BaseRuntimeException("Login id or password is null!");
                 }
                 
                 // The su prompt is what sshLogin waits for after login, so it must match what the
                 // device shows to this account.
                 shellPrompt = baseObj.getAttributeStringValueWithDefault("prompt.suShellPrompt");
            }
            else
            {
            	logger.info("This is normal credential");
                // A normal account logs in as its own target user id, and its enable password
                // comes from a separate credential that it links to.
                loginId = credential.getTargetResourceUserId();
                password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
                
                logger.info("Login id: " + loginId);
                if (loginId == null || password == null)
                {
                    logger.error("Login id or password is null!");
                    throw new BaseRuntimeException("Login id or password is null!");
                }
                
                // "EnabledCredential" holds the UUID of the credential whose password answers the
                // enable prompt; a missing attribute or a null value stops the change before any
                // connection is made.
                UCMAttributeTO enabledAttr = credential.getAttribute("EnabledCredential");
                if (enabledAttr == null)
                {
                    logger.error("Enabled credential not found!");
                    throw new BaseRuntimeException("Enabled credential not found!");
                }
                String enabledUUID = enabledAttr.getStringValue();
                if (enabledUUID == null)
                {
                    logger.error("Enabled credential UUID not found!");
                    throw new BaseRuntimeException("Enabled credential UUID not found!");
                }
                // The linked enable credential is loaded from the repository using the server
                // session; its password may be null, which later becomes a bare newline.
                UCMCredentialTO enabledCredential = repository.findCredentialByUUID(ctx.getServerSession(), enabledUUID, null);
                enabledPassword = enabledCredential.getPassword() == null ? null : enabledCredential.getPassword().getClearValue();
            }
 
            // The listener gathers server output for this session so each failure message can
            // include what the device replied.
            AMSSHListener listener = new AMSSHListener();
            // Login waits for shellPrompt; the chosen prompt therefore has to match the account
            // picked above or the login step fails.
            SshSession session = connection.sshLogin(listener, loginId, password, host, port, shellPrompt, false);
    
            // using shell script template to change password
            String updatePasswordFlow = baseObj.getAttributeStringValueWithDefault("update.password.flow");
            // When a template exists and the configured flow is USING_SHELL_SCRIPT_TEMPLATE, the
            // template does all the work on the open session and the method returns without the
            // enable and config steps below.
            if (shellScriptTemplate != null
                    && IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE)
            {
                shellScriptTemplate.executeChangePassword(session, credential, newPassword);
                ml.exit();
                return;
            }
    
            // Read before the enable branch because it is also the prompt awaited after ending
            // config mode and after saving.
            String enableModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT.getName());
    
            // send 'enable'
            if ((credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialPrivileged &&  credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialRoot)
            	|| isEnable)
            {
                // Enable mode is entered for normal credentials and for the enable credential;
                // privileged and root accounts go straight to configuration.
                logger.info("Start enable mode");
    
                String enableCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_ENABLE_MODE.getName());
                String enablePasswordPrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_PASSWORD.getName());
                
                logger.info("Enable command: " + enableCommand);
                logger.info("Enable password prompt: " + enablePasswordPrompt);
                
                try
                {
                    // Sends the enable command and waits for the password prompt; failure
                    // disconnects and reports the command, the expected prompt and the server
                    // reply.
                    connection.sshSendAndWait(session, enableCommand, enablePasswordPrompt, true);
                }
                catch (SshException e)
                {
                    connection.sshDisconnect(session);
                    String errorMessage = listener.getMessageBuffer();
                    String msg = new StringBuilder().append("Failed to change to enabled mode. Send '").append(enableCommand)
                            .append("'.").append(" Wait '").append(enablePasswordPrompt).append("'.").append("\nResponse from server: ")
                            .append(errorMessage).toString();
                    logger.error(msg, e);
                    throw new BaseRuntimeException(msg, e);
                }
                finally
                {
                    // Clearing in finally keeps each step's error message limited to the reply of
                    // that step rather than the whole session.
                    listener.clearMessageBuffer();
                }
    
                try
                {
                    // An empty or null enable password is replaced by a newline so that the
                    // password prompt still gets an answer.
                    if (null == enabledPassword || enabledPassword.equals(""))
                    {
                        enabledPassword = "\n";
                    }
                    connection.sshSendAndWait(session, enabledPassword, enableModePrompt, true, "enable password");
                    logger.info("Start enable mode successful");
                }
                catch (SshException e)
                {
                    connection.sshDisconnect(session);
                    
                    String errorMessage = listener.getMessageBuffer();
                    String msg = new StringBuilder().append("Failed to change to enabled mode. Send enable password. Wait '")
                            .append(enableModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();
    
                    logger.error(msg, e);
                    throw new BaseRuntimeException(msg, e);
                }
                finally
                {
                    listener.clearMessageBuffer();
                }
            }
    
            // Every path that reaches here is in enable mode or logged in with the su prompt,
            // which is where the config command is expected to work.
            logger.info("Start configuration");
    
            // send 'start config'
            String startConfigCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_CONFIGURATION_MODE.getName());
            String configModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT.getName());
    
            logger.info("Start config command: " + startConfigCommand);
            logger.info("Config mode prompt: " + configModePrompt);
    
            try
            {
                connection.sshSendAndWait(session, startConfigCommand, configModePrompt, true);
                logger.info("Start config mode successful");
            }
            catch (SshException e)
            {
                connection.sshDisconnect(session);
                String errorMessage = listener.getMessageBuffer();
                String msg = new StringBuilder().append("Failed to starting config mode. Send '").append(startConfigCommand)
                        .append("'.").append(" Wait '").append(configModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();
                logger.error(msg, e);
                throw new BaseRuntimeException(msg, e);
            }
            finally
            {
                listener.clearMessageBuffer();
            }
    
            String changePwdCommand;
            
            logger.info("Changing password");
            
            // The enable secret uses its own command template, which takes only $newPassword;
            // other accounts use "command.changePassword" with $userId and $newPassword.
            if (isEnable)
            {
            	logger.info("enable credential");
                changePwdCommand = baseObj.getAttributeStringValueWithDefault("command.changeEnablePassword");
                // quoteReplacement turns "$newPassword" into the regex \$newPassword, which
                // matches the literal placeholder, and it escapes $ and \ in the password;
                // template "enable secret $newPassword" with password "a$b" becomes "enable secret
                // a$b".
                changePwdCommand = changePwdCommand.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(newPassword.getClearValue()));
            }
            else
            {
            	logger.info("non enable credential");
                changePwdCommand = baseObj.getAttributeStringValueWithDefault("command.changePassword");
                // $userId gets loginId, which is the target user id for normal accounts and the
                // credential's user id for privileged or root accounts.
                changePwdCommand = changePwdCommand.replaceAll(Matcher.quoteReplacement("$userId"), Matcher.quoteReplacement(loginId));
                changePwdCommand = changePwdCommand.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(newPassword.getClearValue()));
            }
    
            try
            {
                // The change command is expected to leave the device in config mode, so success
                // means the config prompt comes back.
                connection.sshSendAndWait(session, changePwdCommand, configModePrompt, true, "change password command");
                logger.info("Change password successful");
            }
            catch (SshException e)
            {
                connection.sshDisconnect(session);
                
                String errorMessage = listener.getMessageBuffer();
                String msg = new StringBuilder().append("Failed to change password. Send change password command. Wait '").append(configModePrompt)
                        .append("'.").append("\nResponse from server: ").append(errorMessage).toString();
                logger.error(msg, e);
                throw new BaseRuntimeException(msg, e);
            }
            finally
            {
                listener.clearMessageBuffer();
            }
            
            // For "Array" devices the configuration is saved while still in config mode, before
            // the end-config command is sent.
            if (baseObj.getAttributeStringValueWithDefault("type").equals("Array"))
            {
            	saveConfig(session, enableModePrompt, listener);	
            }
    
            logger.info("End configuration");
            // Ending config mode returns to the enable prompt, which is what the send below waits
            // for.
            String endConfigCommand = baseObj.getAttributeStringValueWithDefault("command.endConfigurationMode");
    
            logger.info("End config command: " + endConfigCommand);
            logger.info("Enable mode prompt: " + enableModePrompt);
    
            try
            {
                connection.sshSendAndWait(session, endConfigCommand, enableModePrompt, true);
                logger.info("End config mode successful");
            }
            catch (SshException e)
            {
            	connection.sshDisconnect(session);
                String errorMessage = listener.getMessageBuffer();
                String msg = new StringBuilder().append("Failed to exit config mode. Send '").append(endConfigCommand).append("'.").append(" Wait '")
                        .append(enableModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();
                logger.error(msg);
                throw new BaseRuntimeException(msg, e);
            }
            finally
            {
                listener.clearMessageBuffer();
            }
                          
            // For "Cisco" devices the save happens only after leaving config mode, waiting for the
            // enable prompt again.
            if (baseObj.getAttributeStringValueWithDefault("type").equals("Cisco"))
            {
            	saveConfig(session, enableModePrompt, listener);	
            }
    
            logger.info("End change password, disconnect from " + host + ":" + port);
            // Reached only when every step succeeded; each failure above disconnects the session
            // itself before throwing.
            connection.sshDisconnect(session);
            ml.exit();
        }
    }

    /**
     * Sets a new password using the privileged reset account named in configuration rather than
     * the target credential's own login. It logs in with the su prompt, skips enable mode, and
     * then runs the same config, change, optional save and end-config sequence as changePassword,
     * or the shell script template when configured.
     */
    @Override
    public void resetPassword(IUCMCredential credential, Password newPassword)
    {
        MethodLogger ml = MethodLogger.enter(logger, "SSHCiscoConnector: reset password", credential.getId(),
                credential.getTargetResourceUserId() + "@" + host);
        
        String loginId = null;
        String password = null;
        boolean isEnable = credential.getTargetResourceUserId().equalsIgnoreCase("enable");
        // The attribute holds a credential UUID; a null value stops the reset before any lookup or
        // connection.
        String privilegedCredentialUUID = baseObj.getAttributeStringValueWithDefault(DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL.getName());
        if (privilegedCredentialUUID == null)
        {
            logger.error("Privileged credential for reset password is not set!"); 
            throw new BaseRuntimeException("Privileged credential for reset password is not set!");
        }
        // The privileged credential's user id and password become the SSH login; the target
        // credential's old password is never used.
        UCMCredentialTO privilegedCredential = repository.findCredentialByUUID(ctx.getServerSession(), privilegedCredentialUUID, null);
        
        // The su prompt is awaited at login because the reset account is expected to land directly
        // in a privileged shell.
        String shellPrompt = baseObj.getAttributeStringValueWithDefault("prompt.suShellPrompt");
        logger.info("Shell prompt : " + shellPrompt);
        loginId = privilegedCredential.getUserId();
        password = (privilegedCredential.getPassword() == null ? null : privilegedCredential.getPassword().getClearValue());
        logger.info("Privileged credential login id: " + loginId);
        if (loginId == null || password == null)
        {
            logger.error("Privileged login id or password is null!"); 
            throw new BaseRuntimeException("Privileged login id or password is null!");
        }
        AMSSHListener listener = new AMSSHListener();
        SshSession session = connection.sshLogin(listener, loginId, password, host, port, shellPrompt, false);

        // using shell script to reset password
        String updatePasswordFlow = baseObj.getAttributeStringValueWithDefault("update.password.flow");
        // Same template switch as in changePassword, but it calls executeResetPassword and returns
        // without the steps below.
        if (shellScriptTemplate != null
                && IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE)
        {
            shellScriptTemplate.executeResetPassword(session, credential, newPassword);
            ml.exit();
            return;
        }
        logger.info("Start configuration");

        // send 'start config'
        String startConfigCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_CONFIGURATION_MODE.getName());
        String configModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT.getName());

        logger.info("Start config command: " + startConfigCommand);
        logger.info("Config mode prompt: " + configModePrompt);

        try
        {
            connection.sshSendAndWait(session, startConfigCommand, configModePrompt, true);
            logger.info("Start config mode successful");
        }
        catch (SshException e)
        {
            connection.sshDisconnect(session);
            String errorMessage = listener.getMessageBuffer();
            String msg = new StringBuilder().append("Failed to starting config mode. Send '").append(startConfigCommand)
                    .append("'.").append(" Wait '").append(configModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();

            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        }
        finally
        {
            listener.clearMessageBuffer();
        }

        logger.info("Reset password");
        String resetPwdCommand;
        if (isEnable)
        {
        	logger.info("this is enable credential");
            resetPwdCommand = baseObj.getAttributeStringValueWithDefault("command.changeEnablePassword");
            resetPwdCommand = resetPwdCommand.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(newPassword.getClearValue()));
        }
        else
        {
        	logger.info("this is non enable credential");
            resetPwdCommand = baseObj.getAttributeStringValueWithDefault("command.changePassword");
            // $userId here is the target credential's user id, because the login account is the
            // privileged one rather than the account being reset.
            resetPwdCommand = resetPwdCommand.replaceAll(Matcher.quoteReplacement("$userId"), Matcher.quoteReplacement(credential.getTargetResourceUserId()));
            resetPwdCommand = resetPwdCommand.replaceAll(Matcher.quoteReplacement("$newPassword"), Matcher.quoteReplacement(newPassword.getClearValue()));
        }

        try
        {
            connection.sshSendAndWait(session, resetPwdCommand, configModePrompt, true, "reset password command");
            logger.info("Change password successful");
        }
        catch (SshException e)
        {
            connection.sshDisconnect(session);
            String errorMessage = listener.getMessageBuffer();
            String msg = new StringBuilder().append("Failed to change password. Send reset password command. Wait '").append(configModePrompt)
                    .append("'.").append("\nResponse from server: ").append(errorMessage).toString();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        }
        finally
        {
            listener.clearMessageBuffer();
        }
        
        // Read once here and reused by the save and end-config steps, which both expect the enable
        // prompt.
        String enableModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT.getName());
        // Same save order as changePassword: "Array" saves before leaving config mode and "Cisco"
        // after.
        if (baseObj.getAttributeStringValueWithDefault("type").equals("Array"))
        {
        	saveConfig(session, enableModePrompt, listener);	
        }

        logger.info("End configuration");
        String endConfigCommand = baseObj.getAttributeStringValueWithDefault("command.endConfigurationMode");

        logger.info("End config command: " + endConfigCommand);
        logger.info("Enable mode prompt: " + enableModePrompt);

        try
        {
            connection.sshSendAndWait(session, endConfigCommand, enableModePrompt, true);
            logger.info("End config mode successful");
        }
        catch (SshException e)
        {
            connection.sshDisconnect(session);
            String errorMessage = listener.getMessageBuffer();
            String msg = new StringBuilder().append("Failed to exit config mode. Send '").append(endConfigCommand).append("'.").append(" Wait '")
                    .append(enableModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        }
        finally
        {
            listener.clearMessageBuffer();
        }
        
       
        if (baseObj.getAttributeStringValueWithDefault("type").equals("Cisco"))
        {
        	saveConfig(session, enableModePrompt, listener);	
        }

        logger.info("End reset password, disconnect from " + host + ":" + port);
        connection.sshDisconnect(session);
        ml.exit();
    }

    /**
     * Sends "command.saveConfiguration" and waits for the given enable prompt; callers choose when
     * to invoke it based on the device type. A failure disconnects the session and throws
     * BaseRuntimeException with the server reply.
     */
    private void saveConfig(SshSession session, String enableModePrompt, AMSSHListener listener) 
    {
        logger.info("Save configuration");
        String saveConfigCommand = baseObj.getAttributeStringValueWithDefault("command.saveConfiguration");

        logger.info("Save config command: " + saveConfigCommand);
        
        try
        {
        	connection.sshSendAndWait(session, saveConfigCommand, enableModePrompt, true);
            logger.info("End config mode successful");
        }
        catch (SshException e)
        {
                connection.sshDisconnect(session);
                String errorMessage = listener.getMessageBuffer();
                String msg = new StringBuilder().append("Failed to save configuration. Send '").append(saveConfigCommand).append("'.").append(" Wait '")
                	                        .append(enableModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();
                logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        }
        finally
        {
            listener.clearMessageBuffer();
        }
		
	}

	/**
	 * Checks that a credential's password works. ACS types are checked by ChangePasswordImpl;
	 * otherwise success means an SSH login completed, and for the enable credential also that
	 * enable mode was reached with its password. The session is always closed in finally once it
	 * exists.
	 */
	@Override
    public void verifyLogin(IUCMCredential credential)
    {
		MethodLogger ml = MethodLogger.enter(logger, "SSHCiscoConnector: verify login", credential.getId(),
                credential.getTargetResourceUserId() + "@" + host);
        
		String type = baseObj.getAttributeStringValueWithDefault("type");
        if(type.equals(ICiscoTargetResource.connector.ACS.name()))
        {
        	String host = baseObj.getAttributeStringValueWithDefault("host");
        	String port = baseObj.getAttributeStringValueWithDefault("acsport");
        	
        	String truststore = baseObj.getAttributeStringValueWithDefault("acsSslTrustStore");
        	String truststorePassword = baseObj.getAttributeStringValueWithDefault("acsSslTrustStorePassword");
        	StringBuilder trustStorePath = new StringBuilder(rootFolder);
        	try
        	{
        		trustStorePath.append(fileSeparator).append("ucm");
            	trustStorePath.append(fileSeparator).append("keystore");
            	trustStorePath.append(fileSeparator).append(truststore);
            	System.setProperty("javax.net.ssl.trustStore",trustStorePath.toString());
            	System.setProperty("javax.net.ssl.trustStorePassword",truststorePassword);
            	
        		// Failures here are also wrapped as CredChangePwdException, the same type used by
        		// the ACS change and test paths.
        		ChangePasswordImpl.AcsVerifyLogin(host, port, credential);
        	}catch (Exception e) {
        		String msg = "ACS UCP verify login failed! Please check configuration for host{host=" +
        				 host + "}, port{" + port + "}, keystore={" + trustStorePath.toString() +
        				 "}, credential user id and password!";
        		logger.error(msg, e);
        		throw new UCMException.CredChangePwdException( msg,e);
			}finally {
                ml.exit();
            }
        }
        else
        {
        	String loginId = null;
            String password = null;
            String shellPrompt = null;
            // Only Privileged credentials use the su prompt here; root credentials use the normal
            // shell prompt, unlike changePassword, which gives both the su prompt.
            if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged)
            {
            	shellPrompt =  baseObj.getAttributeStringValueWithDefault("prompt.suShellPrompt");
            }
            else
            {
               shellPrompt = baseObj.getAttributeStringValueWithDefault("prompt.shellPrompt");
            }
            AMSSHListener listener = new AMSSHListener();
            
            // As in changePassword, the enable secret is recognised by its target user id alone,
            // ignoring case.
            boolean isEnable = credential.getTargetResourceUserId().equalsIgnoreCase("enable");
            
            // The session stays null until a login returns, so the finally block disconnects only
            // sessions that were actually opened.
            SshSession session = null;
            try
            {
                if (isEnable)
                {
                    logger.info("this is enable credential");
                    IUCMCredential functionalCredential = credential.getFunctionalIdCredential();
                    
                    if (functionalCredential == null)
                    {
                        connection.sshDisconnect(session);
                        String msg = "Functional credential not found for credential" + credential.getId() + ", enable must have a functional account to login";
                        logger.error(msg);
                        throw new UCMException.CredVerificationException(msg);
                    }
                    
                    // get login id and password
                    loginId = functionalCredential.getUserId();
                    password = functionalCredential.getPassword() == null ? null : functionalCredential.getPassword().getClearValue();
                    
                    logger.info("Functional login id: " + loginId);
                    if (loginId == null || password == null)
                    {
                        connection.sshDisconnect(session);
                        
                        logger.error("Functional login id or password is null!");
                        throw new UCMException.CredVerificationException("Functional login id or password is null!");
                    }
                    
                   
                    // This is the password being verified: loginWithFunctionalId sends it at the
                    // enable prompt and fails if the enable prompt does not follow.
                    String enablePassword = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
                    
                    // Returns only after both the functional login and the enable step succeed;
                    // any SSH failure inside throws CredVerificationException.
                    session = loginWithFunctionalId(host, port, listener, loginId, password, enablePassword, timeout, shellPrompt);
                }
                else
                {
                    logger.info("non enable credential");
                    loginId = credential.getTargetResourceUserId();
                    password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
                    
                    logger.info("Login id: " + loginId);
                    
                    if (loginId == null || password == null)
                    {
                        connection.sshDisconnect(session);
                        
                        logger.error("Login id or password is null!");
                        throw new UCMException.CredVerificationException("Login id or password is null!");
                    }
                    // For non-enable credentials the check is the login itself: reaching
                    // shellPrompt with this user id and password counts as success.
                    session = connection.sshLogin(listener, loginId, password, host, port, shellPrompt, false);
                }
            }
            finally
            {
                if (session != null)
                {
                   connection.sshDisconnect(session);
                }
            }
            // Reached only on success; a thrown exception skips this exit call.
            ml.exit();
        } 
    }

	/**
	 * Logs in with a functional account and raises the session to enable mode with the given
	 * enable password, returning the open session. Both enable steps disconnect and throw
	 * CredVerificationException on failure, so callers get either a session in enable mode or an
	 * exception.
	 */
	private SshSession loginWithFunctionalId(String host, int port, AMSSHListener listener, String functionalLoginId,
            String functionalPassword, String enablePassword, int timeout, String shellPrompt)
    {
        logger.info("login with functional id. functional login id : " + functionalLoginId + " shell prompt : " + shellPrompt);
        
        // The timeout argument is not passed on; login uses only the listener, credentials, host,
        // port and shell prompt.
        SshSession session = connection.sshLogin(listener, functionalLoginId, functionalPassword, host, port, shellPrompt, false);
        
        logger.info("Start enable mode");
        String enableCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_ENABLE_MODE.getName());
        String enablePasswordPrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_PASSWORD.getName());
        String enableModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT.getName());
        
        logger.info("Enable command: " + enableCommand);
        logger.info("Enable password prompt: " + enablePasswordPrompt);
        
        try
        {
            // Waits for the enable password prompt before anything else is sent, so the password
            // is not typed before the device asks for it.
            connection.sshSendAndWait(session, enableCommand, enablePasswordPrompt, true);
        }
        catch (SshException e)
        {
            connection.sshDisconnect(session);
            String errorMessage = listener.getMessageBuffer();
            String msg = new StringBuilder().append("Failed to change to enabled mode. Message: Send '")
                    .append(enableCommand).append("'.").append(" Wait '").append(enablePasswordPrompt).append("'.")
                    .append("\nResponse from server: ").append(errorMessage).toString();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        }
        
        try
        {
            // An empty or null enable password becomes a newline, matching the handling in
            // changePassword.
            if (enablePassword == null || enablePassword.equals(""))
            {
                enablePassword = "\n";
            }
            connection.sshSendAndWait(session, enablePassword, enableModePrompt, true, "enable password");
            // Updates the session's expected prompt to the enable prompt, since the device now
            // shows that instead of the login prompt.
            connection.sshSetShellPrompt(session, enableModePrompt);
            logger.info("Start enable mode successful");
            return session;
        }
        catch (SshException e)
        {
            connection.sshDisconnect(session);
            
            String errorMessage = listener.getMessageBuffer();
            String msg = new StringBuilder().append("Failed to change to enabled mode. Message: Send enable password. Wait '")
                    .append(enableModePrompt).append("'.").append("\nResponse from server: ").append(errorMessage).toString();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        }
    }

	/**
	 * Checks that the target can be reached with the configured test account. ACS types go through
	 * ChangePasswordImpl.AcsTestConnection; otherwise an SSH login with the test user and shell
	 * prompt is attempted and the session is closed at once.
	 */
	@Override
    public void testConnection()
    {
        MethodLogger ml = MethodLogger.enter(logger,
                "SSHCiscoConnector: test connection",
                host);
        
        // The test account comes from target attributes rather than from any stored credential,
        // and is read before the branch because both paths use it.
        String user = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
        String password = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
        String shell = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());
        String type = baseObj.getAttributeStringValueWithDefault("type");
        if(type.equals(ICiscoTargetResource.connector.ACS.name()))
        {
        	String host = baseObj.getAttributeStringValueWithDefault("host");
        	String port = baseObj.getAttributeStringValueWithDefault("acsport");
        	
        	String truststore = baseObj.getAttributeStringValueWithDefault("acsSslTrustStore");
        	String truststorePassword = baseObj.getAttributeStringValueWithDefault("acsSslTrustStorePassword");
        	StringBuilder trustStorePath = new StringBuilder(rootFolder);
        	try
        	{
        		trustStorePath.append(fileSeparator).append("ucm");
            	trustStorePath.append(fileSeparator).append("keystore");
            	trustStorePath.append(fileSeparator).append(truststore);
            	System.setProperty("javax.net.ssl.trustStore",trustStorePath.toString());
            	System.setProperty("javax.net.ssl.trustStorePassword",truststorePassword);
            	
        		ChangePasswordImpl.AcsTestConnection(host,port,user,password);
        	}catch (Exception e) {
        		String msg = "ACS UCP Test Connection Failed, Please check configuration for host{host=" +
        				 host + "}, port{" + port + "}, keystore={" + trustStorePath.toString() +
        				 "}, credential user id and password!";
        		logger.error(msg, e);
        		throw new UCMException.CredChangePwdException( msg,e);
			}finally {
                ml.exit();
            }
        }
        else
        {
        	// A missing prompt attribute falls back to DEF_PROMPT_SHELL_PROMPT's default; if that
        	// is also null, shell stays null and is passed to sshLogin as is.
        	if (shell == null)
    	    {
    	        Object defaultVal = DEF_PROMPT_SHELL_PROMPT.getDefaultValue();
    	        if (null != defaultVal)
    	        {
    	            shell = defaultVal.toString();
    	        }
    	    }
            // Host and port are read from attributes here, hiding the inherited fields the other
            // SSH methods use.
            String host = baseObj.getAttributeStringValueWithDefault(DEF_HOST.getName());
            int port = baseObj.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
            // A port of 0 is read as unset; since the constructor sets DEF_PORT's default to 22,
            // an unset port becomes 22.
            if (port == 0)
            {
                Object defaultVal = DEF_PORT.getDefaultValue();
                if (null != defaultVal)
                {
                    port = (Integer) defaultVal;
                }
            }
            logger.info("Test connection: host=" + host + ",port=" + port + ",user=" + user + ",shell=" + shell);
            SshSession session = null;
            AMSSHListener listener = new AMSSHListener();
            try
            {
                // Success is simply that sshLogin returned; any exception from it passes through
                // to the caller after the finally block.
                session = connection.sshLogin(listener, user, password, host, port, shell, false);
                logger.info("Test connection successful!");
            }
            finally
            {
                if (session != null)
                {
                    connection.sshDisconnect(session);
                }
                // Unlike the other SSH methods, the exit call sits in finally, so it runs on
                // failure too.
                ml.exit();
            }
        }
    }
	
	/**
	 * Lists device accounts using a recon login: it switches off paging, runs a filtered
	 * configuration listing, parses user ids from it, and returns the result of checking them
	 * against this target. Command failures throw CredVerificationException with the server reply,
	 * and the session is closed on every path after login.
	 */
	@Override
	public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId,
			String reconAccountPwd)
	{
		MethodLogger ml = MethodLogger.enter(logger,
       			 "SSHCiscoConnector: retrieve account, reconAccountUserId= " + reconAccountId);
		AMSSHListener listener = new AMSSHListener();
		// The su prompt is used both to detect login and, below, to detect the end of the
		// configuration listing.
		String shellPrompt = baseObj.getAttributeStringValueWithDefault("prompt.suShellPrompt");
		SshSession session = connection.sshLogin(listener, reconAccountId, reconAccountPwd, host, port, shellPrompt, false);			
		// "terminal length 0" switches off output paging so the whole listing comes back without
		// stopping for more.
		String cmd = "terminal length 0";
		try
		{
			// Sent without waiting for a prompt; only a send failure lands in the catch, which
			// disconnects because the later finally is never reached.
			connection.sshSend(session, cmd);
		}catch (SshException e)
		{
			String errorMessage = listener.getMessageBuffer();
			errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
			logger.error("Get target resource user attributes failed. Message: " + errorMessage);
			connection.sshDisconnect(session);
			throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " + errorMessage, e);
		}finally
		{
			listener.clearMessageBuffer();
		}
		List<UCMUserTO> res = new ArrayList<UCMUserTO>();
		try
		{
			String outputModifiers = outputModifiers();
			// With PrivilegeLevelThreshold 14 this becomes "show configuration | include
			// username.*privilege 14|privilege 15.*"; with 0 it is "show configuration | include
			// username.*".
			cmd = "show configuration" + outputModifiers;
			UCMTargetResourceUtil util = new UCMTargetResourceUtil();
			// The listing ends when the output matches the configured enable-mode prompt.
			String discoverCredUniqueString = shellPrompt;
			// Waits for the same prompt used at login to know the listing is complete, and returns
			// the collected output as one string.
			String targetResourceUserIds = connection.sshSendAndWait(session, cmd, discoverCredUniqueString, true, cmd);
			// Parsing depends on the handler class configured for this target, passed along with
			// the raw output.
			List<String> userIds = util.parseTargetResourceUserId(targetResourceUserIds, baseObj.getHandlerClass());
			// The user ids are passed to checkUserExistInUcm with this target's UUID, and its
			// returned list is what the method returns.
			res = util.checkUserExistInUcm(baseObj.getUUID(), userIds);
		}catch (SshException e)
		{
			String errorMessage = listener.getMessageBuffer();
			errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
			logger.error("Get target resource user attributes failed. Message: " + errorMessage);
			throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " + errorMessage, e);
		}finally
		{
			listener.clearMessageBuffer();
			// Disconnecting in finally closes the session whether the listing succeeded or threw.
			connection.sshDisconnect(session);
		}
		
		ml.exit();
		return res;
	}
	
	
	
	/**
	 * Builds the output filter appended to "show configuration". Without a positive threshold it
	 * keeps all lines containing "username"; with one it lists each privilege level from the
	 * threshold up to 15 as a regex alternative.
	 */
	private String outputModifiers()
	{
		final int MAX_LEVEL = 15;
		// PrivilegeLevelThreshold is read as an integer; 0 or a negative value turns level
		// filtering off.
		int privLevelFilter = baseObj.getAttributeIntegerValueWithDefault("PrivilegeLevelThreshold");
		
		// keep only username lines with privilege level from the threshold up to the maximum
		StringBuilder outputModifiers = new StringBuilder(" | include username.*");
		if(privLevelFilter > 0)
		{
			// For threshold 13 the loop appends "privilege 13|privilege 14|privilege 15|"; a
			// threshold of 15 adds just "privilege 15|".
			for(int i = privLevelFilter; i <= MAX_LEVEL; i++)
			{
				outputModifiers.append("privilege ").append(i).append("|");
			}
			// lastIndexOf finds the pipe after the final level, so only that trailing separator is
			// removed and " | include" keeps its pipe.
			outputModifiers.deleteCharAt(outputModifiers.lastIndexOf("|"));
			// The trailing ".*" closes the pattern, giving " | include username.*privilege
			// 14|privilege 15.*" for threshold 14.
			outputModifiers.append(".*");
		}
		return outputModifiers.toString();
	}
}
