/*
 * Changes and resets passwords, verifies logins, tests connections and lists accounts and groups
 * on a Unix host over Telnet, by sending shell commands and waiting for prompts configured on the
 * target resource. initialize must run first, because every operation uses the host, port, regex,
 * charset and TelnetSshConnection settings it stores. Each operation logs in either directly or as
 * a functional ID followed by su, then steps through a send-and-wait dialogue in which each
 * expected prompt is read from a target resource attribute. When a shell script template is
 * configured and the flow attribute selects it, change and reset hand the logged-in session to
 * that template instead. User IDs and role names are shell-quoted before being spliced into
 * command templates.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.esso.PrincipalApplicationAttribute;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.jscape.inet.telnet.TelnetException;
import com.jscape.inet.telnet.TelnetSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Implements one connector feature interface per supported operation; the DEF_ attribute
 * definitions and the ATTRIBUTE_DEFINITIONS constants it refers to come from those interfaces,
 * since the class declares none and extends nothing.
 */
public class TelnetUnixTargetResource implements IUnixTargetResource,
		IConnectorFeature.IChangePassword,
		IConnectorFeature.IResetPassword,
		IConnectorFeature.IVerifyLogin,
		IConnectorFeature.ITestConnection,
		IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes,
		IConnectorFeature.IRetrieveTargetResourceCredentials,
		IConnectorFeature.IRetrieveTargetResourceGroups
{
	/**
	 * Server context kept from initialize; supplies the query service, the server session and the
	 * UCM service used by reset and group retrieval.
	 */
	private IServerContext ctx;
	private IPasswordTargetResource targetResource;
	/**
	 * Used only by the role path of resetPassword, to load the functional ID credential by UUID.
	 */
	private UCMRepository repository;
	private String host;
	private int port;
	/**
	 * The timeout attribute multiplied by 1000; it is handed to the connection in initialize and
	 * otherwise only appears in debug logs.
	 */
	private int timeout;
	/**
	 * When true, expected prompts are handed to the connection as regular expressions; it also
	 * chooses matches over contains in the sudo check of the reset dialogue.
	 */
	private boolean isRegex;
	private String charset;
	/**
	 * One connection helper created in initialize and shared by all operations; each operation
	 * opens and closes its own TelnetSession through it.
	 */
	private TelnetSshConnection connection;
	/**
	 * Set only when the target resource names an IShellScriptTemplate; while null, change and
	 * reset always run the built-in prompt dialogue.
	 */
	private IShellScriptTemplate shellScriptTemplate;
	static Logger logger = Logger.getLogger(TelnetUnixTargetResource.class);
	/**
	 * Reads the update password mode from the target resource, falling back to the attribute
	 * definition's default when it is not set.
	 */
	public int getUpdatePasswordMode(){
		return targetResource.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
	}
	/**
	 * Caches the target resource settings and builds the connection; baseObj must be an
	 * IPasswordTargetResource or the cast fails.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
		this.targetResource = (IPasswordTargetResource) baseObj;
		this.repository = new UCMRepository(ctx);
		this.host = baseObj.getAttributeStringValueWithDefault("host");
		this.port = baseObj.getAttributeIntegerValueWithDefault("port");
		// The attribute is scaled before use, so a configured 30 becomes 30000.
		this.timeout = baseObj.getAttributeIntegerValueWithDefault("timeout")*1000;
		this.isRegex = this.targetResource.getAttributeBooleanValueWithDefault("enableRegex");
		// Read without a default, so charset can be null; the sudo check in the reset dialogue
		// tests it for null and empty.
		this.charset = this.targetResource.getAttributeStringValue("charset");
		this.connection = new TelnetSshConnection(this.timeout,null,this.charset);
		
		IBaseObject bo = this.targetResource.getAttributeBaseObjectValueWithDefault("shell.script.template");
		// The stored reference is replaced by the complete object from the query service, and the
		// template is initialized with this target resource before any change or reset can
		// delegate to it.
		if(bo != null && bo instanceof IShellScriptTemplate){
			this.shellScriptTemplate = (IShellScriptTemplate)ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null,null);
			this.shellScriptTemplate.initialize(ctx,this.targetResource);
		}
	}
	
	/**
	 * Returns the shared constant map, not a per-instance copy, so callers see the same
	 * definitions for every resource.
	 */
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return TelnetUnixTargetResource.ATTRIBUTE_DEFINITIONS_MAP;
	}
	public IAttributeDefinition[] getAttributeDefinitions() {
		return TelnetUnixTargetResource.ATTRIBUTE_DEFINITIONS;
	}
	
	/**
	 * Builds the su-related attributes for a checkout as a flat array, taking one of two paths:
	 * the shared root credential when the credential names one and the checkout allows shared root
	 * access, otherwise the functional ID credential. Attributes appear in the order they are
	 * added, and an empty array comes back when the referenced credential is not found.
	 */
	public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(IPrincipal prn, UCMCredentialTO cred, UCMCheckoutEntry ck){
		ArrayList<IPrincipalApplicationAttribute> atts = new ArrayList<IPrincipalApplicationAttribute>();
		UCMAttributeTO sharedRoot = cred.getAttribute("SharedRootCredential");
		// Lookups go through a new UCMService built on the J2SE server context singleton rather
		// than on the ctx field.
		IServerContext cx = J2seServerContext.getInstance();
		UCMService svc = new UCMService(cx);
		// Both conditions are needed: a SharedRootCredential attribute alone, without shared root
		// access on the checkout entry, falls through to the functional ID path.
		if(sharedRoot != null&& ck.ucmIsWithSharedRootAccess()){
			UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
			resultCriteria.setIncludePassword(true);
			// The result criteria ask for the password to be included, since its clear value
			// becomes the %suroot.1 default.
			IUCMCredential scred =  svc.getCredentialByUuid(cx.getServerSession(), sharedRoot.getStringValue(), resultCriteria);
			if(scred != null){
				logger.info("share root credential id = "+scred.getId());
				PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
				aSuroot.setName("%suroot.1");
				Preconditions.ensureParametersNotNull(scred.getPassword(),scred.getPassword().getClearValue());
				// An empty clear password is rejected with a UCMException instead of producing a
				// %suroot.1 with nothing in it.
				if(scred.getPassword().getClearValue().length()<1){
					logger.error("Shared root credential password for cred "+ scred.getId() +" is empty");
					throw new UCMException("Shared root credential password for cred "+ scred.getId()+" is empty");
				}
				aSuroot.setDefaultValue(scred.getPassword().getClearValue());
				
			    PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
			    aShell.setName("shell.1");
			    String su_cmd = targetResource.getAttributeStringValueWithDefault("command.su.login");
				// replaceAll substitutes every $userId occurrence with the shared credential's
				// target resource user id and keeps the rest of the template, e.g. "su - $userId"
				// with root becomes "su - root".
				su_cmd = su_cmd.replaceAll("\\$userId", scred.getTargetResourceUserId());
			    aShell.setDefaultValue(su_cmd);
			    atts.add(aSuroot);
			    atts.add(aShell);
			    logger.info("Share root credential id = "+scred.getId());
			}
		} else {
			logger.info("Shared root disabled, sharedRoot:"+sharedRoot+",checkout shared root entry option="+ck.ucmIsWithSharedRootAccess());
			// Only this attribute is consulted on the fallback path; without it a warning is
			// logged and no attributes are returned.
			UCMAttributeTO funcCredUuid = cred.getAttribute("FunctionalId_CredUUID");
			if(funcCredUuid != null){
				logger.info("Found function credential uuid "+funcCredUuid.getStringValue());
				UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
				resultCriteria.setIncludePassword(true);
				IUCMCredential funcCred = svc.getCredentialByUuid(cx.getServerSession(), funcCredUuid.getStringValue(),resultCriteria);
				if(funcCred !=  null) {
					PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
					aSuroot.setName("%suroot.1");
					// On this path %suroot.1 carries the password of cred itself, and an empty
					// value is rejected the same way as on the shared root path.
					Preconditions.ensureParametersNotNull(cred.getPassword(),cred.getPassword().getClearValue());
					if(cred.getPassword().getClearValue().length()<1){
						logger.error("Shared root credential password for cred "+ cred.getId() +" is empty");
						throw new UCMException("Shared root credential password for cred "+ cred.getId()+" is empty");
					}
					aSuroot.setDefaultValue(cred.getPassword().getClearValue());
					atts.add(aSuroot);
					
				    PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
				    aShell.setName("shell.1");
				    String su_cmd = targetResource.getAttributeStringValueWithDefault("command.su.login");
					// The su command here is filled with cred's user id, while the functional
					// credential supplies %pwd.1 and %uid.1 below.
					su_cmd = su_cmd.replaceAll("\\$userId", cred.getUserId());
				    aShell.setDefaultValue(su_cmd);
				    atts.add(aShell);
					logger.info("Func cred id/userid="+funcCred.getId()+"/"+funcCred.getTargetResourceUserId());
				    PrincipalApplicationAttribute aPwd = new PrincipalApplicationAttribute();
				    aPwd.setName("%pwd.1");
				    // %pwd.1 is always added, but keeps no default value when the functional
				    // credential has no password.
				    if(funcCred.getPassword()!=null){
				    	aPwd.setDefaultValue(funcCred.getPassword().getClearValue());
				    }				    
				    atts.add(aPwd);
				    
				    PrincipalApplicationAttribute aUid = new PrincipalApplicationAttribute();
				    aUid.setName("%uid.1");
				    aUid.setDefaultValue(funcCred.getTargetResourceUserId());
				    atts.add(aUid);					
				}
			} else {
				logger.warn("Functional credential not found for UUID="+funcCredUuid);
			}
		}
		// Typical functional ID result: %suroot.1, shell.1, %pwd.1, %uid.1 in that order; the
		// shared root path yields only the first two.
		return atts.toArray(new IPrincipalApplicationAttribute[atts.size()]);
	}
	
	
	
	/**
	 * DEF_PORT is an interface constant, so each construction sets the shared definition's default
	 * to 23, the standard Telnet port, which testConnection later falls back on.
	 */
	public TelnetUnixTargetResource(){
		DEF_PORT.setDefaultValue(23);
	}
	
	/**
	 * Changes the credential's own password: logs in as that user, directly or through a
	 * functional ID and su, then runs either the shell script template or telnetChangePassword.
	 * Any exception from the built-in dialogue disconnects the session and is rethrown as a
	 * BaseRuntimeException carrying the original message.
	 */
	@Override
	public void changePassword(IUCMCredential credential,
			Password newPassword) {
		// Create TelnetSession object and TelnetListener
		MethodLogger ml = MethodLogger.enter(logger,"TelnetUnixConnector: change password",
				credential.getTargetResourceUserId()+"@"+this.host);
        TelnetSession session = null;
        AMTelnetListener listener = new AMTelnetListener();
        boolean isUsingFunctionalId = false;
        boolean isRoot = false;
        
        String shellPrompt = null;
        // Root and privileged credentials count as superuser: they wait for the su shell prompt
        // and later skip the current-password step.
        if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot || credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged){
        	logger.info("this is superuser credential");
			isRoot = true;
			shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.suShellPrompt");
		} else {
			shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
		}
        
        
        // change password params
        String userId = credential.getTargetResourceUserId();
        // A missing password becomes null rather than failing here; what null does during the
        // dialogue is up to the connection.
        String password = (credential.getPassword() == null)?null:credential.getPassword().getClearValue();
		String newPwd = (newPassword == null)?null:newPassword.getClearValue();
        
        // With a functional ID the session logs in as that ID and then su's to the target user,
        // leaving the session at the target user's shell prompt.
        IUCMCredential functionIdCredential = credential.getFunctionalIdCredential(); 
		if (functionIdCredential != null) {
			isUsingFunctionalId = true;
			logger.info("Login using functional Id");
			String functionalIdUser = functionIdCredential.getUserId();
			String functionalIdPassword = (functionIdCredential.getPassword() == null)?null:functionIdCredential.getPassword().getClearValue();
			session = loginWithFunctId(listener, userId, password, shellPrompt, functionalIdUser, functionalIdPassword, false);
		} else {
			isUsingFunctionalId = false;
			logger.info("Login without functional Id");
			String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
			String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");
			// The false argument is passed wherever the session is used afterwards, and true
			// wherever only the login itself matters.
			session = connection.telnetLogin(listener,userId,password,host,port,shellPrompt,loginPrompt,passwordPrompt,
					false, isRegex);
		}
		// The listener is detached before the template decision; telnetChangePassword attaches it
		// again so its message buffer records the dialogue.
		session.removeTelnetListener(listener);
        // execute change password
		String updatePasswordFlow = targetResource.getAttributeStringValueWithDefault("change.password.flow");
		// Both conditions are required: a configured template is ignored unless
		// change.password.flow selects the template flow.
		if(this.shellScriptTemplate != null &&
				IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE){
			shellScriptTemplate.executeChangePassword(session, credential, newPassword);
			ml.exit();
			return;
		}

		try{
        	logger.info("Start change password with user Id : "+userId);
        	this.telnetChangePassword(session, listener, userId, password, newPwd, isUsingFunctionalId, isRoot);
        }catch(Exception e){
        	logger.error("Change password failed with error message: "+e.getMessage());

			connection.telnetDisconnect(session);
        	throw new BaseRuntimeException(e.getMessage(),e);
        }
        	ml.exit();
	}
	

	/**
	 * Runs the passwd-style dialogue on an open session: send the change command, optionally send
	 * the current password, send the new password twice, then on AIX turn off the forced change.
	 * Each step waits for a configured prompt and, on TelnetException, disconnects and throws with
	 * the configured prompt and the server's buffered response in the message. The session is
	 * disconnected at the end on success.
	 */
	private void telnetChangePassword(TelnetSession session,
			AMTelnetListener listener, String userId, String password,
			String newPwd,
			boolean isUsingFunctionalId
			,boolean isRoot
			) {
		
		session.addTelnetListener(listener);
		
		String changePasswordCommand = "";
		String expectedPrompt = "";
		// Functional ID sessions wait directly for the new-password prompt after the command, so
		// no current password is sent.
		if(isUsingFunctionalId){
			logger.info("Change password using functional id");
			expectedPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_ENTER_NEW_PWD.getName());
			changePasswordCommand = targetResource.getAttributeStringValueWithDefault(DEF_COMMAND_CHANGE_PWD_USER.getName());
			// Everything from $userId onward is replaced by the quoted id, so text after the
			// placeholder is dropped, e.g. "passwd $userId -x" with bob becomes "passwd 'bob'".
			if(changePasswordCommand.indexOf("$userId") != -1) {
				changePasswordCommand = changePasswordCommand.substring(0,
									changePasswordCommand.indexOf("$userId")) +
				                    shellQuote(userId);
			} else {
				// The type attribute decides whether a command without a placeholder still gets
				// the user id.
				String resourceType = targetResource.getAttributeStringValueWithDefault("type");
				// On Solaris the quoted user id is appended after the trimmed command and a space.
				// Other types send the command without a user id.
				if (resourceType.equals(IUnixTargetResource.connector.Solaris.name()))
					changePasswordCommand = changePasswordCommand.trim() + " " + shellQuote(userId);
				else
					changePasswordCommand = changePasswordCommand.trim();
			}
			// Send command
			try {
				connection.telnetSendAndWait(session, changePasswordCommand, 
						expectedPrompt, isRegex);
			} catch (TelnetException telnete) {
				connection.telnetDisconnect(session);
				String msg = 
					"Change password using functional id failed. " +
					"Message: Please confirm the configuration for " + 
					expectedPrompt + "."
					+"\nResponse from server: "+listener.getMessageBuffer();
				logger.error(msg, telnete);	
				throw new SystemException(msg,telnete);
			} 
			// Clearing the buffer after each step keeps the next error message limited to the
			// response to that step.
			listener.clearMessageBuffer();
		}else{

			logger.info("Common change password");
			// A superuser without a functional ID is treated like the functional ID case, waiting
			// for the new-password prompt straight after the command, but the user id is never
			// appended when the template lacks $userId.
			if(isRoot){
				// root without functional id: no current password prompt
				expectedPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_ENTER_NEW_PWD.getName());
				changePasswordCommand = targetResource.getAttributeStringValueWithDefault(DEF_COMMAND_CHANGE_PWD_USER.getName());				
				if(changePasswordCommand.indexOf("$userId") != -1) {
					changePasswordCommand = changePasswordCommand.substring(0,
										changePasswordCommand.indexOf("$userId")) + 
					                    shellQuote(userId);
				} else {
					changePasswordCommand = changePasswordCommand.trim();
				}
				// Send command
				try {
					connection.telnetSendAndWait(session, changePasswordCommand, 
							expectedPrompt, isRegex);
				} catch (TelnetException telnete) {
					connection.telnetDisconnect(session);
					String msg =  
						"Change password failed. " +
						"Message: Please confirm the configuration for " + 
						expectedPrompt + "."
						+"\nResponse from server: "+listener.getMessageBuffer();
					logger.error(msg, telnete);	
					throw new SystemException(msg);
				} 	
				listener.clearMessageBuffer();
	
			} else {
				
				// An ordinary user changing its own password is first asked for the current
				// password, so the dialogue waits for that prompt instead.
				expectedPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_ENTER_CURRENT_PWD.getName());
				changePasswordCommand = targetResource.getAttributeStringValueWithDefault(DEF_COMMAND_CHANGE_PWD_USER.getName());
				
				if(changePasswordCommand.indexOf("$userId") != -1) {
					changePasswordCommand = changePasswordCommand.substring(0,
										changePasswordCommand.indexOf("$userId")) +
				                    shellQuote(userId);
				} else {
					changePasswordCommand = changePasswordCommand.trim();
				}
				// Send command form normal user with password propmt, old paswword prompt; new password prompt, confirm new password prompt 			
				try {
					connection.telnetSendAndWait(session, changePasswordCommand, 
							expectedPrompt, isRegex);
				} catch (TelnetException telnete) {
					connection.telnetDisconnect(session);
					String msg = 
						"Change password failed. " +
						"Message: Please confirm the configuration for " + 
						expectedPrompt + "."
						+"\nResponse from server: "+listener.getMessageBuffer();
					logger.error(msg, telnete);	
					throw new SystemException(msg, telnete);
				} 
				listener.clearMessageBuffer();
				// enter the old password if needed. (change  user password, not root pwd)
				expectedPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_ENTER_NEW_PWD.getName());
				
				try {
					// Every password sent in this class uses the overload that takes an extra
					// label, while plain commands use the overload without one.
					connection.telnetSendAndWait(session, password, 
							expectedPrompt, isRegex, "old password");
				} catch (TelnetException telnete) {
					connection.telnetDisconnect(session);
					String msg = 
						"Send old password failed. " +
						"Message: Please confirm the configuration for " + 
						expectedPrompt + "."
						+"\nResponse from server: "+listener.getMessageBuffer();
					logger.error(msg, telnete);	
					throw new SystemException(msg, telnete);
				} 
				listener.clearMessageBuffer();
			}
		}
		
		// enter the new password
		expectedPrompt = targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_CONFIRM_NEW_PWD.getName());		
		try {
			connection.telnetSendAndWait(session, 
					newPwd, 
					expectedPrompt, 
					isRegex,	"new password");
		} catch (TelnetException telnete) {
			connection.telnetDisconnect(session);
			String msg =  
				"Send new password failed. " +
				"Message: Please confirm the configuration for " + 
				expectedPrompt + "."
				+"\nResponse from server: "+listener.getMessageBuffer();
			logger.error(msg, telnete);	
			throw new SystemException(msg, telnete);
		} 
		listener.clearMessageBuffer();
		// enter the new password again
		expectedPrompt = targetResource.getAttributeStringValueWithDefault(DEF_MESSAGE_CHG_PWD_SUCCESS.getName());

		try {
			connection.telnetSendAndWait(session, 
					newPwd, 
					expectedPrompt, 
					isRegex, "confirm new password");
		} catch (TelnetException telnete) {
			connection.telnetDisconnect(session);
			String msg = 
				"Send confirm new password failed. " +
				"Message: Please confirm the configuration for " + 
				expectedPrompt + "."
				+"\nResponse from server: "+listener.getMessageBuffer();
			logger.error(msg, telnete);
			throw new SystemException(
					"Send confirm new password failed. " +
					"Message: Please confirm the configuration for " + 
					expectedPrompt + ".");
		} 
		// Start TelnetTurnOffForceChangePassword
		listener.clearMessageBuffer();
        logger.info("Change password successful!");
		
		String resourceType = targetResource.getAttributeStringValueWithDefault("type");
		
		// The forced-change reset runs only on AIX and only for superuser or functional ID
		// sessions; an ordinary user changing its own password skips it.
		if (resourceType.equals(IUnixTargetResource.connector.AIX.name())) {
            if (isRoot || isUsingFunctionalId) {
                logger.info("Turn off force change password");
                IUnixTargetResource.connector con = 
                		IUnixTargetResource.connector.valueOf(resourceType);
                String cmdOffChgPwd = con.getCmdOffChgPwd();
                // The AIX connector's command must contain $userId; with indexOf returning -1 the
                // substring call would throw.
                cmdOffChgPwd = cmdOffChgPwd.substring(0,
                		cmdOffChgPwd.indexOf("$userId")) + shellQuote(userId);
                listener.clearMessageBuffer();
                try {
                	connection.telnetSendAndWait(session, cmdOffChgPwd, 
                			targetResource.getAttributeStringValueWithDefault(
                			"prompt.suShellPrompt"), isRegex);
                } catch (TelnetException sshe) {
					connection.telnetDisconnect(session);
                    String msg = "Turn off change password failed. " +
                                "Message: Please confirm the configuration for " +
                                "prompt.suShellPrompt" +
                                ".\nResponse from server: " +
                                listener.getMessageBuffer();
                    logger.error(msg, sshe);
                    throw new UCMException.CredResetPwdException(msg);
                }
            } // end if root or function id
		}	// end if connector = AIX
		
		// Only the success path reaches this disconnect; each failure path above has already
		// disconnected before throwing.
		connection.telnetDisconnect(session);
	}	
	/**
	 * Resets the password of privilegeCredential's target resource user, but logs in with the
	 * target resource's own privileged credential, which must exist. That credential is used
	 * either as a role assumed after a functional ID login or as a privileged user reached
	 * directly or by su; the dialogue then runs through the shell script template or
	 * telnetResetPassword.
	 */
	@Override
	public void resetPassword(IUCMCredential privilegeCredential, Password newPassword ) {
		MethodLogger ml = MethodLogger.enter(logger,"TelnetUnixConnector: reset password",
				privilegeCredential.getTargetResourceUserId()+"@"+this.host);
		// This is the account that performs the reset; the method argument only supplies the user
		// id being reset.
		IUCMCredential resetPwdCred = this.targetResource.getPrivilegedCredential();
		if(resetPwdCred==null){
			logger.error("Privileged credential not found for target res "+this.targetResource.getId());
			throw new UCMException.CredResetPwdException("Privileged credential not found for target res "+this.targetResource.getId());
		}
        TelnetSession telnetSession = null;
		
        AMTelnetListener telnetListener = new AMTelnetListener();
		boolean isUsingRole = false;
        
        // A PRIVILEGED_TYPE of "Role", in any case, selects the role path; a missing attribute
        // leaves privType null and selects the ordinary path.
        String privType = resetPwdCred.getAttribute("PRIVILEGED_TYPE") == null?null:resetPwdCred.getAttribute("PRIVILEGED_TYPE").getStringValue();
        String roleId = null;
		String rolePwd = null;
		
		String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
		String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");
		
		//--Check the type, and then login with different user Id and password
		if("Role".equalsIgnoreCase(privType)) {
			//using function Id to login
			logger.info("credential is using role");
			isUsingRole = true;
			roleId = resetPwdCred.getUserId();
			// The role id and password are kept for telnetResetPassword, which switches to the
			// role after login.
			rolePwd =(null == resetPwdCred.getPassword())?null: resetPwdCred.getPassword().getClearValue();
			String funcId_CredUUID = (null == resetPwdCred.getAttribute("FunctionalId_CredUUID"))?null:resetPwdCred.getAttribute("FunctionalId_CredUUID").getStringValue();
			// The role path needs a non-empty FunctionalId_CredUUID; without it reset fails with a
			// SystemException before any login.
			if(funcId_CredUUID != null && funcId_CredUUID.length()!=0) {							
				UCMCredentialTO funcIdCred = this.repository.findCredentialByUUID(ctx.getServerSession(), funcId_CredUUID, null);
				if(funcIdCred == null){
					logger.error("failed to find functional Id credential, uuid="+funcId_CredUUID);
					connection.telnetDisconnect(telnetSession);
					throw new UCMException.CredResetPwdException("failed to find functional Id credential, uuid="+funcId_CredUUID);
				}
				// The functional credential's own shell prompt wins when it is non-empty;
				// otherwise the target resource's plain shell prompt is used.
				String funcIdShellPrompt = (null == funcIdCred.getAttribute("prompt.shellPrompt"))?null:funcIdCred.getAttribute("prompt.shellPrompt").getStringValue();
				if(funcIdShellPrompt == null || funcIdShellPrompt.length() == 0) {
					funcIdShellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
				}
				String funcId_UserId = funcIdCred.getUserId();
				String funcId_Password = (null == funcIdCred.getPassword())?null:funcIdCred.getPassword().getClearValue();
				// On the role path the session logs in as the functional user with no su; the role
				// switch happens later in the dialogue.
				telnetSession = this.connection.telnetLogin(telnetListener, funcId_UserId, funcId_Password, host, port, funcIdShellPrompt, loginPrompt, passwordPrompt, false,this.isRegex);
			} else {
				logger.error("Reset password failed. Functional ID for role is not specified.");
				connection.telnetDisconnect(telnetSession);
				throw new SystemException("Reset password failed. Functional ID for role is not specified.");
			}
		}else {
			//using common privileged user to login
			String userId = resetPwdCred.getUserId();
			String password = (null == resetPwdCred.getPassword())?null: resetPwdCred.getPassword().getClearValue();
			// The privileged account waits for the su shell prompt, taken from its own attribute
			// when non-empty and otherwise from the target resource.
			String shellPrompt = (null == resetPwdCred.getAttribute("prompt.suShellPrompt"))?null:resetPwdCred.getAttribute("prompt.suShellPrompt").getStringValue();
			if(shellPrompt == null || shellPrompt.length() == 0){
				shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.suShellPrompt");
			}
			IUCMCredential functionIdCredential =  resetPwdCred.getFunctionalIdCredential();
			if (functionIdCredential != null) {
				logger.info("Login using functional id credential");
					if(functionIdCredential == null ){
						logger.error("Functional Id Credential is not found for cred "+resetPwdCred.getId());
						connection.telnetDisconnect(telnetSession);
						throw new UCMException.CredResetPwdException("Functional Id Credential is not found for cred "+resetPwdCred.getId());
					}
					String functionalIdUser = functionIdCredential.getUserId();
					String functionalIdPassword = (functionIdCredential.getPassword() == null)?null:functionIdCredential.getPassword().getClearValue();
					
					//userId | password => cred crefential user id /pwd
					//functionalIdUser|functionalIdPassword => reset pwdCred cred's funtional cred user/pwd
					telnetSession = loginWithFunctId(telnetListener,userId,password,
							shellPrompt,functionalIdUser,functionalIdPassword,false);
					logger.info("Login with function Id: " + functionalIdUser +" successful, Telnet session should now privileged account to reset password");
			}else {
				telnetSession = connection.telnetLogin(telnetListener,userId,password,host,port,shellPrompt,loginPrompt,passwordPrompt,false,this.isRegex);
			}
		}
		// The listener is detached here and attached again at the start of telnetResetPassword.
		telnetSession.removeTelnetListener(telnetListener);
		
		// Reset has its own flow attribute, so change and reset can choose the template
		// independently.
		String updatePasswordFlow = this.targetResource.getAttributeStringValueWithDefault("reset.password.flow");
		if(this.shellScriptTemplate != null &&
				IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE){
			this.shellScriptTemplate.executeResetPassword(telnetSession, privilegeCredential, newPassword);
			ml.exit();
			return;
		}
		// newPassword must be non-null here, since its clear value is read without a check.
		this.telnetResetPassword(telnetSession, telnetListener, privilegeCredential.getTargetResourceUserId(), newPassword.getClearValue(), isUsingRole, roleId, rolePwd );
		ml.exit();
	}
	/**
	 * Runs the reset dialogue on a logged-in session: a role switch followed by the reset command,
	 * or the reset command with an optional privileged-password step, then the new password twice
	 * and the AIX forced-change reset. Failures disconnect and throw CredResetPwdException, except
	 * a failed wait after the first non-role reset command, which is caught and used to decide
	 * whether the privileged-password step can be skipped.
	 */
	private void telnetResetPassword(TelnetSession telnetSession,
			AMTelnetListener telnetListener, String userId,
			String newPassword, boolean isUsingRole, String roleId, String rolePwd) throws SystemException {
	
        logger.debug("Execute reset password command.");
		String promptNewPwd = this.targetResource.getAttributeStringValueWithDefault("prompt.resetPassword.enterNewPassword");
		if (logger.isDebugEnabled()) {
			logger.debug("Start ResetPassword. Host: " + host +
					". Timeout: " + timeout);
		}
		
		// Set Telnet listener
		telnetSession.addTelnetListener(telnetListener);
		telnetListener.clearMessageBuffer();
		
		// The role path always switches role and sends the role password before the reset command.
		if(isUsingRole) {
			logger.info("Issue switch role command");
            try {
            	String switchRoleCommand = 
            			targetResource.getAttributeStringValueWithDefault(
                		"command.switchRole");
            	// $roleName follows the same cut-and-quote rule as $userId; a template without it
            	// gets a space and the quoted role id appended, e.g. "su" with dba becomes "su
            	// 'dba'".
            	if(switchRoleCommand.indexOf("$roleName") != -1) {
            		switchRoleCommand = 
            			switchRoleCommand.substring(0,switchRoleCommand.indexOf("$roleName"))+shellQuote(roleId);
            	}
            	else{
            		switchRoleCommand = switchRoleCommand.trim() + 
                                    " " + shellQuote(roleId);
            	}
            	String expectedPrompt = targetResource.getAttributeStringValueWithDefault(
            			"prompt.role.enterPassword");
            	connection.telnetSendAndWait(telnetSession, switchRoleCommand, 
                        expectedPrompt, isRegex);
            } catch (TelnetException telnete) {
            	connection.telnetDisconnect(telnetSession);
				String msg = "Issue switch role command failed. " +
                "Message: Please confirm the configuration for " +
                "prompt.role.enterPassword" +
                ".\nResponse from server: " +
                telnetListener.getMessageBuffer();
				logger.error(msg, telnete);
				throw new UCMException.CredResetPwdException(msg
						); 
            }
            logger.info("Send Role Password");
			telnetListener.clearMessageBuffer();
				try {
					// After the role password the dialogue waits for the role's shell prompt,
					// confirming the switch took effect.
					String expectedPrompt = targetResource.getAttributeStringValueWithDefault("prompt.role.shellPrompt");
					connection.telnetSendAndWait(telnetSession, rolePwd, 
		                        expectedPrompt, isRegex, "role password");
				} catch (TelnetException telnete) {
					connection.telnetDisconnect(telnetSession);
					String msg = "Reset password failed. " +
	                             "Message: Pleae confirm the configuratin for " +
                                 		"prompt.role.shellPrompt" +
	                             ".\nResponse from server: " +
	                             telnetListener.getMessageBuffer();
					logger.error(msg, telnete);
					throw new UCMException.CredResetPwdException(msg); 
				}

			logger.info("Send reset password command");
			telnetListener.clearMessageBuffer();
			try {
				String resetPwdCommand = targetResource.
					getAttributeStringValueWithDefault("command.ResetPassword");
				// The reset command always carries the quoted user id, appended after a space when
				// the template has no placeholder.
				if (resetPwdCommand.indexOf("$userId") != -1) {
					resetPwdCommand =
						resetPwdCommand.substring(0,
								resetPwdCommand.indexOf("$userId")) + shellQuote(userId);
				} else {
					resetPwdCommand = resetPwdCommand.trim() + 
                                    " " + shellQuote(userId);
				}
                String expectedPrompt = targetResource.
                                        	getAttributeStringValueWithDefault(
                                      			"prompt.resetPassword.enterNewPassword");
				connection.telnetSendAndWait(telnetSession, resetPwdCommand, 
						expectedPrompt, isRegex);
			} catch (TelnetException telnete) {
				connection.telnetDisconnect(telnetSession);
				String msg = "Send reset password command failed. " +
                 "Message: Please confirm the configuration for " +
                 "prompt.resetPassword.enterNewPassword" +
                 ".\nResponse from server: " +
                 telnetListener.getMessageBuffer();
				logger.error(msg, telnete);
				throw new UCMException.CredResetPwdException(msg
						); 
			}
		}else {
			logger.info("credential is not using role");
			// On the non-role path the reset command first waits for a password prompt, as when
			// sudo asks for the invoking user's password; whether that prompt came decides if the
			// privileged password is sent.
			boolean isResetPwdLoginSkipped = false;
			// su or sudo check whethere skip reset password command
			telnetListener.clearMessageBuffer();
			String cmdResetResponse = "";
			String resetPwdCommand = 
					targetResource.getAttributeStringValueWithDefault(
	        		"command.ResetPassword");
			try {
				
						
				if (resetPwdCommand.indexOf("$userId") != -1) {
					resetPwdCommand =
						resetPwdCommand.substring(0,
								resetPwdCommand.indexOf("$userId")) + shellQuote(userId);
				} else {
					resetPwdCommand = resetPwdCommand.trim() + 
                                    " " + shellQuote(userId);
				}
                String expectedPrompt = targetResource.
										getAttributeStringValueWithDefault("prompt.resetPassword.enterPassword");
				// If the send throws, this assignment never completes and cmdResetResponse keeps
				// its initial value, so the catch also inspects the listener buffer.
				cmdResetResponse = 
					connection.telnetSendAndWait(telnetSession, resetPwdCommand, 
							expectedPrompt, isRegex);
					
			} catch (TelnetException telnete) {
				// The wait failing is not an error here: if the buffer already shows the
				// new-password prompt, the privileged-password step is marked as skipped. The
				// buffer test always uses matches, as a regular expression, whatever enableRegex
				// says.
				if (telnetListener.getMessageBuffer().matches(promptNewPwd)
						|| cmdResetResponse.contains(promptNewPwd)) {
					isResetPwdLoginSkipped = true;
				}
			}
			try{
				// For a sudo command this recomputation replaces whatever the catch decided; for
				// any other command the privileged-password step is always skipped.
				if(resetPwdCommand.contains("sudo")){
					// With no charset the prompt is matched as a regex or as text according to
					// enableRegex. With a charset the same test is applied.
					if(charset == null || charset.equals("")){
						// With regex enabled, matches must cover the whole response, so a pattern
						// such as "New password:" only succeeds when the response is exactly that
						// text; without regex, contains finds it anywhere.
						isResetPwdLoginSkipped =  
							((isRegex)?cmdResetResponse.matches(promptNewPwd):cmdResetResponse.contains(promptNewPwd));
					}else{
						isResetPwdLoginSkipped =  
							((isRegex)?cmdResetResponse.matches(promptNewPwd):cmdResetResponse.contains(promptNewPwd));
					}
				}else{
					isResetPwdLoginSkipped =  true;
				}
			}catch(PatternSyntaxException paterne){
				logger.info("Reset Password: Unknown regex expression for " +
					"prompt.resetPassword.enterNewPassword" + "=" + 
					targetResource.getAttributeStringValueWithDefault(
							"prompt.resetPassword.enterNewPassword")+
					". Please confirm the configuration for " +
					"prompt.resetPassword.enterNewPassword, " +
					"reset password login command would be skipped", paterne);				
			}
			// Only a sudo command whose response did not show the new-password prompt reaches this
			// step, which sends the privileged credential's password and waits for that prompt.
			if (!isResetPwdLoginSkipped) {	
				logger.info("Send reset password password");
				telnetListener.clearMessageBuffer();
				try {
					IUCMCredential credPrivRstPwd = 
						this.targetResource.getPrivilegedCredential();
					// The privileged credential is fetched again here, and a missing credential or
					// password stops the reset before anything is sent.
					if (credPrivRstPwd == null || credPrivRstPwd.getPassword() == null) {
						connection.telnetDisconnect(telnetSession);
						String msg = "Send reset password password failed. " +
		                             "Message: Please assign privilege credential reset password for " +
	                                 this.targetResource.getId() + "." +
	                                 "\nResponse from server: " +
	                                 telnetListener.getMessageBuffer();
						logger.error(msg); 
						throw new UCMException.CredResetPwdException(msg); 
					}
	                connection.telnetSendAndWait(telnetSession, credPrivRstPwd.getPassword().getClearValue(), 
	                		this.targetResource.getAttributeStringValueWithDefault(
	                        "prompt.resetPassword.enterNewPassword"), 
	                        isRegex, "privilege password");
				} catch (TelnetException telnete) {
					connection.telnetDisconnect(telnetSession);
					String msg = 
		                "Send reset password password failed. " +
		                "Message: Please confirm the configuration for " +
		                "prompt.resetPassword.enterNewPassword" +
		                ".\nResponse from server: " +
		                telnetListener.getMessageBuffer();
					logger.error(msg ,telnete);
					throw new UCMException.CredResetPwdException(msg); 
				}	
			}
		} 
		
		logger.info("Send new password");
		telnetListener.clearMessageBuffer();
		// Every path converges here: the new password is sent and the dialogue waits for the
		// confirm prompt, then sends it again and waits for the success message.
		try {
			String expectedPrompt = 
				this.targetResource.getAttributeStringValueWithDefault(
						"prompt.resetPassword.confirmNewPassword");
            connection.telnetSendAndWait(telnetSession, newPassword, 
            	expectedPrompt, isRegex, "new password");
		} catch (TelnetException telnete) {
			connection.telnetDisconnect(telnetSession);
			String msg = 
                "Reset password failed. " +
                "Message: Please confirm the configuration for " +
                "prompt.resetPassword.confirmNewPassword" +
                ".\nResponse from server: " + 
                telnetListener.getMessageBuffer();
			logger.error(msg, telnete);
			throw new UCMException.CredResetPwdException(msg); 
		}
		
		logger.info("Send confirm new password");
		telnetListener.clearMessageBuffer();

		try {
			String expectedPrompt = 
				targetResource.getAttributeStringValueWithDefault(
                "result.message.resetPasswordSuccessful");

            connection.telnetSendAndWait(telnetSession, newPassword, 
            		expectedPrompt, isRegex, "confirm new password");
		} catch (TelnetException telnete) {
			connection.telnetDisconnect(telnetSession);
			String msg = "Send confirm new password failed. " +
                "Message: Please confirm the configuration for " + 
                "result.message.resetPasswordSuccessful" +
                ".\nResponse from server: " + 
                telnetListener.getMessageBuffer();
			logger.error(msg, telnete);
			throw new UCMException.CredResetPwdException(msg); 
		}
		
		// Start TelnetTurnOffForceChangePassword
		String resourceType = targetResource.
							  getAttributeStringValueWithDefault(
							  "type");
		// Unlike the change dialogue, reset turns off the forced change on every AIX resource,
		// with no superuser or functional ID condition.
		if (resourceType.equals(IUnixTargetResource.connector.AIX.name())) {
            logger.info("Turn off force change password");
            IUnixTargetResource.connector con = 
            	IUnixTargetResource.connector.valueOf(resourceType);
            String cmdOffChgPwd = con.getCmdOffChgPwd();
            // As in the change dialogue, the AIX command must contain $userId for this substring
            // to succeed.
            cmdOffChgPwd = cmdOffChgPwd.substring(0,
            		cmdOffChgPwd.indexOf("$userId")) + shellQuote(userId);
            telnetListener.clearMessageBuffer();
            try {
            	connection.telnetSendAndWait(telnetSession, cmdOffChgPwd, 
            			targetResource.getAttributeStringValueWithDefault(
            			"prompt.suShellPrompt"), isRegex);
            } catch (TelnetException sshe) {
				connection.telnetDisconnect(telnetSession);
                String msg = "Turn off change password failed. " +
                            "Message: Please confirm the configuration for " +
                            "prompt.suShellPrompt" +
                            ".\nResponse from server: " +
                            telnetListener.getMessageBuffer();
                logger.error(msg, sshe);
                throw new UCMException.CredResetPwdException(msg);
            }
		}
		// Only the success path reaches this disconnect; each failure above has already
		// disconnected.
		connection.telnetDisconnect(telnetSession);
		if (logger.isDebugEnabled()) {
			logger.debug("End ResetPassword. Host: " + host +
					". Timeout: " + timeout);
		}
	}
	/**
	 * Checks that a credential can log in, succeeding by returning and failing by exception from
	 * the login helpers. Role credentials are handed to roleLogin; other credentials log in
	 * directly or through a functional ID and su, and the session is closed right away.
	 */
	@Override
	public void verifyLogin(IUCMCredential currentCredential) {

		MethodLogger ml = MethodLogger.enter(logger,"TelnetUnixConnector: verify login",
				currentCredential.getTargetResourceUserId()+"@"+this.host);
		
		AMTelnetListener listener = new AMTelnetListener();
		String privilegedType = (null == currentCredential.getAttribute("PRIVILEGED_TYPE"))?null:currentCredential.getAttribute("PRIVILEGED_TYPE").getStringValue();
		boolean isRolePrivCred = "Role".equalsIgnoreCase(privilegedType);
		// Root and privileged credentials wait for the su shell prompt; other credentials use
		// their own non-empty shell prompt or fall back to the target resource's plain one.
		boolean isRoot = (currentCredential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot || currentCredential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged);

		String userId = currentCredential.getTargetResourceUserId();
		String password =(null == currentCredential.getPassword())?null: currentCredential.getPassword().getClearValue();
		
		if(isRolePrivCred) {
			logger.info("this is role privilege credential");
			if (logger.isDebugEnabled()) {
				logger.debug("Verifying password for role: " + userId
						+ ". Host: " + host);
			}
			this.roleLogin(currentCredential);
			return ;

		} else {//not role credential
			if (logger.isDebugEnabled()) {
				logger.debug("Verifying password for user: " + userId
						+ ". Host: " + host);
			}
	        String shellPrompt = null;
			if (isRoot) {
				logger.info("this is superuser credential");
				shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.suShellPrompt");
			} else {
				// credential's own shell prompt, falling back to the target resource one
				shellPrompt = currentCredential.getAttribute("prompt.shellPrompt") == null||currentCredential.getAttribute("prompt.shellPrompt").getStringValue() ==null||currentCredential.getAttribute("prompt.shellPrompt").getStringValue().length()==0?targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt"):currentCredential.getAttribute("prompt.shellPrompt").getStringValue();
			}
			
			IUCMCredential functionaIdCredential =  currentCredential.getFunctionalIdCredential();
			// The functional ID path su's to the credential's user, so the credential's password
			// is checked at the su prompt rather than at login.
			if (functionaIdCredential != null) {
				//user id => cred's user id
				//shell prompt cred's prompt
				//functional user and pwd => cred's function user and pwd
				String funcIdUserId = functionaIdCredential.getUserId();
				String funcIdPassword = (functionaIdCredential.getPassword() == null)?null:functionaIdCredential.getPassword().getClearValue();

				logger.info("Login with functional id (user id: " + funcIdUserId + " )");
				loginWithFunctId(listener,userId,password,shellPrompt,funcIdUserId,funcIdPassword,true);
			} else {
				logger.info("Login with user id : "+userId);
				String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
				String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");
				// The true argument closes the session once the shell prompt appears.
				connection.telnetLogin(listener, userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, true, this.isRegex);
			}//end if functional id
		}//end if Role group
		ml.exit();
	}
	/**
	 * Verifies a role credential by logging in as its functional user, switching to the role and
	 * sending the role password; success is reaching the role shell prompt. A functional ID is
	 * mandatory, and the finally block closes the session whether or not the password step
	 * succeeds.
	 */
	private void roleLogin(IUCMCredential currentPivilegedPassword){
        TelnetSession session = null;
		AMTelnetListener listener = new AMTelnetListener();
		String roleId = currentPivilegedPassword.getTargetResourceUserId();
		String password =(null == currentPivilegedPassword.getPassword())?null: currentPivilegedPassword.getPassword().getClearValue();
        // The role credential's own non-empty shell prompt is used for the functional user's
        // login, falling back to the target resource's plain shell prompt.
        String shellPrompt = currentPivilegedPassword.getAttribute("prompt.shellPrompt") == null|| currentPivilegedPassword.getAttribute("prompt.shellPrompt").getStringValue() ==null|| currentPivilegedPassword.getAttribute("prompt.shellPrompt").getStringValue().length()==0?targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt") : currentPivilegedPassword.getAttribute("prompt.shellPrompt").getStringValue();
		
        //--Verify role password
		String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
		String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");
		
		IUCMCredential functionalIdCred = currentPivilegedPassword.getFunctionalIdCredential();
		if (functionalIdCred != null) {
			String funcIdUserId = functionalIdCred.getUserId();
			String funcIdPassword = (functionalIdCred.getPassword() == null)?null:functionalIdCred.getPassword().getClearValue();

			logger.info("Login with functional id (user id: " + funcIdUserId + " )");

			session = connection.telnetLogin(listener,funcIdUserId,funcIdPassword,host,port,shellPrompt,loginPrompt,passwordPrompt,false,this.isRegex);
			if (logger.isDebugEnabled()) {
                logger.debug("Execute switch role command.");
            }

            try {
            	String switchRoleCommand = targetResource.
                	getAttributeStringValueWithDefault(
                    "command.switchRole");
            	// Same $roleName substitution as in the reset dialogue, e.g. "su" with dba becomes
            	// "su 'dba'".
            	if (switchRoleCommand.indexOf("$roleName") != -1) {
					switchRoleCommand = switchRoleCommand.substring(0,
						switchRoleCommand.indexOf("$roleName")) + shellQuote(roleId);
            	} else {
					switchRoleCommand = switchRoleCommand.trim() +
                                        " " + shellQuote(roleId);
				}
                String expectedPrompt = targetResource.getAttributeStringValueWithDefault(
                                        "prompt.role.enterPassword");
                connection.telnetSendAndWait(session, switchRoleCommand, 
                        expectedPrompt, this.isRegex);
            } catch (TelnetException telnete) {
				connection.telnetDisconnect(session);
                String msg = "Execute switch role command failed. "+
                             "Message: Please confirm the configuration for " + 
                             "prompt.role.enterPassword" +
                             ".\nResponse from server: " +
                             listener.getMessageBuffer();
                logger.error( msg, telnete );
                throw new SystemException(msg); 
            }
			
            logger.info("Send Role Password");
			listener.clearMessageBuffer();
				try {
					String expectedPrompt = targetResource.getAttributeStringValueWithDefault(
                            "prompt.role.shellPrompt");
			            connection.telnetSendAndWait(session, password, 
		                        expectedPrompt, this.isRegex, "role password");
				} catch (TelnetException telnete) {
					connection.telnetDisconnect(session);
					String msg = "Reset password failed. " +
	                             "Message: Pleae confirm the configuratin for " +
                                 "prompt.role.shellPrompt" +
	                             ".\nResponse from server: " +
	                             listener.getMessageBuffer();
					logger.error(msg, 
	                                 telnete);
					throw new SystemException(msg);
				} finally {
					connection.telnetDisconnect(session);
					if (logger.isDebugEnabled()) {
						logger.debug("End switch role command");
					}
				}
		} else {
			// A role credential without a functional ID cannot be verified; the failure is
			// reported before any connection is made.
			String msg = "Role password verification failed. " +
                         "Functional ID for role is not enabled.";
			logger.error(msg);
			connection.telnetDisconnect(session);
			throw new SystemException(msg);
		}
	}
	/**
	 * Logs in with the configured test account and returns normally when the shell prompt appears;
	 * a failure surfaces as whatever the connection throws.
	 */
	@Override
	public void  testConnection() {
		MethodLogger ml = 
			MethodLogger.enter(logger,"TelnetUnixConnector: test connection",this.host);
		
		String user = 
			targetResource.getAttributeStringValueWithDefault(
            DEF_TEST_CONNECTION_USER.getName());

        String password = 
        	targetResource.getAttributeStringValueWithDefault(
            DEF_TEST_CONNECTION_PASSWORD.getName());
       
        String shell = 
        	targetResource.getAttributeStringValueWithDefault(
            DEF_PROMPT_SHELL_PROMPT.getName());

		String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
		String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");

        // A missing shell prompt falls back to the definition's default value, when one exists.
        if(shell == null) {
            Object defaultVal = DEF_PROMPT_SHELL_PROMPT.getDefaultValue();
            if (defaultVal != null) {
                shell = defaultVal.toString();
            }

        }

        // These local host and port values are read fresh from the target resource and shadow the
        // fields set in initialize.
        String host = 
        	targetResource.getAttributeStringValueWithDefault(
            DEF_HOST.getName());
        
        int port = 
        	targetResource.getAttributeIntegerValueWithDefault(
            DEF_PORT.getName());
        
        // A port of 0 is read as unset and replaced by the definition's default, which the
        // constructor sets to 23.
        if (port == 0) {
            Object defaultVal = DEF_PORT.getDefaultValue();
            if (defaultVal != null) {
                port = ((Integer)defaultVal).intValue();
            }
        }
        
		logger.info("Test connection: host=" + host + 
                    ",port=" + port +
                    ",user=" + user +
                    ",shell=" + shell );

		// A fresh listener is used and true closes the session after login, so nothing outlives
		// the test.
		connection.telnetLogin(new AMTelnetListener(),
				user, password, host, port, shell, 
				loginPrompt, passwordPrompt, true, isRegex);

		logger.info("Test connection successful!");
        
        ml.exit();
	}
