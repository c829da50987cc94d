/*
 * Connects the password-management framework to a TN3270 host through a TN3270Adapter. initialize
 * stores the configured object, creates the adapter and loads it with host, port, debug flag and
 * screen-info settings read from that object. verifyLogin, testConnection, changePassword and
 * testChangePassword then each make one adapter call. Each turns an IFailureResult or any
 * exception into a UCMException. The static attribute definitions list the configurable attributes
 * with their types, defaults and choice lists, and both definition accessors serve them unchanged.
 * The isDebug field is set during initialize and controls the masked debug log.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.accessmatrix.server.extsys.IResult;
import com.galtenex.accessmatrix.server.extsys.IResult.IFailureResult;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.privpwd.IConnectorFeature.IChangePassword;
import com.galtenex.am.core.privpwd.IConnectorFeature.ITestChangePassword;
import com.galtenex.am.core.privpwd.IConnectorFeature.ITestConnection;
import com.galtenex.am.core.privpwd.IConnectorFeature.IVerifyLogin;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.dto.exception.UCMException.CredVerificationException;
import com.galtenex.am.server.IServerContext;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TN3270TargetResource implements IPasswordTargetResourceHandler, ITestConnection, IChangePassword, IVerifyLogin,
                ITestChangePassword {

    /**
     * Configured object that supplies the host, port, debug and screen settings and the
     * test-connection credentials; it is assigned only in initialize.
     */
    private IBaseObject baseObj;
    /**
     * Created anew by each initialize call, and every operation goes through it. If initialize has
     * not run, each operation dereferences null, and the resulting exception is wrapped like any
     * other failure.
     */
    private TN3270Adapter tn3270Adapter;
    /**
     * Copied from the debug attribute in getProperties; until then debug() logs nothing.
     */
    private boolean isDebug = false;

    static Logger logger = Logger.getLogger(TN3270TargetResource.class);

    /**
     * Source of the choice list for the type attribute.
     */
    private static enum connector {
        OS390;

        /**
         * Collects each constant's name and sorts the result alphabetically, so the choice list
         * does not follow declaration order; with the single constant the result is {"OS390"}.
         */
        public static String[] getNames (){
            String[] names = new String[connector.values().length];
            int i = 0;
            for (connector  value : connector .values()){
                names[i] = value.name();
                i++;
            }
            Arrays.sort(names);
            return names;
        }
    }

    /**
     * Source of the choice list for the prelogin type attribute.
     */
    private static enum subsystem {
        TSO, CICS ;

        /**
         * Works like connector.getNames: declaration order TSO, CICS is sorted to {"CICS", "TSO"}.
         */
        public static String[] getNames (){
            String[] names = new String[subsystem.values().length];
            int i = 0;
            for (subsystem  value : subsystem .values()){
                names[i] = value.name();
                i++;
            }
            Arrays.sort(names);
            return names;
        }
    }
    
    /**
     * Attribute names; the DEF_ constants below pair each one with its data type, encryption flag
     * and any default or choice list.
     */
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_HOST = "host";
    public static final String ATTR_PORT = "port";
    public static final String ATTR_USERID = "UserId";
    public static final String ATTR_PASSWORD = "Password";
    public static final String ATTR_SCREEN_INFO_FILENAME = "screenInfoFilename";
    public static final String ATTR_DEBUG = "debug";
    
    public static final String ATTR_PSM_LOGIN_ID_HEADER = "Psm.login.id.header";
    public static final String ATTR_PSM_LOGIN_PWD_HEADER = "Psm.login.pwd.header";
    public static final String ATTR_PSM_LOGIN_ENV_HEADER = "Psm.prelogin.env.pos";
    public static final String ATTR_PSM_LOGIN_ID_POS = "Psm.login.id.pos";
    public static final String ATTR_PSM_LOGIN_PWD_POS = "Psm.login.pwd.pos";
    public static final String ATTR_PRELOGIN_TYPE = "Psm.prelogin.type";
    
	public static final String ATTR_SCREEN_INFO_PROPERTY = "ScreenInfoProperty";
    public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";
    	
    public static final String ATTR_UCM_CLIENT_PRELOGIN_IDENTIFIER = "ucmclient.prelogin.identifier";
    public static final String ATTR_UCM_CLIENT_PRELOGIN_ROW = "ucmclient.prelogin.row";
    public static final String ATTR_UCM_CLIENT_PRELOGIN_COMMAND = "ucmclient.prelogin.command";
    public static final String ATTR_UCM_CLIENT_PRELOGIN_ACTIONKEY = "ucmclient.prelogin.actionkey";
    
    public static final String ATTR_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER = "ucmclient.login.username.identifier";
    public static final String ATTR_UCM_CLIENT_LOGIN_USERNAME_ROW = "ucmclient.login.username.row";
    public static final String ATTR_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY = "ucmclient.login.username.actionkey";
    
    public static final String ATTR_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER = "ucmclient.login.password.identifier";
    public static final String ATTR_UCM_CLIENT_LOGIN_PASSWORD_ROW = "ucmclient.login.password.row";
    public static final String ATTR_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY = "ucmclient.login.password.actionkey";
    
    public static final String ATTR_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER = "ucmclient.login.success.identifier";
    public static final String ATTR_UCM_CLIENT_LOGIN_SUCCESS_ROW = "ucmclient.login.success.row";
    
    public static final String ATTR_UCM_CLIENT_LOGOUT_IDENTIFIER = "ucmclient.logout.identifier";
    public static final String ATTR_UCM_CLIENT_LOGOUT_ROW = "ucmclient.logout.row";
	

    /**
     * Only the type choice list comes from connector. Elsewhere the port defaults to 23 and debug
     * defaults to true, so debug logging is on unless the attribute is set to false.
     */
    public static final AttributeDefinition DEF_TYPE =
        new AttributeDefinition(ATTR_TYPE, DataType.STRING, EncryptionFlag.NO,false).setChoiceList(connector.getNames());
    public static final AttributeDefinition DEF_HOST =
        new AttributeDefinition(ATTR_HOST, DataType.STRING, EncryptionFlag.NO,true);
    public static final AttributeDefinition DEF_PORT =
        new AttributeDefinition(ATTR_PORT, DataType.INTEGER, EncryptionFlag.NO,true).setDefaultValue(23);
    public static final AttributeDefinition DEF_USERID =
        new AttributeDefinition(ATTR_USERID, DataType.STRING, EncryptionFlag.NO,false);
    /**
     * The only definition here that is flagged for encryption.
     */
    public static final AttributeDefinition DEF_PASSWORD =
        new AttributeDefinition(ATTR_PASSWORD, DataType.STRING, EncryptionFlag.YES,false);
    public static final AttributeDefinition DEF_SCREEN_INFO_FILENAME =
        new AttributeDefinition(ATTR_SCREEN_INFO_FILENAME, DataType.STRING, EncryptionFlag.NO,false);
    public static final AttributeDefinition DEF_DEBUG =
        new AttributeDefinition(ATTR_DEBUG, DataType.BOOLEAN,EncryptionFlag.NO,false).setDefaultValue(true);

    /**
     * These header and position defaults are kept as comma-separated number strings, not as
     * numeric types.
     */
    public static final AttributeDefinition DEF_PSM_LOGIN_ID_HEADER =
        new AttributeDefinition(ATTR_PSM_LOGIN_ID_HEADER, DataType.STRING,EncryptionFlag.NO,false).setDefaultValue("0,0,0,0,0,125,76,121,17,75,233");
    public static final AttributeDefinition DEF_PSM_LOGIN_PWD_HEADER =
        new AttributeDefinition(ATTR_PSM_LOGIN_PWD_HEADER, DataType.STRING,EncryptionFlag.NO,false).setDefaultValue("17,76,249");
    public static final AttributeDefinition DEF_PSM_LOGIN_ID_POS =
        new AttributeDefinition(ATTR_PSM_LOGIN_ID_POS, DataType.STRING,EncryptionFlag.NO,false).setDefaultValue("1,27");
    public static final AttributeDefinition DEF_PSM_LOGIN_PWD_POS =
        new AttributeDefinition(ATTR_PSM_LOGIN_PWD_POS, DataType.STRING,EncryptionFlag.NO,false).setDefaultValue("201,195");
    public static final AttributeDefinition DEF_PSM_LOGIN_ENV_HEADER=
        new AttributeDefinition(ATTR_PSM_LOGIN_ENV_HEADER, DataType.STRING,EncryptionFlag.NO,false).setDefaultValue("21,22");
    public static final AttributeDefinition DEF_PRELOGIN_TYPE =
        new AttributeDefinition(ATTR_PRELOGIN_TYPE, DataType.STRING, EncryptionFlag.NO,false).setChoiceList(subsystem.getNames());
	public static final AttributeDefinition DEF_SCREEN_INFO_PROPERTY =
        new AttributeDefinition(ATTR_SCREEN_INFO_PROPERTY, DataType.CLOB,EncryptionFlag.NO,true);
	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT = 
        new AttributeDefinition(ATTR_CLIENT_LAUNCHING_TIMEOUT,DataType.INTEGER, EncryptionFlag.NO,false).setDefaultValue(30);
    
    public static final AttributeDefinition DEF_UCM_CLIENT_PRELOGIN_IDENTIFIER = 
        new AttributeDefinition(ATTR_UCM_CLIENT_PRELOGIN_IDENTIFIER,DataType.STRING, EncryptionFlag.NO,false);
    public static final AttributeDefinition DEF_UCM_CLIENT_PRELOGIN_ROW = 
        new AttributeDefinition(ATTR_UCM_CLIENT_PRELOGIN_ROW,DataType.INTEGER, EncryptionFlag.NO,false);
    public static final AttributeDefinition DEF_UCM_CLIENT_PRELOGIN_COMMAND = 
        new AttributeDefinition(ATTR_UCM_CLIENT_PRELOGIN_COMMAND,DataType.STRING, EncryptionFlag.NO,false);
    public static final AttributeDefinition DEF_UCM_CLIENT_PRELOGIN_ACTIONKEY = 
        new AttributeDefinition(ATTR_UCM_CLIENT_PRELOGIN_ACTIONKEY,DataType.STRING, EncryptionFlag.NO,false).setChoiceList(IUCMConstant.keys);
    
    /**
     * Identifier and row defaults come in pairs per step: the username step defaults to "ENTER
     * USERID" with row 1, the password step to "Password" with row 8, and the success step to
     * "LOGON IN PROGRESS" with row 2.
     */
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER,DataType.STRING, EncryptionFlag.NO,false).setDefaultValue("ENTER USERID");
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_ROW = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_USERNAME_ROW,DataType.INTEGER, EncryptionFlag.NO,false).setDefaultValue(1);
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY,DataType.STRING, EncryptionFlag.NO,false).setChoiceList(IUCMConstant.keys);
    
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER,DataType.STRING, EncryptionFlag.NO,false).setDefaultValue("Password");
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_ROW = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_PASSWORD_ROW,DataType.INTEGER, EncryptionFlag.NO,false).setDefaultValue(8);
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY,DataType.STRING, EncryptionFlag.NO,false).setChoiceList(IUCMConstant.keys);
    
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER =
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER,DataType.STRING, EncryptionFlag.NO,false).setDefaultValue("LOGON IN PROGRESS");
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_SUCCESS_ROW =
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_SUCCESS_ROW,DataType.INTEGER, EncryptionFlag.NO,false).setDefaultValue(2);
    
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGOUT_IDENTIFIER = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGOUT_IDENTIFIER,DataType.STRING, EncryptionFlag.NO,false).setDefaultValue("Welcome to Acme Mainframe System");
    public static final AttributeDefinition DEF_UCM_CLIENT_LOGOUT_ROW = 
        new AttributeDefinition(ATTR_UCM_CLIENT_LOGOUT_ROW,DataType.INTEGER, EncryptionFlag.NO,false).setDefaultValue(14);

    /**
     * getAttributeDefinitions returns definitions in this array's order. A new DEF_ constant must
     * be added here to be reported by either accessor, because the map is built from this array.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_TYPE,
		DEF_HOST,
		DEF_PORT,
		DEF_USERID,
		DEF_PASSWORD,
        DEF_SCREEN_INFO_FILENAME,
        DEF_DEBUG,
        
        DEF_PSM_LOGIN_ID_HEADER,
        DEF_PSM_LOGIN_PWD_HEADER,
        DEF_PSM_LOGIN_ENV_HEADER,
        DEF_PRELOGIN_TYPE,
        DEF_PSM_LOGIN_ID_POS,
        DEF_PSM_LOGIN_PWD_POS,
        DEF_SCREEN_INFO_PROPERTY,
        DEF_CLIENT_LAUNCHING_TIMEOUT,
        
        DEF_UCM_CLIENT_PRELOGIN_IDENTIFIER,
        DEF_UCM_CLIENT_PRELOGIN_ROW,
        DEF_UCM_CLIENT_PRELOGIN_COMMAND,
        DEF_UCM_CLIENT_PRELOGIN_ACTIONKEY,
        
        DEF_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER,
        DEF_UCM_CLIENT_LOGIN_USERNAME_ROW,
        DEF_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY,
        
        DEF_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER,
        DEF_UCM_CLIENT_LOGIN_PASSWORD_ROW,
        DEF_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY,
        
        DEF_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER,
        DEF_UCM_CLIENT_LOGIN_SUCCESS_ROW,
        
        DEF_UCM_CLIENT_LOGOUT_IDENTIFIER,
        DEF_UCM_CLIENT_LOGOUT_ROW
        
	};

    /**
     * Built once at class load from the array above, so it holds the same definition objects. The
     * declaration must stay after the array, because static fields initialize in textual order and
     * the array would otherwise still be null here.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
	    .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Must run before any other operation: the adapter is created here, and getProperties both
     * reads baseObj and sets isDebug. Calling it again replaces the adapter and reloads the
     * settings.
     */
    @Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {

        this.baseObj = baseObj;
        // baseObj is already assigned at this point, which getProperties needs because it reads
        // every setting from it.
        tn3270Adapter = new TN3270Adapter();
        getProperties();
    }

    @Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
	// Returns the shared static map itself, the same instance for every handler.
	return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
	public IAttributeDefinition[] getAttributeDefinitions() {
	    return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    public void verifyLogin(IUCMCredential currentCredential) {
        // Logs in with the credential's target user id and clear-text password, and a null
        // password is passed on as null. Every failure ends as CredVerificationException. The
        // CredChangePwdException thrown for an IFailureResult is itself caught by the catch below
        // and rewrapped, with the original as cause.
        MethodLogger ml = MethodLogger.enter(logger, "TN3270Connector: verify login", currentCredential.getId());
        
        IResult result;
        try {
            result = tn3270Adapter.login(currentCredential.getTargetResourceUserId(), currentCredential.getPassword() == null ? null : currentCredential.getPassword().getClearValue());
            if (result instanceof IFailureResult) {
                String msg = "Verify login fails. FailureResult: " + result.getClass().getName();
                logger.error(msg);
                throw new UCMException.CredChangePwdException(msg);
            }

            logger.info("verify login succeed");
        } catch (Exception e) {
            String msg = "Verify login fails. Message : " + e.getLocalizedMessage();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        } finally {
            // Runs on success and failure alike, pairing the enter call above.
            ml.exit();
        }
    }
    
    /*
     * 变更密码
     */
	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		// A null old or new password is passed to the adapter as null, not rejected here. As in
		// verifyLogin, the exception thrown for an IFailureResult is caught below and rethrown as
		// a new CredChangePwdException, so callers see one exception type with the original as
		// cause.
		MethodLogger ml = MethodLogger.enter(logger, "TN3270Connector: change password", credential.getId());

		String userName = credential.getTargetResourceUserId();
		String oldPwd = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
		String newPwd = newPassword == null ? null : newPassword.getClearValue();
		try {
			IResult result = tn3270Adapter.changePassword(userName, oldPwd, newPwd);
			if (result instanceof IFailureResult) {
				String msg = "Change password fails. FailureResult: " + result.getClass().getName();
				logger.error(msg);
				throw new UCMException.CredChangePwdException(msg);
			}

			logger.info("change password succeed");
		} catch (Exception e) {
			String msg = "Change password fails. Message : " + e.getLocalizedMessage();
			logger.error(msg, e);
			throw new UCMException.CredChangePwdException(msg, e);
		} finally {
			ml.exit();
		}
	}
    
    @Override
    public void testConnection() {
        // Unlike the credential methods, this login uses the user and password attributes stored
        // on the configured object, read with their defaults applied. Every failure surfaces as
        // CredVerificationException.
        MethodLogger ml = MethodLogger.enter(logger, "TN3270Connector: test connection");
        
        String user = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
        String password = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
        
        IResult result;
        try {
            result = tn3270Adapter.login(user, password);
            
            if(result instanceof IFailureResult){
                logger.error("Test connection fails. FailureResult: " + result.getClass().getName());
                throw new CredVerificationException("Test connection fails. FailureResult: " + result.getClass().getName());
            }
            logger.info("test connection succeed");
        } catch (Exception e) {
            logger.error("Test connection fails. Message : " + e.getLocalizedMessage());
            throw new CredVerificationException("Test connection fails. Message : " + e.getLocalizedMessage(),e);
        } finally {
            ml.exit();
        }
    }

    @Override
    public int getUpdatePasswordMode() {
        return 0;
    }

	/**
	 * Builds the adapter's settings: host and port go under "$host" and "$port", and the debug
	 * flag goes in as the string "true" or "false". The screen-info filename and property are
	 * added only when set, since Properties rejects null values.
	 */
	private void getProperties() {

		Properties fieldProperties = new Properties();
		fieldProperties.put("$host", baseObj.getAttributeStringValue(DEF_HOST.getName()));
		// Read with its default, so an unset port becomes 23.
		fieldProperties.put("$port", baseObj.getAttributeStringValueWithDefault(DEF_PORT.getName()));
		
		// Must be set before the load below, because a load failure is reported only through
		// debug().
		isDebug = baseObj.getAttributeBooleanValueWithDefault(DEF_DEBUG.getName());
		fieldProperties.put("debug", "" + isDebug);

		String screenInfoFilename = baseObj.getAttributeStringValue(DEF_SCREEN_INFO_FILENAME.getName());
		if (screenInfoFilename != null) {
			fieldProperties.put(ATTR_SCREEN_INFO_FILENAME, baseObj.getAttributeStringValue(DEF_SCREEN_INFO_FILENAME.getName()));
		}
		
		String screenInfoProperty = baseObj.getAttributeStringValue(DEF_SCREEN_INFO_PROPERTY.getName());
		if (screenInfoProperty != null) {
			fieldProperties.put(ATTR_SCREEN_INFO_PROPERTY, screenInfoProperty);
		}

		// A load failure is caught and swallowed, so initialize still completes; the message is
		// logged only when debug is on.
		try {
			tn3270Adapter.load(fieldProperties);
		} catch (Throwable e) {
			debug("Failed to load screen info property, err msg=" + e.getMessage());
		}
	}

    /**
     * Logs only when the debug attribute is true. A message matching the pattern, such as one
     * containing "Password" or "password", is replaced as a whole before logging.
     */
    private void debug(String log) {
		if (isDebug) {
			// mask anything that mentions a password
			if (log.matches(".*[P|p]assword.*")) {
				log = "PRIVATE PAGE CONTENTS";
			}
			logger.debug(log);
		}
	}

	@Override
	public void testChangePassword(String userId,String oldPassword, String newPassword) {
		
        // Takes an explicit user id and passwords instead of a credential and passes them to the
        // adapter unchanged. Error handling mirrors changePassword, so every failure is a
        // CredChangePwdException.
        MethodLogger ml = MethodLogger.enter(logger, "TN3270Connector: test change password", userId);

        try {
			IResult result = tn3270Adapter.changePassword(userId, oldPassword, newPassword);
			if (result instanceof IFailureResult) {
				logger.error("Change password fails. FailureResult: " + result.getClass().getName());
				throw new UCMException.CredChangePwdException("Change password fails. FailureResult: " + result.getClass().getName());
			}

			logger.info("change password succeed");
		} catch (Exception e) {
			logger.error("Change password fails. Message : " + e.getLocalizedMessage());
			throw new UCMException.CredChangePwdException("Change password fails. Message : " + e.getLocalizedMessage(),e);
		} finally {
			ml.exit();
		}
	}
}
