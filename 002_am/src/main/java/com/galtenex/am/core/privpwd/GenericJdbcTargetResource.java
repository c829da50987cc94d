/*
 * Connects the password manager to a relational database through JDBC to test a connection, verify
 * a login and reset an account's password. Settings come from the named attributes of the target
 * resource given to initialize, which must run first because every operation reads the stored
 * baseObject. Verify and reset log in with the resource's privileged credential, passing that
 * credential's "jdbc."-prefixed extra properties to the driver. For Oracle types the login user id
 * is wrapped in double quotes. Every failure is logged and rethrown as a credential verification
 * or change-password exception carrying the database error details.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMJdbcConnectorEnum;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.DatabaseUtil;
import com.galtenex.am.util.QueryUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GenericJdbcTargetResource implements IPasswordTargetResourceHandler, IConnectorFeature.ITestConnection,
    IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword {

    /**
     * Stays null until initialize runs, so any operation called before it fails when it reads this
     * field.
     */
    private IPasswordTargetResource baseObject;

    // The Logger.
    private Logger logger = Logger.getLogger(GenericJdbcTargetResource.class);

    /**
     * URL captured once in initialize without the attribute's default; it appears only in the
     * MethodLogger entries of verifyLogin and resetPassword, while the operations reread the URL
     * with defaults.
     */
    private String jdbcURL;

    // DATABASE

    public static final String ATTR_JDBC_TYPE = "JdbcType";

    public static final String ATTR_JDBC_DRIVER = "JdbcDriver";

    public static final String ATTR_JDBC_URL = "JdbcUrl";

    public static final String ATTR_USERID = "UserId";

    public static final String ATTR_PASSWORD = "Password";

    public static final String ATTR_QUERY_TIMEOUT = "QueryTimeout";

    public static final String ATTR_SCRIPT_RESET_PASSWORD = "ScriptResetPassword";

    /**
     * Names the privileged credential used for resets; the choice lists limit it to
     * privileged-credential objects with JdbcTargetResource as handler.
     */
    public static final AttributeDefinition DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL =
        new AttributeDefinition("PrivilegedResetPasswordCredential", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
            false).setObjectClassChoiceList(EnumConstant.ObjectClass.UCMCredentialPrivileged).setHandlerClassChoiceList(
            new Class[] { JdbcTargetResource.class });

    /**
     * Only "1" is offered, and it is also the default returned by getUpdatePasswordMode when
     * nothing is stored.
     */
    public static final AttributeDefinition DEF_UPDATE_PASSWORD_MODE =
        new AttributeDefinition("UpdatePasswordMode", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setChoiceList(
            new String[] { "1" }).setDefaultValue("1");

    /**
     * Attribute names that getJdbcProperties refuses to turn into driver properties.
     */
    private final static List<String> BASIC_JDBC_PROPERTIES = Arrays.asList("JdbcType", "JdbcUrl", "JdbcDriver");

    /**
     * The type name chosen here is turned back into a numeric code by getJdbcTypeCode, which
     * decides the Oracle quoting in formatUserId.
     */
    public static final AttributeDefinition DEF_JDBC_TYPE =
        new AttributeDefinition(ATTR_JDBC_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(
            UCMJdbcConnectorEnum.getDbTypes());

    public static final AttributeDefinition DEF_JDBC_DRIVER =
        new AttributeDefinition(ATTR_JDBC_DRIVER, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(
            UCMJdbcConnectorEnum.getDbDrivers());

    public static final AttributeDefinition DEF_JDBC_URL =
        new AttributeDefinition(ATTR_JDBC_URL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

    public static final AttributeDefinition DEF_USERID =
        new AttributeDefinition(ATTR_USERID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    public static final AttributeDefinition DEF_PASSWORD =
        new AttributeDefinition(ATTR_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);

    /**
     * The value, 30 by default, is passed to DatabaseUtil.dbResetPassword as the query timeout.
     */
    public static final AttributeDefinition DEF_QUERY_TIMEOUT =
        new AttributeDefinition(ATTR_QUERY_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(
            30);

    /**
     * The :userid, :newpwd and :res markers are not filled in here; resetPassword hands the
     * script, the target user id and the new password separately to DatabaseUtil.dbResetPassword.
     */
    public static final AttributeDefinition DEF_SCRIPT_RESET_PASSWORD =
        new AttributeDefinition(ATTR_SCRIPT_RESET_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(
            "SP_RESET_PASSWORD(:userid,:newpwd,:res)");

    /**
     * Static fields initialize in textual order, so every DEF_ constant must stay declared above
     * this array or it would be captured as null; the map below must likewise stay after the
     * array.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        GenericJdbcTargetResource.DEF_JDBC_TYPE,
        GenericJdbcTargetResource.DEF_JDBC_DRIVER,
        GenericJdbcTargetResource.DEF_JDBC_URL,
        GenericJdbcTargetResource.DEF_USERID,
        GenericJdbcTargetResource.DEF_PASSWORD,
        GenericJdbcTargetResource.DEF_QUERY_TIMEOUT,
        GenericJdbcTargetResource.DEF_UPDATE_PASSWORD_MODE,
        GenericJdbcTargetResource.DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
        GenericJdbcTargetResource.DEF_SCRIPT_RESET_PASSWORD };

    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
        AttributeDefinition.arrayAsDefinitionMap(GenericJdbcTargetResource.ATTRIBUTE_DEFINITIONS);

    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return GenericJdbcTargetResource.ATTRIBUTE_DEFINITIONS_MAP;
    }

    public IAttributeDefinition[] getAttributeDefinitions() {
        return GenericJdbcTargetResource.ATTRIBUTE_DEFINITIONS;
    }

    /**
     * A non-empty JdbcType string is looked up by name in UCMJdbcConnectorEnum; a null or empty
     * string falls back to reading the same attribute as an integer code.
     */
    private int getJdbcTypeCode(PasswordTargetResource tr) {
        String jdbcType = tr.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_TYPE);
        int jdbcTypeCode = -1;
        if (jdbcType != null && !jdbcType.equals("")) {
            jdbcTypeCode = UCMJdbcConnectorEnum.getDbTypeCodeByDbType(jdbcType);
        } else {
            jdbcTypeCode = tr.getAttributeIntegerValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_TYPE);
        }
        return jdbcTypeCode;
    }

    /*
     * For Oracle databases, quote the user id so that it is treated case sensitively.
     */
    private String formatUserId(String userId) {
        // The cast requires baseObject to be a PasswordTargetResource; any other
        // IPasswordTargetResource implementation would throw ClassCastException here.
        int jdbcTypeCode = getJdbcTypeCode((PasswordTargetResource) baseObject);
        String checkedUser = userId;
        if (UCMJdbcConnectorEnum.isORACLE(jdbcTypeCode)) {
            // Example: for an Oracle type, the id scott becomes "scott" with the quote characters
            // included; for other database types the id is returned unchanged.
            checkedUser = String.format("\"%s\"", userId);
            logger.debug("Oracle database detected, enabling case sensitive for user id, userId=" + checkedUser);
        }

        return checkedUser;
    }

    /**
     * Tests with the resource's own UserId and Password attributes rather than a stored
     * credential, and passes no extra driver properties; success is logged only if the private
     * overload returns without throwing.
     */
    public void testConnection() {
        String jdbcDriver = baseObject.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_DRIVER);
        String jdbcUrl = baseObject.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_URL);
        String user = baseObject.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_USERID);
        String password = baseObject.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_PASSWORD);

        String checkedUser = formatUserId(user);

        testConnection(jdbcDriver, jdbcUrl, checkedUser, password, null);
        logger.info("Test Connection Successful");
    }

    private void testConnection(String driver, String url, String user, String password, Properties properties) {
        MethodLogger ml = MethodLogger.enter(logger, "GenericJdbcConnector: test connection", url, user);

        logger.info("Test connection. Url : " + url + ", User : " + user);

        try {
            DatabaseUtil.dbVerifyLogin(driver, url, user, password, properties);
        } catch (SQLException e) {
            // A nonzero vendor error code means the database answered, so the message points at
            // the user name or password; an error code of 0 is reported as the server being
            // unreachable. Both cases, and any other exception below, end as
            // CredVerificationException with the cause attached.
            if (e.getErrorCode() != 0) {
                String msg =
                    "Test connection failed. SqlErrCode: " + e.getErrorCode() + ", SqlState: " + e.getSQLState() + ". Err: "
                        + e.getMessage() + ". Username or password might be wrong.";
                logger.error(msg, e);
                throw new UCMException.CredVerificationException(msg, e);
            } else {
                String msg = "Test connection failed, reason: " + e.getMessage() + ". The server might be down.";
                logger.error(msg, e);
                throw new UCMException.CredVerificationException(msg, e);
            }
        } catch (Exception e) {
            String msg = "Test connection failed, Err: " + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        } finally {
            ml.exit();
        }
    }

    /**
     * Logs in with the resource's privileged credential; the credential argument appears only in
     * the method-entry log together with jdbcURL.
     */
    public void verifyLogin(IUCMCredential credential) {
        MethodLogger ml = MethodLogger.enter(logger, "GenericJdbcConnector: verify login", credential.getTargetResourceUserId()
            + "@" + jdbcURL);

        try {
            String jdbcDriver = baseObject.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_DRIVER);
            String jdbcUrl = baseObject.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_URL);
            IUCMCredential privCredential = baseObject.getPrivilegedCredential();
            if (privCredential == null) {
                // Thrown inside the try, so the catch (Exception) below rewraps it and its message
                // gains the "Verify login failed. Reason :" prefix.
                throw new UCMException.CredVerificationException("Verify login failed, reconciliation account not found");
            }
            String privUserId = privCredential.getUserId();
            String privPwd = privCredential.getPassword().getClearValue();
            // Extra driver properties come from the privileged credential's "jdbc." entries, as
            // parsed by getJdbcProperties.
            Properties prop = getJdbcProperties(privCredential);
            logger.info("Verify login. Driver: " + jdbcDriver + ", Url: " + jdbcUrl + ", User: " + privUserId);

            String checkedUser = formatUserId(privUserId);

            DatabaseUtil.dbVerifyLogin(jdbcDriver, jdbcUrl, checkedUser, privPwd, prop);

            logger.info("Verify Login Successful");
        } catch (SQLException e) {
            // Unlike the test path, SQL errors are not split by error code here; one message
            // covers both a server that is down and wrong credentials.
            String msg =
                "Verify login failed. SqlErrCode: " + e.getErrorCode() + ", SqlState: " + e.getSQLState() + ". Err: "
                    + e.getMessage() + ". The server is not up or please check the username and password.";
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

    /**
     * Resets the password of the credential's target-resource user by running the configured
     * script while logged in with the privileged credential.
     */
    public void resetPassword(IUCMCredential credential, Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "GenericJdbcConnector: reset password", credential.getTargetResourceUserId()
            + "@" + jdbcURL);

        /*
         * Retrieve Complete Target Resource
         */
        String jdbcDriver = "";
        try {

            // The target resource is reloaded in full by the UUID of the credential's target
            // resource, so URL, driver, timeout and script come from that loaded object, while the
            // privileged login still comes from baseObject.
            String trUUID = credential.getTargetResource().getUUID();
            PasswordTargetResource tr = (PasswordTargetResource) QueryUtil.getCompleteObject(trUUID);

            if (tr == null) {
                logger.error("Target Resource is NULL");
                throw new DataValidationException("Target Resource is NULL");
            }

            /*
             * Extract TR attribute
             */
            String jdbcUrl = tr.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_URL);
            // jdbcDriver is declared before the try so the ClassNotFoundException handler can name
            // it; a failure before this assignment reports an empty driver name.
            jdbcDriver = tr.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_JDBC_DRIVER);
            int queryTimeout = tr.getAttributeIntegerValueWithDefault(GenericJdbcTargetResource.ATTR_QUERY_TIMEOUT);
            // The user id is passed as stored, without the Oracle quoting that formatUserId
            // applies to login ids.
            String userId = credential.getTargetResourceUserId();
            String script = tr.getAttributeStringValueWithDefault(GenericJdbcTargetResource.ATTR_SCRIPT_RESET_PASSWORD);

            IUCMCredential privCredential = baseObject.getPrivilegedCredential();

            if (privCredential == null) {
                throw new UCMException.CredVerificationException("Reset password failed, reconciliation account not found");
            }

            /*
             * Perform reset password
             */
            String privUserId = privCredential.getUserId();
            String privPwd = privCredential.getPassword().getClearValue();
            Properties prop = getJdbcProperties(privCredential);
            logger.info("Reset password. Url : " + jdbcUrl + ", Driver : " + jdbcDriver + " userId : " + userId);

            logger.info("Verifying driver");
            DatabaseUtil.dbVerifyDriver(jdbcDriver);
            logger.info("Resetting password");
            if (DatabaseUtil.dbResetPassword(jdbcDriver, jdbcUrl, script, privUserId, privPwd, userId, newPassword.getClearValue(),
                queryTimeout, prop)) {
                logger.info("Reset password succeed");
            } else {
                // A false return from dbResetPassword is reported to the caller as a failure.
                logger.error("Reset password failed");
                throw new DataValidationException("Reset password failed, the database reported a failure");
            }
        } catch (ClassNotFoundException e) {
            String msg = "Verify JDBC driver failed. Driver " + jdbcDriver + " not found";
            logger.error(msg, e);
            throw new UCMException.CredChangePwdException(msg, e);
        } catch (Exception e) {
            // Example: an exception whose message contains "ORA-01031" gets the extra hint that
            // the user id is case-sensitive, and other messages get none. Every other failure,
            // including the null target resource and the false-return case above, ends as
            // CredChangePwdException.
            boolean wrongUserID = e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("ORA-01031");
            String msg =
                "Reset password failed. " + (wrongUserID ? "Please check user id, it is case-sensitive. " : "") + "Reason : "
                    + e.getMessage();
            logger.error(msg, e);
            throw new UCMException.CredChangePwdException(msg, e);
        } finally {
            ml.exit();
        }
    }

    /**
     * Stores the resource for all later attribute reads and captures the raw URL used only in log
     * entries.
     */
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        this.baseObject = (IPasswordTargetResource) baseObj;
        this.jdbcURL = baseObj.getAttributeStringValue(GenericJdbcTargetResource.ATTR_JDBC_URL);
    }

    /**
     * Parses the credential's properties string, key=value pairs separated by semicolons, into
     * driver properties; only keys starting with "jdbc." are kept, with that prefix removed.
     * Example: "jdbc.ssl=true;jdbc.loginTimeout=10;mode=x" yields ssl=true and loginTimeout=10,
     * and mode is dropped.
     */
    private Properties getJdbcProperties(IUCMCredential credential) {
        Properties properties = new Properties();
        UCMCredentialTO credTO = credential.toCredentialTO();
        if (credTO.getAttrJdbcproperties() != null && !credTO.getAttrJdbcproperties().equals("")) {
            String[] arrProperty = credTO.getAttrJdbcproperties().split(";");
            if (arrProperty != null) {
                String key, value;
                String[] property;
                String propertyName;
                for (int nI = 0; nI < arrProperty.length; nI++) {
                    property = arrProperty[nI].split("=");
                    if (property != null) {
                        key = property[0];
                        value = "";
                        // A pair without "=" or with more than one "=" gets an empty value, e.g.
                        // "jdbc.a=b=c" sets a to "". An empty segment from ";;" has key "" and is
                        // dropped by the prefix check.
                        if (property.length == 2) {
                            value = property[1];
                        }
                        if (!BASIC_JDBC_PROPERTIES.contains(key) && key.startsWith("jdbc.")) {
                            propertyName = key.substring("jdbc.".length());
                            properties.setProperty(propertyName, value);
                        }

                    }
                }
            }
        }
        return properties;
    }

    public int getUpdatePasswordMode() {
        // Looks the value up by the definition's name, so the definition's default applies when no
        // value is stored.
        return baseObject.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
    }
}