/**
 * Logs in as the functional ID, waiting for the target resource's plain shell prompt, then su's to
 * userId with password and waits for shellPrompt, which is then set as the session prompt. When
 * isDisconnectAfterLogin is true the returned session has already been closed, so only callers
 * passing false may keep using it.
 */
private TelnetSession loginWithFunctId( AMTelnetListener listener,
		String userId, String password, String shellPrompt,
		String funcIdUserId, String funcIdPwd,
		boolean isDisconnectAfterLogin
		)throws SystemException
{
	if (logger.isDebugEnabled()) {
		logger.debug("Start TelnetLoginWithFunctionalId. " +
					"User: " + userId +
					". FunctionalId = " + funcIdUserId +
					". Host: " + host +
					". Timeout: " + timeout);
	}
	//--target user = userId / pwd
	//--funcIdUserId/funcIdPwd is functional ID user/pwd for userId. => login to this path first
	//--shellPrompt => shellPrompt of target user, set on the session after su
	TelnetSession session = null;
	String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
	String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");
	String respPrompt = targetResource.getAttributeStringValueWithDefault("prompt.shellPrompt");
	// The functional login always waits for the resource's plain shell prompt, not for the
	// shellPrompt argument, which belongs to the user reached after su.
	session = connection.telnetLogin(listener, funcIdUserId, funcIdPwd, host, port, respPrompt, loginPrompt,
			passwordPrompt, false, this.isRegex);
		logger.info("Issue SU command and wait for su password prompt");
		listener.clearMessageBuffer();
		try {
			String suLoginCommand = 
            	targetResource.getAttributeStringValueWithDefault(
            			"command.su.login");
			// Without a $userId placeholder the su command is sent unchanged, so the template
			// itself must name the target user.
			if(suLoginCommand.indexOf("$userId")!=-1)
				suLoginCommand = suLoginCommand.substring(0,suLoginCommand.indexOf("$userId"))+shellQuote(userId);
			String responsePrompt = targetResource.getAttributeStringValueWithDefault("prompt.enterSuPassword");
			connection.telnetSendAndWait(session, suLoginCommand, 
					responsePrompt, this.isRegex);
			
		} catch (TelnetException telnete) {
			connection.telnetDisconnect(session);
			String msg = "Login verification failed. " +
                 "Message: Please confirm the configuration for " +
                 "prompt.enterSuPassword" +
                 ".\nResponse from server: " +
                 listener.getMessageBuffer();
			logger.error(msg, telnete);
			throw new UCMException.CredVerificationException(msg); 
		}
		listener.clearMessageBuffer();
		
		logger.info("Enter the password and wait for the shell prompt");
		try {
			// The su password is waited on with shellPrompt matched according to enableRegex.
			connection.telnetSendAndWait(session, 
					password, shellPrompt, this.isRegex, "password");
			// The session prompt is switched to the target user's prompt so later waits on this
			// session look for it.
			connection.telnetSetShellPrompt(session, shellPrompt, this.isRegex);
		} catch (TelnetException telnete) {
			String errorMessage = listener.getMessageBuffer();
			String errorMessageNoServerResponse;
			// The buffer decides the message: output containing "su", such as "su: Authentication
			// failure", is blamed on the password, anything else on the shell prompt
			// configuration. The exception message leaves out the server response, which only goes
			// to the log.
			if(errorMessage.indexOf("su") != -1) {
				//After enter su command, user is forced to enter password
				errorMessage = "Please check the password for "+userId;
				errorMessageNoServerResponse = errorMessage;
			} else {
				//Problem about shell prompt
				errorMessage = "Please confirm the configuration for " +
					shellPrompt + ".\nResponse from server: "+
					errorMessage;
				errorMessageNoServerResponse ="Please confirm the configuration for " +
											  shellPrompt + ".";
			}
			logger.error("Login verification failed. Message: "+errorMessage, telnete);
			connection.telnetDisconnect(session);
			throw new UCMException.CredVerificationException("Login verification failed. Message: "+errorMessageNoServerResponse);
		}
	logger.info("Close the Telnet connection if required");
	if (isDisconnectAfterLogin) {
        connection.telnetDisconnect(session);
    }
	if (logger.isDebugEnabled()) {
		logger.debug("End TelnetLoginWithFunctionalId. " +
					"User: " + userId +
					". FunctionalId = " + funcIdUserId +
					". Host: " + host +
					". Timeout: " + timeout);
	}	
	return session;
	
}
	
	/**
	 * Lists Unix accounts belonging to the configured groups: logs in with the reconciliation
	 * account, runs one awk query over /etc/passwd per group, parses the matching lines and keeps
	 * only users that exist in UCM. Results of all groups are appended in filter order, so a user
	 * in two groups can appear twice; any failure disconnects and throws
	 * CredVerificationException.
	 */
	@Override
	public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId, String reconAccountPwd) {
		MethodLogger ml = MethodLogger.enter(logger,"TelnetUnixConnector: retrieve accounts, " +
		"reconAccountUserId= " + reconAccountId);
		UCMTargetResourceUtil util = new UCMTargetResourceUtil();
		
        // The reconciliation account logs in directly and is expected to reach the su shell
        // prompt.
        String shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.suShellPrompt");
        String loginPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
        String passwordPrompt = targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");
        AMTelnetListener listener = new AMTelnetListener();
		TelnetSession session = 
			connection.telnetLogin(listener,reconAccountId,reconAccountPwd,host,port,shellPrompt,loginPrompt,passwordPrompt,false,this.isRegex);

		//get all group that has been added in AttributeList => then get all user in each group.
		List<UCMUserTO> res = new ArrayList<UCMUserTO>();
		String [] groupFilter = this.targetResource.getAttributeStringMultiValuesWithDefault("GroupFilter");
		// With an empty GroupFilter the loop does nothing and an empty list is returned after
		// disconnecting.
		for(String groupId : groupFilter) {
			logger.debug("retrieve target resource members of group, groupId=" + groupId);
			String awkCmd = this.awkCmdToListUser(groupId);
			// The awk program is wrapped in single quotes; the pieces built by awkCmdToListUser
			// close and reopen those quotes around backtick substitutions so the shell fills in
			// group data before awk runs.
			String cmd = "cat /etc/passwd | awk -F: '" + awkCmd + "'";
			try {
				String targetResourceUserIds = connection.telnetSend(session, cmd);
			    logger.debug("msg returned from server: "+targetResourceUserIds);
				// Parsing depends on the target resource's handler class, which the utility
				// receives along with the raw output.
				List<String> userIds = util.parseTargetResourceUserId(targetResourceUserIds, this.targetResource.getHandlerClass());
				logger.debug("Size of userId(s) found in " + this.targetResource.getId() + ": " + userIds.size()
						+ " for group id=[" + groupId + "], list of userId(s)=[" + userIds + "]");
				
				//--check exist in UCM
				List<UCMUserTO> users = util.checkUserExistInUcm(this.targetResource.getUUID(), userIds);
				logger.debug("Add user(s) in " + this.targetResource.getId() + " for group id=[" + groupId + "] into collection, size=[" +users.size() +"]");
				res.addAll(users);
			}
			catch (IOException e) {
		        // Both catch blocks build the same message: the log gets the command with the
		        // server response, the exception gets the command and buffer text without the
		        // response header.
		        String errorMessage = listener.getMessageBuffer();
		        String errorMessageNoServerResponse = "Fail executing " +
	            cmd +
	            " ." + errorMessage;
		        errorMessage = "Fail executing " +
	            cmd +
	            " .\nResponse from server: " + errorMessage;		
		        logger.error("Get target resource user attributes failed. Message: " + errorMessage, e);		        
		        connection.telnetDisconnect(session);
		        throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " +
		                                            errorMessageNoServerResponse);
		    } catch (TelnetException e) {
		        String errorMessage = listener.getMessageBuffer();
		        String errorMessageNoServerResponse = "Fail executing " +
	            cmd +
	            " ." + errorMessage;
		        errorMessage = "Fail executing " +
	            cmd +
	            " .\nResponse from server: " + errorMessage;		
		        logger.error("Get target resource user attributes failed. Message: " + errorMessage, e);		        
		        connection.telnetDisconnect(session);
		        throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " +
		                                            errorMessageNoServerResponse);
		    }
			
		}// end for
		connection.telnetDisconnect(session);
		ml.exit();
		return res;
	}//--- end retrieveTargetResourceCredentials()
	/**
	 * Builds an awk program that prints each /etc/passwd line whose user has groupId as primary
	 * group or is listed as a secondary member of it. For group staff with gid 100 and members
	 * alice,bob, awk ends up testing $4=="100" or whether ",alice,bob," contains "," plus the user
	 * name plus ",".
	 */
	private String awkCmdToListUser(String groupId) {
		//primaryGroup = the gid attribute in /etc/group that start with groupId 
		//secondaryGroup = the users attribute in group /etc/group that start with groupId.
		//condition 1 = $4 of context line = primary group
		String primaryGroup = "`grep " + shellQuote("^" + groupId + ":") + " /etc/group | cut -d: -f3`";		
		// The '...' pair ends and resumes the awk quoting so the backtick substitution runs in the
		// shell, comparing passwd field 4, the primary gid, with the result.
		String condition1 = "($4==\"'" + primaryGroup +"'\")";

		//condition2 = $1 of line appear in users attribute
		String secondaryGroup = "'`grep " + shellQuote("^" + groupId + ":") + " /etc/group | cut -d: -f4`'";		
		StringBuilder condition2 = new StringBuilder();
		String osType = this.targetResource.getAttributeStringValueWithDefault("type");
		// Solaris uses index for a plain substring test; other types use the ~ operator, which
		// treats the comma-wrapped user name as a regular expression.
		if (IUnixTargetResource.connector.Solaris.name().equals(osType)) {
			condition2.append("(index(\",").append(secondaryGroup).
			append(",\",\",\"$1\",\") != 0)");
		} else {
			// Commas on both sides of the list and of $1 make only whole names match, so user bo
			// does not match a list containing bob.
			condition2.append("(\",").append(secondaryGroup).
			append(",\"~\",\"$1\",\")");
		}
		
		StringBuilder awkCmd = new StringBuilder();
		// The two conditions are joined with || and each matching line is printed whole, leaving
		// field parsing to the caller.
		awkCmd.append("(").append(condition1).append("||").append(condition2).append(")");
		awkCmd.append("{ print $0 }");
		return awkCmd.toString();		
	}	

	/**
	 * Wraps a value in single quotes for a POSIX shell and rewrites each embedded quote as '\'' so
	 * the shell reads one literal word, e.g. O'Neil becomes 'O'\''Neil'; null stays null.
	 */
	private static String shellQuote(String value) {
		if (value == null) {
			return null;
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	
	
	/**
	 * Lists the host's groups by reading /etc/group with the account named by the
	 * PrivilegedResetPasswordCredential attribute, which must resolve or a UCMException is thrown.
	 * A non-empty functionalId logs in as that ID and su's to the reconciliation account;
	 * otherwise the reconciliation account logs in directly.
	 */
	@Override
	public List<UCMGroupTO> retrieveTargetResourceGroups(String functionalId,
			String functionalPwd) {
		MethodLogger ml = MethodLogger.enter(logger,	"TelnetUnixConnector: retrieve groups");
        TelnetSession session = null;
		AMTelnetListener listener = new AMTelnetListener();		
		String shellPrompt = null;        
		
		IUCMService ucmService = this.ctx.getUCMService();
		String reconAccountUUID = this.targetResource.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
		IUCMCredential reconAccount = ucmService.findCredentialByUUID(ctx.getServerSession(), reconAccountUUID,null);
		// Both the UUID and the credential it resolves to must be present before any connection is
		// attempted.
		if ((reconAccountUUID != null)&&(reconAccount != null)) {
			String userId = reconAccount.getUserId();
			String userPwd = reconAccount.getPassword().getClearValue();
			// Both login paths wait for the su shell prompt, since the reconciliation account is
			// expected to be privileged.
			if (functionalId != null && !(functionalId.equals(""))) {
				// Login with functional Id
				shellPrompt = 
					this.targetResource.getAttributeStringValueWithDefault("prompt.suShellPrompt");
				logger.info("Login using functional Id");
				session = loginWithFunctId(listener, userId, userPwd, shellPrompt, functionalId, functionalPwd,false);
			} else {
				//Login without functional Id
				shellPrompt = targetResource.getAttributeStringValueWithDefault("prompt.suShellPrompt");
				logger.info("Login without functional Id");
				String loginPrompt = this.targetResource.getAttributeStringValueWithDefault("prompt.loginUsername");
	        	String passwordPrompt = this.targetResource.getAttributeStringValueWithDefault("prompt.loginPassword");	

	        	session = connection.telnetLogin(listener, userId, userPwd, host, port, shellPrompt, loginPrompt, passwordPrompt, false,this.isRegex);

			}//end if login with function id or not			
		}
		else {
			throw new UCMException("Reconciliation account could not be null or empty!");
		}
		// The private overload runs the listing on the open session; this method disconnects
		// afterwards on success, and the overload disconnects on its own failures.
		List<UCMGroupTO> result = retrieveTargetResourceGroups(session, listener, functionalId, functionalPwd);
		connection.telnetDisconnect(session);
		ml.exit();
		return result;
	}

	/**
	 * Sends cat /etc/group and returns the groups parsed according to the handler class; an IO or
	 * Telnet failure disconnects the session and throws CredVerificationException.
	 */
	private List<UCMGroupTO> retrieveTargetResourceGroups(TelnetSession session,
			AMTelnetListener listener, String functionalId, String functionalPwd) {
		List<UCMGroupTO> res = new ArrayList<UCMGroupTO>();
		
		String cmd = "cat /etc/group";
    	try {
        	String targetResourceGroupIds = connection.telnetSend(session, cmd);
    		UCMTargetResourceUtil util = new UCMTargetResourceUtil();
    		res = util.parseTargetResourceGroupId(targetResourceGroupIds, this.targetResource.getHandlerClass());
    	    
    		return res;
    	} catch (IOException e) {
	        String errorMessage = listener.getMessageBuffer();
	        String errorMessageNoServerResponse = "Fail executing " +
	        		cmd +
            " ." + errorMessage;
	        errorMessage = "Fail executing " +
        		cmd +
            " .\nResponse from server: " + errorMessage;		
	        logger.error("Get target resource user attributes failed. Message: " + errorMessage, e);		        
	        connection.telnetDisconnect(session);
	        throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " +
	                                            errorMessageNoServerResponse);
	    } catch (TelnetException e) {
	        String errorMessage = listener.getMessageBuffer();
	        String errorMessageNoServerResponse = "Fail executing " +
        		cmd +
            " ." + errorMessage;
	        errorMessage = "Fail executing " +
        		cmd +
            " .\nResponse from server: " + errorMessage;		
	        logger.error("Get target resource user attributes failed. Message: " + errorMessage, e);		        
	        connection.telnetDisconnect(session);
	        throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " +
	                                            errorMessageNoServerResponse);
	    }
		
	}//--retrieveTargetResourceGroups()

}
