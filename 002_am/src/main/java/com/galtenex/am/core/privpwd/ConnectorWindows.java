/*
 * Drives a Windows host or domain through one UCMConnectorRequest: each operation fills a JSON
 * command with prepareJsonData and then sends it with connect, so those two calls stay paired and
 * in that order on the request object built in initialize. Password change and reset wrap the main
 * command with a SET_PROPERTY call before it and another after it. Between the main command and
 * the second SET_PROPERTY call, the new password is pushed to linked Windows service or
 * scheduled-task accounts. Account and group listing send LIST_USERS or LIST_GROUPS with the
 * privileged credential and turn the reply's Data field into transfer objects. All settings come
 * from the attribute definitions declared here, read through the target resource stored by
 * initialize.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.privpwd.IUCMConnectorRequest.CommandType;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant.TargetResource;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Windows OS target resource
 * This target resource support policy-based update
 * 
 * Password update mode and reconciliantion account is reused from abstract target resource
 *
 */
public class ConnectorWindows implements
									IPasswordTargetResourceHandler,
									IConnectorFeature.ITestConnection,
									IConnectorFeature.IChangePassword,
									IConnectorFeature.IResetPassword,
									IConnectorFeature.IVerifyLogin,
									IConnectorFeature.IRetrieveTargetResourceCredentials, 
									IConnectorFeature.IRetrieveTargetResourceGroups
									{
	private static Logger log = Logger.getLogger(ConnectorWindows.class);
		
	private static final String ATTR_HOST = "host";
	private static final String ATTR_DOMAIN_NAME = "DomainName"; 
	private static final String ATTR_USERID = "UserId";
	private static final String ATTR_PASSWORD = "Password";
	private static final String ATTR_GROUP_FILTER = "GroupFilter";
	private static final String ATTR_TIMEOUT = "timeout";
	/**
	 * These five names are also sent as property keys in SET_PROPERTY data, either with a "true"
	 * or "false" value or inside the list of deleted attributes.
	 */
	private static final String ATTR_FORCE_PASSWORD_NEVER_EXPIRES = "ForcePasswordNeverExpires";
	private static final String ATTR_FORCE_ENABLE_ACCOUNT = "ForceEnableAccount";
	private static final String ATTR_FORCE_UNLOCK_ACCOUNT = "ForceUnlockAccount";
	private static final String ATTR_CLEAR_FORCE_CHANGE_PASSWORD = "ClearForceChangePassword";
	private static final String ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD = "ForceUserCannotChangePassword";
	
	private static final AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, DataType.STRING, EncryptionFlag.NO, true);
	
	private static final AttributeDefinition DEF_DOMAIN_NAME = new AttributeDefinition(ATTR_DOMAIN_NAME, DataType.STRING, EncryptionFlag.NO, false);
	private static final AttributeDefinition DEF_USERID = new AttributeDefinition(ATTR_USERID, DataType.STRING, EncryptionFlag.NO, false);
	private static final AttributeDefinition DEF_PASSWORD = new AttributeDefinition(ATTR_PASSWORD, DataType.STRING, EncryptionFlag.YES, false);
	
	/**
	 * initialize reads this value and hands it to the UCMConnectorRequest constructor, so the
	 * default of 60 applies whenever the attribute is not set.
	 */
	public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(ATTR_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(60);
	/**
	 * The default filter holds the single name "Administrators"; retrieveTargetResourceCredentials
	 * sends the filter as a JSON array under the key GroupFilter.
	 */
	public static final AttributeDefinition DEF_GROUP_FILTER = new AttributeDefinition(ATTR_GROUP_FILTER, DataType.MULTISTRING, EncryptionFlag.NO, false).setDefaultValue(new String[] {"Administrators"});
	
	/**
	 * All five switches default to false, so with nothing configured the before-update step lists
	 * the first four as deleted and the after-update step also lists ForceUserCannotChangePassword
	 * as deleted.
	 */
	public static final AttributeDefinition DEF_FORCE_PASSWORD_NEVER_EXPIRES = new AttributeDefinition(ATTR_FORCE_PASSWORD_NEVER_EXPIRES, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
	public static final AttributeDefinition DEF_FORCE_ENABLE_ACCOUNT = new AttributeDefinition(ATTR_FORCE_ENABLE_ACCOUNT, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
	public static final AttributeDefinition DEF_FORCE_UNLOCK_ACCOUNT = new AttributeDefinition(ATTR_FORCE_UNLOCK_ACCOUNT, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
	public static final AttributeDefinition DEF_CLEAR_FORCE_CHANGE_PASSWORD = new AttributeDefinition(ATTR_CLEAR_FORCE_CHANGE_PASSWORD, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
	public static final AttributeDefinition DEF_FORCE_USER_CANNOT_CHANGE_PASSWORD = new AttributeDefinition(ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
	
	/**
	 * getAttributeDefinitions hands out this array in this order, and the map below is derived
	 * from it once, so adding a definition here updates both lookups.
	 */
	private static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_HOST,
		DEF_TEST_CONNECTION_USER,
		DEF_TEST_CONNECTION_PASSWORD,
		DEF_UPDATE_PASSWORD_MODE, //mode
		
		DEF_DOMAIN_NAME,
		DEF_USERID,			// Recon Id
		DEF_PASSWORD,		// Recon Password
		DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL, // Recon credential
		DEF_TIMEOUT,
		DEF_GROUP_FILTER,
		
		DEF_FORCE_PASSWORD_NEVER_EXPIRES,
		DEF_FORCE_ENABLE_ACCOUNT,
		DEF_FORCE_UNLOCK_ACCOUNT,
		DEF_CLEAR_FORCE_CHANGE_PASSWORD,
		DEF_FORCE_USER_CANNOT_CHANGE_PASSWORD,

	};
	
	private static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	/**
	 * targetResource, ctx and ucmRequest are only assigned in initialize, so every other method
	 * depends on initialize having run first.
	 */
	private IPasswordTargetResource targetResource;
	private IServerContext ctx;
	
	private UCMConnectorRequest ucmRequest;
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		targetResource = (IPasswordTargetResource) baseObj;
		this.ctx = ctx;
		
		int timeout = baseObj.getAttributeIntegerValueWithDefault(ATTR_TIMEOUT);
		// The single request object built here is reused by every operation; each use calls
		// prepareJsonData and then connect.
		ucmRequest = new UCMConnectorRequest(baseObj, ctx, timeout);
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public void verifyLogin(IUCMCredential currentCredential) {		
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWindows:verify login", currentCredential.getId());
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		//Domain name will precedes host
		String serverName = (domainName != null && domainName.length() > 0) ? domainName : getHost();
		
		//use user id on credential (userId should be configured beforehand)
		String userId = currentCredential.getTargetResourceUserId();
		userId = serverName +"\\"+userId;
		
		try {
			// A credential with no stored password sends a null password instead of failing here.
			String password = (currentCredential.getPassword() == null) ? null : currentCredential.getPassword().getClearValue();
			ucmRequest.prepareJsonData(CommandType.VERIFY_LOGIN, userId, password);
			ucmRequest.connect();
		
		} catch (Exception e) {
			String msg = "Verify login failed for user id '"+userId+"'. Err: "+e.getLocalizedMessage();
			log.error(msg, e);
			throw new UCMException.CredVerificationException(msg, e);
		}
		finally {
			ml.exit();
		}
		
	}

	/**
	 * Runs SET_PROPERTY, then CHANGE_PWD, then linked-account resets, then a second SET_PROPERTY.
	 * Only a failure in preparing or sending CHANGE_PWD becomes CredChangePwdException; failures
	 * in the surrounding steps are only logged as warnings. Unlike verifyLogin, the user id sent
	 * here has no domain or host prefix.
	 */
	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWindows:change password", credential.getId());
		String userId = credential.getTargetResourceUserId();
		
		try {
			
			String oldPwd = (credential.getPassword() == null) ? null : credential.getPassword().getClearValue();
			String newPwd = (newPassword == null) ? null : newPassword.getClearValue();
			
			// Kept separate so that a failure to adjust account flags does not stop the password
			// change itself.
			try {
				//Update account properties before update account password
				this.updateAccountPropertiesBeforeUpdatePassword(credential);
			}catch (Exception ex) {
				log.warn(ex.getMessage(), ex);
			}
			
			// Both the old and the new clear-text password go into the command; either may be null
			// when the source object is null.
			ucmRequest.prepareJsonData(CommandType.CHANGE_PWD, userId, oldPwd, newPwd);
			ucmRequest.connect();
			
			// Both follow-up steps share one try, so an exception from the linked-account reset
			// skips updateAccountPropertiesAfterUpdatePassword entirely.
			try {
				this.resetLinkedAccountCredential(credential, newPassword);
				
				//(Cannot_change_password), Password_never_expire and Account_disable attributes MUST be updated after reset windows service password
				this.updateAccountPropertiesAfterUpdatePassword(credential);
			}catch (Exception ex) {
				log.warn(ex.getMessage(), ex);
			}
		}
		catch (Exception e) {
			String msg = "Change password failed for user id '"+userId+"'. Err: "+e.getLocalizedMessage();
			log.error(msg, e);
			throw new UCMException.CredChangePwdException(msg, e);
		}
		finally {
			ml.exit();
		}
		
	}

	/**
	 * Mirrors changePassword step for step but sends RESET_PWD and wraps failures in
	 * CredResetPwdException; the current password is still sent alongside the new one.
	 */
	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWindows:change password", credential.getId());
		String userId = credential.getTargetResourceUserId();
		
		try {
			
			String oldPwd = (credential.getPassword() == null) ? null : credential.getPassword().getClearValue();
			String newPwd = (newPassword == null) ? null : newPassword.getClearValue();
			
			try {
				//Update account properties before update account password
				this.updateAccountPropertiesBeforeUpdatePassword(credential);
			}catch (Exception ex) {
				log.warn(ex.getMessage(), ex);
			}
			
			ucmRequest.prepareJsonData(CommandType.RESET_PWD, userId, oldPwd, newPwd);
			ucmRequest.connect();
			
			try {
				this.resetLinkedAccountCredential(credential, newPassword);
				
				//(Cannot_change_password), Password_never_expire and Account_disable attributes MUST be updated after reset windows service password
				this.updateAccountPropertiesAfterUpdatePassword(credential);
			}catch (Exception ex) {
				log.warn(ex.getMessage(), ex);
			}
		}
		catch (Exception e) {
			String msg = "Reset password failed for user id '"+userId+"'. Err: "+e.getLocalizedMessage();
			log.error(msg, e);
			throw new UCMException.CredResetPwdException(msg, e);
		}
		finally {
			ml.exit();
		}
		
	}
	
	/**
    * Update some of the account properties before update password on Windows server (Create a <code>Map</code> object to pass to prepareJsonData method)<br/>
    *
    * @see UCMConnectorRequest#prepareJsonData(com.galtenex.am.core.privpwd.IUCMConnectorRequest.CommandType, String, String, Map<String,Object>, List<String>)
    */
	private void updateAccountPropertiesBeforeUpdatePassword(IUCMCredential credential) {
		
		// A null credential makes this a no-op, so neither SET_PROPERTY nor the warning below
		// happens.
		if (credential == null) return;
		
		Map<String, Object> userProperty = new HashMap<String, Object>();
		
		// Properties are only changed when the target resource has a privileged (reconciliation)
		// credential, whose prefixed id and decrypted password go into the property map.
		IUCMCredential privCredential = targetResource.getPrivilegedCredential();
		
		// Data of reconciliation credential
		if (privCredential != null) {
			String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
			String serverName = targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
			// A non-empty DomainName takes precedence; the host attribute is used only when
			// DomainName is null or empty.
			serverName = (domainName != null && !domainName.isEmpty()) ? domainName : serverName;
			userProperty.put("reconId", serverName +"\\"+privCredential.getUserId());
			userProperty.put("reconPassword", new UCMCredentialEncryptor().getDecryptedPassword(privCredential));
			
			// Each switch that is off goes into this list instead of the map. For example, with
			// only ForceEnableAccount on, the map carries reconId, reconPassword,
			// ForceEnableAccount=true and ForceUserCannotChangePassword=false. The list then holds
			// ForcePasswordNeverExpires, ForceUnlockAccount and ClearForceChangePassword.
			List<String> deletedAttrs = new ArrayList<String>();
				
			// Uses getUserId, whereas the main password commands use getTargetResourceUserId.
			String userId = credential.getUserId();
			
			//ForcePasswordNeverExpires
			if(targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_PASSWORD_NEVER_EXPIRES)) {
				log.debug("Set force password never expires to true for account id '"+userId+"'");
				userProperty.put(ATTR_FORCE_PASSWORD_NEVER_EXPIRES, "true");
			}else {
				deletedAttrs.add(ATTR_FORCE_PASSWORD_NEVER_EXPIRES);
			}
			
			//ForceEnableAccount
			if(targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_ENABLE_ACCOUNT)) {
				log.debug("Set force enable account to true for account id '"+userId+"'");
				userProperty.put(ATTR_FORCE_ENABLE_ACCOUNT, "true");
			}else {
				deletedAttrs.add(ATTR_FORCE_ENABLE_ACCOUNT);
			}
			
			//ForceUnlockAccount
			if(targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_UNLOCK_ACCOUNT)) {
				log.debug("Set unlock account to true for account id '"+userId+"'");
				userProperty.put(ATTR_FORCE_UNLOCK_ACCOUNT, "true");
			}else {
				deletedAttrs.add(ATTR_FORCE_UNLOCK_ACCOUNT);
			}
			
			//ClearForceChangePassword
			if(targetResource.getAttributeBooleanValueWithDefault(ATTR_CLEAR_FORCE_CHANGE_PASSWORD)) {
				log.debug("Set account change password at next logon to false for account id '"+userId+"'");
				userProperty.put(ATTR_CLEAR_FORCE_CHANGE_PASSWORD, "true");
			}else {
				deletedAttrs.add(ATTR_CLEAR_FORCE_CHANGE_PASSWORD);
			}
			
			//ForceUserCannotChangePassword 
			// this property should be always set to FALSE in order to change password through the connector
			log.debug("Set account cannot change password to true for account id '"+userId+"'");
			userProperty.put(ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD, "false");
			
			// Update account properties before update windows server password
			ucmRequest.prepareJsonData(CommandType.SET_PROPERTY, userId, (credential.getPassword() == null) ? null : credential.getPassword().getClearValue(), null, userProperty, deletedAttrs);
			ucmRequest.connect();
		}
		
		else {
			log.warn("Reconciliation account for connector id '"+targetResource.getId()+"' is null or empty. "
					+"All account property in credential '"+credential.getId()+"' won't be changed during update password.");
		}

	}
	
	/**
    * Update some of the account properties (Create a <code>Map</code> object to pass to prepareJsonData method)<br/>
    *
    * @see UCMConnectorRequest#prepareJsonData(com.galtenex.am.core.privpwd.IUCMConnectorRequest.CommandType, String, String, Map<String,Object>, List<String>)
    */
	private void updateAccountPropertiesAfterUpdatePassword(IUCMCredential credential) {
		
		// Unlike the before-update step, a missing privileged credential here skips the update
		// silently, without a warning.
		if (credential == null) return;
		
		Map<String, Object> userProperty = new HashMap<String, Object>();
		
		IUCMCredential privCredential = targetResource.getPrivilegedCredential();
		
		// Data of reconciliation credential
		if (privCredential != null) {
			String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
			String serverName = targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
			serverName = (domainName != null && !domainName.isEmpty()) ? domainName : serverName;
			userProperty.put("reconId", serverName +"\\"+privCredential.getUserId());
			userProperty.put("reconPassword", new UCMCredentialEncryptor().getDecryptedPassword(privCredential));
			
			List<String> deletedAttrs = new ArrayList<String>();
			// The four force switches are always listed as deleted here, so only
			// ForceUserCannotChangePassword can be set after the update. When it is on, the map
			// gets "true" and the list keeps four entries; when it is off, the list grows to five.
			deletedAttrs.add(ATTR_FORCE_PASSWORD_NEVER_EXPIRES);
			deletedAttrs.add(ATTR_FORCE_ENABLE_ACCOUNT);
			deletedAttrs.add(ATTR_FORCE_UNLOCK_ACCOUNT);
			deletedAttrs.add(ATTR_CLEAR_FORCE_CHANGE_PASSWORD);
				
			String userId = credential.getUserId();
			
			//ForceUserCannotChangePassword 
			if(targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD)) {
				log.debug("Set account cannot change password to true for account id '"+userId+"'");
				userProperty.put(ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD, "true");
			}else {
				deletedAttrs.add(ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD);
			}
			
			// Update account properties after update windows server password
			ucmRequest.prepareJsonData(CommandType.SET_PROPERTY, userId, (credential.getPassword() == null) ? null : credential.getPassword().getClearValue(), null, userProperty, deletedAttrs);
			ucmRequest.connect();
		}

	}
	
	
	/**
     * Reset account password of linked windows service of update credential<br/>
     * #DOC Reconiliation credential should be assoicated with the server before doing retrive resource account
     */
	public void resetLinkedAccountCredential(IUCMCredential credential,
			Password newPassword) {
		// Either argument being null skips all linked-account work.
		if (credential == null || newPassword == null) {
			return ;
		}
		
		String reconAccUUID, domain;
		UCMSearchParams searchParams = new UCMSearchParams();
		searchParams.setComplete(true);
		
		// Linked accounts are looked up by the credential's UUID; a null or empty result leaves
		// nothing to do.
		List<UCMCredentialLinkedAccountTO> listLinkAccount = ctx.getUCMService().findUCMCredentialLinkedAccountsByCredUUID(ctx.getServerSession(), 
				credential.getUUID(), searchParams);
		if (listLinkAccount != null && !listLinkAccount.isEmpty()) {
			log.info("Total "+listLinkAccount.size()+" CredentialLinkedAccount(s) found linked to credential "+credential.getId());
			UCMCredentialLinkedAccountTO lnkAcc;
			for (int i = 0; i < listLinkAccount.size(); i++) {
				lnkAcc = listLinkAccount.get(i);
				// Only links that pass validation are processed; the others are skipped without
				// raising any error.
				if (resetLinkedAccountCredentialValidation(lnkAcc)) {
					PasswordTargetResourceTO winSvcTargetRsc = lnkAcc.getTargetResource();
					
					if (log.isDebugEnabled()) {
						String resetType = "Nothing";
						// The log names every non-service link as a task scheduler, because
						// validation only lets these two kinds through.
						if (TargetResource.isWindowsService(winSvcTargetRsc.getHandlerClass())) {
							resetType = "Windows Service Account password";
						}
						else {
							resetType = "Windows Task Scheduler Account password";
						}
						log.debug("CredentialLinkedAccount[ "+i+" ] with id="+lnkAcc.getId()+" and type="+
								lnkAcc.getObjectClass().name()+" will be used to reset "+resetType+" in connector "+winSvcTargetRsc.getId());
					}
					
					//search and decrypt Reconcialiation account in connector (windows service)
					reconAccUUID = winSvcTargetRsc.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
					// The reconciliation credential is fetched again here; validation has already
					// shown that it exists and has a non-empty user id.
					IUCMCredential reconAcc = ctx.getUCMService().findCredentialByUUID(ctx.getServerSession(), reconAccUUID, null);
					
					//for each host(IP address?)/domain in windows service as target resource
					domain = winSvcTargetRsc.getAttributeStringValueWithDefault(ATTR_DOMAIN_NAME);
					
					//get host list from connector
					String[] hosts = winSvcTargetRsc.getAttributeStringMultiValuesWithDefault(ATTR_HOST);
					for (String host : hosts) {
						// Catching Throwable per host keeps one failing host from stopping the
						// rest. Because nothing propagates, the calling password change still
						// counts as successful.
						try {
							resetLinkedAccountCredential(winSvcTargetRsc, domain, host, reconAcc, credential, newPassword);
						} 
						catch (Throwable t) {
							log.error("Reset account password failed in "+host+", msg= "+t.getLocalizedMessage(), t);
						}	
					}
				}
			}
		}			
	}
	
	/**
     * check the linked account is windows service/task or not<br/>
     * check whether Credential is active or not<br/>
     * @param lnkAcc
     */
	private boolean resetLinkedAccountCredentialValidation(UCMCredentialLinkedAccountTO lnkAcc) {
		
		// Returns true only when the linked target is a Windows service or task scheduler, the
		// link is not Disabled, its reconciliation UUID is not blank, and that credential is found
		// with a non-empty user id.
		PasswordTargetResourceTO winSvcTargetRsc = lnkAcc.getTargetResource();
		//-------------------------------------------------------------
		//create execution command for windows service
		//-------------------------------------------------------------
		if (winSvcTargetRsc != null && (TargetResource.isWindowsService(winSvcTargetRsc.getHandlerClass())
				|| TargetResource.isWindowsTaskScheduler(winSvcTargetRsc.getHandlerClass()))) {
			if (lnkAcc.getObjectStatus() == EnumConstant.ObjectStatus.Disabled) {
				log.warn("Credential "+lnkAcc.getId()+" is disabled. Skip reset account password.");
				return false;
			}
			
			String reconAccUUID = winSvcTargetRsc.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
			if (TypeUtil.stringEmpty(reconAccUUID, true)) {
				log.warn("Reconciliation account is null or empty for connector id= "+winSvcTargetRsc.getId()+", action skipped.");
				return false;
			}
			
			// An unknown UUID or a credential without a user id rejects the link, and no warning
			// is logged for it.
			IUCMCredential reconAcc = ctx.getUCMService().findCredentialByUUID(ctx.getServerSession(), reconAccUUID, null);
			if (reconAcc == null || TypeUtil.stringEmpty(reconAcc.getUserId(), true)) {
				return false;
			}
			return true;
		}
		
		return false;
	}

	/**
     * Reset account password of linked windows service of a specification host<br/>
     * @param winSvcTargetRsc - Connector target resource,
     * @param domain - Which domain to run the reset password logic,
     * @param host - Which host to run the reset password logic,
     * @param reconAcc - priviledged credential object which is used to excecute password reset task,
     * @param credential - which credential is used to perform reset password on linked account,
     * @param newPassword - a new password to be used for reset password
     */
	private void resetLinkedAccountCredential(PasswordTargetResourceTO winSvcTargetRsc,
			String domain, String host, IUCMCredential reconAcc, IUCMCredential credential,
			Password newPassword) {
		
		//For service
		if (TargetResource.isWindowsService(winSvcTargetRsc.getHandlerClass())) {
			
			Map<String, Object> gatewayData = new HashMap<String, Object>();
			
			// For example, domain "corp" gives "corp\admin" as reconId; with a null or empty
			// domain the host name is used instead, such as "srv01\admin".
			String hostname = (domain != null && domain.length() > 0) ? domain : host;
			String reconUserId = hostname +"\\"+reconAcc.getUserId();
			gatewayData.put("reconId", reconUserId);
			gatewayData.put("reconPassword",reconAcc.getPassword().getClearValue());//decrypt
			
			
			//For domain account
			String credentialUserId = (domain != null) ? hostname +"\\" +credential.getUserId() : ".\\"+credential.getUserId();
			if (log.isDebugEnabled())
				log.debug("Execute: NetServiceChangeCredential. host={"+host+"}, credentialUserId={"+credentialUserId+"}");
			gatewayData.put("linkedAccount", credentialUserId);
			// The plain user id goes in the user argument, while the account to update on the
			// service is carried as linkedAccount in the gateway data.
			ucmRequest.prepareJsonData(CommandType.SERVICE_CHGPWD, credential.getUserId(), credential.getPassword().getClearValue(),
					 				newPassword.getClearValue(), gatewayData);
			ucmRequest.connect();
			
			//Additional reset with the user@domain form of the account
			if (domain != null && !domain.isEmpty()) {
				credentialUserId = credential.getUserId() +"@"+domain;
				if (log.isDebugEnabled())
					log.debug("Execute: NetServiceChangeCredential. host={"+host+"}, credentialUserId={"+credentialUserId+"}");
				gatewayData.put("linkedAccount", credentialUserId);
				ucmRequest.prepareJsonData(CommandType.SERVICE_CHGPWD, credential.getUserId(), credential.getPassword().getClearValue(),
						 				newPassword.getClearValue(), gatewayData);
				ucmRequest.connect();
			}
		}
		//-------------------------------------------------------------
		//create execution command for task scheduler
		//-------------------------------------------------------------
		else if (TargetResource.isWindowsTaskScheduler(winSvcTargetRsc.getHandlerClass())) {
			
			// The computer name is only needed when the linked resource has no domain.
			String compName = winSvcTargetRsc.getAttributeStringValueWithDefault("computer.name");
			
			// The method logs and returns without throwing, so the per-host loop treats this host
			// as done.
			if (domain == null && compName == null) {
				log.error("Reset Windows Task Scheduler Account password failed. For non domain account, Computer Name must be specified.");
				return ;
			}
			String credentialUserId = null;
			if (domain != null) {
				// Only the text before the first dot is kept. For example, "corp.local" gives
				// "corp\svc", and "a.corp.local" gives "a\svc".
				if (domain.contains(".")) {
					credentialUserId = domain.substring(0, domain.indexOf("."))+"\\" +credential.getUserId();//netbios name
				}
				else {
					credentialUserId = domain +"\\"+credential.getUserId();//netbios name
				}
			}
			else {
				// For example, computer name "WS01" and user "svc" give "WS01\svc".
				credentialUserId = compName +"\\"+credential.getUserId();//NOT use FQDN (<computername>.<domainname>)
			}
			if (log.isDebugEnabled())
				log.debug("Execute: NetTaskChangeCredential. host={"+host+"}, reconUserId={"+reconAcc.getUserId()+"}, credentialUserId={"+credentialUserId+"}");
			Map<String, Object> gatewayData = new HashMap<String, Object>();
			// Unlike the service branch, the reconciliation id is sent without any domain or host
			// prefix.
			gatewayData.put("reconId", reconAcc.getUserId());
			gatewayData.put("reconPassword",reconAcc.getPassword().getClearValue());
			
			gatewayData.put("linkedAccount", credentialUserId);
			// Here the prefixed account id itself is the user argument, and it is also passed as
			// linkedAccount.
			ucmRequest.prepareJsonData(CommandType.TASK_CHGPWD, credentialUserId, credential.getPassword().getClearValue(),
						 					newPassword.getClearValue(), gatewayData);
			ucmRequest.connect();
		}
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWindows:test connection");
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		String serverName = (domainName != null && domainName.length() > 0) ? domainName : getHost();
		
		String userId = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		userId = serverName +"\\"+userId;
		try {
			// The password is read as a plain string attribute and sent exactly as stored.
			String password = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
			
			ucmRequest.prepareJsonData(CommandType.VERIFY_LOGIN, userId, password);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Test connection failed for user id '"+userId+"'. Err : "+e.getLocalizedMessage());
			throw new UCMException.CredVerificationException(
					"Test connection failed for user id '"+userId+"'. Err : "+e.getLocalizedMessage(), e);
		}
		finally {
			ml.exit();
		}
		
	}
	
	@Override
	public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId, String reconAccountPwd) {
			
		MethodLogger ml = MethodLogger.enter(log, "Retrieve accounts");
		try {
			List<UCMUserTO> result = new ArrayList<UCMUserTO>();
			
			// Falls back to the single "Administrators" default when no filter is configured.
			String[] groupFilter = targetResource.getAttributeStringMultiValuesWithDefault(ATTR_GROUP_FILTER);
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			IUCMCredential privCredential = targetResource.getPrivilegedCredential();
			
			// Without a privileged credential, the request is sent without reconId and
			// reconPassword.
			if (privCredential != null) {
				String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
				String serverName = targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
				serverName = (domainName != null && !domainName.isEmpty()) ? domainName : serverName;
				
				params.put("reconId", serverName +"\\"+privCredential.getUserId());
				params.put("reconPassword", new UCMCredentialEncryptor().getDecryptedPassword(privCredential));
			}			
			
			// An empty or missing filter leaves the GroupFilter key out of the parameters.
			if(groupFilter != null && groupFilter.length > 0) {
				JSONArray joGroupFilter = new JSONArray(Arrays.asList(groupFilter));
				params.put("GroupFilter", joGroupFilter);
			}
			
			// Listing sends empty strings as user id and password; the credentials travel in
			// params.
			ucmRequest.prepareJsonData(CommandType.LIST_USERS, "", "", params);
		
			JSONObject response = ucmRequest.connect();
			if(log.isDebugEnabled()) {
				log.debug("Response from the connector: "+response);
			}
			
			// org.json throws when Data is absent; that exception, like any other here, is
			// rethrown as UCMException.
			Object responseValue = response.get("Data");
			// Data that is not a JSON object, such as an array or a string, yields an empty list.
			if(!(responseValue instanceof JSONObject)) {
				return result;
			}
			
			JSONObject values = (JSONObject) responseValue;
			
			// Data maps each group name to an array of account ids. For example,
			// {"Administrators":["admin","svc"],"Users":["svc"]} collects ["admin","svc","svc"];
			// duplicates are kept, and keys whose value is not an array are ignored.
			if(values != null && values.length() >= 1) {
				List<String> accountIds = new ArrayList<String>();
				Iterator<?> itr = values.keys();
				while(itr.hasNext()) {
					String key = (String) itr.next();
					
					Object objGroup = values.get(key);
					if(objGroup instanceof JSONArray) {
						JSONArray group = (JSONArray) objGroup; 
						for(int i = 0; i < group.length(); i++) {
							String accountId = String.valueOf(group.get(i));
							accountIds.add(accountId);
						}
					}
				}
				
				UCMTargetResourceUtil util = new UCMTargetResourceUtil();
				// The final list is whatever checkUserExistInUcm builds from this resource's UUID
				// and the collected ids.
				result = util.checkUserExistInUcm(targetResource.getUUID(), accountIds);
				
				return result;
			}
			
			// An empty Data object ends here with a warning and an empty list.
			log.warn("Return empty users!");
			return result;
		} 
		catch (Exception e) {
			String msg = "Failed to retrieve accounts from target server, Err: "+e.getMessage();
			log.error(msg, e);
			throw new UCMException(msg, e);
		}
		finally {
			ml.exit();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<UCMGroupTO> retrieveTargetResourceGroups(String functionalId,
			String functionalPwd) {
		
		MethodLogger ml = MethodLogger.enter(log, "Retrieve groups", "functionalId="+functionalId);
		
		IUCMService ucmService = ctx.getUCMService();
		// The lookup runs before the try block, so a missing reconciliation UUID or credential
		// throws a plain UCMException that is not wrapped by the catch below.
		String reconAccountUUID = targetResource.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
		IUCMCredential reconAccount = ucmService.findCredentialByUUID(ctx.getServerSession(), reconAccountUUID, null);
		
		if (reconAccountUUID == null || reconAccount == null)
			throw new UCMException("Reconciliation account could not be null or empty!");
		
		List<UCMGroupTO> result = new ArrayList<UCMGroupTO>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			
			IUCMCredential privCredential = targetResource.getPrivilegedCredential();
			
			if (privCredential != null) {
				String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
				String serverName = targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
				serverName = (domainName != null && !domainName.isEmpty()) ? domainName : serverName;
				
				params.put("reconId", serverName +"\\"+privCredential.getUserId());
				params.put("reconPassword", new UCMCredentialEncryptor().getDecryptedPassword(privCredential));
			}
			
			ucmRequest.prepareJsonData(CommandType.LIST_GROUPS, "", "", params);
			
			JSONObject response = ucmRequest.connect();
			if(log.isDebugEnabled()) {
				log.debug("Response from the connector: "+response);
			}
			
			// Data is expected to be a JSON array; any other shape returns an empty list.
			Object responseValue = response.get("Data");
			if(!(responseValue instanceof JSONArray)) {
				return result;
			}
			
			JSONArray values = (JSONArray) responseValue;
			
			if(values != null && values.length() >= 1) {
				// Each element becomes a group id through String.valueOf, with the other two
				// fields left null; for example, ["Administrators","Users"] yields two groups.
				for(int i = 0; i < values.length(); i++) {
					String groupId = String.valueOf(values.get(i));
					result.add(new UCMGroupTO(groupId, null, null));
				}
				return result;
			}
			
			log.warn("Return empty groups!");
			return result;
		}
		catch (Exception e) {
			String msg = "Failed to retrieve groups from target server, Err: "+e.getMessage();
			log.error(msg, e);
			throw new UCMException(msg, e);
		}
		finally {
			ml.exit();
		}
	}
	
	@Override
	public int getUpdatePasswordMode() {
		return targetResource.getAttributeIntegerValueWithDefault("UpdatePasswordMode");
	}
	
	/**
	 * Returns the host attribute as one string; verifyLogin and testConnection use it when
	 * DomainName is empty.
	 */
	public String getHost() {
		return this.targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
	}

}
