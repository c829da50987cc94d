/*
 * Drives password operations on Windows hosts through WinNetPasswd calls: connection testing,
 * login verification, password change and reset, and discovery of group members and groups.
 * initialize must run first, because every operation reads its attributes from targetResource and
 * uses ctx for service lookups. Each operation follows the same sequence. It picks the host (the
 * DomainName attribute if non-empty, otherwise serverName) and takes the per-resource lock from
 * getLockandLocked. It then logs on, does its work, and in finally logs off and releases the lock
 * if this thread holds it. After a successful change or reset, account flags are adjusted around
 * the update, and linked Windows service or task scheduler accounts are given the new password.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Connector for Windows hosts, using NetApi
 *
 */
public class WindowsTargetResource implements IPasswordTargetResourceHandler,
        IConnectorFeature.IChangePassword,
        IConnectorFeature.IResetPassword,
        IConnectorFeature.IVerifyLogin,
        IConnectorFeature.ITestConnection,
        IConnectorFeature.IRetrieveTargetResourceCredentials,
        IConnectorFeature.IRetrieveTargetResourceGroups {

    /**
     * One logger is shared by every operation of this connector, including the NetApi logon and
     * logoff helpers.
     */
    private Logger logger = Logger.getLogger(WindowsTargetResource.class);

    /**
     * Set by initialize; needed for UCM service lookups of linked accounts and reconciliation
     * credentials.
     */
    private IServerContext ctx;
    /**
     * Set by initialize from the base object; its attributes drive every operation, and its id
     * keys the lock taken in getLockandLocked.
     */
    private IPasswordTargetResource targetResource;
    
    /**
     * Type
     */
    public static final String ATTR_TYPE = "type";
    
    /**
     * Server name
     */
    public static final String ATTR_SERVER_NAME = "serverName";

    /**
    * Domain Name
    */
    public static final String ATTR_DOMAIN_NAME = "DomainName";
    
    /**
     * Port
     */
    public static final String ATTR_PORT = "port";
    
    /**
     * Lock Timeout. <br> 
     * In seconds unit
     */
    public static final String ATTR_LockTimeout = "LockTimeout";
    
    /**
    * Group Filter
    */
    public static final String ATTR_GROUP_FILTER = "GroupFilter";
    
    /**
     * Common parameter to set the timeout of the client launching
     */
    public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";

    /**
     * Make sure the password of the account in UCM Credential will never expired
     */
    public static final String ATTR_FORCE_PASSWORD_NEVER_EXPIRES = "ForcePasswordNeverExpires";

    /**
     * Make sure that the account in UCM Credential always enable - will never disabled
     */
    public static final String ATTR_FORCE_ENABLE_ACCOUNT = "ForceEnableAccount";

    /**
     * Make sure the account in UCM Credential unlocked
     */
    public static final String ATTR_FORCE_UNLOCK_ACCOUNT = "ForceUnlockAccount";

    /**
     * Make sure account in UCM Credential will never force to change password at next logon
     */
    public static final String ATTR_CLEAR_FORCE_CHANGE_PASSWORD = "ClearForceChangePassword";

    /**
     * Make sure account in UCM Credential cannot change their password
     */
    public static final String ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD = "ForceUserCannotChangePassword";

    /**
     * Windows connector name
     */
    private enum connector {
    	/**
    	 * The constant names become the choice list of the type attribute through getNames.
    	 */
    	Windows_2003,
    	Windows_2008,
    	Windows_2012,
    	Windows_7,
    	Windows_8;
    	
    	/**
    	 * Copies the constant names into a new array and sorts it lexicographically, so the choice
    	 * order does not follow declaration order. For example, "Windows_10" would sort before
    	 * "Windows_2003" because '1' < '2'.
    	 */
    	public static String[] getNames() {
    		String[] str = new String[WindowsTargetResource.connector.values().length];
    		int i = 0;
    		for (connector obj : WindowsTargetResource.connector.values()) {
    			str[i] = obj.name();
    			i++;
    		}
    		
    		Arrays.sort(str);
    		
    		return str;
    	}
    }
    
    /**
     * The allowed values of the type attribute are exactly the sorted enum names.
     */
    public static final AttributeDefinition DEF_TYPE =
        new AttributeDefinition(
            ATTR_TYPE,
            AttributeTO.DataType.STRING,
            AttributeTO.EncryptionFlag.NO,
            false)
        		.setChoiceList(WindowsTargetResource.connector.getNames());

    public static final AttributeDefinition DEF_SERVER_NAME =
        new AttributeDefinition(
            ATTR_SERVER_NAME,
            AttributeTO.DataType.STRING,
            AttributeTO.EncryptionFlag.NO,
            true);

    public static final AttributeDefinition DEF_DOMAIN_NAME =
        new AttributeDefinition(ATTR_DOMAIN_NAME,
            AttributeTO.DataType.STRING,
            AttributeTO.EncryptionFlag.NO,
            false);
    
    public static final AttributeDefinition DEF_PORT =
        new AttributeDefinition(
            ATTR_PORT,
            AttributeTO.DataType.INTEGER,
            AttributeTO.EncryptionFlag.NO,
            false)
        .setDefaultValue(3389);
    
    /**
     * Stores the UUID of a privileged credential, restricted to that object class and to resources
     * handled by this class. resetLinkedAccountCredentialValidation and
     * retrieveTargetResourceGroups read this same attribute by its literal name and pass the value
     * to findCredentialByUUID.
     */
    public static final AttributeDefinition DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL = 
    		new AttributeDefinition(
    				"PrivilegedResetPasswordCredential",
    				AttributeTO.DataType.STRING,
    				AttributeTO.EncryptionFlag.NO,
    				false)
    		.setObjectClassChoiceList(EnumConstant.ObjectClass.UCMCredentialPrivileged)
    		.setHandlerClassChoiceList(WindowsTargetResource.class);
    
    /**
     * Read by getLockandLocked as the number of seconds tryLock waits; when unset, the default of
     * 20 applies.
     */
    public static final AttributeDefinition DEF_LockTimeout =
            new AttributeDefinition(
                ATTR_LockTimeout,
                AttributeTO.DataType.INTEGER,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(20);

    /**
     * retrieveTargetResourceCredentials lists members of each group named here; an empty filter
     * makes it return an empty list without logging on.
     */
    public static final AttributeDefinition DEF_GROUP_FILTER =
            new AttributeDefinition(
                ATTR_GROUP_FILTER,
                AttributeTO.DataType.MULTISTRING,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(new String[] {"Administrators"});
    
    public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT =
            new AttributeDefinition(
            		ATTR_CLIENT_LAUNCHING_TIMEOUT,
                AttributeTO.DataType.INTEGER,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(30);

    /**
     * This flag and the next three are applied in updateAccountPropertiesBeforeUpdatePassword; all
     * four default to false, so nothing changes unless they are enabled.
     */
    public static final AttributeDefinition DEF_FORCE_PASSWORD_NEVER_EXPIRES =
            new AttributeDefinition(
                ATTR_FORCE_PASSWORD_NEVER_EXPIRES,
                AttributeTO.DataType.BOOLEAN,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(false);

    public static final AttributeDefinition DEF_FORCE_ENABLE_ACCOUNT =
            new AttributeDefinition(
                ATTR_FORCE_ENABLE_ACCOUNT,
                AttributeTO.DataType.BOOLEAN,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(false);

    public static final AttributeDefinition DEF_FORCE_UNLOCK_ACCOUNT =
            new AttributeDefinition(
                ATTR_FORCE_UNLOCK_ACCOUNT,
                AttributeTO.DataType.BOOLEAN,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(false);

    public static final AttributeDefinition DEF_CLEAR_FORCE_CHANGE_PASSWORD =
            new AttributeDefinition(
                ATTR_CLEAR_FORCE_CHANGE_PASSWORD,
                AttributeTO.DataType.BOOLEAN,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(false);

    /**
     * The only flag applied after the update, in updateAccountPropertiesAfterUpdatePassword. It
     * undoes the "user can change password" setting that the before-update step always applies.
     */
    public static final AttributeDefinition DEF_FORCE_USER_CANNOT_CHANGE_PASSWORD =
            new AttributeDefinition(
                ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD,
                AttributeTO.DataType.BOOLEAN,
                AttributeTO.EncryptionFlag.NO,
                false)
            .setDefaultValue(false);

    /**
     * Mixes this class's definitions with test-connection and update-mode definitions that are not
     * declared in this class. getAttributeDefinitions returns this same array instance.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_TYPE,
        DEF_SERVER_NAME,
        DEF_TEST_CONNECTION_USER,
        DEF_TEST_CONNECTION_PASSWORD,
        DEF_UPDATE_PASSWORD_MODE,
        DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
        DEF_DOMAIN_NAME,
        DEF_PORT,
        DEF_LockTimeout,
        DEF_GROUP_FILTER,
        DEF_CLIENT_LAUNCHING_TIMEOUT,
        DEF_FORCE_PASSWORD_NEVER_EXPIRES, 
        DEF_FORCE_ENABLE_ACCOUNT,
        DEF_FORCE_UNLOCK_ACCOUNT, 
        DEF_CLEAR_FORCE_CHANGE_PASSWORD, 
        DEF_FORCE_USER_CANNOT_CHANGE_PASSWORD
    };
    
    /**
     * Built once at class load from the array above, so it holds the same definition objects.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
        AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Must be called before any other method. The cast throws ClassCastException if baseObj is not
     * an IPasswordTargetResource.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        this.targetResource = (IPasswordTargetResource)baseObj;
        this.ctx = ctx;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

	/**
	 * Success means loginNetFunction returned without throwing. A failed logon surfaces as
	 * CredVerificationException, and a lock timeout surfaces the same way.
	 */
	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger, "WindowsConnector: test connection", targetResource.getId());
		
		String user = getTestConnectionUser();
		String password = getTestConnectionPassword();
        
		// Checked before the try block, so ml.exit must be called here explicitly; the finally
		// below is not yet in effect and no lock is held.
		if (user == null || password == null) {
			logger.error("Test connection failed, user id or password cannot null");
			ml.exit();
			throw new NullPointerException("Test connection failed, user id or password cannot null");
		}

		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		// DomainName wins when non-empty. For example, DomainName "CORP" with serverName "host1"
		// gives "CORP"; DomainName "" or unset gives "host1".
		String serverName = domainName != null && domainName.length() > 0 ? domainName : getServerName();
		
		logger.info("Testing connection to: " + serverName);
		// The user is qualified with the chosen host name, so "admin" becomes "CORP\admin".
		user = serverName + "\\" + user;

		ReentrantLock lock = null;
		try {
			// The lock is taken inside try, so logoff still runs if locking fails; lock then stays
			// null and the unlock step is skipped.
			lock = getLockandLocked();
			        	
			loginNetFunction(serverName, user, password);
			
			logger.info("Test connection successful");
		} finally {
			// logoff
			try {
				// Logoff runs even when logon never succeeded. Catching Throwable keeps a logoff
				// problem from replacing the original exception or skipping the unlock.
				logoffNetFunction(serverName);
			} catch (Throwable e) {
				logger.warn("Failed to call logoffNetFunction()",  e );
			}
			
			if (lock != null) {
                // The isHeldByCurrentThread check avoids the IllegalMonitorStateException that
                // ReentrantLock.unlock throws for a thread that does not own the lock.
                if (lock.isHeldByCurrentThread() && lock.isLocked()) {
                    logger.info("Unlocking the lock for id : " + targetResource.getId());
                    lock.unlock();
                }
            }
        
			ml.exit();
		}
	}

	/**
	 * Checks the stored password by logging on as the credential's target-resource user id,
	 * qualified with the host. Success means no exception was thrown.
	 */
	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "WindowsConnector: verify login", credential.getTargetResourceUserId());
		
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		String serverName = domainName != null && domainName.length() > 0 ? domainName : getServerName();

		String userId = credential.getTargetResourceUserId();
		userId = serverName + "\\" + userId;
        
		ReentrantLock lock = null;
		try {
		
			lock = getLockandLocked();
			
	        // logon
			loginNetFunction(serverName, userId, credential.getPassword().getClearValue());
	        logger.info("verify login successful");			
		} finally {
			// logoff
			try {
				logoffNetFunction(serverName);
			} catch (Throwable e) {
				logger.warn("Failed to call logoffNetFunction()",  e );
			}
			
			if (lock != null) {
                if (lock.isHeldByCurrentThread() && lock.isLocked()) {
                    logger.info("Unlocking the lock for id : " + targetResource.getId());
                    lock.unlock();
                }
            }
			
			ml.exit();
		}
	}   

	/**
	 * Order: lock, pre-update flags, logon as the user with the old password, netChangePassword,
	 * post-update flags, then linked accounts. A failed change throws CredChangePwdException, so
	 * the post-update flags and linked accounts are skipped while the finally block still logs off
	 * and unlocks.
	 */
	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "WindowsConnector: change password", credential.getTargetResourceUserId());
		
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
        String serverName = domainName != null && domainName.length() > 0 ? domainName : getServerName();

		String oldPasswd = credential.getPassword().getClearValue();
		String userId = credential.getTargetResourceUserId();
		userId = serverName + "\\" + userId;
        
		ReentrantLock lock = null;
		try {
			lock = getLockandLocked();
		
			logger.info("change password for " + userId);
			
			// Runs before the user's own logon, so enabling, unlocking and allowing a password
			// change are already in place when the account logs on and changes its password. With
			// needAdminLogon true, the helper opens and closes its own privileged session.
			updateAccountPropertiesBeforeUpdatePassword(serverName, credential, true);
			
		    loginNetFunction(serverName, userId, oldPasswd);
		    logger.info("login successful");
		    // A one-element out array; WinNetPasswd fills err[0] with the failure reason that is
		    // read when the call returns false.
		    String[] err = new String[1];
		
			logger.info("Executing change password using NetApi. Server: " + serverName + ". User: " + credential.getTargetResourceUserId());
		
			// The NetApi change call gets the bare target-resource user id; the host-qualified
			// userId is used only for logon and logging.
			if (!WinNetPasswd.netChangePassword(serverName, credential.getTargetResourceUserId(), oldPasswd, newPassword.getClearValue(), err)) {
		    	String msg = "Change password failed for credential " + credential.getId() + ", userId: " + credential.getUserId() + " Reason: " + err[0] + ". You might also need to check the user properties for this userId.";
		    	logger.error(msg);
		    	throw new UCMException.CredChangePwdException(msg);
		    }

		    logger.info("change password success");
		    
		    // Runs only after a successful change, so "user cannot change password" is never
		    // applied to an account whose password update failed.
		    updateAccountPropertiesAfterUpdatePassword(serverName, credential, true);
		    
		    // Linked service and task scheduler accounts are updated only after the Windows
		    // password itself has changed.
		    resetLinkedAccountCredential(serverName, credential, newPassword);
	    } finally {
			// logoff
			try {
				logoffNetFunction(serverName);
			} catch (Throwable e) {
				logger.warn("Failed to call logoffNetFunction()",  e );
			}
			
			if (lock != null) {
                if (lock.isHeldByCurrentThread() && lock.isLocked()) {
                    logger.info("Unlocking the lock for id : " + targetResource.getId());
                    lock.unlock();
                }
            }
			
			ml.exit();
	    }
	}

	/**
	 * Resets without the old password. It logs on as the resource's privileged credential and then
	 * calls netResetPassword for the target user. A missing privileged credential, a failed logon
	 * or a failed reset each throws, and only the last two happen inside the try with its logoff
	 * and unlock.
	 */
	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "WindowsConnector: reset password", credential.getTargetResourceUserId());
		
		// Checked before any lock or logon, so a missing privileged credential costs no lock and
		// no logoff.
		IUCMCredential privCredential = targetResource.getPrivilegedCredential();
        if (privCredential == null) {
            String msg = "Privileged credential not found for target res " + targetResource.getId();
            logger.error(msg);
            ml.exit();
            throw new UCMException.CredResetPwdException(msg);
        }

		String privId = privCredential.getUserId();
		IPasswordTargetResource privTargetResource = privCredential.getTargetResource(); 
		String privDomainName = privTargetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		// The qualifier comes from the privileged credential's own resource, which can differ from
		// this one. For example, a privileged credential on a resource with DomainName "CORP" logs
		// on as "CORP\svcadmin" even when serverName resolves to "host1".
		String privServerName = privDomainName != null && privDomainName.length() > 0 ? privDomainName : privTargetResource.getAttributeStringValueWithDefault(DEF_SERVER_NAME.getName());
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
        // Same resolution as the other operations; reading ATTR_SERVER_NAME directly is equivalent
        // to getServerName.
        String serverName = domainName != null && domainName.length() > 0 ? domainName : targetResource.getAttributeStringValueWithDefault(ATTR_SERVER_NAME);

		// With no server or domain name on the privileged resource, privId stays unqualified.
		if (privServerName != null) {
			privId = privServerName + "\\" + privId;
		}
                
		ReentrantLock lock = null;
		try {
			lock = getLockandLocked();		
	        
		    // The privileged password comes from UCMCredentialEncryptor.getDecryptedPassword, not
		    // from getPassword().getClearValue().
		    loginNetFunction(serverName, privId, new UCMCredentialEncryptor().getDecryptedPassword(privCredential));
		    logger.info("Privileged account login successful");
		    
		    // false: the privileged session from the logon above is already open, and the helper
		    // only logs off sessions it opened itself, so that session stays open for
		    // netResetPassword.
		    updateAccountPropertiesBeforeUpdatePassword(serverName, credential, false);
		    
		    String[] err = new String[1];

			logger.info("Executing reset password using NetApi. Server: " + serverName + ". User: " + credential.getTargetResourceUserId());
		    
			if (!WinNetPasswd.netResetPassword(serverName, credential.getTargetResourceUserId(), newPassword.getClearValue(), err)) {
		    	String msg = "Reset Password failed for cred" + credential.getId() + ". Reason: " + err[0];
		    	logger.error(msg);
		    	throw new UCMException.CredResetPwdException(msg);
		    }
		    
		    logger.info("reset password success");
		    
		    // true: the helper opens its own privileged logon, applies the after-update flag and
		    // logs off, before the finally block logs off the same host again.
		    updateAccountPropertiesAfterUpdatePassword(serverName, credential, true);
		    
		    resetLinkedAccountCredential(serverName, credential, newPassword);
	    } finally {
	    	try {
	    		logoffNetFunction(serverName); 
			} catch (Throwable e) {
				logger.warn("Failed to call logoffNetFunction()",  e );
			}
	    	
			if (lock != null) {
                if (lock.isHeldByCurrentThread() && lock.isLocked()) {
                    logger.info("Unlocking the lock for id : " + targetResource.getId());
                    lock.unlock();
                }
            }
	    }
	}

	/**
	 * Update account credential properties before we update the credential (i.e. reset or change password)
	 * @param serverName
	 * @param credential
	 * @param needAdminLogon
	 */
	private void updateAccountPropertiesBeforeUpdatePassword(String serverName, IUCMCredential credential, boolean needAdminLogon) {
		// A null credential returns at once, so no flags change and no logon happens. Every flag
		// failure below is only logged and never thrown, so a change or reset continues even if a
		// flag could not be set.
		if (credential == null) {
			return;
		}
		
		// Only error[0] is ever read; each call overwrites it, so each message shows the latest
		// failure.
		String[] error = new String[2];
		// The flags are applied to the credential's UCM user id, whereas the change and reset
		// calls use the target-resource user id.
		String credUserId = credential.getUserId();
		// Tracks whether this method opened the privileged session, so that at the end it logs off
		// only a session it opened.
		boolean logonUsingAdmin = false;
		
		// capture admin account that want to make changes to the credential
		if (needAdminLogon) {
			// try to logon using reconciliation account
			IUCMCredential privCredential = targetResource.getPrivilegedCredential();
			if (privCredential != null) {
				// A failed privileged logon is only warned about; the flag calls below still run
				// under whatever session is current.
				if (!WinNetPasswd.netLogon(serverName, privCredential.getUserId(), new UCMCredentialEncryptor().getDecryptedPassword(privCredential), error)) {
					logger.warn("Logon using reconciliation account id='" + privCredential.getId() + "' failed.");
				} else {
					logonUsingAdmin = true;
				}
			} else {
				logger.warn("Reconciliation account for target resource id '" + targetResource.getId() + "' is null or empty.");
			}
		}

		// Force password never expires
		if (targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_PASSWORD_NEVER_EXPIRES)) {
			// The int-returning WinNetPasswd calls report success as 0; netLogon and netLogoff
			// return booleans instead.
			if (WinNetPasswd.netUserExpirePwd(serverName, credUserId, false, error) == 0) {
				logger.info("Force password never expires for account id " + credUserId + " in host " + serverName + " is success.");
			} else {
				logger.error("Force password never expires for account id " + credUserId + " in host " + serverName + " is failed, msg= " + error[0]);
			}
		}
		
		// Force account enabled
		if (targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_ENABLE_ACCOUNT)) {
			if (WinNetPasswd.netUserEnable(serverName, credUserId, true, error) == 0) {
				logger.info("Force enable account for account id " + credUserId + " in host " + serverName + " is success.");
			} else {
				logger.error("Force enable account for account id " + credUserId + " in host " + serverName + " is failed, msg= " + error[0]);
			}
		}
		
		// Force unlock account
		if (targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_UNLOCK_ACCOUNT)) {
			if (WinNetPasswd.netUserLockoutReset(serverName, credUserId, error) == 0) {
				logger.info("Force unlock account for account id " + credUserId + " in host " + serverName + " is success.");
			} else {
				logger.error("Force unlock account for account id " + credUserId + " in host " + serverName + " is failed, msg= " + error[0]);
			}
		}
		
		// Clear force change password at the next logon
		if (targetResource.getAttributeBooleanValueWithDefault(ATTR_CLEAR_FORCE_CHANGE_PASSWORD)) {
			if (WinNetPasswd.netUserChgPwdNextLogon(serverName, credUserId, false, error) == 0) {
				logger.info("Clear force change password at next logon for account id " + credUserId + " in host " + serverName + " is success.");
			} else {
				logger.error("Clear force change password at next logon for account id " + credUserId + " in host " + serverName + " is failed, msg= " + error[0]);
			}
		}
		
		// Always allow the user to change password before the credential is updated
		if (WinNetPasswd.netUserCanChangePwd(serverName, credUserId, true, error) == 0) {
			logger.info("Force user can change password before we update credential for account id " + credUserId + " in host " + serverName + " is success.");
		} else {
			logger.error("Force user can change password before we update credential for account id " + credUserId + " in host " + serverName + " is failed, msg= " + error[0]);
		}
		
		// Closes only the session this method opened; a session that was already open when the
		// method was called stays open for the caller.
		if (logonUsingAdmin) {
			if (!WinNetPasswd.netLogoff(serverName, error)) {
				logger.error("Logoff failed from " + serverName);
			}
		}
	}

	/**
	 * Update account credential properties after we update the credential (i.e. reset or change password)
	 * @param serverName
	 * @param credential
	 * @param needAdminLogon
	 */
	private void updateAccountPropertiesAfterUpdatePassword(String serverName, IUCMCredential credential, boolean needAdminLogon) {
		// Same null handling and optional privileged logon as the before-update method, but with a
		// single flag.
		if (credential == null) {
			return;
		}
		
		String[] error = new String[2];
		String credUserId = credential.getUserId();
		boolean logonUsingAdmin = false;
		
		// capture admin account that want to make changes to the credential
		if (needAdminLogon) {
			// try to logon using reconciliation account
			IUCMCredential privCredential = targetResource.getPrivilegedCredential();
			if (privCredential != null) {
				if (!WinNetPasswd.netLogon(serverName, privCredential.getUserId(), new UCMCredentialEncryptor().getDecryptedPassword(privCredential), error)) {
					logger.warn("Logon using reconciliation account id='" + privCredential.getId() + "' failed.");
				} else {
					logonUsingAdmin = true;
				}
			} else {
				logger.warn("Reconciliation account for target resource id '" + targetResource.getId() + "' is null or empty.");
			}
		}
		
		// Force user cannot change their password
		if (targetResource.getAttributeBooleanValueWithDefault(ATTR_FORCE_USER_CANNOT_CHANGE_PASSWORD)) {
			// Pairs with the unconditional allow in the before-update step. When this flag is set,
			// the account can change its password only during the update window.
			if (WinNetPasswd.netUserCanChangePwd(serverName, credUserId, false, error) == 0) {
				logger.info("Force user cannot change password after we update the credential for account id " + credUserId + " in host " + serverName + " is success.");
			} else {
				logger.error("Force user cannot change password after we update the credential for account id " + credUserId + " in host " + serverName + " is failed, msg= " + error[0]);
			}
		}
		
		if (logonUsingAdmin) {
			if (!WinNetPasswd.netLogoff(serverName, error)) {
				logger.error("Logoff failed from " + serverName);
			}
		}
	}
	
	/**
     *
     * When the credential change session completed, it may change associated credentials in connector service account and task scheduler
     */
    public void resetLinkedAccountCredential(String serverName, IUCMCredential credential, Password newPassword) {
        // Public entry point; it does nothing when either argument is null or when no linked
        // accounts are found.
        if (credential == null || newPassword == null) return;

        UCMSearchParams searchParams = new UCMSearchParams();
        searchParams.setComplete(true);
        // Linked accounts are looked up by the credential's UUID through ctx, which initialize
        // must have set.
        List<UCMCredentialLinkedAccountTO> listLinkAccount = ctx.getUCMService().findUCMCredentialLinkedAccountsByCredUUID(ctx.getServerSession(), credential.getUUID(), searchParams);
        if (listLinkAccount == null || listLinkAccount.isEmpty()) {
            return;
        }
        
        logger.info("Total " + listLinkAccount.size() + " CredentialLinkedAccount(s) found linked to credential " + credential.getId());
        
        // Each linked account is validated on its own; one that fails validation is skipped
        // without stopping the others.
        for (int i = 0; i < listLinkAccount.size(); i++) {
			UCMCredentialLinkedAccountTO lnkAcc = listLinkAccount.get(i);
            
            if (resetLinkedAccountCredentialValidation(lnkAcc)) {
            	PasswordTargetResourceTO winSvcTargetRsc = lnkAcc.getTargetResource();
            	
            	// resetType only feeds the debug message, so it is computed only when debug
            	// logging is on.
            	if (logger.isDebugEnabled()) {
            		String resetType = "Nothing";
                	if (IUCMConstant.TargetResource.isWindowsService(winSvcTargetRsc.getHandlerClass())) {
                		resetType = "Windows Service Account password";
                	} else {
                		resetType = "Windows Task Scheduler Account password";
                	}
                	
                	logger.debug("CredentialLinkedAccount[ " + i + " ] with id=" + lnkAcc.getId() + " and type=" + lnkAcc.getObjectClass().name() + " will be used to reset " + resetType + " in connector " + winSvcTargetRsc.getId());
            	}
            	
            	// Looked up again by the same UUID; validation has just confirmed that it resolves
            	// to a credential with a non-empty user id.
            	String reconAccUUID = winSvcTargetRsc.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
                IUCMCredential reconAcc = ctx.getUCMService().findCredentialByUUID(ctx.getServerSession(), reconAccUUID, null);
                
                String domain = winSvcTargetRsc.getAttributeStringValueWithDefault(ATTR_DOMAIN_NAME);
                // Each host of the multi-valued "host" attribute is updated separately; a
                // Throwable on one host is logged, and the next host is still tried.
                String[] hosts = winSvcTargetRsc.getAttributeStringMultiValuesWithDefault("host");
                for (String host : hosts) {
                	try {                    	
	                	resetLinkedAccountCredential(serverName, winSvcTargetRsc, domain, host, reconAcc, credential, newPassword);
                	} catch (Throwable t) {
                		logger.error("Reset account password failed in " + host + ", msg= " + t.getLocalizedMessage(), t);
                	}
                }                
        	}            
        }
    }

    /**
     *
     * Do credential and parameters validation
     */
    private boolean resetLinkedAccountCredentialValidation(UCMCredentialLinkedAccountTO lnkAcc) {
    	// A linked account passes only if it has a target resource, that resource is a Windows
    	// service or task scheduler connector, the account is not Disabled, the reconciliation
    	// UUID is non-empty, and that UUID resolves to a credential with a non-empty user id.
    	PasswordTargetResourceTO winSvcTargetRsc = lnkAcc.getTargetResource();
        if (winSvcTargetRsc == null) {
            return false;
        }
        
        if (!IUCMConstant.TargetResource.isWindowsService(winSvcTargetRsc.getHandlerClass()) &&
        		!IUCMConstant.TargetResource.isWindowsTaskScheduler(winSvcTargetRsc.getHandlerClass())) {
            return false;
        }
        
        if (lnkAcc.getObjectStatus() == EnumConstant.ObjectStatus.Disabled) {
            logger.warn("Credential " + lnkAcc.getId() + " is disabled. Skip reset account password.");
            return false;
        }

        String reconAccUUID = winSvcTargetRsc.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
        if (TypeUtil.stringEmpty(reconAccUUID, true)) {
            logger.debug("Reconciliation account is null or empty for connector id= " + winSvcTargetRsc.getId() + ", action skipped.");
            return false;
        }

        IUCMCredential	reconAcc = ctx.getUCMService().findCredentialByUUID(ctx.getServerSession(), reconAccUUID, null);
        if (reconAcc != null && !TypeUtil.stringEmpty(reconAcc.getUserId(), true)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Reset linked account credential using NetApi
     * @param	serverName			Server the credential belongs to
     * @param	winSvcTargetRsc		Windows service or task scheduler connector
     * @param	domain				Domain name of the connector
     * @param	host				Host to update
     * @param	reconAcc			Reconciliation account of the connector
     * @param	credential			UCMCredential reference
     * @param	newPassword			New password
     */
    private void resetLinkedAccountCredential(String serverName, PasswordTargetResourceTO winSvcTargetRsc, String domain, String host, IUCMCredential reconAcc, IUCMCredential credential, Password newPassword) {
    	String[] error = new String[1];
    	
    	// Domain wins when non-empty. For example, domain "CORP" with host "srv1" gives "CORP";
    	// domain "" or null gives "srv1".
    	String hostname = domain != null && domain.length() > 0 ? domain : host;
    	
    	if (IUCMConstant.TargetResource.isWindowsService(winSvcTargetRsc.getHandlerClass())) {    	    		
    		// Checks for null only. Domain "CORP" gives "CORP\bob", domain "" gives "srv1\bob"
    		// through hostname, and a null domain gives ".\bob".
    		String credentialUserId = domain != null ? (hostname + "\\" + credential.getUserId()) : (".\\" + credential.getUserId());
    		String reconUserId = hostname + "\\" + reconAcc.getUserId();
    		
    		// Logs on to the host itself, not to hostname, using the reconciliation account's
    		// clear-text password qualified with hostname.
    		if (WinNetPasswd.netLogon(host, reconUserId, reconAcc.getPassword().getClearValue(), error)) {
    			if (logger.isDebugEnabled()) {    				
    				logger.debug("Execute: NetServiceChangeCredential. host={" + host + "}, credentialUserId={" + credentialUserId + "}");
    			}
    			
    			int chgSvcCredResult = WinNetPasswd.netServiceChangeCredential(host, credentialUserId, newPassword.getClearValue(), error);
    			// The second call, in user@domain form (for example "bob@CORP"), runs only when a
    			// domain is set and the first call returned 0. chgSvcCredResult then holds the
    			// second call's result.
    			if (domain != null && chgSvcCredResult == 0) {    				
    				credentialUserId = credential.getUserId() + "@" + domain; 
    				
    	    		if (logger.isDebugEnabled()) {
        				logger.debug("Execute: NetServiceChangeCredential. host={" + host + "}, credentialUserId={" + credentialUserId + "}");
        			}
    				
    				chgSvcCredResult = WinNetPasswd.netServiceChangeCredential(host, credentialUserId, newPassword.getClearValue(), error);
    			}
    			
        		if (chgSvcCredResult != 0) { 
        			logger.error("Reset Windows Service Account password failed. err=" + error[0]);
        		} else {
        			if (logger.isDebugEnabled()) {
        				logger.debug("Windows Service Account password in '" + host + "' for account " + credentialUserId + " sucessfully reset.");
        			}        			
        		}
        		
        		// Skipped for serverName because the calling operation's finally block already
        		// logs off that host.
        		if (!host.equals(serverName)) {
        			logoffNetFunction(host);
        		}
    		} else {
    			logger.error("Logon privilege account failed, Reset Windows Service Account password also failed. host={" + host + "}, privilegeAcc={" + reconUserId + "}, err=" + error[0]);
    		}
    	} else if (IUCMConstant.TargetResource.isWindowsTaskScheduler(winSvcTargetRsc.getHandlerClass())) {
    		// A task scheduler connector without a domain needs "computer.name" to qualify the
    		// account.
    		String compName = winSvcTargetRsc.getAttributeStringValueWithDefault("computer.name");
    		
    		// Only null counts as missing here; an empty domain is used as a qualifier, which
    		// gives "\bob".
    		if (domain == null && compName == null) {
    			logger.error("Reset Windows Task Scheduler Account password failed. For non domain account, Computer Name must be specified.");
        		return;
    		}
    		
    		String credentialUserId = null;
    		if (domain != null) {
    			// Only the first label of a dotted domain is kept. For example, "corp.example.com"
    			// gives "corp\bob", "CORP" gives "CORP\bob", and with no domain and computer name
    			// "PC1" the result is "PC1\bob".
    			if (domain.contains(".")) {
    				credentialUserId = domain.substring(0, domain.indexOf(".")) + "\\" + credential.getUserId();    			
    			} else {
    				credentialUserId = domain + "\\" + credential.getUserId();
    			}
    		} else {
    			credentialUserId = compName + "\\" + credential.getUserId();
    		}
    		
		    if (logger.isDebugEnabled()) {
    			logger.debug("Execute: NetTaskChangeCredential. host={" + host + "}, reconUserId={" + reconAcc.getUserId() + "}, credentialUserId={" + credentialUserId + "}");
    		}
    		
    		// The reconciliation credentials are passed straight to netTaskChangeCredential; no
    		// separate logon or logoff is done on this path.
    		int chgTskCredResult = WinNetPasswd.netTaskChangeCredential(host, reconAcc.getUserId(), reconAcc.getPassword().getClearValue(), credentialUserId, newPassword.getClearValue(), error);
    		if (chgTskCredResult != 0) {    			
    			logger.error("Reset Windows Task scheduler Account password failed. err=" + error[0]);
    		} else {
    			if (logger.isDebugEnabled()) {
    				logger.debug("Windows Task Scheduler Account password in '" + host + "' for account " + credentialUserId + " sucessfully reset.");
    			}
    		}
    	}
    }

	/**
	 * Throws CredVerificationException carrying err[0] on failure; callers rely on this to stop
	 * before any password or flag call.
	 */
	private void loginNetFunction(String serverName, String userId, String password) {
		logger.info("Executing login using NetApi. Server: " + serverName + ". User: " + userId);
		
		String[] err = new String[1];
		
		if (!WinNetPasswd.netLogon(serverName, userId, password, err)) {
			logger.error("Login with NetApi failed. Reason: " + err[0]);
			throw new UCMException.CredVerificationException("Login with NetApi failed. Reason: " + err[0]);
		}
	}
	
	/**
	 * A failed logoff is only logged and never thrown; callers still guard the call with catch
	 * Throwable.
	 */
	private void logoffNetFunction(String serverName) {
		logger.info("Executing logoff using NetApi. Server: " + serverName);
		
		String[] err = new String[1];
		if (!WinNetPasswd.netLogoff(serverName, err)) {
			logger.error("Logoff with NetApi failed. Reason: " + err[0]);
		}
	}	
	
	/**
	 * Get Lock and Lock on it
	 */
	private ReentrantLock getLockandLocked() {
		// Takes the lock stored under this resource's id in the shared UCMLocksStore, so any
		// operation that locks on the same id waits for the others. It waits up to LockTimeout
		// seconds and throws CredVerificationException on timeout, interruption or a missing lock.
		MethodLogger ml = MethodLogger.enter(logger, "WindowsConnector: lock and locked", targetResource.getId());
		
		String targId = targetResource.getId();
		UCMLocksStore ucmLocksStore = UCMLocksStore.getInstance();
    	
		int timeout = targetResource.getAttributeIntegerValueWithDefault(ATTR_LockTimeout);
		
		logger.info("Getting lock for connector: " + targId + ", lock timeout: " + timeout);
        
		ReentrantLock lock = ucmLocksStore.getLock(targId);
		if (lock != null) {
        	try {
				// The timeout exception thrown in the else branch is caught by the catch below and
				// rethrown wrapped, so callers see the "Failed to lock" message with the timeout
				// text inside it.
				if (lock.tryLock(timeout, TimeUnit.SECONDS)) {
					logger.info("Lock for target resource : " + targId + " is locked");
					return lock;
	            } else {
	            	String msg = "Timeout when getting the lock for connector: " + targId;
	            	logger.error(msg);
	            	throw new UCMException.CredVerificationException(msg);
	            }
			} catch (Exception e) {
				String msg = "Failed to lock the locking for target resource : " + targId + ". Message : " + e.getLocalizedMessage();
				logger.error(msg, e);
				throw new UCMException.CredVerificationException(msg, e);
			} finally {
				ml.exit();
			}
        } else {
    		String msg = "Lock is null for target resource : " + targId;
    		logger.error(msg);
    		throw new UCMException.CredVerificationException(msg);
    	}
	}
    
    /////////////////////////////////////
    // for convenient use

    /**
     * Server name
     */
    public String getServerName() {
        // Used as the host when DomainName is empty or unset.
        return targetResource.getAttributeStringValueWithDefault(ATTR_SERVER_NAME);
    }
    
    /**
     * A (generic) user id for ITestConnection
     */
    public String getTestConnectionUser() {
        // Read by literal attribute name; testConnection treats a null result as missing and
        // throws.
        return targetResource.getAttributeStringValueWithDefault("testConnectionUser");
    }

    /**
     * A (generic) user password for ITestConnection
     */
    public String getTestConnectionPassword() {
        return targetResource.getAttributeStringValueWithDefault("testConnectionPassword");
    }
    
    /**
     * Update Password Mode
     */
    @Override
    public int getUpdatePasswordMode() {
        // Read by literal attribute name from the resource's integer attributes.
        return targetResource.getAttributeIntegerValueWithDefault("UpdatePasswordMode");
    }
    
    /**
     * Group Filter
     */
    public String[] getGroupFilter() {
        return targetResource.getAttributeStringMultiValuesWithDefault(ATTR_GROUP_FILTER);
    }

	/**
	 * Logs on with the supplied reconciliation id, qualified with the host, and collects the
	 * members of each filtered group as UCM users. A failure for one group only drops that group;
	 * a lock or logon failure is rethrown as UCMException.
	 */
	@Override
	public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId, String reconAccountPwd) {
		MethodLogger ml = MethodLogger.enter(logger, "retrieve accounts", "reconAccountId=" + reconAccountId);
      
		List<UCMUserTO> result = new ArrayList<UCMUserTO>();
		UCMTargetResourceUtil util = new UCMTargetResourceUtil();
		String[] err = new String[1];
 
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
        String serverName = domainName != null && domainName.length() > 0 ? domainName : getServerName();
        
        ReentrantLock lock = null;
        try {
            lock = getLockandLocked();		        	

        	String[] groups = getGroupFilter();
        	if (groups == null || groups.length < 1) {
        		logger.error("Skip discover account(s) from target resource '" + targetResource.getId() + "', group filter must be specified.");
        		// This early return still runs the finally block, which logs off a host that was
        		// never logged on to and releases the lock.
        		return result;
        	}
        	
        	reconAccountId = serverName + "\\" + reconAccountId;
        	loginNetFunction(serverName, reconAccountId, reconAccountPwd);
        	logger.debug("WinNetPasswd.netLogon Successful! serverName=" + serverName + ", userId=" + reconAccountId + ", err=" + err[0]);
        	
    		for (String group: groups) {
    			String[] out1Users = new String[1];
        		try {					
    				if (!WinNetPasswd.netListUsers(serverName, group, out1Users, err)) {
    					logger.error("WinNetPasswd.netListUsers Failed! serverName=" + serverName + ", group=" + group + ", err=" + err[0]);
    					// Thrown inside the per-group try, so the catch Throwable below turns a
    					// listing failure into a warning and continues with the next group.
    					throw new UCMException(err[0]);
    				}
    				logger.debug("WinNetPasswd.netListUsers Successful! serverName=" + serverName + ", group=" + group + ", returned users=" + out1Users[0]);
    				
    				// netListUsers returns all members as one string in out1Users[0]; splitting it
    				// into ids is left to parseTargetResourceUserId together with the resource's
    				// handler class.
    				if (out1Users[0] != null && !out1Users[0].isEmpty()) {
	    				List<String> ids = util.parseTargetResourceUserId(out1Users[0], targetResource.getHandlerClass());
	    				// Results from all groups are appended in filter order with addAll; no
	    				// de-duplication happens in this method.
	    				List<UCMUserTO> ucmUsers = util.checkUserExistInUcm(targetResource.getUUID(), ids);
	        			result.addAll(ucmUsers);
    				} else {
    					logger.debug("There's no user found in group '" + group + "'");
    				}
				} catch (Throwable t) {
					logger.warn("Users in group '" + group + "' won't be included, Reason='" + t.getMessage() + "'", t);
				}
        	}
        } catch (Exception e) {
        	String msg = "Failed to retrieve users from windows server, msg=" + e.getMessage();
        	logger.error(msg, e);
        	throw new UCMException(msg, e);
        } finally {
        	try {
				logoffNetFunction(serverName);
			} catch (Throwable e) {
				logger.warn("Failed to call logoffNetFunction()",  e );
			}
        	
        	if (lock != null) {
                if (lock.isHeldByCurrentThread() && lock.isLocked()) {
                    logger.info("Unlocking the lock for id : " + targetResource.getId());
                    lock.unlock();
                }
            }
        
            ml.exit();
        }
        
        return result;
	}

	/**
	 * functionalId appears only in the log entry, and functionalPwd is not read; logon uses the
	 * credential named by the PrivilegedResetPasswordCredential attribute.
	 */
	@Override
	public List<UCMGroupTO> retrieveTargetResourceGroups(String functionalId, String functionalPwd) {
		MethodLogger ml = MethodLogger.enter(logger, "retrieve groups", "functionalId=" + functionalId);
		
		IUCMService ucmService = ctx.getUCMService();
        String reconAccountUUID = targetResource.getAttributeStringValueWithDefault("PrivilegedResetPasswordCredential");
        IUCMCredential reconAccount = ucmService.findCredentialByUUID(ctx.getServerSession(), reconAccountUUID, null);
        
        // Both checks run before locking, so a missing reconciliation credential or server name
        // costs no lock and no logoff.
        if (reconAccountUUID == null || reconAccount == null) 
        	throw new UCMException("Reconciliation account could not be null or empty!");
		
        // serverName is required even when a DomainName is set and would be used as the host.
        if (getServerName() == null) 
        	throw new UCMException("Host or IP adress could not be null or empty!");
       
        List<UCMGroupTO> result = new ArrayList<UCMGroupTO>();
		String[] err = new String[1];
		
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
        String serverName = domainName != null && domainName.length() > 0 ? domainName : getServerName();
		
		ReentrantLock lock = null;
        try {            
            //Lock for target resource before do any action
            lock = getLockandLocked();		
        	
        	String userId = reconAccount.getUserId();
     		// Unlike resetPassword, this path takes the clear value from getPassword() rather than
     		// from UCMCredentialEncryptor.
     		String passwd = reconAccount.getPassword().getClearValue();
     		userId = serverName + "\\" + userId;
     		
        	loginNetFunction(serverName, userId, passwd);
        	logger.debug("WinNetPasswd.netLogon Successful! serverName=" + serverName + ", userId=" + userId + ", err=" + err[0]);

            String[] groups = new String[1];
            if (!WinNetPasswd.netListGroups(serverName, groups, err)) {
            	logger.error("WinNetPasswd.netListGroups Failed! serverName=" + serverName + ", groups=" + groups[0] + ", err=" + err[0]);
            	throw new UCMException(err[0]);
            }
            
            logger.debug("WinNetPasswd.netListGroups Successful! serverName=" + serverName + ", groups=" + groups[0]);
            
            if (groups[0] != null && !groups[0].isEmpty()) {
                // Splits on commas without trimming. For example, "Administrators,Users" yields
                // two groups, while "A, B" yields "A" and " B".
                String[] values = groups[0].split(",");
                for (String value: values) {
                	UCMGroupTO group = new UCMGroupTO(value, null, null);
    				result.add(group);
                }
            } else {
            	logger.debug("WinNetPasswd.netListGroups return empty groups!");
            }
         } catch (Exception e) {
        	String msg = "Failed to retrieve groups from windows server, msg=" + e.getMessage();
        	logger.error(msg, e);
        	throw new UCMException(msg, e);
         } finally {
	    	 try {
	    		logoffNetFunction(serverName); 
			} catch (Throwable e) {
				logger.warn("Failed to call logoffNetFunction()",  e );
			}
	    	 
	    	 if (lock != null) {
                 if (lock.isHeldByCurrentThread() && lock.isLocked()) {
                     logger.info("Unlocking the lock for id : " + targetResource.getId());
                     lock.unlock();
                 }
	         }
	    	 
    		 ml.exit();
         }
         
         return result;
	}
}
