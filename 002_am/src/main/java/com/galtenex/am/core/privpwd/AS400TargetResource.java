/*
 * Drives an AS/400 5250 terminal session through the OHIO API so the connector can test a
 * connection, verify a login and change a password. Screen steps come from two multi-line text
 * attributes that initialize loads into screenProp. doLogin walks the Logon, LogonSuccess and
 * Logoff screen types, and changePassword walks ChangePwdLogin, ChangePwdLoginSuccess, ChangePwd,
 * ChangePwdSuccess and ChangePwdLogoff, each through processScreen. For every screen,
 * processScreen checks configured strings on configured rows, types field values with macros
 * replaced, sends a submit key and waits on the monitor it shares with the listener. Session,
 * screen and flag state live in instance fields, so initialize must run first and one instance can
 * drive only one conversation at a time.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.ohio.iOhioPosition;
import org.ohio.iOhioSession;
import org.osohio.OhioManager;
import org.osohio.OhioOIA;
import org.osohio.OhioScreen;

/**
 * AS400 connector makes use of page login, logoff and change password flow. All
 * the steps, field names, field values, field position in row column are
 * configurable in the screen configuration attributes.
 */
public class AS400TargetResource implements IPasswordTargetResourceHandler,
		IConnectorFeature.ITestConnection, IConnectorFeature.IChangePassword,
		IConnectorFeature.IVerifyLogin, IConnectorFeature.ITestChangePassword {

	/**
	 * Source of every attribute read here. It is set only in initialize, so every other public
	 * method needs initialize to have run first.
	 */
	private IBaseObject baseObj;

	/**
	 * Shared by all instances. The debug helper writes through it at debug level, and only when
	 * isDebug is set.
	 */
	static Logger logger = Logger.getLogger(AS400TargetResource.class);

	/**
	 * Attribute names looked up on baseObj. Host, port, debug, timeout and the two screen-text
	 * attributes are the ones the connection and screen flows read.
	 */
	public static final String ATTR_TYPE = "type";

	public static final String ATTR_HOST = "host";

	public static final String ATTR_PORT = "port";

	public static final String ATTR_USERID = "UserId";

	public static final String ATTR_PASSWORD = "Password";

	public static final String ATTR_DEBUG = "debug";

	/**
	 * Timeout in seconds. initialize multiplies it by 1000 into generalTimeout, so the default of
	 * 15 becomes 15000 ms for every wait in sendAndWait.
	 */
	public static final String ATTR_TIMEOUT = "timeout";

	public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";

	/**
	 * Keys shaped as <flow>.<screen>.<setting>, the same shape used inside the screen texts.
	 * rowNumber and uniqueString may hold several values split by '|', paired by position.
	 * maxScreen bounds the retry loop of an intermediate screen.
	 */
	public static final String ATTR_LOGON_SCREEN1_ROW_NUMBER = "Logon.screen1.rowNumber";
	public static final String ATTR_LOGON_SCREEN1_ERROR_ROW_NUMBER = "Logon.screen1.errorRowNumber";
	public static final String ATTR_LOGON_SCREEN1_UNIQUE_STRING = "Logon.screen1.uniqueString";
	public static final String ATTR_LOGON_SCREEN1_SUBMIT_KEY = "Logon.screen1.submitKey";
	public static final String ATTR_LOGON_SCREEN1_MAX_SCREEN = "Logon.screen1.maxScreen";
	/**
	 * For a field, position holds "row,column", value may hold a macro such as $userName, and any
	 * non-empty actionKey makes processScreen send a tab after the value.
	 */
	public static final String ATTR_LOGON_SCREEN1_USERNAME_POSITION = "Logon.screen1.USER.position";
	public static final String ATTR_LOGON_SCREEN1_USERNAME_VALUE = "Logon.screen1.USER.value";
	public static final String ATTR_LOGON_SCREEN1_USERNAME_ACTION_KEY = "Logon.screen1.USER.actionKey";
	public static final String ATTR_LOGON_SCREEN1_PASSWORD_POSITION = "Logon.screen1.PASSWORD.position";
	public static final String ATTR_LOGON_SCREEN1_PASSWORD_VALUE = "Logon.screen1.PASSWORD.value";
	public static final String ATTR_LOGON_SCREEN1_PASSWORD_ACTION_KEY = "Logon.screen1.PASSWORD.actionKey";

	/**
	 * Settings for the first screen expected after a successful logon. The default pairs two
	 * candidate strings with two rows, and either one matching is enough.
	 */
	public static final String ATTR_LOGON_SUCCESS_SCREEN1_ROW_NUMBER = "LogonSuccess.screen1.rowNumber";
	public static final String ATTR_LOGON_SUCCESS_SCREEN1_ERROR_ROW_NUMBER = "LogonSuccess.screen1.errorRowNumber";
	public static final String ATTR_LOGON_SUCCESS_SCREEN1_UNIQUE_STRING = "LogonSuccess.screen1.uniqueString";
	public static final String ATTR_LOGON_SUCCESS_SCREEN1_SUBMIT_KEY = "LogonSuccess.screen1.submitKey";
	public static final String ATTR_LOGON_SUCCESS_SCREEN1_MAX_SCREEN = "LogonSuccess.screen1.maxScreen";

	/**
	 * processScreen treats a screen named INTERMEDIATE_WITH_SUBMIT_KEY (case-insensitive)
	 * differently from other screens. It keeps pressing the submit key until the unique string
	 * shows up or maxScreen attempts are used.
	 */
	public static final String ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ROW_NUMBER = "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.rowNumber";
	public static final String ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ERROR_ROW_NUMBER = "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.errorRowNumber";
	public static final String ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_UNIQUE_STRING = "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.uniqueString";
	public static final String ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_SUBMIT_KEY = "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.submitKey";
	public static final String ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_MAX_SCREEN = "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.maxScreen";

	/**
	 * Logoff screens. screen1 takes a COMMAND field and screen2 only checks that the expected
	 * screen appears after the submit.
	 */
	public static final String ATTR_LOGOFF_SCREEN1_ROW_NUMBER = "Logoff.screen1.rowNumber";
	public static final String ATTR_LOGOFF_SCREEN1_ERROR_ROW_NUMBER = "Logoff.screen1.errorRowNumber";
	public static final String ATTR_LOGOFF_SCREEN1_UNIQUE_STRING = "Logoff.screen1.uniqueString";
	public static final String ATTR_LOGOFF_SCREEN1_SUBMIT_KEY = "Logoff.screen1.submitKey";
	public static final String ATTR_LOGOFF_SCREEN1_MAX_SCREEN = "Logoff.screen1.maxScreen";
	public static final String ATTR_LOGOFF_SCREEN1_COMMAND_POSITION = "Logoff.screen1.COMMAND.position";
	public static final String ATTR_LOGOFF_SCREEN1_COMMAND_ACTION_KEY = "Logoff.screen1.COMMAND.actionKey";
	public static final String ATTR_LOGOFF_SCREEN1_COMMAND_VALUE = "Logoff.screen1.COMMAND.value";

	public static final String ATTR_LOGOFF_SCREEN2_ROW_NUMBER = "Logoff.screen2.rowNumber";
	public static final String ATTR_LOGOFF_SCREEN2_ERROR_ROW_NUMBER = "Logoff.screen2.errorRowNumber";
	public static final String ATTR_LOGOFF_SCREEN2_UNIQUE_STRING = "Logoff.screen2.uniqueString";
	public static final String ATTR_LOGOFF_SCREEN2_SUBMIT_KEY = "Logoff.screen2.submitKey";
	public static final String ATTR_LOGOFF_SCREEN2_MAX_SCREEN = "Logoff.screen2.maxScreen";

	/**
	 * Change-password screens one to three each carry a single COMMAND field. Screen four holds
	 * the old, new and confirm password fields.
	 */
	public static final String ATTR_CHGPWD_SCREEN1_ROW_NUMBER = "ChangePwd.screen1.rowNumber";
	public static final String ATTR_CHGPWD_SCREEN1_ERROR_ROW_NUMBER = "ChangePwd.screen1.errorRowNumber";
	public static final String ATTR_CHGPWD_SCREEN1_UNIQUE_STRING = "ChangePwd.screen1.uniqueString";
	public static final String ATTR_CHGPWD_SCREEN1_SUBMIT_KEY = "ChangePwd.screen1.submitKey";
	public static final String ATTR_CHGPWD_SCREEN1_MAX_SCREEN = "ChangePwd.screen1.maxScreen";
	public static final String ATTR_CHGPWD_SCREEN1_COMMAND_POSITION = "ChangePwd.screen1.COMMAND.position";
	public static final String ATTR_CHGPWD_SCREEN1_COMMAND_ACTION_KEY = "ChangePwd.screen1.COMMAND.actionKey";
	public static final String ATTR_CHGPWD_SCREEN1_COMMAND_VALUE = "ChangePwd.screen1.COMMAND.value";

	public static final String ATTR_CHGPWD_SCREEN2_ROW_NUMBER = "ChangePwd.screen2.rowNumber";
	public static final String ATTR_CHGPWD_SCREEN2_ERROR_ROW_NUMBER = "ChangePwd.screen2.errorRowNumber";
	public static final String ATTR_CHGPWD_SCREEN2_UNIQUE_STRING = "ChangePwd.screen2.uniqueString";
	public static final String ATTR_CHGPWD_SCREEN2_SUBMIT_KEY = "ChangePwd.screen2.submitKey";
	public static final String ATTR_CHGPWD_SCREEN2_MAX_SCREEN = "ChangePwd.screen2.maxScreen";
	public static final String ATTR_CHGPWD_SCREEN2_COMMAND_POSITION = "ChangePwd.screen2.COMMAND.position";
	public static final String ATTR_CHGPWD_SCREEN2_COMMAND_ACTION_KEY = "ChangePwd.screen2.COMMAND.actionKey";
	public static final String ATTR_CHGPWD_SCREEN2_COMMAND_VALUE = "ChangePwd.screen2.COMMAND.value";

	public static final String ATTR_CHGPWD_SCREEN3_ROW_NUMBER = "ChangePwd.screen3.rowNumber";
	public static final String ATTR_CHGPWD_SCREEN3_ERROR_ROW_NUMBER = "ChangePwd.screen3.errorRowNumber";
	public static final String ATTR_CHGPWD_SCREEN3_UNIQUE_STRING = "ChangePwd.screen3.uniqueString";
	public static final String ATTR_CHGPWD_SCREEN3_SUBMIT_KEY = "ChangePwd.screen3.submitKey";
	public static final String ATTR_CHGPWD_SCREEN3_MAX_SCREEN = "ChangePwd.screen3.maxScreen";
	public static final String ATTR_CHGPWD_SCREEN3_COMMAND_POSITION = "ChangePwd.screen3.COMMAND.position";
	public static final String ATTR_CHGPWD_SCREEN3_COMMAND_ACTION_KEY = "ChangePwd.screen3.COMMAND.actionKey";
	public static final String ATTR_CHGPWD_SCREEN3_COMMAND_VALUE = "ChangePwd.screen3.COMMAND.value";

	public static final String ATTR_CHGPWD_SCREEN4_ROW_NUMBER = "ChangePwd.screen4.rowNumber";
	public static final String ATTR_CHGPWD_SCREEN4_ERROR_ROW_NUMBER = "ChangePwd.screen4.errorRowNumber";
	public static final String ATTR_CHGPWD_SCREEN4_UNIQUE_STRING = "ChangePwd.screen4.uniqueString";
	public static final String ATTR_CHGPWD_SCREEN4_SUBMIT_KEY = "ChangePwd.screen4.submitKey";
	public static final String ATTR_CHGPWD_SCREEN4_MAX_SCREEN = "ChangePwd.screen4.maxScreen";
	public static final String ATTR_CHGPWD_SCREEN4_OLD_PASSWORD_POSITION = "ChangePwd.screen4.PASSWORD.position";
	public static final String ATTR_CHGPWD_SCREEN4_OLD_PASSWORD_ACTION_KEY = "ChangePwd.screen4.PASSWORD.actionKey";
	public static final String ATTR_CHGPWD_SCREEN4_OLD_PASSWORD_VALUE = "ChangePwd.screen4.PASSWORD.value";
	public static final String ATTR_CHGPWD_SCREEN4_NEW_PASSWORD_POSITION = "ChangePwd.screen4.NEW_PASSWORD.position";
	public static final String ATTR_CHGPWD_SCREEN4_NEW_PASSWORD_VALUE = "ChangePwd.screen4.NEW_PASSWORD.value";
	public static final String ATTR_CHGPWD_SCREEN4_NEW_PASSWORD_ACTION_KEY = "ChangePwd.screen4.NEW_PASSWORD.actionKey";
	public static final String ATTR_CHGPWD_SCREEN4_CONFIRM_PASSWORD_POSITION = "ChangePwd.screen4.CONFIRM_PASSWORD.position";
	public static final String ATTR_CHGPWD_SCREEN4_CONFIRM_PASSWORD_VALUE = "ChangePwd.screen4.CONFIRM_PASSWORD.value";
	public static final String ATTR_CHGPWD_SCREEN4_CONFIRM_PASSWORD_ACTION_KEY = "ChangePwd.screen4.CONFIRM_PASSWORD.actionKey";

	/**
	 * Screen that must appear once the new password has been accepted.
	 */
	public static final String ATTR_CHGPWD_SUCCESS_SCREEN1_ROW_NUMBER = "ChangePwdSuccess.screen1.rowNumber";
	public static final String ATTR_CHGPWD_SUCCESS_SCREEN1_ERROR_ROW_NUMBER = "ChangePwdSuccess.screen1.errorRowNumber";
	public static final String ATTR_CHGPWD_SUCCESS_SCREEN1_UNIQUE_STRING = "ChangePwdSuccess.screen1.uniqueString";
	public static final String ATTR_CHGPWD_SUCCESS_SCREEN1_SUBMIT_KEY = "ChangePwdSuccess.screen1.submitKey";
	public static final String ATTR_CHGPWD_SUCCESS_SCREEN1_MAX_SCREEN = "ChangePwdSuccess.screen1.maxScreen";

	public static final String ATTR_PSM_LOGIN_ID_HEADER = "Psm.login.id.header";
	public static final String ATTR_PSM_LOGIN_PWD_HEADER = "Psm.login.pwd.header";
	/**
	 * Names of the two text attributes. getProperties joins them and parses the result as
	 * java.util.Properties into screenProp.
	 */
	public static final String ATTR_VERIFY_LOGIN_SCREEN = "verify.login.screen";
	public static final String ATTR_CHANGE_PASSWORD_SCREEN = "change.password.screen";

	/*
	 *  UCMClient Configuration
	 */
	public static final String ATTR_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER = "ucmclient.login.username.identifier";
	/**
	 * Row numbers for these client settings are INTEGER attributes, while the matching identifiers
	 * are strings. For success, more than one identifier can be split by '|'.
	 */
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
	 * Screen-type prefixes handed to processScreen. Each needs a "<type>.screenList" entry in
	 * screenProp, for example "Logon.screenList=screen1". If the entry is missing, StringTokenizer
	 * receives null and throws.
	 */
	private static final String LOGON = "Logon";
	private static final String LOGON_SUCCESS = "LogonSuccess";
	private static final String LOGOFF = "Logoff";

	/**
	 * Used in this order by changePassword: login, post-login screen, change screen, success
	 * screen, then logoff.
	 */
	private static final String CHANGE_PASSWORD = "ChangePwd";
	private static final String CHANGE_PASSWORD_LOGIN = "ChangePwdLogin";
	private static final String CHANGE_PASSWORD_LOGIN_SUCCESS = "ChangePwdLoginSuccess";
	private static final String CHANGE_PASSWORD_SUCCESFUL = "ChangePwdSuccess";
	private static final String CHANGE_PASSWORD_LOGOFF = "ChangePwdLogoff";

	/**
	 * Placeholders that processScreen replaces in field values. It checks them in the order user
	 * name, old password, new password, and replaces only the first kind it finds in a value.
	 */
	private static final String MACRO_USERNAME = "$userName";
	private static final String MACRO_OLD_PASSWORD = "$oldPassword";
	private static final String MACRO_NEW_PASSWORD = "$newPassword";

	/**
	 * Suffixes appended to a "<type>.<screen>" prefix. For example, "Logon.screen1" + ROW_NUMBER
	 * gives "Logon.screen1.rowNumber". SCREEN_LIST is appended to the bare type instead.
	 */
	private static final String SCREEN_LIST = ".screenList";
	private static final String UNIQUE_STRING = ".uniqueString";
	private static final String FIELD_LIST = ".fieldList";
	private static final String ROW_NUMBER = ".rowNumber";
	private static final String ERROR_ROW_NUMBER = ".errorRowNumber";
	private static final String ACTION_KEY = ".actionKey";
	private static final String SUBMIT_KEY = ".submitKey";
	/**
	 * The value under this suffix must parse as an int for any intermediate screen, because
	 * getIntPropertyValue throws when it is missing or non-numeric.
	 */
	private static final String MAX_LOOP = ".maxScreen";

	
	/**
	 * Replaced by each connect call. Every disconnect path in the class reads this field, so it
	 * always refers to the latest session.
	 */
	private iOhioSession session = null;
	/**
	 * Vendor screen of the current session, set right after connect in doLogin and changePassword.
	 * sendString and keyboardLockChecking read it directly, so they cannot run before that
	 * assignment.
	 */
	private OhioScreen screen;
	/**
	 * Monitor that sendAndWait waits on for up to the timeout. It is also passed to the listener's
	 * constructor.
	 */
	private final Object signal = new Object();
	/**
	 * One listener is reused across sessions. connect registers it on each new session, its OIA
	 * and its screen.
	 */
	private TN5250Listener listener = new TN5250Listener(signal);

	/**
	 * Host, port and host type that getProperties fills from the attributes and that openSession
	 * receives.
	 */
	private Properties serverProp = new Properties();
	/**
	 * All screen definitions for both flows, loaded once in initialize and only read afterwards.
	 */
	private Properties screenProp = new Properties();

	/**
	 * Opens every session this instance uses.
	 */
	private OhioManager sessionManager = new OhioManager();

	/**
	 * Set from the debug attribute in getProperties and checked by debug().
	 */
	private boolean isDebug = false;
	/**
	 * One-shot flag. processScreen sets it when a password macro is replaced, and the next
	 * sendString or sendAndWait logs "Sending password" instead of the text, then clears it.
	 */
	private boolean isPassword = false;
	/**
	 * Milliseconds every sendAndWait call waits, whatever screen is being processed.
	 */
	private int generalTimeout;

	/**
	 * Row and unique-string labels of the screen being worked on. processScreen assigns them just
	 * before each send so the debug dump inside sendString and sendAndWait is labelled with that
	 * screen.
	 */
	private String tmpRow;
	private String tmpUnique;

	/**
	 * The choice list comes from the enum below, so it is currently just {"AS400"}.
	 */
	public static final AttributeDefinition DEF_TYPE = new AttributeDefinition(
			ATTR_TYPE, DataType.STRING, EncryptionFlag.NO, false)
			.setChoiceList(connector.getNames());
	public static final AttributeDefinition DEF_HOST = new AttributeDefinition(
			ATTR_HOST, DataType.STRING, EncryptionFlag.NO, true);
	/**
	 * Read with its default into serverProp, so an unset port becomes 23.
	 */
	public static final AttributeDefinition DEF_PORT = new AttributeDefinition(
			ATTR_PORT, DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue(23);
	public static final AttributeDefinition DEF_USERID = new AttributeDefinition(
			ATTR_USERID, DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_PASSWORD = new AttributeDefinition(
			ATTR_PASSWORD, DataType.STRING, EncryptionFlag.YES, false);
	/**
	 * Defaults to true, so debug() logs unless the attribute is switched off. Lines containing a
	 * password word are still masked.
	 */
	public static final AttributeDefinition DEF_DEBUG = new AttributeDefinition(
			ATTR_DEBUG, DataType.BOOLEAN, EncryptionFlag.NO, false)
			.setDefaultValue(true);
	/**
	 * Seconds, not milliseconds. initialize scales it by 1000.
	 */
	public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(
			ATTR_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(15);
	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT = new AttributeDefinition(
			ATTR_CLIENT_LAUNCHING_TIMEOUT, DataType.INTEGER,
			EncryptionFlag.NO, false).setDefaultValue(30);
	/*
	 * Logon
	 */
	public static final AttributeDefinition DEF_LOGON_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1");
	/**
	 * Row 24 is read for a possible error message when the expected logon string is not found.
	 */
	public static final AttributeDefinition DEF_LOGON_SCREEN1_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("24");
	public static final AttributeDefinition DEF_LOGON_SCREEN1_UNIQUE_STRING = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Welcome to the best known public AS/400");
	public static final AttributeDefinition DEF_LOGON_SCREEN1_SUBMIT_KEY = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_LOGON_SCREEN1_MAX_SCREEN = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_MAX_SCREEN, DataType.STRING, EncryptionFlag.NO,
			false);
	/**
	 * "4,22" means row 4, column 22, the same position that the default logon text uses for USER.
	 */
	public static final AttributeDefinition DEF_LOGON_SCREEN1_USERNAME_POSITION = new AttributeDefinition(ATTR_LOGON_SCREEN1_USERNAME_POSITION,
					DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("4,22");
	public static final AttributeDefinition DEF_LOGON_SCREEN1_USERNAME_VALUE = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_USERNAME_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("$userName");
	public static final AttributeDefinition DEF_LOGON_SCREEN1_USERNAME_ACTION_KEY = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_USERNAME_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("[tab]");
	public static final AttributeDefinition DEF_LOGON_SCREEN1_PASSWORD_POSITION = new AttributeDefinition(ATTR_LOGON_SCREEN1_PASSWORD_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_LOGON_SCREEN1_PASSWORD_VALUE = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_PASSWORD_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("$oldPassword");
	public static final AttributeDefinition DEF_LOGON_SCREEN1_PASSWORD_ACTION_KEY = new AttributeDefinition(
			ATTR_LOGON_SCREEN1_PASSWORD_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false);

	/*
	 * Logon Success
	 */
	public static final AttributeDefinition DEF_LOGON_SUCCESS_SCREEN1_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGON_SUCCESS_SCREEN1_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("1|1");
	/**
	 * Row whose text is appended to the error message as a possible cause when the success strings
	 * are missing.
	 */
	public static final AttributeDefinition DEF_LOGON_SUCCESS_SCREEN1_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGON_SUCCESS_SCREEN1_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("24");
	/**
	 * Two strings paired with the two rows in "1|1". Either "Sign-on Information" or "GUEST menu"
	 * on row 1 counts as a match.
	 */
	public static final AttributeDefinition DEF_LOGON_SUCCESS_SCREEN1_UNIQUE_STRING = new AttributeDefinition(
			ATTR_LOGON_SUCCESS_SCREEN1_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Sign-on Information|GUEST menu");
	public static final AttributeDefinition DEF_LOGON_SUCCESS_SCREEN1_SUBMIT_KEY = new AttributeDefinition(
			ATTR_LOGON_SUCCESS_SCREEN1_SUBMIT_KEY, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_LOGON_SUCCESS_SCREEN1_MAX_SCREEN = new AttributeDefinition(
			ATTR_LOGON_SUCCESS_SCREEN1_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);

	/**
	 * Row searched on each pass of the intermediate loop.
	 */
	public static final AttributeDefinition DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ROW_NUMBER = new AttributeDefinition(ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ROW_NUMBER,
					DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("1");
	public static final AttributeDefinition DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ERROR_ROW_NUMBER = new AttributeDefinition(ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ERROR_ROW_NUMBER,
					DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_UNIQUE_STRING = new AttributeDefinition(
					ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_UNIQUE_STRING,
					DataType.STRING, EncryptionFlag.NO, false)
					.setDefaultValue("GUEST menu");
	public static final AttributeDefinition DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_SUBMIT_KEY = new AttributeDefinition(
					ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_SUBMIT_KEY,
					DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * With 10, the intermediate loop searches and submits up to ten times before giving up.
	 */
	public static final AttributeDefinition DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_MAX_SCREEN = new AttributeDefinition(ATTR_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_MAX_SCREEN,
					DataType.STRING, EncryptionFlag.NO, false)
					.setDefaultValue("10");

	/*
	 * Logoff
	 */
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1|1");
	/**
	 * Error row 2 is read if the menu strings are not found on row 1.
	 */
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("2");
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_UNIQUE_STRING = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("GUEST menu|User Tasks");
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_SUBMIT_KEY = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_COMMAND_POSITION = new AttributeDefinition(ATTR_LOGOFF_SCREEN1_COMMAND_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Typed at the cursor when the position is empty, then submitted with the default [enter].
	 */
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_COMMAND_VALUE = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_COMMAND_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("90");
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_COMMAND_ACTION_KEY = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_COMMAND_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_LOGOFF_SCREEN1_MAX_SCREEN = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN1_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_LOGOFF_SCREEN2_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN2_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1");
	public static final AttributeDefinition DEF_LOGOFF_SCREEN2_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN2_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false);
	/**
	 * After the logoff command, the sign-on banner must be back on row 1.
	 */
	public static final AttributeDefinition DEF_LOGOFF_SCREEN2_UNIQUE_STRING = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN2_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Welcome to the best known public AS/400");
	public static final AttributeDefinition DEF_LOGOFF_SCREEN2_SUBMIT_KEY = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN2_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_LOGOFF_SCREEN2_MAX_SCREEN = new AttributeDefinition(
			ATTR_LOGOFF_SCREEN2_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);

	/*
	 * Change Password
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false);
	/**
	 * Screen one of the change-password path expects this string on row 1.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_UNIQUE_STRING = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("GUEST menu");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_SUBMIT_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_COMMAND_POSITION = new AttributeDefinition(ATTR_CHGPWD_SCREEN1_COMMAND_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Command typed on the first change-password screen.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_COMMAND_VALUE = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_COMMAND_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("10");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_COMMAND_ACTION_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_COMMAND_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN1_MAX_SCREEN = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN1_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false);
	/**
	 * String expected on row 1 of the second change-password screen.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_UNIQUE_STRING = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("OS/400 Main Menu");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_SUBMIT_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_MAX_SCREEN = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_COMMAND_POSITION = new AttributeDefinition(ATTR_CHGPWD_SCREEN2_COMMAND_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_COMMAND_VALUE = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_COMMAND_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("1");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN2_COMMAND_ACTION_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN2_COMMAND_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false);
	/**
	 * String expected on row 1 of the third change-password screen.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_UNIQUE_STRING = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("User Tasks");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_SUBMIT_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_MAX_SCREEN = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_COMMAND_POSITION = new AttributeDefinition(ATTR_CHGPWD_SCREEN3_COMMAND_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_COMMAND_VALUE = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_COMMAND_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("8");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN3_COMMAND_ACTION_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN3_COMMAND_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_ROW_NUMBER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("1");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_ERROR_ROW_NUMBER = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_ERROR_ROW_NUMBER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("2");
	/**
	 * A short default string, so any row-1 text containing "Change" satisfies screen four.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_UNIQUE_STRING = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_UNIQUE_STRING, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Change");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_SUBMIT_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_SUBMIT_KEY, DataType.STRING, EncryptionFlag.NO,
			false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_MAX_SCREEN = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_MAX_SCREEN, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_OLD_PASSWORD_POSITION = new AttributeDefinition(ATTR_CHGPWD_SCREEN4_OLD_PASSWORD_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Old password field, filled from the $oldPassword macro and followed by a tab.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_OLD_PASSWORD_VALUE = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_OLD_PASSWORD_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("$oldPassword");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_OLD_PASSWORD_ACTION_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_OLD_PASSWORD_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("[tab]");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_NEW_PASSWORD_POSITION = new AttributeDefinition(ATTR_CHGPWD_SCREEN4_NEW_PASSWORD_POSITION,
					DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * New password field; the confirm field below takes the same $newPassword macro so both
	 * entries match.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_NEW_PASSWORD_VALUE = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_NEW_PASSWORD_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("$newPassword");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_NEW_PASSWORD_ACTION_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_NEW_PASSWORD_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("[tab]");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_CONFIRM_PASSWORD_POSITION = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_CONFIRM_PASSWORD_POSITION, DataType.STRING,
			EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_CONFIRM_PASSWORD_VALUE = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_CONFIRM_PASSWORD_VALUE, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("$newPassword");
	public static final AttributeDefinition DEF_CHGPWD_SCREEN4_CONFIRM_PASSWORD_ACTION_KEY = new AttributeDefinition(
			ATTR_CHGPWD_SCREEN4_CONFIRM_PASSWORD_ACTION_KEY, DataType.STRING,
			EncryptionFlag.NO, false);

	/*
	 * Change Password Success
	 */
	public static final AttributeDefinition DEF_CHGPWD_SUCCESS_SCREEN1_ROW_NUMBER = new AttributeDefinition(ATTR_CHGPWD_SUCCESS_SCREEN1_ROW_NUMBER,
					DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("24");
	/**
	 * No default error row, so prepareErrorMessage adds no possible error line for this screen.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SUCCESS_SCREEN1_ERROR_ROW_NUMBER = new AttributeDefinition(
					ATTR_CHGPWD_SUCCESS_SCREEN1_ERROR_ROW_NUMBER,
					DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Searched on row 24, the row set as this screen's default rowNumber.
	 */
	public static final AttributeDefinition DEF_CHGPWD_SUCCESS_SCREEN1_UNIQUE_STRING = new AttributeDefinition(
					ATTR_CHGPWD_SUCCESS_SCREEN1_UNIQUE_STRING,
					DataType.STRING, EncryptionFlag.NO, false)
					.setDefaultValue("Password changed successfully");
	public static final AttributeDefinition DEF_CHGPWD_SUCCESS_SCREEN1_SUBMIT_KEY = new AttributeDefinition(
					ATTR_CHGPWD_SUCCESS_SCREEN1_SUBMIT_KEY,
					DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_CHGPWD_SUCCESS_SCREEN1_MAX_SCREEN = new AttributeDefinition(
					ATTR_CHGPWD_SUCCESS_SCREEN1_MAX_SCREEN,
					DataType.STRING, EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_PSM_LOGIN_ID_HEADER = new AttributeDefinition(
			ATTR_PSM_LOGIN_ID_HEADER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("4,55,241,17,4,22");
	public static final AttributeDefinition DEF_PSM_LOGIN_PWD_HEADER = new AttributeDefinition(
			ATTR_PSM_LOGIN_PWD_HEADER, DataType.STRING, EncryptionFlag.NO,
			false).setDefaultValue("17,4,47");

	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Username/Benutzer");
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_ROW = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_USERNAME_ROW, DataType.INTEGER,
			EncryptionFlag.NO, false).setDefaultValue(4);
	/**
	 * Restricted to the key names in IUCMConstant.keys, with [TAB] as the default.
	 */
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY, DataType.STRING,
			EncryptionFlag.NO, false).setChoiceList(IUCMConstant.keys)
			.setDefaultValue("[TAB]");
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Password");
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_ROW = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_PASSWORD_ROW, DataType.INTEGER,
			EncryptionFlag.NO, false).setDefaultValue(4);
	/**
	 * Same key choice list; [ENTER] submits after the password.
	 */
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY, DataType.STRING,
			EncryptionFlag.NO, false).setChoiceList(IUCMConstant.keys)
			.setDefaultValue("[ENTER]");
	/**
	 * Two identifiers split by '|', checked on row 1 by default.
	 */
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Sign-on Information|GUEST");
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGIN_SUCCESS_ROW = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGIN_SUCCESS_ROW, DataType.INTEGER,
			EncryptionFlag.NO, false).setDefaultValue(1);
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGOUT_IDENTIFIER = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGOUT_IDENTIFIER, DataType.STRING,
			EncryptionFlag.NO, false).setDefaultValue("Welcome to the best known public AS/400");
	public static final AttributeDefinition DEF_UCM_CLIENT_LOGOUT_ROW = new AttributeDefinition(
			ATTR_UCM_CLIENT_LOGOUT_ROW, DataType.INTEGER, EncryptionFlag.NO,
			false).setDefaultValue(1);
	/**
	 * Default text for login verification. Logon types the user name at 4,22, tabs, then types the
	 * old password at the cursor and submits with [enter]. LogonSuccess checks row 1 for one of
	 * two strings, then runs the intermediate loop until "GUEST Menu" shows, up to 10 times.
	 * Logoff types 90 at the cursor on the menu, then expects the sign-on banner again. Empty
	 * submitKey values fall back to [enter] in processScreen.
	 */
	public static final AttributeDefinition DEF_VERIFY_LOGIN_SCREEN = new AttributeDefinition(
			ATTR_VERIFY_LOGIN_SCREEN, DataType.CLOB, EncryptionFlag.NO, false)
			.setDefaultValue("Logon.screenList=screen1\n"
					+ "Logon.screen1.fieldList=USER,PASSWORD\n"
					+ "Logon.screen1.timeout=5000\n"
					+ "Logon.screen1.rowNumber=1\n"
					+ "Logon.screen1.errorRowNumber=24\n"
					+ "Logon.screen1.uniqueString=Welcome to the best known public AS/400\n"
					+ "Logon.screen1.submitKey=\n"
					+ "Logon.screen1.USER.position=4,22\n"
					+ "Logon.screen1.USER.value=$userName\n"
					+ "Logon.screen1.USER.actionKey=[tab]\n"
					+ "Logon.screen1.PASSWORD.position=\n"
					+ "Logon.screen1.PASSWORD.value=$oldPassword\n"
					+ "LogonSuccess.screenList=screen1,INTERMEDIATE_WITH_SUBMIT_KEY\n"
					+ "LogonSuccess.screen1.timeout=5000\n"
					+ "LogonSuccess.screen1.rowNumber=1|1\n"
					+ "LogonSuccess.screen1.errorRowNumber=24\n"
					+ "LogonSuccess.screen1.uniqueString=Sign-on Information|GUEST menu\n"
					+ "LogonSuccess.screen1.submitKey=\n"
					+ "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.timeout=1000\n"
					+ "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.rowNumber=1\n"
					+ "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.errorRowNumber=\n"
					+ "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.uniqueString=GUEST Menu\n"
					+ "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.submitKey=\n"
					+ "LogonSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.maxScreen=10\n"
					+ "Logoff.screenList=screen1,screen2\n"
					+ "Logoff.screen1.fieldList=COMMAND\n"
					+ "Logoff.screen1.timeout=5000\n"
					+ "Logoff.screen1.rowNumber=1|1\n"
					+ "Logoff.screen1.errorRowNumber=2\n"
					+ "Logoff.screen1.uniqueString=GUEST menu|User Tasks\n"
					+ "Logoff.screen1.submitKey=\n"
					+ "Logoff.screen1.COMMAND.position=\n"
					+ "Logoff.screen1.COMMAND.value=90\n"
					+ "Logoff.screen2.timeout=5000\n"
					+ "Logoff.screen2.rowNumber=1\n"
					+ "Logoff.screen2.errorRowNumber=\n"
					+ "Logoff.screen2.uniqueString=Welcome to the best known public AS/400\n"
					+ "Logoff.screen2.submitKey=\n");

	/**
	 * Default text for the change flow. After login, ChangePwdLoginSuccess checks row 1 for
	 * "Sign-on" and submits with [pf9]. ChangePwd types the old password, a tab, the new password,
	 * a tab and the confirmation, then [enter], and reads row 2 for errors. ChangePwdSuccess looks
	 * for the success text on row 24 before the intermediate loop and a logoff like the login
	 * flow's.
	 */
	public static final AttributeDefinition DEF_CHANGE_PASSWORD_SCREEN = new AttributeDefinition(
			ATTR_CHANGE_PASSWORD_SCREEN, DataType.CLOB, EncryptionFlag.NO,
			false).setDefaultValue("ChangePwdLogin.screenList=screen1\n"
			+ "ChangePwdLogin.screen1.fieldList=USER,PASSWORD\n"
			+ "ChangePwdLogin.screen1.timeout=5000\n"
			+ "ChangePwdLogin.screen1.rowNumber=1\n"
			+ "ChangePwdLogin.screen1.errorRowNumber=24\n"
			+ "ChangePwdLogin.screen1.uniqueString=Welcome to the best known public AS/400\n"
			+ "ChangePwdLogin.screen1.submitKey=\n"
			+ "ChangePwdLogin.screen1.USER.position=4,22\n"
			+ "ChangePwdLogin.screen1.USER.value=$userName\n"
			+ "ChangePwdLogin.screen1.USER.actionKey=[tab]\n"
			+ "ChangePwdLogin.screen1.PASSWORD.position=\n"
			+ "ChangePwdLogin.screen1.PASSWORD.value=$oldPassword\n"
			+ "ChangePwdLoginSuccess.screenList=screen1\n"
			+ "ChangePwdLoginSuccess.screen1.timeout=5000\n"
			+ "ChangePwdLoginSuccess.screen1.rowNumber=1\n"
			+ "ChangePwdLoginSuccess.screen1.errorRowNumber=24\n"
			+ "ChangePwdLoginSuccess.screen1.uniqueString=Sign-on\n"
			+ "ChangePwdLoginSuccess.screen1.submitKey=[pf9]\n"
			+ "ChangePwd.screenList=screen1\n"
			+ "ChangePwd.screen1.fieldList=PASSWORD,NEW_PASSWORD,CONFIRM_PASSWORD\n"
			+ "ChangePwd.screen1.timeout=15000\n"
			+ "ChangePwd.screen1.rowNumber=1\n"
			+ "ChangePwd.screen1.errorRowNumber=2\n"
			+ "ChangePwd.screen1.uniqueString=Change Password\n"
			+ "ChangePwd.screen1.submitKey=[enter]\n"
			+ "ChangePwd.screen1.PASSWORD.position=\n"
			+ "ChangePwd.screen1.PASSWORD.value=$oldPassword\n"
			+ "ChangePwd.screen1.PASSWORD.actionKey=[tab]\n"
			+ "ChangePwd.screen1.NEW_PASSWORD.position=\n"
			+ "ChangePwd.screen1.NEW_PASSWORD.value=$newPassword\n"
			+ "ChangePwd.screen1.NEW_PASSWORD.actionKey=[tab]\n"
			+ "ChangePwd.screen1.CONFIRM_PASSWORD.position=\n"
			+ "ChangePwd.screen1.CONFIRM_PASSWORD.value=$newPassword\n"
			+ "ChangePwdSuccess.screenList=screen1,INTERMEDIATE_WITH_SUBMIT_KEY\n"
			+ "ChangePwdSuccess.screen1.timeout=1000\n"
			+ "ChangePwdSuccess.screen1.rowNumber=24\n"
			+ "ChangePwdSuccess.screen1.errorRowNumber=\n"
			+ "ChangePwdSuccess.screen1.uniqueString=Password changed successfully\n"
			+ "ChangePwdSuccess.screen1.submitKey=[enter]\n"
			+ "ChangePwdSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.timeout=1000\n"
			+ "ChangePwdSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.rowNumber=1\n"
			+ "ChangePwdSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.errorRowNumber=\n"
			+ "ChangePwdSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.uniqueString=GUEST Menu\n"
			+ "ChangePwdSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.submitKey=[enter]\n"
			+ "ChangePwdSuccess.INTERMEDIATE_WITH_SUBMIT_KEY.maxScreen=10\n"
			+ "ChangePwdLogoff.screenList=screen1,screen2\n"
			+ "ChangePwdLogoff.screen1.fieldList=COMMAND\n"
			+ "ChangePwdLogoff.screen1.timeout=5000\n"
			+ "ChangePwdLogoff.screen1.rowNumber=1|1\n"
			+ "ChangePwdLogoff.screen1.errorRowNumber=2\n"
			+ "ChangePwdLogoff.screen1.uniqueString=User Tasks|GUEST\n"
			+ "ChangePwdLogoff.screen1.submitKey=\n"
			+ "ChangePwdLogoff.screen1.COMMAND.position=\n"
			+ "ChangePwdLogoff.screen1.COMMAND.value=90\n"
			+ "ChangePwdLogoff.screen2.timeout=5000\n"
			+ "ChangePwdLogoff.screen2.rowNumber=1\n"
			+ "ChangePwdLogoff.screen2.errorRowNumber=\n"
			+ "ChangePwdLogoff.screen2.uniqueString=Welcome to the best known public AS/400\n"
			+ "ChangePwdLogoff.screen2.submitKey=\n");
	

	/**
	 * Every definition the connector exposes through getAttributeDefinitions. Order here is the
	 * order callers receive.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_TYPE,
			DEF_HOST,
			DEF_PORT,
			DEF_USERID,
			DEF_TIMEOUT,
			DEF_CLIENT_LAUNCHING_TIMEOUT,
			DEF_PASSWORD,
			DEF_DEBUG,
			DEF_LOGON_ROW_NUMBER,
			DEF_LOGON_SCREEN1_ERROR_ROW_NUMBER,
			DEF_LOGON_SCREEN1_UNIQUE_STRING,
			DEF_LOGON_SCREEN1_SUBMIT_KEY,
			DEF_LOGON_SCREEN1_MAX_SCREEN,
			DEF_LOGON_SCREEN1_USERNAME_POSITION,
			DEF_LOGON_SCREEN1_USERNAME_VALUE,
			DEF_LOGON_SCREEN1_USERNAME_ACTION_KEY,
			DEF_LOGON_SCREEN1_PASSWORD_POSITION,
			DEF_LOGON_SCREEN1_PASSWORD_VALUE,
			DEF_LOGON_SCREEN1_PASSWORD_ACTION_KEY,
			DEF_LOGON_SUCCESS_SCREEN1_ROW_NUMBER,
			DEF_LOGON_SUCCESS_SCREEN1_ERROR_ROW_NUMBER,
			DEF_LOGON_SUCCESS_SCREEN1_UNIQUE_STRING,
			DEF_LOGON_SUCCESS_SCREEN1_SUBMIT_KEY,
			DEF_LOGON_SUCCESS_SCREEN1_MAX_SCREEN,
			DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ROW_NUMBER,
			DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_ERROR_ROW_NUMBER,
			DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_UNIQUE_STRING,
			DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_SUBMIT_KEY,
			DEF_LOGON_SUCCESS_INTERMEDIATE_WITH_SUBMIT_KEY_MAX_SCREEN,
			DEF_LOGOFF_SCREEN1_ROW_NUMBER,
			DEF_LOGOFF_SCREEN1_ERROR_ROW_NUMBER,
			DEF_LOGOFF_SCREEN1_UNIQUE_STRING,
			DEF_LOGOFF_SCREEN1_SUBMIT_KEY,
			DEF_LOGOFF_SCREEN1_MAX_SCREEN,
			DEF_LOGOFF_SCREEN1_COMMAND_POSITION,
			DEF_LOGOFF_SCREEN1_COMMAND_VALUE,
			DEF_LOGOFF_SCREEN1_COMMAND_ACTION_KEY,
			DEF_LOGOFF_SCREEN2_ROW_NUMBER,
			DEF_LOGOFF_SCREEN2_ERROR_ROW_NUMBER,
			DEF_LOGOFF_SCREEN2_UNIQUE_STRING,
			DEF_LOGOFF_SCREEN2_SUBMIT_KEY,
			DEF_LOGOFF_SCREEN2_MAX_SCREEN,
			DEF_CHGPWD_SCREEN1_ROW_NUMBER,
			DEF_CHGPWD_SCREEN1_ERROR_ROW_NUMBER,
			DEF_CHGPWD_SCREEN1_UNIQUE_STRING,
			DEF_CHGPWD_SCREEN1_SUBMIT_KEY,
			DEF_CHGPWD_SCREEN1_MAX_SCREEN,
			DEF_CHGPWD_SCREEN1_COMMAND_POSITION,
			DEF_CHGPWD_SCREEN1_COMMAND_VALUE,
			DEF_CHGPWD_SCREEN1_COMMAND_ACTION_KEY,
			DEF_CHGPWD_SCREEN2_ROW_NUMBER,
			DEF_CHGPWD_SCREEN2_ERROR_ROW_NUMBER,
			DEF_CHGPWD_SCREEN2_UNIQUE_STRING,
			DEF_CHGPWD_SCREEN2_SUBMIT_KEY,
			DEF_CHGPWD_SCREEN2_MAX_SCREEN,
			DEF_CHGPWD_SCREEN2_COMMAND_POSITION,
			DEF_CHGPWD_SCREEN2_COMMAND_VALUE,
			DEF_CHGPWD_SCREEN2_COMMAND_ACTION_KEY,
			DEF_CHGPWD_SCREEN3_ROW_NUMBER,
			DEF_CHGPWD_SCREEN3_ERROR_ROW_NUMBER,
			DEF_CHGPWD_SCREEN3_UNIQUE_STRING,
			DEF_CHGPWD_SCREEN3_SUBMIT_KEY,
			DEF_CHGPWD_SCREEN3_MAX_SCREEN,
			DEF_CHGPWD_SCREEN3_COMMAND_POSITION,
			DEF_CHGPWD_SCREEN3_COMMAND_VALUE,
			DEF_CHGPWD_SCREEN3_COMMAND_ACTION_KEY,
			DEF_CHGPWD_SCREEN4_ROW_NUMBER,
			DEF_CHGPWD_SCREEN4_ERROR_ROW_NUMBER,
			DEF_CHGPWD_SCREEN4_UNIQUE_STRING,
			DEF_CHGPWD_SCREEN4_SUBMIT_KEY,
			DEF_CHGPWD_SCREEN4_MAX_SCREEN,
			DEF_CHGPWD_SCREEN4_OLD_PASSWORD_POSITION,
			DEF_CHGPWD_SCREEN4_OLD_PASSWORD_VALUE,
			DEF_CHGPWD_SCREEN4_OLD_PASSWORD_ACTION_KEY,
			DEF_CHGPWD_SCREEN4_NEW_PASSWORD_POSITION,
			DEF_CHGPWD_SCREEN4_NEW_PASSWORD_VALUE,
			DEF_CHGPWD_SCREEN4_NEW_PASSWORD_ACTION_KEY,
			DEF_CHGPWD_SCREEN4_CONFIRM_PASSWORD_POSITION,
			DEF_CHGPWD_SCREEN4_CONFIRM_PASSWORD_VALUE,
			DEF_CHGPWD_SCREEN4_CONFIRM_PASSWORD_ACTION_KEY,
			DEF_CHGPWD_SUCCESS_SCREEN1_ROW_NUMBER,
			DEF_CHGPWD_SUCCESS_SCREEN1_ERROR_ROW_NUMBER,
			DEF_CHGPWD_SUCCESS_SCREEN1_UNIQUE_STRING,
			DEF_CHGPWD_SUCCESS_SCREEN1_SUBMIT_KEY,
			DEF_CHGPWD_SUCCESS_SCREEN1_MAX_SCREEN,
			DEF_PSM_LOGIN_ID_HEADER,
			DEF_PSM_LOGIN_PWD_HEADER,
			DEF_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER,
			DEF_UCM_CLIENT_LOGIN_USERNAME_ROW,
			DEF_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY,
			DEF_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER,
			DEF_UCM_CLIENT_LOGIN_PASSWORD_ROW,
			DEF_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY,
			DEF_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER,
			DEF_UCM_CLIENT_LOGIN_SUCCESS_ROW,
			DEF_UCM_CLIENT_LOGOUT_IDENTIFIER,
			DEF_UCM_CLIENT_LOGOUT_ROW,
			DEF_VERIFY_LOGIN_SCREEN,
			DEF_CHANGE_PASSWORD_SCREEN};
	
	/**
	 * Built from the array above, so it must stay declared after it; static fields initialize in
	 * textual order.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
	.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/**
	 * Lists the values offered for the type attribute.
	 */
	private enum connector {
		AS400;

		/**
		 * Copies each constant's name and sorts them. With the single constant the result is
		 * {"AS400"}.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];
			int i = 0;

			for (connector constant : values()) {
				names[i++] = constant.name();
			}

			Arrays.sort(names);
			return names;
		}
	}
	

	/**
	 * Returns the privileged-reset credential attribute, falling back to its default when unset.
	 */
	public String getPrivilegedCredential() {
		return baseObj.getAttributeStringValueWithDefault(DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL
				.getName());
	}

	/**
	 * Returns 0 for every instance; nothing in this class varies it.
	 */
	public int getUpdatePasswordMode() {
		return 0;
	}

	/**
	 * Must run before any other call. The timeout is scaled from seconds to milliseconds, for
	 * example 15 to 15000, and getProperties then builds serverProp and screenProp from baseObj.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.baseObj = baseObj;
		generalTimeout = baseObj.getAttributeIntegerValueWithDefault(
				DEF_TIMEOUT.getName()) * 1000;
		getProperties();
	}

	/**
	 * Returns the shared static map, not a copy.
	 */
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Runs the full login and logoff cycle with the configured test user and password. Any
	 * failure, including one already wrapped by doLogin, is re-wrapped in a
	 * CredVerificationException with a "Test connection fails" prefix. The finally block
	 * disconnects the session field again after doLogin's own disconnect.
	 */
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Test connection");
		try {
			doLogin(
					baseObj.getAttributeStringValue(DEF_TEST_CONNECTION_USER
							.getName()),
					baseObj
							.getAttributeStringValue(DEF_TEST_CONNECTION_PASSWORD
									.getName()));
			logger.info("Test connection succeed");
		} catch (Exception e) {
			logger.error("Test connection fails. Message : "
					+ e.getLocalizedMessage());
			throw new UCMException.CredVerificationException(
					"Test connection fails. Message : "
							+ e.getLocalizedMessage(), e);
		} finally {
			disconnect(session);
			ml.exit();
		}
	}

	/**
	 * Extracts clear-text values and delegates to the string overload. A missing old or new
	 * password becomes null, which makes Properties.setProperty in that overload throw
	 * NullPointerException before any connection.
	 */
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Change password", credential.getId());
		String userName = credential.getTargetResourceUserId();
		String oldPwd = credential.getPassword() == null ? null : credential
				.getPassword().getClearValue();
		String newPwd = newPassword == null ? null : newPassword
				.getClearValue();
		try {
			changePassword(userName, oldPwd, newPwd);
		} finally {
			ml.exit();
		}
	}

	/**
	 * Same cycle as testConnection but with the credential's own user id and password. Logoff
	 * problems are only logged inside doLogin, so success here means the logon and post-logon
	 * screens matched.
	 */
	public void verifyLogin(IUCMCredential currentCredential) {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Verify login", currentCredential.getId());
		try {
			doLogin(
					currentCredential.getTargetResourceUserId(),
					currentCredential.getPassword() == null ? null
							: currentCredential.getPassword().getClearValue());
			logger.info("Verify login succeed");
		} catch (Exception e) {
			logger.error("Verify login fails. Message : "
					+ e.getLocalizedMessage());
			throw new UCMException.CredVerificationException(
					"Verify login fails. Message : "
							+ e.getLocalizedMessage(), e);
		} finally {
			disconnect(session);
			ml.exit();
		}
	}

	/**
	 * Types text at pos, or at the current cursor when pos is null. Unlike sendAndWait, it does
	 * not wait for the host afterwards, so several fields can be typed before one submit.
	 */
	private void sendString(String text, iOhioPosition pos) throws Exception {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Send string");
		if (pos != null) {
			checkPosition(screen, pos);
		}
		// Disconnects before throwing so the session is not left open.
		if (text == null) {
			logger.error("Text or command cannot be null");
			disconnect(session);
			ml.exit();
			throw new UCMException("Text or command cannot be null");
		}
		// Keeps password text out of the info log. The flag is cleared here so only this one send
		// is masked.
		if (!isPassword) {
			//print sending message if there is no password
			logger.info("Sending "+text);
		} else {
			//print something if it's password
			logger.info("Sending password");
			isPassword = false;
		}
		// Throws if the keyboard is still locked after about five seconds, so keys are never sent
		// into a locked screen.
		keyboardLockChecking();
		screen.sendKeys(text, pos);
		logger.info("SEND STRING - IN METHOD");
		// Dumps the screen through debug(), which logs only when debug is on and masks rows that
		// mention a password.
		printDebug(screen, false, tmpRow, tmpUnique);
		ml.exit();
	}

	/**
	 * Sends a submit key and then blocks on signal for up to timeout ms. The wait ends early only
	 * if something notifies signal, otherwise it lasts the full timeout.
	 */
	private void sendAndWait(OhioScreen screen, String text, iOhioPosition pos,
			long timeout) throws Exception {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Send and wait");
		if (pos != null) {
			checkPosition(screen, pos);
		}
		
		if (!isPassword) {
			//print sending message if there is no password
			logger.info("Sending "+text);
		} else {
			//print something if it's password
			logger.info("Sending password");
			isPassword = false;
		}
		
		// If the screen is still blank after trimming, no key is sent, but the method still waits
		// so the host has time to paint the screen.
		if (screen.getString().trim().length() != 0) {
			keyboardLockChecking();
			screen.sendKeys(text, pos);
			// wait() needs the monitor held, hence the synchronized block on the same object
			// passed to the listener.
			synchronized (signal) {
				signal.wait(timeout);
			}
		} else {
			logger.info("Screen is empty. Skip sending key");
			synchronized (signal) {
				signal.wait(timeout);
			}
		}
		logger.info("SEND AND WAIT - IN METHOD");
		printDebug(screen, false, tmpRow, tmpUnique);
		ml.exit();
	}

	/**
	 * Polls the lock state once a second, at most five times. A keyboard still locked after the
	 * fifth check makes the method throw, so the worst-case delay is about five seconds.
	 */
	private void keyboardLockChecking() throws Exception {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Keyboard lock checking");
		logger.info("Keyboard locked is " + screen.isKeyboardLocked());
		int i = 0;
		// Example: locked for 2.5 s, so checks happen at 0, 1, 2 and 3 s, and the loop ends with i
		// = 3.
		while (screen.isKeyboardLocked() && i < 5) {
			Thread.sleep(1000);
			i++;
			logger.info("Keyboard locked is " + screen.isKeyboardLocked());
		}

		if (screen.isKeyboardLocked()) {
			ml.exit();
			throw new UCMException(
					"Failed to send keys. Keyboard cannot be unlocked. Please Re-try the process");
		}
		ml.exit();
	}

	/**
	 * Returns true when at least one configured row/string pair is found on the current screen.
	 * For example, rowNumber "1|1" and uniqueString "Sign-on Information|GUEST menu" make two
	 * pairs, both searched from row 1, and the first hit stops the search. An invalid row
	 * disconnects and throws rather than returning false.
	 */
	private boolean searchString(OhioScreen screen, Properties screenInfo,
			String screenPrefix) throws Exception {

		StringTokenizer stRowNumbers = new StringTokenizer(screenInfo
				.getProperty(screenPrefix + ROW_NUMBER), "|");
		StringTokenizer stUniqueStrings = new StringTokenizer(screenInfo
				.getProperty(screenPrefix + UNIQUE_STRING), "|");
		// The array size comes from the row tokens, so a uniqueString with fewer '|' parts makes
		// nextToken throw NoSuchElementException, and extra strings are ignored.
		int rowNumbers[] = new int[stRowNumbers.countTokens()];
		String uniqueStrings[] = new String[rowNumbers.length];
		boolean isMatched = false;
		int i = 0;
		while (stRowNumbers.hasMoreElements()) {
			rowNumbers[i] = Integer.parseInt(stRowNumbers.nextToken());
			uniqueStrings[i] = stUniqueStrings.nextToken();
			i++;
		}
		for (int j = 0; j < rowNumbers.length; j++) {
			// Rows must lie from 1 up to the screen's row count; a 24-row screen accepts 1 through
			// 24.
			if (rowNumbers[j] < 1 || rowNumbers[j] > screen.getRows()) {
				logger.error("Row number: " + rowNumbers[j]
						+ " is invalid. Row number has to be greater than 0 and lower than "
						+ screen.getRows());
				disconnect(session);
				throw new Exception("Row number: " + rowNumbers[j]
						+ " is invalid. Row number has to be greater than 0 and lower than "
						+ screen.getRows());
			}
			// The search starts at column 1 of the configured row and passes the string's own
			// length.
			iOhioPosition foundPos = screen.findString(uniqueStrings[j],
					new iOhioPosition(rowNumbers[j], 1),
					uniqueStrings[j].length(), 0, true);
			// Dumps the whole screen text. debug() masks it completely if any part mentions a
			// password.
			debug("line#" + j + ":" + screen.getString());
			if (foundPos != null) {
				isMatched = true;
				debug("Response: " + uniqueStrings[j] + " is found at ("
						+ foundPos.getRow() + "," + foundPos.getColumn() + ")");
				break;
			} else {
				debug("Response: " + uniqueStrings[j] + " not found");
			}
		}
		return isMatched;
	}

	/**
	 * Checks that a field position lies within the screen, rows from 1 to getRows() and columns
	 * from 1 to getColumns(). A position outside that range closes the session before throwing.
	 */
	private void checkPosition(OhioScreen screen, iOhioPosition pos)
			throws Exception {
		if (pos.getRow() < 1 || pos.getRow() > screen.getRows()) {
			logger.error("Coordinate provided is invalid. Row number has to be greater than 0 and lower than "
					+ screen.getRows());
			disconnect(session);
			throw new Exception(
					"Coordinate provided is invalid. Row number has to be greater than 0 and lower than "
							+ screen.getRows());
		} else {
			if (pos.getColumn() < 1 || pos.getColumn() > screen.getColumns()) {
				logger.error("Coordinate provided is invalid. Column number has to be greater than 0 and lower than "
						+ screen.getRows());
				disconnect(session);
				throw new Exception(
						"Coordinate provided is invalid. Column number has to be greater than 0 and lower than "
								+ screen.getRows());
			}
		}
	}

	/**
	 * Opens a new session from serverProp and stores it in the session field, replacing any
	 * earlier one. The listener is attached to the session, its OIA and its screen before
	 * connect() so it is in place when the connection starts.
	 */
	private void connect(OhioManager sessionManager, Properties serverProp,
			TN5250Listener listener) throws Exception {
		MethodLogger ml = MethodLogger.enter(logger,
				"AS400Connector: Connect");
	
		logger.info("Open session");
		// Both id arguments are built from the current time in milliseconds.
		session = (iOhioSession) sessionManager
				.openSession(serverProp, String.valueOf(System
						.currentTimeMillis()), String.valueOf(System
						.currentTimeMillis()));
		session.addSessionListener(listener);
		OhioOIA oia = (OhioOIA) session.getScreen().getOIA()
				.getVendorObject();

		oia.addOIAListener(listener);
		session.getScreen().addScreenListener(listener);
		logger.info("Establish connection");
		session.connect();
		logger.info("Eonnection established");
		ml.exit();
	}

	/**
	 * Tolerates a null session, which happens when openSession failed before the field was
	 * assigned.
	 */
	private void disconnect(iOhioSession session) {
		if (session != null) {
			session.disconnect();
		}
		logger.info("session disconnected");
	}

	/**
	 * Logs a header, then the screen one row per line. Row i is the substring from (i-1)*columns
	 * to i*columns, so on an 80-column screen row 2 is characters 80 to 159.
	 */
	private void printDebug(OhioScreen screen, boolean isMatched,
			String rowNumber, String uniqueString) {
		String matched = isMatched ? "Matched" : "Not Matched";
		debug(matched + ". RowNumber: " + rowNumber + ". String: "
				+ uniqueString);
		String screenDump = screen.getString();
		debug("=======================================");
		for (int i = 1; i <= screen.getRows(); i++) {
			// Pads single-digit rows so they line up: row 5 prints as "05" and row 12 as "12".
			String row = (i < 10) ? "0" + i : "" + i;
			debug("Row " + row
					+ " : " + screenDump.substring((i - 1) * screen.getColumns(),
							i * screen.getColumns()));
		}
		debug("=======================================");
	}
	
	/**
	 * Uses the same flat-string slicing as printDebug. On an 80-column screen, row 24 is
	 * characters 1840 to 1919.
	 */
	private String readRow(OhioScreen screen, int rowNumber){
		String screenDump = screen.getString();
		return screenDump.substring((rowNumber - 1) * screen.getColumns(),
				rowNumber * screen.getColumns());
	}
	
	/**
	 * Builds the exception text for a screen whose unique strings were not found. It names the
	 * expected strings, appends each configured row's current text and, if an error row is set,
	 * that row as a possible error message.
	 */
	private String prepareErrorMessage(OhioScreen screen, Properties screenInfo,
			String screenPrefix) {
		String sErrorRowNumber = screenInfo
				.getProperty(screenPrefix + ERROR_ROW_NUMBER);
		int errorRowNumber = -1;
		String errorRowMessage = "";
		// A missing or blank errorRowNumber becomes -1, which skips reading an error row.
		if (sErrorRowNumber != null && sErrorRowNumber.length() != 0) {
			errorRowNumber = Integer.parseInt(sErrorRowNumber);
		} else {
			errorRowNumber = -1;
		}
		if (errorRowNumber >= 0) {
			errorRowMessage = readRow(screen, errorRowNumber);
		}

		StringTokenizer stRowNumbers = new StringTokenizer(screenInfo
				.getProperty(screenPrefix + ROW_NUMBER), "|");
		StringTokenizer stUniqueStrings = new StringTokenizer(screenInfo
				.getProperty(screenPrefix + UNIQUE_STRING), "|");
		int rowNumbers[] = new int[stRowNumbers.countTokens()];
		String uniqueStrings[] = new String[rowNumbers.length];
		int i = 0;
		while (stRowNumbers.hasMoreElements()) {
			rowNumbers[i] = Integer.parseInt(stRowNumbers.nextToken());
			uniqueStrings[i] = stUniqueStrings.nextToken();
			i++;
		}
		String errorMessage = "Unique String for : "
				+ screenPrefix
				+ ", value: "
				+ screenInfo
						.getProperty(screenPrefix + UNIQUE_STRING)
				+ " is not found";
		
		// Lists every configured row's current text on separate lines, for example "Row 1 : ..."
		// then "Row 24 : ...". It needs at least one row number, since rowNumbers[0] is read
		// unconditionally.
		String rowMessage = "Row "+rowNumbers[0]+" : "+readRow(screen, rowNumbers[0]);
		for( int j = 1; j < rowNumbers.length; j++){
			rowMessage = rowMessage+"\n";
			rowMessage = rowMessage+"Row "+rowNumbers[j]+" : "+readRow(screen, rowNumbers[j]);
		}
		errorMessage = errorMessage
				+ ".\nRow message returned by server: \n" + rowMessage ;

		if (errorRowMessage != null && errorRowMessage.length() > 0) {
			errorMessage = errorMessage + ".\nPossible error message: "
					+ errorRowMessage;
		}
		return errorMessage;
	}
	
	/**
	 * Walks every screen named in "<screenType>.screenList", in order. Each regular screen must
	 * match its unique string, then gets its fields typed and its submit key sent. An intermediate
	 * screen is submitted repeatedly until it matches. Any mismatch or bad setting disconnects and
	 * throws; reaching the end returns true.
	 */
	private boolean processScreen(OhioScreen screen, iOhioSession session,
			String screenType, Properties screenInfo, Properties fieldReplacementValue, boolean debug) throws Exception {
		MethodLogger ml = MethodLogger.enter(logger, "AS400Connector: Process screen");
		logger.info("Screen type : " + screenType);
		String currentScreenList = screenInfo
			.getProperty(screenType + SCREEN_LIST);
		logger.info("1Processing "+screenType+" screens. Screen list: "+currentScreenList);
		// Screen names are comma-separated, for example "screen1,INTERMEDIATE_WITH_SUBMIT_KEY".
		StringTokenizer st = new StringTokenizer(currentScreenList, ",");

		while (st.hasMoreTokens()) {
			String screenName = st.nextToken();
			String screenPrefix = screenType + "." + screenName;
			logger.info("2Processing "+screenPrefix);

			String unique = screenInfo.getProperty(screenPrefix + UNIQUE_STRING);
			// A screen with no uniqueString is skipped entirely, including its fields and submit
			// key.
			if (unique == null || unique.length() <= 0
					|| unique.equals("")) {
				logger.info("SKIP SCREEN : " + screenPrefix);
				continue;
			}
			
			// Every screen uses the instance-wide timeout.
			int timeout = generalTimeout;

			// The search runs before each submit, so if the expected screen is already showing no
			// key is sent.
			if("INTERMEDIATE_WITH_SUBMIT_KEY".equalsIgnoreCase(screenName)) {

				int intermediateScreenCounter = 0;
				// Throws when maxScreen is missing or not numeric.
				int maxLoop = getIntPropertyValue(screenInfo, screenPrefix + MAX_LOOP);
				intermediateScreenCounter = 0;
				// With maxScreen 10, the loop searches and submits at most ten times. A match ends
				// the loop before the counter reaches maxLoop.
				while (intermediateScreenCounter < maxLoop) {
					boolean isMatched = searchString(screen, screenInfo, screenPrefix);

					if (!isMatched) {
						logger.info("3Intermediate Blank Screen with submit key");
						if(debug) {
							printDebug(screen, false, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING));
						}
						String submitKey = screenInfo.getProperty(screenPrefix + SUBMIT_KEY);
						// A blank submitKey means [enter].
						if (submitKey == null || submitKey.length() == 0)
							submitKey = "[enter]";
						logger.info("SEND AND WAIT - INTERMEDIATE_WITH_SUBMIT_KEY");
						printDebug(screen, false, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING));
						tmpRow = screenInfo.getProperty(screenPrefix + ROW_NUMBER);
						tmpUnique = screenInfo.getProperty(screenPrefix + UNIQUE_STRING);
						sendAndWait(screen, submitKey, null, timeout);
						intermediateScreenCounter++;
					} else {
						if (debug) {
							printDebug(screen, true, screenInfo
									.getProperty(screenPrefix + ROW_NUMBER),
									screenInfo
											.getProperty(screenPrefix + UNIQUE_STRING));
						}
						break;
					}
				}
				// Only reached with the counter at maxLoop when no search succeeded, so the
				// session is closed and the built error message thrown.
				if (intermediateScreenCounter >= maxLoop) {
					if (debug) {
						printDebug(screen, false, screenInfo
								.getProperty(screenPrefix + ROW_NUMBER),
								screenInfo
										.getProperty(screenPrefix + UNIQUE_STRING));
					}
					disconnect(session);
					logger.error("Preparing error message. Message : "+prepareErrorMessage(screen, screenInfo, screenPrefix));
					throw new Exception(prepareErrorMessage(screen, screenInfo, screenPrefix));
				}
			} else {
				logger.info("4Processing "+screenPrefix);
				// A regular screen must already show its string. There is no retry, so
				// sendAndWait's wait before this point must be long enough for the screen to
				// arrive.
				boolean isMatched = searchString(screen, screenInfo,
						screenPrefix);
				if (!isMatched) {
					if (debug) {
						printDebug(screen, isMatched, screenInfo
								.getProperty(screenPrefix + ROW_NUMBER),
								screenInfo
										.getProperty(screenPrefix + UNIQUE_STRING));
					}
					disconnect(session);
					logger.error("Preparing error message. Message : "+prepareErrorMessage(screen, screenInfo, screenPrefix));
					throw new Exception(
							prepareErrorMessage(screen, screenInfo,
									screenPrefix));
				}
				// Fields are typed in fieldList order, for example
				// "PASSWORD,NEW_PASSWORD,CONFIRM_PASSWORD". Each listed field needs a ".value"
				// entry, because a null value fails at indexOf.
				if (screenInfo.getProperty(screenPrefix + FIELD_LIST) != null
						&& screenInfo.getProperty(screenPrefix + FIELD_LIST)
								.length() > 0) {
					StringTokenizer st2 = new StringTokenizer(screenInfo
							.getProperty(screenPrefix + FIELD_LIST), ",");

					if (debug) {
						printDebug(screen, true, screenInfo
								.getProperty(screenPrefix + ROW_NUMBER),
								screenInfo
										.getProperty(screenPrefix + UNIQUE_STRING));
					}
					
					while (st2.hasMoreTokens()) {
						String fieldName = st2.nextToken();
						logger.info("Processing field: "+fieldName);
						String fieldValue = screenInfo
								.getProperty(screenPrefix + "." + fieldName
										+ ".value");
						// Any '$' in a value must belong to a known macro, or the session is
						// closed with an error. For example, "$oldPassword" becomes the stored old
						// password, and both the pattern and the replacement are quoted for
						// replaceAll.
						if (fieldValue.indexOf("$") != -1) {
							if (fieldValue.indexOf(MACRO_USERNAME) != -1) {
								fieldValue = fieldValue.replaceFirst(
										Matcher.quoteReplacement(MACRO_USERNAME),
										fieldReplacementValue
												.getProperty(MACRO_USERNAME));
							} else if (fieldValue.indexOf(MACRO_OLD_PASSWORD) != -1) {
								fieldValue = fieldValue.replaceAll(
										Matcher
												.quoteReplacement(MACRO_OLD_PASSWORD),
										Matcher.quoteReplacement(fieldReplacementValue
												.getProperty(MACRO_OLD_PASSWORD)));
								// Marks the next send as a password so its text is not logged.
								isPassword = true;
							} else if (fieldValue.indexOf(MACRO_NEW_PASSWORD) != -1) {
								fieldValue = fieldValue.replaceAll(
										Matcher
												.quoteReplacement(MACRO_NEW_PASSWORD),
										Matcher.quoteReplacement(fieldReplacementValue
												.getProperty(MACRO_NEW_PASSWORD)));
								isPassword = true;
							} else {
								logger.error("The macro value specified in "
										+ fieldValue + " is not supported");
								disconnect(session);
								throw new Exception(
										"The macro value specified in "
												+ fieldValue
												+ " is not supported");
							}
						}

						String sFieldPos = screenInfo.getProperty(screenPrefix
								+ "." + fieldName + ".position");
						iOhioPosition fieldPos = null;

						// Only a value with exactly two comma-separated parts, such as "4,22",
						// gives a position. Empty or malformed values leave it null, so the text
						// goes to the cursor.
						if (sFieldPos != null && sFieldPos.length() > 0) {
							StringTokenizer position = new StringTokenizer(
									sFieldPos, ",");
							if (position.countTokens() == 2) {
								fieldPos = new iOhioPosition(
										(Integer.parseInt(position.nextToken())),
										(Integer.parseInt(position.nextToken())));
							}
						}
						logger.info("SEND STRING - BEFORE ACTION KEY");
						printDebug(screen, false, screenInfo
								.getProperty(screenPrefix + ROW_NUMBER),
								screenInfo
										.getProperty(screenPrefix + UNIQUE_STRING));
						tmpRow = screenInfo.getProperty(screenPrefix + ROW_NUMBER);
						tmpUnique = screenInfo.getProperty(screenPrefix + UNIQUE_STRING);
						sendString(fieldValue, fieldPos);

						String actionKey = screenInfo.getProperty(screenPrefix
								+ "." + fieldName + ACTION_KEY);

						// Whatever the configured action key says, a non-empty value sends "[tab]"
						// after the field.
						if (actionKey != null && actionKey.length() > 0) {
							logger.info("SEND STRING - IN ACTION KEY");
							printDebug(screen, false, screenInfo
									.getProperty(screenPrefix + ROW_NUMBER),
									screenInfo
											.getProperty(screenPrefix + UNIQUE_STRING));
							tmpRow = screenInfo.getProperty(screenPrefix + ROW_NUMBER);
							tmpUnique = screenInfo.getProperty(screenPrefix + UNIQUE_STRING);
							sendString("[tab]", null);
						}
					}
				}

				// Every regular screen ends with a submit, [enter] when none is configured,
				// followed by the timed wait.
				String submitKey = screenInfo.getProperty(screenPrefix+SUBMIT_KEY);
				if (submitKey == null || submitKey.length() == 0)
					submitKey = "[enter]";
				logger.info("SEND AND WAIT - NON INTERMEDIATE_WITH_SUBMIT_KEY");
				printDebug(screen, false, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING));
				tmpRow = screenInfo.getProperty(screenPrefix + ROW_NUMBER);
				tmpUnique = screenInfo.getProperty(screenPrefix + UNIQUE_STRING);
				sendAndWait(screen, submitKey, null, timeout);
			}
		}
		ml.exit();
		// Returns true whenever it does not throw, so callers rely on the exceptions, not the
		// result.
		return true;
	}
	
	/**
	 * Converts a screen setting to int. A missing key (parseInt(null)) or text such as "ten"
	 * raises NumberFormatException, which is wrapped with the key name.
	 */
	private static int getIntPropertyValue(Properties prop, String attrName)
			throws Exception {
		try {
			return Integer.parseInt(prop.getProperty(attrName));
		} catch (NumberFormatException nfe) {
			logger.error(attrName + " has to be numeric. Current configuration: "
					+ prop.getProperty(attrName));
			throw new Exception(attrName + " has to be numeric. Current configuration: "
					+ prop.getProperty(attrName), nfe);
		}
	}

	/**
	 * Fills serverProp for the session and loads both screen texts into screenProp. It runs only
	 * from initialize, so changes to the attributes take effect on the next initialize.
	 */
	private void getProperties() {
		serverProp.setProperty("OS_OHIO_SESSION_HOST", baseObj.getAttributeStringValue(DEF_HOST.getName()));
		serverProp.setProperty("OS_OHIO_SESSION_HOST_PORT", baseObj.getAttributeStringValueWithDefault(DEF_PORT.getName()));
		// The host type is set to the fixed value "2".
		serverProp.setProperty("OS_OHIO_SESSION_HOST_TYPE",
				"2");
		// isDebug is read before the load so the debug call in the catch below can log.
		isDebug = baseObj.getAttributeBooleanValueWithDefault(DEF_DEBUG.getName());

		// The newline after each text keeps the last line of the first text from running into the
		// first line of the second. In Properties.load, a key repeated later overrides the earlier
		// value.
		String textProperties = baseObj.getAttributeStringValueWithDefault(ATTR_VERIFY_LOGIN_SCREEN)+"\n";
		textProperties += baseObj.getAttributeStringValueWithDefault(ATTR_CHANGE_PASSWORD_SCREEN)+"\n";
		try {
			// Parsed as UTF-8. A failure is logged only through debug(), leaving screenProp with
			// whatever was loaded.
			screenProp.load(new ByteArrayInputStream(textProperties.getBytes("UTF-8")));
		} catch (Exception e) {
			debug(e.getMessage());
		}
	}

	/**
	 * Connects, walks Logon then LogonSuccess, then logs off. A connection or screen failure
	 * disconnects and throws CredVerificationException. A failed logoff only logs a warning, since
	 * the login itself was already proven, and the finally block disconnects.
	 */
	private void doLogin(String userName, String password) throws Exception {
		MethodLogger ml = MethodLogger.enter(logger, "AS400Connector: Login");
		logger.info("Login as "+userName);
		Properties fieldReplacementValues = new Properties();
		// Properties rejects null values, so a null user name or password throws
		// NullPointerException here before any connection.
		fieldReplacementValues.setProperty(MACRO_USERNAME, userName);
		fieldReplacementValues.setProperty(MACRO_OLD_PASSWORD, password);
		try {
			logger.info("Start connection");
			connect(sessionManager, serverProp, listener);
			logger.info("Connection succeed");
		} catch(Exception e){
			logger.error("Connection failed. Message: Please check the hostname, port");
			disconnect(session);
			ml.exit();
			throw new UCMException.CredVerificationException("Connection failed. Message: Please check the hostname, port");
		}
		try {
			// The vendor screen must be taken from the new session before processScreen runs,
			// because the send helpers read the screen field.
			screen = (OhioScreen) session.getScreen().getVendorObject();
			listener.setScreen(screen);
			listener.setDebug(false);
			logger.info("Login proccess. Screen type : "+LOGON);
			processScreen(screen, session, LOGON,
					screenProp, fieldReplacementValues, false);
			logger.info("Login succesful. Screen type : "+LOGON_SUCCESS);
			processScreen(screen, session, LOGON_SUCCESS,
					screenProp, fieldReplacementValues, false);
			debug("Login successful");
		} catch (Exception e) {
			logger.error("Login failed. Message: "+e.getLocalizedMessage());
			disconnect(session);
			ml.exit();
			throw new UCMException.CredVerificationException("Login failed. Message: "+e.getLocalizedMessage(),e);
		} 

		try {
			logger.info("Logoff process. Screen type : "+LOGOFF);
			processScreen(screen, session, LOGOFF,
					screenProp, fieldReplacementValues, false);
			debug("Logoff successful");
		} catch (Exception e) {
			logger.warn("Logoff failed. Message : "+e.getLocalizedMessage());
			// The finally block still disconnects and exits the method logger after this return.
			return;
		} finally {
			disconnect(session);
			ml.exit();
		}
	}

	/**
	 * Logs only when debug is enabled. Any line matching the regex becomes "PRIVATE PAGE CONTENTS"
	 * so screens showing passwords are not written out.
	 */
	private void debug(String log) {
		if (isDebug) {
			// The class [P|p] matches 'P', '|' or 'p', so "Password" and "password" both trigger
			// masking.
			if (log.matches(".*[P|p]assword.*")) {
				log = "PRIVATE PAGE CONTENTS";
			}
			logger.debug(log);
		}
	}

	/**
	 * Same connect-walk-logoff pattern as doLogin, with the change screens added between logon and
	 * logoff. A connection failure throws CredVerificationException, a screen failure throws
	 * CredChangePwdException. A failed logoff only warns, because the password has already been
	 * changed by then. Null arguments throw NullPointerException from setProperty before
	 * connecting.
	 */
	public void changePassword(String userId, String oldPassword,
			String newPassword) {
		Properties fieldReplacementValues = new Properties();
		fieldReplacementValues.setProperty(MACRO_USERNAME, userId);
		fieldReplacementValues.setProperty(MACRO_OLD_PASSWORD, oldPassword);
		fieldReplacementValues.setProperty(MACRO_NEW_PASSWORD, newPassword);
		logger.info("Change password for user : "+userId);

		try {
			logger.info("Start connection");
			connect(sessionManager, serverProp, listener);
			logger.info("Connection succeed");
		} catch(Exception e){
			logger.error("Connection failed. Message: Please check the hostname, port");
			disconnect(session);
			throw new UCMException.CredVerificationException("Connection failed. Message: Please check the hostname, port");
		}
		
		try {
			// Must follow connect, since processScreen and the send helpers use the screen field.
			screen = (OhioScreen) session.getScreen().getVendorObject();
			listener.setScreen(screen);
			listener.setDebug(false);
			logger.info("Send : "+CHANGE_PASSWORD_LOGIN);
			processScreen(screen, session, CHANGE_PASSWORD_LOGIN,
					screenProp, fieldReplacementValues, false);
			logger.info("Send : "+CHANGE_PASSWORD_LOGIN_SUCCESS);
			processScreen(screen, session, CHANGE_PASSWORD_LOGIN_SUCCESS,
					screenProp, fieldReplacementValues, false);
			debug("Change password login successful");
			logger.info("Processing : "+CHANGE_PASSWORD);
			// Runs only after both login screen types passed, so the password screens are reached
			// from a confirmed session.
			processScreen(screen, session, CHANGE_PASSWORD,
					screenProp, fieldReplacementValues, false);
			logger.info("Processing : "+CHANGE_PASSWORD_SUCCESFUL);
			processScreen(screen, session, CHANGE_PASSWORD_SUCCESFUL,
					screenProp, fieldReplacementValues, false);
			debug("Change password successful");
		} catch (Exception e) {
			logger.error("Change password fails. Message : "+e.getLocalizedMessage());
			// Closes the session before throwing so a failed change does not leave the terminal
			// connected.
			disconnect(session);
			throw new UCMException.CredChangePwdException(
					"Change password fails. Message : " + e.getLocalizedMessage(), e);
		}
		
		try {
			logger.info("Processing : "+CHANGE_PASSWORD_LOGOFF);
			processScreen(screen, session, CHANGE_PASSWORD_LOGOFF,
					screenProp, fieldReplacementValues, false);
			debug("Logoff successful");
		} catch (Exception e) {
			logger.warn("Logoff failed. Message : "+e.getLocalizedMessage());
			return;
		} finally {
			// Runs after a successful logoff and after a failed one, so the session is always
			// closed at the end.
			disconnect(session);
		}
	}

	/**
	 * Delegates straight to changePassword, so a test performs a real password change on the host.
	 */
	public void testChangePassword(String userId, String oldPassword,
			String newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "AS400Connector: Test change password", userId);
		changePassword(userId, oldPassword, newPassword);
		ml.exit();
	}
}
