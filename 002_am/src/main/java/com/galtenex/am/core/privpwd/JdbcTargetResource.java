/*
 * Connects a password target resource to a relational database over JDBC so that passwords can be
 * changed or reset, logins verified and database accounts listed. initialize must run first: it
 * stores the resource whose attributes (type, driver, URL, timeout, own user and password) the
 * other methods read, and caches the URL for log labels. changePassword and resetPassword reload
 * the credential's own target resource by UUID, while testConnection, verifyLogin and
 * retrieveTargetResourceCredentials read the stored resource. Each database call goes through
 * DatabaseUtil, and database failures are logged and rethrown as UCMException subclasses.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMJdbcConnectorEnum;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.DatabaseUtil;
import com.galtenex.am.util.QueryUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * @brief: JdbcConnector provides 5 features:
 * - IChangePassword
 * - IResetPassword
 * - ITestConnection
 * - IVerifyLogin
 * - IRetrieveTargetResourceCredentials
 *
 */
public class JdbcTargetResource implements IPasswordTargetResourceHandler, IConnectorFeature.ITestConnection, IConnectorFeature.IChangePassword, IConnectorFeature.IVerifyLogin, IConnectorFeature.IRetrieveTargetResourceCredentials, IConnectorFeature.IResetPassword {
    /**
     * Set only by initialize and null before it, so every method that reads it requires initialize
     * to have run.
     */
    private IPasswordTargetResource baseObject;
    private Logger logger = Logger.getLogger(JdbcTargetResource.class);
    /**
     * Cached by initialize from the JdbcUrl attribute and used only in MethodLogger labels; the
     * connections read the URL from the resource again on each call.
     */
    private String jdbcURL;

    public static final String ATTR_JdbcType = "JdbcType";
    public static final String ATTR_JdbcDriver = "JdbcDriver";
    public static final String ATTR_JdbcUrl = "JdbcUrl";
    public static final String ATTR_UserId = "UserId";
    public static final String ATTR_Password = "Password";
    public static final String ATTR_QueryTimeout = "QueryTimeout";

    public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";
    public static final String ATTR_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER = "ucmclient.login.username.identifier";
    public static final String ATTR_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER = "ucmclient.login.password.identifier";
    public static final String ATTR_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER = "ucmclient.login.success.identifier";

    /**
     * Keys a credential's JDBC property string may not set; getJdbcProperties also requires a
     * "jdbc." prefix before a key is used.
     */
    private static final List<String> BASIC_JDBC_PROPERTIES = Arrays.asList(
            ATTR_JdbcType,
            ATTR_JdbcUrl,
            ATTR_JdbcDriver
    );

    /**
     * Required, with a choice list of type names; getJdbcTypeCode turns the chosen name into the
     * numeric code that DatabaseUtil and the Oracle check use.
     */
    public static final AttributeDefinition DEF_JdbcType =
            new AttributeDefinition(ATTR_JdbcType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(UCMJdbcConnectorEnum.getDbTypes());
    public static final AttributeDefinition DEF_JdbcDriver =
            new AttributeDefinition(ATTR_JdbcDriver,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(UCMJdbcConnectorEnum.getDbDrivers());

    public static final AttributeDefinition DEF_JdbcUrl =
            new AttributeDefinition(ATTR_JdbcUrl,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

    public static final AttributeDefinition DEF_UserId =
            new AttributeDefinition(ATTR_UserId,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Unlike the user id, flagged for encryption; both are optional and together act as the
     * resource's own login in testConnection and verifyLogin.
     */
    public static final AttributeDefinition DEF_Password =
            new AttributeDefinition(ATTR_Password,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
    /**
     * Defaults to 30 when unset and is passed unchanged to DatabaseUtil as the query timeout for
     * reset, change and account listing.
     */
    public static final AttributeDefinition DEF_QueryTimeout =
            new AttributeDefinition(ATTR_QueryTimeout,
                    AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30);

    public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT =
            new AttributeDefinition(ATTR_CLIENT_LAUNCHING_TIMEOUT,
                    AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30);

    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER =
            new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("enter user-name");

    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER =
            new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("enter password");

    public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER =
            new AttributeDefinition(ATTR_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER,
                    AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("connected to");
    /**
     * The order here is the order getAttributeDefinitions returns.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            DEF_JdbcType,
            DEF_JdbcDriver,
            DEF_JdbcUrl,
            DEF_UserId,
            DEF_Password,
            DEF_QueryTimeout,
            DEF_UPDATE_PASSWORD_MODE,
            DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
            DEF_CLIENT_LAUNCHING_TIMEOUT,
            DEF_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER,
            DEF_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER,
            DEF_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER
    };

    /**
     * Built once from the same array, so the map and the array always describe the same
     * definitions.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public JdbcTargetResource() {
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * A non-empty JdbcType string is looked up by name through UCMJdbcConnectorEnum; an empty or
     * null one falls back to reading the attribute as an integer with its default. Both branches
     * overwrite the initial -1.
     */
    private int getJdbcTypeCode(PasswordTargetResource tr) {
        String jdbcType = tr.getAttributeStringValueWithDefault(ATTR_JdbcType);
        int jdbcTypeCode = -1;

        if (jdbcType != null && !jdbcType.equals("")) {
            jdbcTypeCode = UCMJdbcConnectorEnum.getDbTypeCodeByDbType(jdbcType);
        } else {
            jdbcTypeCode = tr.getAttributeIntegerValueWithDefault(ATTR_JdbcType);
        }
        return jdbcTypeCode;
    }

    /**
     * Sets another account's password with administrator rights: the target user's id comes from
     * the credential, while the login used to connect is the privileged credential of the stored
     * resource.
     */
    @Override
    public void resetPassword(IUCMCredential credential, Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "JdbcConnector: reset password", credential.getTargetResourceUserId() + "@" + jdbcURL);
        String trUUID = credential.getTargetResource().getUUID();
        // Loads the credential's target resource rather than using baseObject, so URL, driver,
        // type and timeout come from the resource that owns the credential.
        PasswordTargetResource tr = (PasswordTargetResource) QueryUtil.getCompleteObject(trUUID);
        // A missing resource stops the call with DataValidationException before any connection is
        // tried.
        if (tr == null) {
            logger.error("Connector is NULL");
            throw new DataValidationException("Connector is NULL");
        }
        int jdbcTypeCode = getJdbcTypeCode(tr);
        String jdbcUrl = tr.getAttributeStringValueWithDefault(ATTR_JdbcUrl);
        String jdbcDriver = tr.getAttributeStringValueWithDefault(ATTR_JdbcDriver);
        int queryTimeout = tr.getAttributeIntegerValueWithDefault(ATTR_QueryTimeout);

        String userId = credential.getTargetResourceUserId();
        // Both the connecting user and the extra JDBC properties come from this privileged
        // credential, not from the credential being reset.
        IUCMCredential privCredential = baseObject.getPrivilegedCredential();

        Properties prop = getJdbcProperties(privCredential);

        logger.info("Reset password. Url: " + jdbcUrl + ", Driver: " + jdbcDriver + " userId: " + userId);

        try {
            logger.info("Verifying driver");
            // Checking the driver first lets a missing driver class surface as
            // ClassNotFoundException with its own message instead of the generic reset failure.
            DatabaseUtil.dbVerifyDriver(jdbcDriver);
            logger.info("Resetting password");
            DatabaseUtil.dbResetPassword(jdbcTypeCode, jdbcDriver, jdbcUrl, privCredential.getUserId(), privCredential.getPassword().getClearValue(), userId, newPassword.getClearValue(), queryTimeout, prop);
            logger.info("Reset Password Successful");
        } catch (java.lang.ClassNotFoundException e) {
            String msg = "Verify JDBC driver failed. Driver " + jdbcDriver + " not found";
            logger.error(msg, e);
            throw new UCMException.CredChangePwdException(msg, e);
        } catch (Exception e) {
            String reason = e.getLocalizedMessage();
            // When the database message contains this code, a hint about the case-sensitive user
            // id is added to the message.
            boolean wrongUserID = reason != null && reason.contains("ORA-01031");
            String msg = "Reset password failed. " + (wrongUserID ? "Please check user id, it is case-sensitive. " : "") + "Reason : " + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredChangePwdException(msg, e);
        } finally {
            // Closes the method log entry whether the reset succeeded or either exception was
            // thrown.
            ml.exit();
        }
    }

    /**
     * Changes a user's own password: the user connects with their current password, so no
     * privileged credential is involved.
     */
    @Override
    public void changePassword(IUCMCredential credential, Password newPwd) {

        MethodLogger ml = MethodLogger.enter(logger, "JdbcConnector: change password", credential.getTargetResourceUserId() + "@" + jdbcURL);
        String trUUID = credential.getTargetResource().getUUID();
        // As in resetPassword, the settings come from the credential's own resource, reloaded by
        // UUID.
        PasswordTargetResource tr = (PasswordTargetResource) QueryUtil.getCompleteObject(trUUID);
        if (tr == null) {
            logger.error("Connector is NULL");
            throw new DataValidationException("Connector is NULL");
        }
        int jdbcTypeCode = getJdbcTypeCode(tr);

        String jdbcUrl = tr.getAttributeStringValueWithDefault(ATTR_JdbcUrl);
        String jdbcDriver = tr.getAttributeStringValueWithDefault(ATTR_JdbcDriver);
        int queryTimeout = tr.getAttributeIntegerValueWithDefault(ATTR_QueryTimeout);

        String userId = credential.getTargetResourceUserId();
        // The current password in clear text is needed as the login for the change; a credential
        // without a password fails here.
        String oldPwd = credential.getPassword().getClearValue();

        // JDBC properties come from the user's credential, matching the account that connects.
        Properties prop = getJdbcProperties(credential);

        logger.info("Change password. Url: " + jdbcUrl + ", Driver: " + jdbcDriver + " UserId: " + userId);

        try {
            logger.info("Verifying driver");
            DatabaseUtil.dbVerifyDriver(jdbcDriver);

            logger.info("Changing password");
            DatabaseUtil.dbChangePassword(jdbcTypeCode, jdbcDriver, jdbcUrl, userId, oldPwd, newPwd.getClearValue(), queryTimeout, prop);

            logger.info("Change Password Successful");
        } catch (java.lang.ClassNotFoundException e) {
            String msg = "Verify JDBC driver failed. Driver " + jdbcDriver + " not found";
            logger.error(msg, e);
            throw new UCMException.CredChangePwdException(msg, e);
        } catch (Exception e) {
            String reason = e.getLocalizedMessage();
            boolean wrongUserID = reason != null && reason.contains("ORA-01031");
            // Same hint rule and wrapping as resetPassword, so callers catch one exception type
            // for both operations.
            String msg = "Change password failed. " + (wrongUserID ? "Please check user id, it is case-sensitive. " : "") + "Reason : " + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredChangePwdException(msg, e);
        } finally {
            ml.exit();
        }
    }

    /**
     * Checks that the stored resource's own UserId and Password can log in; no credential and no
     * extra JDBC properties are used.
     */
    @Override
    public void testConnection() {
        String jdbcDriver = baseObject.getAttributeStringValueWithDefault(ATTR_JdbcDriver);
        String jdbcUrl = baseObject.getAttributeStringValueWithDefault(ATTR_JdbcUrl);
        String user = baseObject.getAttributeStringValueWithDefault(ATTR_UserId);
        String password = baseObject.getAttributeStringValueWithDefault(ATTR_Password);
        int jdbcTypeCode = getJdbcTypeCode((PasswordTargetResource) baseObject);
        String checkedUser;
        // For Oracle the user id is wrapped in double quotes so it is matched case-sensitively,
        // e.g. scott becomes "scott"; other types pass it unchanged.
        if (jdbcTypeCode == UCMJdbcConnectorEnum.ORACLE.getDbTypeCode()) {
            // set case sensitive username for Oracle database
            checkedUser = String.format("\"%s\"", user);
            logger.debug("Oracle database detected, enabling case sensitive for user id, userId=" + checkedUser);
        } else {
            checkedUser = user;
        }
        testConnection(jdbcDriver, jdbcUrl, checkedUser, password, null);
        logger.info("Test Connection Successful");
    }

    /**
     * Shared by the public testConnection; every failure becomes CredVerificationException, with
     * the message chosen by the kind of error.
     */
    private void testConnection(String driver, String url, String user, String password, Properties properties) {
        MethodLogger ml = MethodLogger.enter(logger, "JdbcConnector: test connection", url, user);
        logger.info("Test connection. Url : " + url + ", User : " + user);
        try {
            DatabaseUtil.dbVerifyLogin(driver, url, user, password, properties);
        } catch (SQLException e) {
            // A non-zero vendor error code means the server answered, so the message points at the
            // credentials; a zero code is reported as a possibly unreachable server.
            if (e.getErrorCode() != 0) {
                String msg = "Test connection failed. SqlErrCode: " + e.getErrorCode() + ", SqlState: " + e.getSQLState() + ", Reason : " + e.getMessage() + ". Username or password might be wrong.";
                logger.error(msg, e);
                throw new UCMException.CredVerificationException(msg, e);
            } else {
                String msg = "Test connection failed, reason: " + e.getMessage() + ". The server might be down.";
                logger.error(msg, e);
                throw new UCMException.CredVerificationException(msg, e);
            }
        } catch (Exception e) {
            String msg = "Test connection failed, reason: " + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        } finally {
            ml.exit();
        }
    }

    /**
     * Checks a login against the stored resource: with a credential, its user id and password are
     * used; with null, the resource's own UserId and Password attributes.
     */
    @Override
    public void verifyLogin(IUCMCredential credential) {
        // The log label falls back to the resource's user id when no credential is given.
        MethodLogger ml = MethodLogger.enter(logger, "JdbcConnector: verify login", (credential != null ? credential.getTargetResourceUserId() : baseObject.getAttributeStringValue(ATTR_UserId)) + "@" + jdbcURL);

        String jdbcDriver = baseObject.getAttributeStringValueWithDefault(ATTR_JdbcDriver);
        String jdbcUrl = baseObject.getAttributeStringValueWithDefault(ATTR_JdbcUrl);
        //If IUCMCredential is not null, use credential details to connect instead of resource's credential details.
        String user = baseObject.getAttributeStringValue(ATTR_UserId);
        String password = baseObject.getAttributeStringValue(ATTR_Password);
        if (credential != null) {
            user = credential.getTargetResourceUserId();
            Password p = credential.getPassword();
            // A credential without a password is rejected with NullPointerException before any
            // connection attempt.
            if (p == null) {
                logger.error("Password for credential '" + credential.getId() + "' is not set");
                throw new NullPointerException("Password for credential '" + credential.getId() + "' is not set");
            }
            password = credential.getPassword().getClearValue();
        }

        logger.info("Verify login. Driver: " + jdbcDriver + ", Url: " + jdbcUrl + ", User: " + user);
        int jdbcTypeCode = getJdbcTypeCode((PasswordTargetResource) baseObject);
        // A null credential yields empty JDBC properties, in line with the user and password
        // fallback above.
        Properties jdbcProperties = getJdbcProperties(credential);
        try {
            String checkedUser;
            // Same case-sensitive quoting for Oracle as in testConnection.
            if (jdbcTypeCode == UCMJdbcConnectorEnum.ORACLE.getDbTypeCode()) {
                // set case sensitive username for Oracle database
                checkedUser = String.format("\"%s\"", user);
                logger.debug("Oracle database detected, enabling case sensitive for user id, userId=" + checkedUser);
            } else {
                checkedUser = user;
            }
            DatabaseUtil.dbVerifyLogin(jdbcDriver, jdbcUrl, checkedUser, password, jdbcProperties);
            logger.info("Verify Login Successful");
        } catch (SQLException e) {
            String msg = "Verify login failed. SqlErrCode: " + e.getErrorCode() + ", SqlState: " + e.getSQLState() + ", Reason : " + e.getMessage() + ". The server is not up or please check the username and password.";
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        } catch (Exception e) {
            String msg = "Verify login failed. Reason : " + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        } finally {
            ml.exit();
        }
    }

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        // The cast fails if the object is not an IPasswordTargetResource, so this handler only
        // accepts such resources.
        baseObject = (IPasswordTargetResource) baseObj;
        jdbcURL = baseObj.getAttributeStringValue(ATTR_JdbcUrl);
    }

    /**
     * Parses the credential's semicolon-separated key=value string into java.util.Properties; a
     * null credential or an empty string gives empty Properties.
     */
    private Properties getJdbcProperties(IUCMCredential credential) {
        Properties properties = new Properties();
        if (credential == null) {
            return properties;
        }
        UCMCredentialTO credTO = credential.toCredentialTO();

        //e.g. attrJdbcproperties="jdbc.sasl.qop=auth;jdbc.mechanism=login";
        if (!(credTO.getAttrJdbcproperties() == null || credTO.getAttrJdbcproperties().equals(""))) {
            // Example: "jdbc.sasl.qop=auth;jdbc.mechanism=login" splits into two entries that
            // become sasl.qop=auth and mechanism=login.
            String[] arrProperty = credTO.getAttrJdbcproperties().split(";");
            if (arrProperty != null) {
                for (int i = 0; i < arrProperty.length; i++) {
                    // An entry without '=' such as "jdbc.x" gives x with an empty value; an entry
                    // with more than one '=' also keeps an empty value, since only a two-part
                    // split is taken.
                    String[] property = arrProperty[i].split("=");
                    if (property != null) {
                        String key = property[0];
                        String value = "";
                        if (property.length == 2) {
                            value = property[1];
                        }
                        // Only keys starting with "jdbc." are kept and the prefix is stripped;
                        // "user=sa" or an empty segment is skipped without error.
                        if (!BASIC_JDBC_PROPERTIES.contains(key) && key.startsWith("jdbc.")) {
                            String propertyName = key.substring("jdbc.".length());
                            properties.setProperty(propertyName, value);
                        }
                    }
                }
            }
        }

        return properties;
    }

    @Override
    public int getUpdatePasswordMode() {
        // Reads the mode by the name of DEF_UPDATE_PASSWORD_MODE, with its default when unset.
        return baseObject.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
    }

    /**
     * Lists database user ids by logging in with the given reconciliation account, then passes
     * them with this resource's UUID to checkUserExistInUcm and returns its list.
     */
    @Override
    public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId,
                                                             String reconAccountPwd) {
        MethodLogger ml = MethodLogger.enter(logger, "JdbcConnector: retrieve accounts", "@" + jdbcURL);

        List<UCMUserTO> res = new ArrayList<UCMUserTO>();
        UCMTargetResourceUtil util = new UCMTargetResourceUtil();
        int dbType = getJdbcTypeCode((PasswordTargetResource) baseObject);
        String jdbcDriver = baseObject.getAttributeStringValueWithDefault(ATTR_JdbcDriver);
        String jdbcUrl = baseObject.getAttributeStringValueWithDefault(ATTR_JdbcUrl);

        int queryTimeout = baseObject.getAttributeIntegerValueWithDefault(ATTR_QueryTimeout);
        try {
            // The login comes from the caller's arguments, not from the resource's UserId and
            // Password attributes.
            List<String> userIds = DatabaseUtil.dbGetUser(dbType, jdbcDriver, jdbcUrl, reconAccountId, reconAccountPwd, queryTimeout);
            res = util.checkUserExistInUcm(baseObject.getUUID(), userIds);
        } catch (Exception e) {
            String msg = "Get target resource user attributes failed. Message: " + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        }

        // Reached only after success, so the method log entry is closed only on that path.
        ml.exit();
        return res;
    }
}
