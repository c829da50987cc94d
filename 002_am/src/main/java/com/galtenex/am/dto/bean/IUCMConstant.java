/*
 * Collects the fixed vocabulary of the credential-management code: string keys for parameters,
 * configuration attributes, event, audit and launcher JSON fields; numeric codes; default
 * screen-navigation texts and password-update script templates; and nested enums for workflow
 * states and actions, protocols and handler classes. Every field is implicitly public, static and
 * final, so implementing classes see each one by its simple name.
 * SsoProtocol.getSsoProtocolsByHandlerClass asks TargetResource's short-name tests which kind of
 * handler it has and returns a freshly built, code-sorted list. Lookup enums fill static maps from
 * values() at class initialization, so no call order is needed.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is UCM constant interface
 */
public interface IUCMConstant {
	/**
	 * Keys from here to the gateway constants are dotted texts naming an object and its field,
	 * such as targetResource.uuid for the uuid of a target resource; only the text is defined
	 * here, so renaming a value changes the key every reader and writer must use.
	 */
	public static final String PARAM_TARGET_RESOURCE_UUID = "targetResource.uuid";

	/**
	 * The store id is addressed one level below the target resource, as targetResource.store.id,
	 * while the safe and credential keys that follow take only two segments.
	 */
	public static final String PARAM_TARGET_RESOURCE_STORE_ID = "targetResource.store.id";

	public static final String PARAM_SAFE_UUID = "safe.uuid";

	public static final String PARAM_CREDENTIAL_UUID = "credential.uuid";

	public static final String PARAM_CREDENTIAL_ID = "credential.id";
	
	/**
	 * Reaches the parent's uuid through a third dotted segment, credential.parent.uuid, one level
	 * deeper than credential.uuid; the two keys are unrelated strings, and neither is derived from
	 * the other.
	 */
	public static final String PARAM_CREDENTIAL_PARENT_UUID = "credential.parent.uuid";

	/**
	 * request.uuid and requestor.uuid differ only by the letters or, so they name two separate
	 * entries.
	 */
	public static final String PARAM_REQUEST_UUID = "request.uuid";

	public static final String PARAM_REQUESTOR_UUID = "requestor.uuid";

	/**
	 * Keys beginning update. and retrieve. pair up by subject, for example update.roleAssg here
	 * and retrieve.roleAssg next, and update.credential.tag with retrieve.credential.tag further
	 * down; each is an independent literal.
	 */
	public static final String PARAM_UPDATE_ROLEASSG = "update.roleAssg";

	public static final String PARAM_RETRIEVE_ROLEASSG = "retrieve.roleAssg";

	public static final String PARAM_OLD_CREDENTIAL_PWD = "old.credential.pwd";

	/**
	 * The retrieve. keys form a family of retrieve.roleAssg, retrieve.credentials,
	 * retrieve.changeHist, retrieve.workflow and retrieve.credential.tag, each a separate literal.
	 */
	public static final String PARAM_RETRIEVE_CREDENTIALS = "retrieve.credentials";

	public static final String PARAM_RETRIEVE_CHANGEHIST = "retrieve.changeHist";

	public static final String PARAM_RETRIEVE_WORKFLOW = "retrieve.workflow";

	/**
	 * Plural key credential.classes, distinct from the singular credential.* keys; because every
	 * value is a plain literal, two keys collide only when their texts are equal, as happens for a
	 * few pairs below.
	 */
	public static final String PARAM_CREDENTIAL_CLASSES = "credential.classes";

	/**
	 * The constant name says CREDPART, but the text is the longer credential.part.id.
	 */
	public static final String PARAM_CREDPART_ID = "credential.part.id";

	public static final String PARAM_CREDENTIAL_USAGE = "credential.usage";

	public static final String PARAM_RETRIEVE_CREDENTIAL_TAG = "retrieve.credential.tag";

	public static final String PARAM_CREDENTIAL_TAG = "credential.tag";

	public static final String PARAM_UPDATE_CREDENTIAL_TAG = "update.credential.tag";

	/**
	 * update.checkout.entry joins the update. family with update.roleAssg and
	 * update.credential.tag.
	 */
	public static final String PARAM_UPDATE_CHECKOUT_ENTRY = "update.checkout.entry";
	
	/**
	 * Takes the sessionFlags. prefix followed by a flag name in capitals, so the key is
	 * sessionFlags.UCM_USER rather than a dotted lower-case path like the keys above.
	 */
	public static final String PARAM_IS_UCMMANAGER_USERSESSION = "sessionFlags.UCM_USER";
	
	/**
	 * Holds exactly the same text as the key just above, so wherever strings are compared or used
	 * as map keys these two names are one key, and a value stored under either is read back under
	 * both.
	 */
	public static final String PARAM_ServerName = "sessionFlags.UCM_USER";
	
	/**
	 * Camel-case key with no dot, unlike the dotted request keys before it; its text
	 * paramSkipChecking must be matched exactly, case included.
	 */
	public static final String PARAM_SKIPCHECKING = "paramSkipChecking";

	// target resource connection
	public static final String PARAM_ATTR_HOST = "host";

	/**
	 * Connection attribute names from here on are short plain words such as host, port and
	 * serverName; host also reappears as an audit field name further down, as a separate literal.
	 */
	public static final String PARAM_ATTR_PORT = "port";

	public static final String PARAM_ATTR_SERVER_NAME = "serverName";

	/**
	 * Has the text type, identical to PARAM_ATTR_TYPE in the test-connection group; the two names
	 * are interchangeable as keys, so an attribute stored under one is found under the other.
	 */
	public static final String PARAM_ATTR_Type = "type";

	// target resource connection for jdbc
	public static final String PARAM_ATTR_JdbcType = "JdbcType";

	/**
	 * The JDBC group uses capitalised keys JdbcType, JdbcUrl and JdbcDriver, so a case-sensitive
	 * lookup of jdbcUrl with a lower-case j finds nothing.
	 */
	public static final String PARAM_ATTR_JdbcUrl = "JdbcUrl";

	public static final String PARAM_ATTR_JdbcDriver = "JdbcDriver";

	// http/tn3270 autologin
	public static final String PARAM_ATTR_LAUNCHING_URL = "LaunchingURL";

	/**
	 * The autologin keys are capitalised words such as LaunchingURL and ApplicationTitle; the
	 * launcher section near the end has matching names with a JSON_ prefix, for example
	 * JSON_ApplicationTitle and JSON_MatchingURL.
	 */
	public static final String PARAM_ATTR_APPLICATION_TITLE = "ApplicationTitle";

	public static final String PARAM_ATTR_MATCHING_URL = "MatchingURL";

	/**
	 * The three Element keys share the Element prefix and end in UserId, Password and Submit, the
	 * same three roles the launcher tag keys below spell as UserID, Password and Submit.
	 */
	public static final String PARAM_ATTR_TAG_USER_ID = "ElementUserId";

	public static final String PARAM_ATTR_TAG_PASSWORD = "ElementPassword";

	public static final String PARAM_ATTR_TAG_SUBMIT = "ElementSubmit";

	public static final String PARAM_ATTR_LOGIN_SUCEESS_URL = "LoginSuccessURL";

	public static final String PARAM_ATTR_LOGIN_SUCCESS_IDENTIFIER = "LoginSuccessIdentifier";

	/**
	 * The key text HttpAutoLoginType is also the simple name of the enum near the end whose two
	 * constants are Standard and WithBasicAuthentication.
	 */
	public static final String PARAM_ATTR_HTTP_AUTOLOGIN_TYPE = "HttpAutoLoginType";

	// target resource connection for windows/unix
	public static final String PARAM_ATTR_TIMEOUT = "timeout";

	// target resource connection for unix
	public static final String PARAM_ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";

	/**
	 * The three flow keys differ only in their first word, update, change or reset; the
	 * UpdatePasswordFlow enum below offers valueof to turn the names USING_DEFAULT_PROMPT and
	 * USING_SHELL_SCRIPT_TEMPLATE back into constants, returning null for anything else.
	 */
	public static final String PARAM_ATTR_UPDATE_PASSWORD_FLOW = "update.password.flow";

	public static final String PARAM_ATTR_CHANGE_PASSWORD_FLOW = "change.password.flow";

	public static final String PARAM_ATTR_RESET_PASSWORD_FLOW = "reset.password.flow";

	/**
	 * Dotted key connection.protocol; the test-connection group below has a separate key whose
	 * text is just protocol, so the two never collide.
	 */
	public static final String PARAM_ATTR_ConnectionProtocol = "connection.protocol";

	/**
	 * Holds script.change.password, which differs from the per-protocol script keys further down
	 * such as script.sshChangePassword; code reading one will not find a value stored under the
	 * other.
	 */
	public static final String PARAM_ATTR_ScriptChangePassword = "script.change.password";

	public static final String PARAM_ATTR_ScriptResetPassword = "script.reset.password";

	// target resource connection
	public static final String PARAM_ATTR_TargetResourceHandler = "target.resource.handler";

	/**
	 * Dotted keys target.resource.handler and password.update.connector; the TargetResource enum
	 * near the end lists handler class names, and its tests compare the short form after the last
	 * dot.
	 */
	public static final String PARAM_ATTR_PasswordUpdateConnector = "password.update.connector";

	// target resource connection for windows
	public static final String PARAM_ATTR_COMPUTER_NAME = "computer.name";

	/**
	 * These two capitalised keys share their suffixes with the two DEF_ screen-configuration
	 * strings further down, which hold default texts in the SubLogics format of stages, screens
	 * and fields.
	 */
	public static final String PARAM_IBM_SCR_CONFIG_CHG_PWD = "IBMScrConfigChgPwd";

	public static final String PARAM_IBM_SCR_CONFIG_VER_LOGIN = "IBMScrConfigVerLogin";

	public static final String PARAM_ATTR_CONNECTOR = "connector";

	public static final String PARAM_ATTR_IS_UPDATE_TARGET_SERVER_PASSWORD = "IsUpdateTargetServerPassword";

	// target resource connection for unix/cisco
	public static final String PARAM_ATTR_COMMAND_SU_LOGIN = "command.su.login";
	/**
	 * command.switchRole is the only command key here without su in its text; the role prompts
	 * further down, prompt.role.enterPassword and prompt.role.shellPrompt, use the same role
	 * segment.
	 */
	public static final String PARAM_ATTR_COMMAND_SWITCH_ROLE = "command.switchRole";
	/**
	 * Has the same text, command.su.login, as PARAM_ATTR_COMMAND_SU_LOGIN two lines above, so both
	 * names address one key and a value set through either is read through both.
	 */
	public static final String PARAM_ATTR_COMMAND_SWITCH_USER = "command.su.login";
	public static final String PARAM_ATTR_COMMAND_RESET_PASSWORD = "command.ResetPassword";

	/**
	 * Prompt keys all start with prompt. and name one step of a login or password dialog by a
	 * camel-case suffix, such as loginUsername, loginPassword or shellPrompt.
	 */
	public static final String PARAM_ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";

	public static final String PARAM_ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";

	/**
	 * Super-user prompts put Su in the middle, enterSuPassword and suShellPrompt, next to the
	 * plain shellPrompt key.
	 */
	public static final String PARAM_ATTR_PROMPT_ENTER_SU_PASSWORD = "prompt.enterSuPassword";

	public static final String PARAM_ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";

	public static final String PARAM_ATTR_PROMPT_SU_SHELL_PROMPT = "prompt.suShellPrompt";

	public static final String PARAM_ATTR_PROMPT_ENABLE_PASSWORD = "prompt.enablePassword";

	public static final String PARAM_ATTR_PROMPT_ENTER_NEW_PASSWORD = "prompt.enterNewPassword";

	/**
	 * command.su.changePassword keeps the su segment of command.su.login, so the two share the
	 * prefix command.su.
	 */
	public static final String PARAM_ATTR_COMMAND_CHANGE_PASSWORD_USER = "command.su.changePassword";

	public static final String PARAM_ATTR_PROMPT_ROLE_ENTER_PASSWORD = "prompt.role.enterPassword";

	public static final String PARAM_ATTR_PROMPT_ROLE_SHELL_PROMPT = "prompt.role.shellPrompt";

	/**
	 * The change dialog keys are enterCurrentPassword, enterNewPassword and confirmNewPassword
	 * under the plain prompt. prefix.
	 */
	public static final String PARAM_ATTR_PROMPT_ENTER_CURRENT_PASSWORD = "prompt.enterCurrentPassword";

	public static final String PARAM_ATTR_PROMPT_CONFIRM_NEW_PASSWORD = "prompt.confirmNewPassword";

	/**
	 * Reset-password prompts insert resetPassword as a middle segment, so
	 * prompt.resetPassword.enterNewPassword and prompt.enterNewPassword are different keys even
	 * though their last parts match.
	 */
	public static final String PARAM_ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PASSWORD = "prompt.resetPassword.enterNewPassword";

	public static final String PARAM_ATTR_PROMPT_RESET_PASSWORD_ENTER_PASSWORD = "prompt.resetPassword.enterPassword";

	public static final String PARAM_ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PASSWORD = "prompt.resetPassword.confirmNewPassword";

	/**
	 * Result keys use the result.message. prefix, one for a successful change and one for a
	 * successful reset; the success text itself is not fixed here.
	 */
	public static final String PARAM_ATTR_MESSAGE_CHANGE_PASSWORD_SUCCESS = "result.message.changePasswordSuccessful";

	public static final String PARAM_ATTR_MESSAGE_RESET_PASSWORD_SUCCESS = "result.message.resetPasswordSuccessful";

	// Test Connection
	public static final String PARAM_ATTR_TYPE = "type";

	public static final String PARAM_ATTR_CHARSET = "charset";

	/**
	 * testConnectionUser and testConnectionPassword are camel-case keys without dots, unlike the
	 * dotted prompt keys above.
	 */
	public static final String PARAM_ATTR_TEST_CONNECTION_USER = "testConnectionUser";

	public static final String PARAM_ATTR_TEST_CONNECTION_PASSWORD = "testConnectionPassword";

	public static final String PARAM_ATTR_ENABLE_REGEX = "enableRegex";

	/**
	 * Plain key protocol, distinct from connection.protocol declared with the unix group above.
	 */
	public static final String PARAM_ATTR_PROTOCOL = "protocol";

	/**
	 * Holds enable, the same text as the user id constant further down and as the first command
	 * sent by the two change-password templates that start by entering privileged mode; these are
	 * separate literals, so editing one leaves the others unchanged.
	 */
	public static final String PARAM_CISCO_ENABLE_COMMAND = "enable";

	/**
	 * Abbreviated camel-case keys chPwdIsPromptSU and rstPwdIsPromptSU, one for the change flow
	 * and one for the reset flow.
	 */
	public static final String PARAM_ATTR_CHG_PWD_ISPROMPT_SUPERUSER = "chPwdIsPromptSU";

	public static final String PARAM_ATTR_RST_PWD_ISPROMPT_SUPERUSER = "rstPwdIsPromptSU";

	/**
	 * Allowed and denied command keys are capitalised words; the launcher section adds a third,
	 * RestrictedCommands, under a JSON-style constant name whose text has no JSON_ prefix.
	 */
	public static final String PARAM_ATTR_ALLOWED_COMMANDS = "AllowedCommands";
	public static final String PARAM_ATTR_DENIED_COMMANDS = "DeniedCommands";

	public static final String PARAM_ATTR_DOMAIN = "DomainName";

	public static final String PARAM_OBJECT_STATUS = "object.status";
	
	/**
	 * String key checkout.withSharedRoot; the int constant CHECKOUT_WITH_SHARED_ROOT_ACCESS
	 * further down has the value 1 and is a separate number, not this key's value.
	 */
	public static final String PARAM_CHECKOUT_WITH_SHARED_ROOT_ACCESS = "checkout.withSharedRoot";

	public static final String PARAM_CHECKOUT_WITH_FUNCTIONAL_CREDENTIAL = "checkout.withFunctionalCredential";
	/**
	 * Despite CREDENTIAL in its name, the text starts with gateway., so it does not share the
	 * credential. prefix of the other credential keys.
	 */
	public static final String PARAM_CREDENTIAL_GATEWAY_UUID = "gateway.uuid";
	
	/**
	 * Checkout keys carry the checkout. prefix followed by a camel-case field, so a filter on that
	 * prefix matches them but not gateway.uuid just above.
	 */
	public static final String PARAM_LOGIN_STRATEGY = "checkout.loginStrategy";
	
	public static final String PARAM_CHECKOUT_SSO_PROTOCOL = "checkout.ssoProtocol";
	public static final String PARAM_CHECKOUT_SSO_PROTOCOL_PORT = "checkout.ssoProtocolPort";
	/**
	 * Client keys cover type, executable path, configuration path, database name and
	 * authentication type, followed by the launching timeout, all under checkout.
	 */
	public static final String PARAM_CLIENT_TYPE = "checkout.clientType";
	public static final String PARAM_CLIENT_EXE_PATH = "checkout.clientExePath";
	public static final String PARAM_CLIENT_CONF_PATH = "checkout.clientConfPath";
	public static final String PARAM_CLIENT_DBNAME = "checkout.clientDbName";
	public static final String PARAM_CLIENT_AUTH_TYPE = "checkout.clientAuthType";
	public static final String PARAM_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";
	
	/**
	 * The ucmclient keys describe a terminal login in steps: prelogin, login user name, login
	 * password, login success and logout, each with identifier and row keys and, where input is
	 * sent, a command or actionkey key. The launcher section repeats the same steps with JSON_
	 * names.
	 */
	public static final String PARAM_UCM_CLIENT_TERMINAL_TYPE = "ucmclient.terminal.type";
	public static final String PARAM_UCM_CLIENT_PRELOGIN_IDENTIFIER = "ucmclient.prelogin.identifier";
	public static final String PARAM_UCM_CLIENT_PRELOGIN_ROW = "ucmclient.prelogin.row";
	public static final String PARAM_UCM_CLIENT_PRELOGIN_COMMAND = "ucmclient.prelogin.command";
	public static final String PARAM_UCM_CLIENT_PRELOGIN_ACTIONKEY = "ucmclient.prelogin.actionkey";
	public static final String PARAM_UCM_CLIENT_LOGIN_USERNAME_IDENTIFIER = "ucmclient.login.username.identifier";
	public static final String PARAM_UCM_CLIENT_LOGIN_USERNAME_ROW = "ucmclient.login.username.row";	
	public static final String PARAM_UCM_CLIENT_LOGIN_USERNAME_ACTIONKEY = "ucmclient.login.username.actionkey";	
	public static final String PARAM_UCM_CLIENT_LOGIN_PASSWORD_IDENTIFIER = "ucmclient.login.password.identifier";	
	public static final String PARAM_UCM_CLIENT_LOGIN_PASSWORD_ROW = "ucmclient.login.password.row";	
	public static final String PARAM_UCM_CLIENT_LOGIN_PASSWORD_ACTIONKEY = "ucmclient.login.password.actionkey";	
	public static final String PARAM_UCM_CLIENT_LOGIN_SUCCESS_IDENTIFIER = "ucmclient.login.success.identifier";	
	public static final String PARAM_UCM_CLIENT_LOGIN_SUCCESS_ROW = "ucmclient.login.success.row";	
	public static final String PARAM_UCM_CLIENT_LOGOUT_IDENTIFIER = "ucmclient.logout.identifier";	
	public static final String PARAM_UCM_CLIENT_LOGOUT_ROW = "ucmclient.logout.row";
	/**
	 * Camel-case dotted key xClient.windowManager.fullPath; the next two keys are single
	 * capitalised words, ConnectToAdministerServer and EnableDirectoryMapping, which the launcher
	 * section repeats with a JSON_ prefix and as $ macros.
	 */
	public static final String PARAM_XCLIENT_WINDOWMANAGER_FULLPATH = "xClient.windowManager.fullPath";
	public static final String PARAM_CLIENT_ConnectToAdministerServer = "ConnectToAdministerServer";
	public static final String PARAM_CLIENT_EnableDirectoryMapping = "EnableDirectoryMapping";
	
	public static final String PARAM_EXCLUDE_UUID = "exclude.uuid";

	/**
	 * Upper-case dotted identifier UCM.GW.TGT; the next constant appends .STO to it.
	 */
	public static final String PARAM_UCM_GATEWAY_ID = "UCM.GW.TGT";		
	/**
	 * Built from the constant above at compile time, giving UCM.GW.TGT.STO; because both are
	 * compile-time constants, changing the base text changes this one as well.
	 */
	public static final String PARAM_UCM_GATEWAY_STORE_ID = PARAM_UCM_GATEWAY_ID + ".STO";

	/**
	 * Plain int value 1, not a key; it is unrelated in type to the string key with the same words
	 * declared earlier.
	 */
	public static final int CHECKOUT_WITH_SHARED_ROOT_ACCESS  = 1;
	/**
	 * Upper-case underscore text VIEW_ID_AND_PASSWORD_ONLY, a value style unlike the dotted
	 * checkout keys although the constant name begins PARAM_CHECKOUT.
	 */
	public static final String PARAM_CHECKOUT_VIEW_ID_AND_PASSWORD_ONLY = "VIEW_ID_AND_PASSWORD_ONLY";
	
	
	/**
	 * Two macro styles appear here: braced ones such as ${ACMATRIX_HOME} and ${SAFE_ID}, and bare
	 * ones starting with $ such as $userId and $roleName; a search for one style does not find the
	 * other.
	 */
	public final static String MACRO_ACMATRIX_HOME = "${ACMATRIX_HOME}";

	public final static String MACRO_SAFE_ID = "${SAFE_ID}";

	/**
	 * Bare macro $userId; the command text of the UnixType constant near the end, pwdadm -c
	 * $userId, contains this same text, while the script templates refer to a variable named
	 * userId without the $.
	 */
	public final static String MACRO_USER_ID = "$userId";
	
	public final static String MACRO_ROLE_ID = "$roleName";

	/**
	 * Object ids for configuration records: UCMConfiguration here, then two more; the attribute
	 * names that follow, prefixed UCMConfiguration_ATTRNAME_, are plain capitalised words except
	 * the first, which is dotted.
	 */
	public final static String UCMConfiguration_OBJECT_ID = "UCMConfiguration";

	/**
	 * The value DynamicRequesterAccessPolicy does not repeat the constant's own name, so searching
	 * for UCMAccessPolicy as text finds only the constant, not the id.
	 */
	public final static String UCMAccessPolicy_OBJECT_ID = "DynamicRequesterAccessPolicy";

	public final static String UCMDisplayPasswordPolicyConfiguration_OBJECT_ID = "UCMDisplayPasswordPolicyConfiguration";

	/**
	 * The only dotted configuration attribute, PwdDisplay.timeoutInMS; its name carries the unit
	 * as InMS.
	 */
	public final static String UCMConfiguration_ATTRNAME_PwdDisplay_TimeoutInMS = "PwdDisplay.timeoutInMS";

	public final static String UCMConfiguration_ATTRNAME_UCMEmergencyPeriod = "UCMEmergencyPeriod";

	/**
	 * Credential-file attributes: allow creation, recreate, append a timestamp, and two locations,
	 * current and old; each is a capitalised name equal to the end of its constant name.
	 */
	public final static String UCMConfiguration_ATTRNAME_AllowCreateCredentialFile = "AllowCreateCredentialFile";

	public final static String UCMConfiguration_ATTRNAME_RecreateCredentialFile = "RecreateCredentialFile";

	public final static String UCMConfiguration_ATTRNAME_AppendTimestampForCredentialFile = "AppendTimestampForCredentialFile";

	public final static String UCMConfiguration_ATTRNAME_CredentialFileLocation = "CredentialFileLocation";

	public final static String UCMConfiguration_ATTRNAME_OldCredentialFileLocation = "OldCredentialFileLocation";

	/**
	 * The verifier group: the enable attribute's text is EnableCredentialVerifierTask, with a Task
	 * suffix its constant name lacks, followed by first time, period, maximum thread pool,
	 * thread-pool timeout and maximum verifying.
	 */
	public final static String UCMConfiguration_ATTRNAME_EnableCredentialVerifier = "EnableCredentialVerifierTask";

	public final static String UCMConfiguration_ATTRNAME_CredentialVerifierFirstTime = "CredentialVerifierFirstTime";

	public final static String UCMConfiguration_ATTRNAME_CredentialVerifierPeriod = "CredentialVerifierPeriod";

	public final static String UCMConfiguration_ATTRNAME_CredentialVerifierMaxThreadPool = "CredentialVerifierMaxThreadPool";

	public final static String UCMConfiguration_ATTRNAME_CredentialVerifierThreadPoolTimeout = "CredentialVerifierThreadPoolTimeout";

	public final static String UCMConfiguration_ATTRNAME_CredentialVerifierMaximumVerifying = "CredentialVerifierMaximumVerifying";

	/**
	 * Scheduled tasks are described by a triple of attribute names, the task itself, its FirstTime
	 * and its Period, as here for CheckoutOverdueTask; the same pattern repeats for check-in
	 * overdue, CSV import, index reconciliation, credential updater, backup, system reset,
	 * off-hours auto approval, password-expired updater and account discovery.
	 */
	public final static String UCMConfiguration_ATTRNAME_CheckoutOverdueTask = "CheckoutOverdueTask";

	public final static String UCMConfiguration_ATTRNAME_CheckoutOverdueTaskFirstTime = "CheckoutOverdueTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_CheckoutOverdueTaskPeriod = "CheckoutOverdueTaskPeriod";

	public final static String UCMConfiguration_ATTRNAME_CheckinOverdueTask = "CheckinOverdueTask";

	public final static String UCMConfiguration_ATTRNAME_CheckinOverdueTaskFirstTime = "CheckinOverdueTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_CheckinOverdueTaskPeriod = "CheckinOverdueTaskPeriod";

	/**
	 * The CSV import task adds a fourth attribute, UCMCsvImportTaskSource, between its FirstTime
	 * and Period names.
	 */
	public final static String UCMConfiguration_ATTRNAME_UCMCsvImportTask = "UCMCsvImportTask";

	public final static String UCMConfiguration_ATTRNAME_UCMCsvImportTaskFirstTime = "UCMCsvImportTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_UCMCsvImportTaskSource = "UCMCsvImportTaskSource";
	
	public final static String UCMConfiguration_ATTRNAME_UCMCsvImportTaskPeriod = "UCMCsvImportTaskPeriod";

	/**
	 * Index reconciliation declares Period before FirstTime, the reverse of the other groups;
	 * order in the interface does not matter, since each is looked up by its text.
	 */
	public final static String UCMConfiguration_ATTRNAME_IndexReconciliationTask = "IndexReconciliationTask";

	public final static String UCMConfiguration_ATTRNAME_IndexReconciliationTaskPeriod = "IndexReconciliationTaskPeriod";

	public final static String UCMConfiguration_ATTRNAME_IndexReconciliationTaskFirstTime = "IndexReconciliationTaskFirstTime";

	/**
	 * Credential updater names begin with EnableCredentialUpdater and CredentialUpdater, the same
	 * stem the password-expired group below extends with PasswordExpired.
	 */
	public final static String UCMConfiguration_ATTRNAME_EnableCredentialUpdater = "EnableCredentialUpdater";

	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterFirstTime = "CredentialUpdaterFirstTime";

	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterPeriod = "CredentialUpdaterPeriod";

	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterMaximumUpdating = "CredentialUpdaterMaximumUpdating";

	public final static String UCMConfiguration_ATTRNAME_EnableCredentialBackup = "EnableCredentialBackup";

	public final static String UCMConfiguration_ATTRNAME_CredentialBackupTaskFirstTime = "CredentialBackupTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_CredentialBackupTaskPeriod = "CredentialBackupTaskPeriod";

	public final static String UCMConfiguration_ATTRNAME_OverwriteCredentialBackup = "OverwriteCredentialBackup";

	public final static String UCMConfiguration_ATTRNAME_EnableSystemResetPasswordTask = "EnableSystemResetPasswordTask";

	public final static String UCMConfiguration_ATTRNAME_SystemResetPasswordTaskFirstTime = "SystemResetPasswordTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_SystemResetPasswordTaskPeriod = "SystemResetPasswordTaskPeriod";

	public final static String UCMConfiguration_ATTRNAME_BackgroundTaskServer = "BackgroundTaskServer";

	/**
	 * Off-business-hours attributes: a self-service approval setting, an approval action, and a
	 * scheduled auto-approval task with FirstTime and Period names.
	 */
	public final static String UCMConfiguration_ATTRNAME_SelfServiceApprovalDuringOffBizHours = "SelfServiceApprovalDuringOffBizHours";

	public final static String UCMConfiguration_ATTRNAME_ApprovalActionDuringOffBizHours = "ApprovalActionDuringOffBizHours";

	public final static String UCMConfiguration_ATTRNAME_AutoApprovalDuringOffBizHoursTask = "AutoApprovalDuringOffBizHoursTask";

	public final static String UCMConfiguration_ATTRNAME_AutoApprovalDuringOffBizHoursTaskFirstTime = "AutoApprovalDuringOffBizHoursTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_AutoApprovalDuringOffBizHoursTaskPeriod = "AutoApprovalDuringOffBizHoursTaskPeriod";

	public final static String UCMConfiguration_ATTRNAME_AllowedCharsetForCredentialId = "AllowedCharsetForCredentialId";

	public final static String UCMConfiguration_ATTRNAME_EnableCheckoutableCheckinOverdue = "EnableCheckoutableCheckinOverdue";

	public final static String UCMConfiguration_ATTRNAME_EnableNestedGroupWorkflow = "EnableNestedGroupWorkflow";

	public final static String UCMConfiguration_ATTRNAME_DefaultRequestTitle = "DefaultRequestTitle";

	/**
	 * CredentialUpdaterToleranceTime belongs to the credential updater by its stem but sits apart
	 * from that group; the next five names form the password-expired variant.
	 */
	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterToleranceTime = "CredentialUpdaterToleranceTime";

	public final static String UCMConfiguration_ATTRNAME_EnableCredentialUpdaterPasswordExpired = "EnableCredentialUpdaterPasswordExpired";

	/**
	 * Password-expired updater names insert PasswordExpired after CredentialUpdater and repeat the
	 * verifier's MaxThreadPool and ThreadPoolTimeout endings.
	 */
	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterPasswordExpiredFirstTime = "CredentialUpdaterPasswordExpiredFirstTime";

	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterPasswordExpiredPeriod = "CredentialUpdaterPasswordExpiredPeriod";

	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterPasswordExpiredMaxThreadPool = "CredentialUpdaterPasswordExpiredMaxThreadPool";

	public final static String UCMConfiguration_ATTRNAME_CredentialUpdaterPasswordExpiredThreadPoolTimeout = "CredentialUpdaterPasswordExpiredThreadPoolTimeout";

	public final static String UCMConfiguration_ATTRNAME_HideVerifyLoginInCreatingRequest = "HideVerifyLoginInCreatingRequest";

	public final static String UCMConfiguration_ATTRNAME_PanskyEnabled = "PanskyEnabled";

	public final static String UCMConfiguration_ATTRNAME_ApproversEventNotification = "ApproversEventNotification";
	
	/**
	 * Two flags on whether comments are mandatory, one when creating a request and one when
	 * approving or rejecting it; both texts start with Is.
	 */
	public final static String UCMConfiguration_ATTRNAME_IsCreateRequestCommentMandatory = "IsCreateRequestCommentMandatory";
	
	public final static String UCMConfiguration_ATTRNAME_IsApproveRejectRequestCommentMandatory = "IsApproveRejectRequestCommentMandatory";
	
	public final static String UCMConfiguration_ATTRNAME_EnableDisplayPasswordForCredentialWithoutApproval = "EnableDisplayPasswordForCredentialWithoutApproval";

	/**
	 * The constant name carries a UCM prefix, but the text AccountDiscoveryTask does not, matching
	 * its FirstTime and Period companions.
	 */
	public final static String UCMConfiguration_ATTRNAME_UCMAccountDiscoveryTask = "AccountDiscoveryTask";

	public final static String UCMConfiguration_ATTRNAME_AccountDiscoveryTaskFirstTime = "AccountDiscoveryTaskFirstTime";

	public final static String UCMConfiguration_ATTRNAME_AccountDiscoveryTaskPeriod = "AccountDiscoveryTaskPeriod";
	
	public final static String UCMConfiguration_ATTRNAME_MaxRecordOfMultipleSubmission = "MaxRecordOfMultipleSubmission";
	
	public final static String UCMConfiguration_ATTRNAME_HmacKey = "HmacKey";
	
	public final static String UCMConfiguration_ATTRNAME_AutoLoginAppCheckInOverdueAction = "AutoLoginAppCheckInOverdueAction";

	public final static String UCMConfiguration_ATTRNAME_EnableSessionRecording = "EnableSessionRecording";

	public final static String UCMConfiguration_ATTRNAME_ManualConversionFolder = "ManualConversionFolder";
	
	public final static String UCMConfiguration_ATTRNAME_EnableUpdateNewCredential = "EnableUpdateNewCredential";
	
	/**
	 * Gateway address and port are two separate attribute names, UCMConnectorGatewayIP and
	 * UCMConnectorGatewayPort.
	 */
	public final static String UCMConfiguration_ATTRNAME_UCMConnectorGatewayIP = "UCMConnectorGatewayIP";
	
	public final static String UCMConfiguration_ATTRNAME_UCMConnectorGatewayPort = "UCMConnectorGatewayPort";
	
	/**
	 * Attribute name for the manager mode; the two constants that follow hold the texts Standard
	 * and Mini.
	 */
	public final static String UCMConfiguration_ATTRNAME_UCMManagerMode = "UCMManagerMode";
	
	/**
	 * Mode texts Standard and Mini; their constant names begin UCM_MODE_ rather than
	 * UCMConfiguration_.
	 */
	public final static String UCM_MODE_STANDARD = "Standard";
	
	public final static String UCM_MODE_MINI = "Mini";
	
	/**
	 * Rule attributes are lower camel case, groupSelection and dynamicTagSelection, unlike the
	 * capitalised configuration names above.
	 */
	public final static String UCMRule_ATTRNAME_GROUP_SELECTION = "groupSelection";

	public final static String UCMRule_ATTRNAME_DYNAMIC_TAG_SELECTION = "dynamicTagSelection";

	public final static String UCMCredential_ATTRNAME_ADFTemplate = "_ADFTemplate";

	public final static String UCMCredentialTag_ATTRNAME_TypeValue = "TypeValue";

	/**
	 * Holds UpdatePasswordMode, the same text as UPDATE_PASSWORD_MODE further down; the int codes
	 * 0 for change and 1 for reset are declared next to that second name.
	 */
	public final static String UCMPwdTargetResource_ATTRNAME_UpdatePasswordMode = "UpdatePasswordMode";

	public final static String UCMPwdTargetResource_ATTRNAME_PrivilegedResetPasswordCredential = "PrivilegedResetPasswordCredential";

	/**
	 * SsoProtocol is also the simple name of the nested enum near the end.
	 */
	public final static String UCMPwdTargetResource_ATTRNAME_SsoProtocol = "SsoProtocol";

	/**
	 * Event field names are lower camel case except CredBackupPasswordChange and
	 * UCMEventNotification, which are capitalised; each is a key, not a value.
	 */
	public final static String EVENT_FIELD_CREDENTIAL = "credential";

	public final static String EVENT_FIELD_REQUEST = "request";

	public final static String EVENT_FIELD_REQUEST_ACTION = "requestAction";

	public final static String EVENT_FIELD_REQUESTER = "requester";

	/**
	 * gatewayCredential, password, params and safe are further lower-case event fields.
	 */
	public static final String EVENT_FIELD_GATEWAY_CREDENTIAL = "gatewayCredential";

	public static final String EVENT_FIELD_PASSWORD = "password";

	public static final String EVENT_FIELD_PARAMS = "params";

	public static final String EVENT_FIELD_SAFE = "safe";

	public static final String EVENT_FIELD_CRED_BACKUP_PASSWORD_CHANGE = "CredBackupPasswordChange";

	/**
	 * The email fields are approversEmail and requesterEmail, one for each side of a request.
	 */
	public static final String EVENT_FIELD_APPROVERS_EMAIL = "approversEmail";

	public static final String EVENT_FIELD_REQUESTER_EMAIL = "requesterEmail";

	public static final String EVENT_FIELD_NOTIFICATION = "UCMEventNotification";

	/**
	 * requestUUID differs from the dotted parameter key request.uuid at the top of the file, so
	 * the two never address the same entry.
	 */
	public static final String EVENT_FIELD_REQUEST_UUID = "requestUUID";

	/**
	 * Same text, requestTitle, as AUDIT_FIELD_REQUEST_TITLE below; event and audit code can use
	 * either name for that key.
	 */
	public static final String EVENT_FIELD_REQUEST_TITLE = "requestTitle";

	public static final String EVENT_FIELD_DEVICE_ID = "deviceId";

	/**
	 * Audit field names are lower camel case; several differ from their constant names, for
	 * example credentialId for AUDIT_FIELD_CREDENTIAL, gatewayId for the gateway credential and
	 * functionalId for the functional credential.
	 */
	public final static String AUDIT_FIELD_CREDENTIAL = "credentialId";

	public final static String AUDIT_FIELD_TARGET_RESOURCE = "targetResouceId";

	/**
	 * credentialUID differs from credentialId above only by its last word.
	 */
	public final static String AUDIT_FIELD_CREDENTIAL_UID = "credentialUID";

	/**
	 * Text host, equal to PARAM_ATTR_HOST in the connection group.
	 */
	public final static String AUDIT_FIELD_HOST = "host";

	public final static String AUDIT_FIELD_REQUEST_TITLE = "requestTitle";

	/**
	 * IsSharedRoot is the one capitalised audit field name in this group.
	 */
	public final static String AUDIT_FIELD_SHARED_ROOT_OPTION = "IsSharedRoot";

	public final static String AUDIT_FIELD_GATEWAY_CREDENTIAL = "gatewayId";

	public final static String AUDIT_FIELD_FUNCTIONAL_CREDENTIAL = "functionalId";
	
	public final static String AUDIT_FIELD_SHARED_ROOT_CREDENTIAL = "sharedRootId";
	
	public final static String AUDIT_FIELD_CHECKOUT_EXPIRY_TIME = "checkoutExpiryTime";
	
	/**
	 * PSM audit fields form their own lower camel case group, from targetResourceAddr to
	 * requesterSessionCreateTime.
	 */
	public final static String PSM_AUDIT_FIELD_TARGET_RESOURCE_ADDR = "targetResourceAddr";
	public final static String PSM_AUDIT_FIELD_SSO_PROTOCAL = "ssoProtocal";		
	public final static String PSM_AUDIT_FIELD_INFO = "autoLoginInfo";
	public final static String PSM_AUDIT_FIELD_EVENT_TIME = "eventTime";
	public final static String PSM_AUDIT_FIELD_GATEWAY_IP = "psmGatewayIP";	
	public final static String PSM_AUDIT_FIELD_REQUESTER_SESSION_CREATE_TIME= "requesterSessionCreateTime";

	public static final String UPDATE_PASSWORD_MODE = "UpdatePasswordMode";

	/**
	 * Int codes for the update mode: 0 means change and 1 means reset, by the suffixes of their
	 * names.
	 */
	public static final int UPDATE_PASSWORD_MODE_CHANGE = 0;

	public static final int UPDATE_PASSWORD_MODE_RESET = 1;

	/**
	 * Backup status codes 0, 1 and 2 for completed, required and failed; a status outside these
	 * three has no constant here.
	 */
	public static final int STATUS_BACKUP_CREDENTIAL_COMPLETED = 0;

	public static final int STATUS_BACKUP_CREDENTIAL_REQUIRED = 1;

	public static final int STATUS_BACKUP_CREDENTIAL_FAILED = 2;

	/**
	 * Two fixed safe names, ReconSafe and DefaultSafe.
	 */
	public static final String SAFE_RECONSAFE = "ReconSafe";

	public static final String SAFE_DEFAULT = "DefaultSafe";

	/**
	 * Plain lower camel case keys nextApprover and custodian; custodian matches the Role constant
	 * Custodian only when compared ignoring case.
	 */
	public static final String NEXT_APPROVER = "nextApprover";

	public static final String CUSTODIAN = "custodian";

	/**
	 * Group and store keys are capitalised: NestedGroupId, UserStoreId and TopGroupId.
	 */
	public static final String NESTED_GROUP_ID = "NestedGroupId";

	public static final String USER_STORE_ID = "UserStoreId";

	public static final String TOP_GROUP_ID = "TopGroupId";

	/**
	 * Privilege type texts Role and User; Role is also the simple name of the Role enum below,
	 * whose constants are Requester, Approver and Custodian.
	 */
	public static final String PRIVILEGED_TYPE_ROLE = "Role";

	public static final String PRIVILEGED_TYPE_USER = "User";

	public static final String IS_FORCE_CHECKIN_BY_CHECKIN_OVERDUE_TASK = "isForceCheckInByCheckInOverDueTask";

	/**
	 * Holds enable, the same text as the enable command constant above, declared separately.
	 */
	public static final String CISCO_ENABLE_USER_ID = "enable";
	
	/**
	 * Holds super, the same text the two reset templates for privileged switch and firewall logins
	 * send as their first command; the templates use their own literal, so changing this one does
	 * not change them.
	 */
	public static final String HUAWEI_SUPER_USER_ID = "super";
	
	/**
	 * CSV reading settings: comma separator, double-quote character, newline line feed and a count
	 * of one leading line to skip.
	 */
	public static final char csvReaderSeparator = ',';

	public static final char csvReaderQuotechar = '"';

	public static final char csvLineFeedChar = '\n';

	public static final int csvReaderSkipline = 1;

	/**
	 * 3600000 milliseconds by the name's unit: 60 minutes times 60 seconds times 1000 gives one
	 * hour.
	 */
	public static final int expiredTimeMilis = 3600000;

	/**
	 * Record limit 200 declared as an int, next to the message text MAX RECORD UCM and the key
	 * persistence.query.limit; the number and the key are separate values.
	 */
	public static final int MAX_RECORD = 200;

	public final static String UCM_REFINE_MSG = "MAX RECORD UCM";

	public final static String QUERY_LIMIT = "persistence.query.limit";

	public static final int MAX_USERS = 30;

	/**
	 * As a SimpleDateFormat-style pattern, HH-dd-MM gives hour of day, day of month and month, so
	 * 14:00 on 5 March formats as 14-05-03; no year or minute is included.
	 */
	public static final String REQ_TITLE_TIME_FORMAT = "HH-dd-MM";

	public static final String HANDLER_TagBySafe = "TagBySafe";
	
	/**
	 * Storage option texts Database and ArchiveFolder; Database is also the text of
	 * ATTR_UCMLAUNCHER_DATABASE in the launcher section.
	 */
	public static final String VIDEO_STORAGE_DB = "Database";
	public static final String VIDEO_STORAGE_ARCHIVE_FOLDER = "ArchiveFolder";
	public static final String PARTIAL_MP4_FOLDER = "PartialMp4";
	/**
	 * Both extensions begin with a dot, so appending one to a base name gives a name like
	 * base.processed or base.chunk without a separator being added.
	 */
	public static final String EXTENSION_MP4_PROCESSED = ".processed";
	public static final String EXTENSION_MP4_CHUNK = ".chunk";

	public static final String PARAM_NAME_UCM_CLUSTER = "ucm-cluster";


	// licence value allowing connector creation
	public static final int LICENCE_CREATE_CONNECTOR_ALLOWED = 0;

	// licence value not allowing connector creation
	public static final int LICENCE_CREATE_CONNECTOR_NOT_ALLOWED = -1;
	
	/**
	 * Lower-case snake keys config_name and config_file, followed by a fixed upload name.
	 */
	public static final String ATTR_CONFIG_NAME = "config_name";
	public static final String ATTR_CONFIG_FILE = "config_file";
	public static final String FILE_UPLOAD_NAME = "SaveAS400Properties";
	
	/**
	 * Lists only the screen structure, never values: each line is key=value, where keys are
	 * Stage.screenList with an ordered comma list of screen names, or Stage.screenName.fieldList
	 * with the fields that screen must define. Stages run Logon, LogonSuccess and Logoff for
	 * verification and ChangePwdLogin to ChangePwdLogoff for a password change;
	 * INTERMEDIATE_WITH_SUBMIT_KEY appears as a screen name. Every line, the last included, ends
	 * in a newline.
	 */
	public static final String ATTR_MANDATORY_AS400 = 
			  "Logon.screenList=screen1\n"
			+ "Logon.screen1.fieldList=USER,PASSWORD\n"
			+ "LogonSuccess.screenList=screen1,INTERMEDIATE_WITH_SUBMIT_KEY\n"
			+ "Logoff.screenList=screen1,screen2\n"
			+ "Logoff.screen1.fieldList=COMMAND\n"
			+ "ChangePwdLogin.screenList=screen1\n"
			+ "ChangePwdLogin.screen1.fieldList=USER,PASSWORD\n"
			+ "ChangePwdLoginSuccess.screenList=screen1,INTERMEDIATE_WITH_SUBMIT_KEY\n"
			+ "ChangePwd.screenList=screen1,screen2,screen3,screen4\n"
			+ "ChangePwd.screen1.fieldList=COMMAND\n"
			+ "ChangePwd.screen2.fieldList=COMMAND\n"
			+ "ChangePwd.screen3.fieldList=COMMAND\n"
			+ "ChangePwd.screen4.fieldList=PASSWORD,NEW_PASSWORD,CONFIRM_PASSWORD\n"
			+ "ChangePwdSuccess.screenList=screen1\n"
			+ "ChangePwdLogoff.screenList=screen1,screen2\n"
			+ "ChangePwdLogoff.screen1.fieldList=COMMAND\n";
	
	/**
	 * Full verify-login description in the same key=value form: each screen has timeout,
	 * rowNumber, errorRowNumber, uniqueString and submitKey lines, and each listed field has
	 * position as row,column (4,22 for USER), a value placeholder such as $userName or
	 * $oldPassword, and an optional actionKey like [tab]. Keys such as PASSWORD.position= are
	 * present with empty values rather than left out. Where rowNumber is 1|1 the uniqueString also
	 * holds two |-separated items.
	 */
	public static final String ATTR_TN5250_VERIFY_LOGIN_SCREEN = 
	      "Logon.screenList=screen1\n"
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
		+ "Logoff.screen2.submitKey=\n";
	
	/**
	 * Change-password counterpart using ChangePwd stage prefixes: the login success screen has
	 * submitKey [pf9], the ChangePwd screen fills PASSWORD, NEW_PASSWORD and CONFIRM_PASSWORD from
	 * $oldPassword and $newPassword with timeout 15000, ChangePwdSuccess.screen1 has rowNumber 24,
	 * and logoff enters 90 in COMMAND. Its placeholders are lower camel case, unlike the $UserName
	 * style of the SubLogics strings below.
	 */
	public static final String ATTR_TN5250_CHANGE_PASSWORD_SCREEN = 
		  "ChangePwdLogin.screenList=screen1\n"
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
		+ "ChangePwdLogoff.screen2.submitKey=\n";
	
	/**
	 * Mandatory skeleton in the same key=value form: a PreLogon stage with one INTERMEDIATE
	 * screen, Logon and ChangePwd lists that place INTERMEDIATE between numbered screens, and the
	 * fields listed for each numbered screen, with LOGOFFCOMMAND and RECONNECT on the second logon
	 * screen. Unlike the sample that follows, it ends with a newline.
	 */
	public static final String ATTR_MANDATORY_TN3270 =
			"PreLogon.screenList=INTERMEDIATE\n"
		+ "Logon.screenList=screen1,INTERMEDIATE,screen2\n"
		+ "Logon.screen1.fieldList=USER\n"
		+ "Logon.screen2.fieldList=PASSWORD,LOGOFFCOMMAND,RECONNECT\n"
		+ "ChangePwd.screenList=screen1,INTERMEDIATE,screen2,screen3\n"
		+ "ChangePwd.screen1.fieldList=USER\n"
		+ "ChangePwd.screen2.fieldList=PASSWORD,NEW_PASSWORD\n"
		+ "ChangePwd.screen3.fieldList=CONFIRM_PASSWORD\n"
		+ "LogonSuccess.screenList=INTERMEDIATE,INTERMEDIATE_WITH_SUBMIT_KEY,screen1\n"
		+ "Logoff.screenList=screen1,INTERMEDIATE\n";
	
	/**
	 * Worked sample in the same form: the first line starts with # and blank lines separate
	 * screens, which java.util.Properties skips if the text is loaded that way. Each screen here
	 * also has a command key; only Logoff.screen1.command has a value, and every field has
	 * position as row,column, for example 10,26 and 11,26 for USER and PASSWORD. The text has no
	 * trailing newline after the last submitKey=.
	 */
	public static final String ATTR_SAMPLE_SCREEN_INFO_PROPERTY_TN3270 =
			"#SAMPLE SCREEN INFO PROPERTY\n"
		+ "\n"
		+ "PreLogon.screenList=INTERMEDIATE,WELCOME_SCREEN\n"
		+ "PreLogon.INTERMEDIATE.timeout=1000\n"
		+ "PreLogon.INTERMEDIATE.rowNumber=1\n"
		+ "PreLogon.INTERMEDIATE.errorRowNumber=22\n"
		+ "PreLogon.INTERMEDIATE.uniqueString=Mainframe Operating System\n"
		+ "PreLogon.INTERMEDIATE.command=\n"
		+ "PreLogon.INTERMEDIATE.submitKey=\n"
		+ "\n"
		+ "PreLogon.WELCOME_SCREEN.fieldList=SUBSYS\n"
		+ "PreLogon.WELCOME_SCREEN.timeout=1000\n"
		+ "PreLogon.WELCOME_SCREEN.rowNumber=1\n"
		+ "PreLogon.WELCOME_SCREEN.errorRowNumber=22\n"
		+ "PreLogon.WELCOME_SCREEN.uniqueString=Mainframe Operating System\n"
		+ "PreLogon.WELCOME_SCREEN.command=\n"
		+ "PreLogon.WELCOME_SCREEN.submitKey=\n"
		+ "\n"
		+ "PreLogon.WELCOME_SCREEN.SUBSYS.position=21,22\n"
		+ "PreLogon.WELCOME_SCREEN.SUBSYS.value=CICS\n"
		+ "\n"
		+ "Logon.screenList=INTERMEDIATE,screen1\n"
		+ "Logon.INTERMEDIATE.timeout=1000\n"
		+ "Logon.INTERMEDIATE.rowNumber=1\n"
		+ "Logon.INTERMEDIATE.errorRowNumber=23\n"
		+ "Logon.INTERMEDIATE.uniqueString=Signon to CICS\n"
		+ "Logon.INTERMEDIATE.command=\n"
		+ "Logon.INTERMEDIATE.submitKey=\n"
		+ "\n"
		+ "Logon.screen1.fieldList=USER,PASSWORD\n"
		+ "Logon.screen1.timeout=5000\n"
		+ "Logon.screen1.rowNumber=10\n"
		+ "Logon.screen1.errorRowNumber=23\n"
		+ "Logon.screen1.uniqueString=Userid\n"
		+ "Logon.screen1.command=\n"
		+ "Logon.screen1.submitKey=\n"
		+ "\n"
		+ "Logon.screen1.USER.position=10,26\n"
		+ "Logon.screen1.USER.value=$userName\n"
		+ "\n"
		+ "Logon.screen1.PASSWORD.position=11,26\n"
		+ "Logon.screen1.PASSWORD.value=$oldPassword\n"
		+ "\n"
		+ "LogonSuccess.screenList=INTERMEDIATE\n"
		+ "LogonSuccess.INTERMEDIATE.timeout=1000\n"
		+ "LogonSuccess.INTERMEDIATE.rowNumber=24\n"
		+ "LogonSuccess.INTERMEDIATE.errorRowNumber=24\n"
		+ "LogonSuccess.INTERMEDIATE.uniqueString=Sign-on is complete\n"
		+ "LogonSuccess.INTERMEDIATE.command=\n"
		+ "LogonSuccess.INTERMEDIATE.submitKey=\n"
		+ "\n"
		+ "ChangePwd.screenList=INTERMEDIATE,screen1,screen2\n"
		+ "ChangePwd.INTERMEDIATE.timeout=1000\n"
		+ "ChangePwd.INTERMEDIATE.rowNumber=1\n"
		+ "ChangePwd.INTERMEDIATE.errorRowNumber=23\n"
		+ "ChangePwd.INTERMEDIATE.uniqueString=Signon to CICS\n"
		+ "ChangePwd.INTERMEDIATE.command=\n"
		+ "ChangePwd.INTERMEDIATE.submitKey=\n"
		+ "\n"
		+ "ChangePwd.screen1.fieldList=USER,PASSWORD,NEW_PASSWORD\n"
		+ "ChangePwd.screen1.timeout=1000\n"
		+ "ChangePwd.screen1.rowNumber=1\n"
		+ "ChangePwd.screen1.errorRowNumber=23\n"
		+ "ChangePwd.screen1.uniqueString=Signon to CICS\n"
		+ "ChangePwd.screen1.command=\n"
		+ "ChangePwd.screen1.submitKey=\n"
		+ "\n"
		+ "ChangePwd.screen1.USER.position=10,26\n"
		+ "ChangePwd.screen1.USER.value=$userName\n"
		+ "\n"
		+ "ChangePwd.screen1.PASSWORD.position=11,26\n"
		+ "ChangePwd.screen1.PASSWORD.value=$oldPassword\n"
		+ "\n"
		+ "ChangePwd.screen1.NEW_PASSWORD.position=14,26\n"
		+ "ChangePwd.screen1.NEW_PASSWORD.value=$newPassword\n"
		+ "\n"
		+ "ChangePwd.screen2.fieldList=CONFIRM_PASSWORD\n"
		+ "ChangePwd.screen2.timeout=1000\n"
		+ "ChangePwd.screen2.rowNumber=1\n"
		+ "ChangePwd.screen2.errorRowNumber=23\n"
		+ "ChangePwd.screen2.uniqueString=Signon to CICS\n"
		+ "ChangePwd.screen2.command=\n"
		+ "ChangePwd.screen2.submitKey=\n"
		+ "\n"
		+ "ChangePwd.screen2.CONFIRM_PASSWORD.position=14,26\n"
		+ "ChangePwd.screen2.CONFIRM_PASSWORD.value=$newPassword\n"
		+ "\n"
		+ "Logoff.screenList=screen1\n"
		+ "Logoff.screen1.timeout=5000\n"
		+ "Logoff.screen1.rowNumber=24\n"
		+ "Logoff.screen1.errorRowNumber=24\n"
		+ "Logoff.screen1.uniqueString=Sign-on is complete\n"
		+ "Logoff.screen1.command=CESF LOGOFF\n"
		+ "Logoff.screen1.submitKey=";
	
	/**
	 * A second property format: SubLogics gives the ordered stages, Stage.Screens the screens,
	 * Screen.Fields the fields, and each field has ValueRowNumber, ValueColumnNumber, Value and
	 * SubmitKey. Placeholders are capitalised, $UserName, $Password and $NewPassword. Screens use
	 * Retry counts, except LogonSuccess here, which uses PauseDuration=5; Logoff puts
	 * INTERMEDIATE, with Retry=20, before Screen1, whose command value is 90. The last line has no
	 * trailing newline.
	 */
	public static final String DEF_IBM_SCR_CONFIG_CHG_PWD = 
		"SubLogics=Logon,LogonSuccess,ChangePassword,ChangePasswordSuccess,Logoff\n"
		+ "Logon.Screens=Screen1\n"
		+ "Logon.Screen1.Retry=10\n"
		+ "Logon.Screen1.UniqueString=www.RZKH.de\n"
		+ "Logon.Screen1.SubmitKey=\n"
		+ "Logon.Screen1.ErrorRowNumber=24\n"
		+ "Logon.Screen1.Fields=User,Password\n"
		+ "Logon.Screen1.User.ValueRowNumber=0\n"
		+ "Logon.Screen1.User.ValueColumnNumber=0\n"
		+ "Logon.Screen1.User.Value=$UserName\n"
		+ "Logon.Screen1.User.SubmitKey=@T\n"
		+ "Logon.Screen1.Password.ValueRowNumber=0\n"
		+ "Logon.Screen1.Password.ValueColumnNumber=0\n"
		+ "Logon.Screen1.Password.Value=$Password\n"
		+ "Logon.Screen1.Password.SubmitKey=@E\n"
		+ "LogonSuccess.Screens=Screen1\n"
		+ "LogonSuccess.Screen1.PauseDuration=5\n"
		+ "LogonSuccess.Screen1.UniqueString=Sign-on\n"
		+ "LogonSuccess.Screen1.SubmitKey=\n"
		+ "LogonSuccess.Screen1.ErrorRowNumber=24\n"
		+ "ChangePassword.Screens=Screen1,Screen2\n"		
		+ "ChangePassword.Screen1.ErrorRowNumber=24\n"
		+ "ChangePassword.Screen1.Retry=10\n"
		+ "ChangePassword.Screen1.UniqueString=Sign-on\n"
		+ "ChangePassword.Screen1.SubmitKey=@9\n"
		+ "ChangePassword.Screen2.ErrorRowNumber=24\n"
		+ "ChangePassword.Screen2.Retry=10\n"
		+ "ChangePassword.Screen2.UniqueString=to verify\n"
		+ "ChangePassword.Screen2.SubmitKey=\n"
		+ "ChangePassword.Screen2.Fields=Password,NewPassword,VerifyPassword\n"
		+ "ChangePassword.Screen2.Password.ValueRowNumber=0\n"
		+ "ChangePassword.Screen2.Password.ValueColumnNumber=0\n"
		+ "ChangePassword.Screen2.Password.Value=$Password\n"
		+ "ChangePassword.Screen2.Password.SubmitKey=@T\n"
		+ "ChangePassword.Screen2.NewPassword.ValueRowNumber=0\n"
		+ "ChangePassword.Screen2.NewPassword.ValueColumnNumber=0\n"
		+ "ChangePassword.Screen2.NewPassword.Value=$NewPassword\n"
		+ "ChangePassword.Screen2.NewPassword.SubmitKey=@T\n"
		+ "ChangePassword.Screen2.VerifyPassword.ValueRowNumber=0\n"
		+ "ChangePassword.Screen2.VerifyPassword.ValueColumnNumber=0\n"
		+ "ChangePassword.Screen2.VerifyPassword.Value=$NewPassword\n"
		+ "ChangePassword.Screen2.VerifyPassword.SubmitKey=@E\n"
		+ "ChangePasswordSuccess.Screens=Screen1\n"
		+ "ChangePasswordSuccess.Screen1.ErrorRowNumber=24\n"
		+ "ChangePasswordSuccess.Screen1.Retry=10\n"
		+ "ChangePasswordSuccess.Screen1.UniqueString=Sign-on\n"
		+ "ChangePasswordSuccess.Screen1.SubmitKey=\n"
		+ "Logoff.Screens=INTERMEDIATE,Screen1\n"			
		+ "Logoff.INTERMEDIATE.Retry=20\n"
		+ "Logoff.INTERMEDIATE.UniqueString=Selection\n"
		+ "Logoff.INTERMEDIATE.SubmitKey=@E\n"			
		+ "Logoff.Screen1.Retry=10\n"
		+ "Logoff.Screen1.UniqueString=Selection\n"
		+ "Logoff.Screen1.SubmitKey=\n"
		+ "Logoff.Screen1.Fields=Command\n"
		+ "Logoff.Screen1.ErrorRowNumber=23\n"
		+ "Logoff.Screen1.Command.ValueRowNumber=0\n"
		+ "Logoff.Screen1.Command.ValueColumnNumber=0\n"
		+ "Logoff.Screen1.Command.Value=90\n"
		+ "Logoff.Screen1.Command.SubmitKey=@E";				
		
	/**
	 * Verify-login variant of the format above with only the Logon, LogonSuccess and Logoff
	 * stages; its LogonSuccess screen uses Retry=10 where the change-password text uses
	 * PauseDuration, and its Logoff INTERMEDIATE lists Retry after SubmitKey, which makes no
	 * difference to a key lookup. This text ends with a newline.
	 */
	public static final String DEF_IBM_SCR_CONFIG_VER_LOGIN = 
		"SubLogics=Logon,LogonSuccess,Logoff\n"		
		+ "Logon.Screens=Screen1\n"
		+ "Logon.Screen1.Retry=10\n"
		+ "Logon.Screen1.UniqueString=www.RZKH.de\n"
		+ "Logon.Screen1.SubmitKey=\n"
		+ "Logon.Screen1.ErrorRowNumber=24\n"
		+ "Logon.Screen1.Fields=User,Password\n"
		+ "Logon.Screen1.User.ValueRowNumber=0\n"
		+ "Logon.Screen1.User.ValueColumnNumber=0\n"
		+ "Logon.Screen1.User.Value=$UserName\n"
		+ "Logon.Screen1.User.SubmitKey=@T\n"
		+ "Logon.Screen1.Password.ValueRowNumber=0\n"
		+ "Logon.Screen1.Password.ValueColumnNumber=0\n"
		+ "Logon.Screen1.Password.Value=$Password\n"
		+ "Logon.Screen1.Password.SubmitKey=@E\n"
		+ "LogonSuccess.Screens=Screen1\n"
		+ "LogonSuccess.Screen1.Retry=10\n"
		+ "LogonSuccess.Screen1.UniqueString=Sign-on\n"
		+ "LogonSuccess.Screen1.SubmitKey=\n"
		+ "LogonSuccess.Screen1.ErrorRowNumber=24\n"
		+ "Logoff.Screens=INTERMEDIATE,Screen1\n"			
		+ "Logoff.INTERMEDIATE.UniqueString=Selection\n"
		+ "Logoff.INTERMEDIATE.SubmitKey=@E\n"
		+ "Logoff.INTERMEDIATE.Retry=20\n"
		+ "Logoff.Screen1.Retry=10\n"
		+ "Logoff.Screen1.UniqueString=Selection\n"
		+ "Logoff.Screen1.SubmitKey=\n"
		+ "Logoff.Screen1.Fields=Command\n"
		+ "Logoff.Screen1.ErrorRowNumber=23\n"
		+ "Logoff.Screen1.Command.ValueRowNumber=0\n"
		+ "Logoff.Screen1.Command.ValueColumnNumber=0\n"
		+ "Logoff.Screen1.Command.Value=90\n"
		+ "Logoff.Screen1.Command.SubmitKey=@E\n";
	
	/**
	 * Script keys name protocol and purpose in camel case, script.sshChangePassword through
	 * script.telnetResetPassword; the template bodies themselves are the DEFAULT_ strings further
	 * down.
	 */
	public static final String SCRIPT_SSH_CHANGE_PASSWORD = "script.sshChangePassword";
	
	public static final String SCRIPT_SSH_RESET_PASSWORD = "script.sshResetPassword";
	
	public static final String SCRIPT_TELNET_CHANGE_PASSWORD = "script.telnetChangePassword";
	
	public static final String SCRIPT_TELNET_RESET_PASSWORD = "script.telnetResetPassword";
	
	/**
	 * Lower-case protocol and scheme texts; the TargetResource enum below repeats ssh, telnet and
	 * mstsc as its own literals, so changing these constants does not reach it.
	 */
	public static final String SSH = "ssh";
	
	public static final String TELNET = "telnet";
	
	public static final String MSTSC = "mstsc";
	
	public static final String JDBC = "jdbc";
	
	public static final String FTP = "ftp";
	
	public static final String HTTP = "http";
	
	public static final String HTTPS = "https";

	public static final String DEFAULT_SSH_CHANGE_PASSWORD = "/*this is a sample code, please remove the comment"
			+ " mark in this line and the last line to try the "
			+ "code\nimport com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd\", \".*exist.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\");"
			+ "\n    throw new UCMException(\"Send passwd command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send old password\");"
			+ "\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send old password failed\");"
			+ "\n    throw new UCMException(\"Send old password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\");"
			+ "\n    throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\");"
			+ "\n    throw new UCMException(\"Confirm new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");"
			+ "\n*/";
	
	/**
	 * Reset sample, also fully commented out: it sends passwd followed by a space and userId, then
	 * the new password twice, and never sends an old password, so only userId, newPassword,
	 * logger, session and timeout must be bound. A failed step logs and throws UCMException with a
	 * message only, not the caught exception.
	 */
	public static final String DEFAULT_SSH_RESET_PASSWORD = "/*this is a sample code, please remove the comment mark in this "
			+ "line and the last line to try the code\n"
			+ "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\");"
			+ "\n    throw new UCMException(\"Send passwd command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\");"
			+ "\n    throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\");"
			+ "\n    throw new UCMException(\"Confirm new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");"
			+ "\n*/";
	
	/**
	 * Same four steps as the SSH change sample, commented out the same way, but each catch names
	 * TelnetException instead of the SSH exception type.
	 */
	public static final String DEFAULT_TELNET_CHANGE_PASSWORD = "/*this is a sample code, please remove the comment mark "
			+ "in this line and the last line to try the code"
			+ "\nimport com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.telnet.TelnetException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd\", \".*exist.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send passwd command failed\");"
			+ "\n    throw new UCMException(\"Send passwd command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send old password\");"
			+ "\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send old password failed\");"
			+ "\n    throw new UCMException(\"Send old password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send new password failed\");"
			+ "\n    throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Confirm new password failed\");"
			+ "\n    throw new UCMException(\"Confirm new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");"
			+ "\n*/";
	
	/**
	 * Telnet form of the reset sample: identical text apart from the imported and caught exception
	 * type.
	 */
	public static final String DEFAULT_TELNET_RESET_PASSWORD = "/*this is a sample code, please remove the comment mark in "
			+ "this line and the last line to try the code"
			+ "\nimport com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.telnet.TelnetException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send passwd command failed\");"
			+ "\n    throw new UCMException(\"Send passwd command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send new password failed\");"
			+ "\n    throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Confirm new password failed\");"
			+ "\n    throw new UCMException(\"Confirm new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");"
			+ "\n*/";
	
	/**
	 * First template that is live code, without comment marks. It sends passwd followed by userId,
	 * expects exist, then old, new and repeated new passwords, waiting for New or new, Re-enter or
	 * re-enter, and success. Each catch passes the caught exception as the cause of the
	 * UCMException it throws, so the first failing step stops the script and keeps the original
	 * error. A pattern like [N|n] is a character class, accepting N, n or a bar.
	 */
	public static final String DEFAULT_SSH_UNIX_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*exist.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\", e);"
			+ "\n    throw new UCMException(\"Send passwd command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send old password\");"
			+ "\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send old password failed\", e);"
			+ "\n    throw new UCMException(\"Send old password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\", e);"
			+ "\n    throw new UCMException(\"Send new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\", e);"
			+ "\n    throw new UCMException(\"Confirm new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");"
			+ "\n";
	
	/**
	 * Variant that sends passwd with no user name and expects current before the old password,
	 * then waits for Retype or retype instead of Re-enter; otherwise the steps and error handling
	 * match the template above.
	 */
	public static final String DEFAULT_SSH_LINUX_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd\", \".*current.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\", e);"
			+ "\n    throw new UCMException(\"Send passwd command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send old password\");"
			+ "\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send old password failed\", e);"
			+ "\n    throw new UCMException(\"Send old password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]etype.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\", e);"
			+ "\n    throw new UCMException(\"Send new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\", e);"
			+ "\n    throw new UCMException(\"Confirm new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");"
			+ "\n";
	
	/**
	 * Variant that expects Old or old after passwd userId and Again or again after the new
	 * password. Its last pattern is written with four backslashes in Java source, which become two
	 * in the stored script text and one once the script's own string literal is read, leaving
	 * .*(\$|\#).*, which matches a line containing $ or #.
	 */
	public static final String DEFAULT_SSH_AIX_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*[O|o]ld.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\", e);"
			+ "\n    throw new UCMException(\"Send passwd command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send old password\");"
			+ "\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send old password failed\", e);"
			+ "\n    throw new UCMException(\"Send old password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[A|a]gain.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\", e);"
			+ "\n    throw new UCMException(\"Send new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*(\\\\$|\\\\#).*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\", e);"
			+ "\n    throw new UCMException(\"Confirm new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");"
			+ "\n";
	
	/**
	 * Reset template: passwd userId, then the new password and its confirmation, waiting for New
	 * or new, Re-enter or re-enter, and success; no old password is sent.
	 */
	public static final String DEFAULT_SSH_UNIX_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\", e);"
			+ "\n    throw new UCMException(\"Send passwd command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\", e);"
			+ "\n    throw new UCMException(\"Send new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\", e);"
			+ "\n    throw new UCMException(\"Confirm new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");"
			+ "\n";
	
	/**
	 * Reset variant that waits for Retype or retype after the first new password; all other steps
	 * equal the reset template above.
	 */
	public static final String DEFAULT_SSH_LINUX_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\", e);"
			+ "\n    throw new UCMException(\"Send passwd command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[R|r]etype.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\", e);"
			+ "\n    throw new UCMException(\"Send new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\", e);"
			+ "\n    throw new UCMException(\"Confirm new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");"
			+ "\n";
	
	/**
	 * Reset variant that waits for Again or again and then for a $ or # prompt, and adds a fifth
	 * step sending pwdadm -c followed by userId, the same command as the UnixType constant near
	 * the end, whose text spells it with the $userId macro instead of concatenation.
	 */
	public static final String DEFAULT_SSH_AIX_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n\ntry {"
			+ "\n    logger.info(\"Send passwd command\");"
			+ "\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send passwd command failed\", e);"
			+ "\n    throw new UCMException(\"Send passwd command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*[A|a]gain.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password failed\", e);"
			+ "\n    throw new UCMException(\"Send new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send confirm new password\");"
			+ "\n    session.sendWait(newPassword, \".*(\\\\$|\\\\#).*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Confirm new password failed\", e);"
			+ "\n    throw new UCMException(\"Confirm new password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send pwdadm command to avoid force change password\");"
			+ "\n    session.sendWait(\"pwdadm -c \"+userId, \".*(\\\\$|\\\\#).*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send pwdadm command failed\", e);"
			+ "\n    throw new UCMException(\"Send pwdadm command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");"
			+ "\n";
	
	/**
	 * Change template for devices with a privileged mode: it sends enable, expects a password
	 * prompt, sends the clear password of superuserCredential and waits for #, enters configure
	 * terminal, sends username userId password newPassword, then end and write memory. If
	 * superuserCredential or its password is null it throws UCMException inside the try; that
	 * catch handles only SshException, so this UCMException leaves the script unchanged. The
	 * script uses superuserCredential without declaring it.
	 */
	public static final String DEFAULT_SSH_CISCO_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send enable command\");"
			+ "\n    session.sendWait(\"enable\", \".*[P|p]assword.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send enable command failed\", e);"
			+ "\n    throw new UCMException(\"Send enable command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send enable password\");"
			+ "\n    if(superuserCredential == null || superuserCredential.getPassword() == null)"
			+ "\n        throw new UCMException(\"superuser credential or password is null\");"
			+ "\n"
			+ "\n    session.sendWait(superuserCredential.getPassword().getClearValue(), \"#\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send enable password failed\", e);"
			+ "\n    throw new UCMException(\"Send enable password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter Configuration\");"
			+ "\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Enter Configuration failed\", e);"
			+ "\n    throw new UCMException(\"Enter Configuration failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send change password command\");"
			+ "\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send change password command failed\", e);"
			+ "\n    throw new UCMException(\"Send change password command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send exit command\");"
			+ "\n    session.sendWait(\"end\", \"#\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter save command\");"
			+ "\n    session.sendWait(\"write memory\", \"#\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Enter save command failed\", e);"
			+ "\n    throw new UCMException(\"Enter save command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");";
			
	/**
	 * Reset form of the template above that starts at configure terminal and skips enable, so the
	 * session must already accept configuration commands. The second step's pattern is split over
	 * two Java literals that join into the same (config) pattern the change template uses.
	 */
	public static final String DEFAULT_SSH_CISCO_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter Configuration\");"
			+ "\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Enter Configuration failed\", e);"
			+ "\n    throw new UCMException(\"Enter Configuration failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send change password command\");"
			+ "\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \""
			+ "(config)\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send change password command failed\", e);"
			+ "\n    throw new UCMException(\"Send change password command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send exit command\");"
			+ "\n    session.sendWait(\"end\", \"#\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter save command\");"
			+ "\n    session.sendWait(\"write memory\", \"#\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Enter save command failed\", e);"
			+ "\n    throw new UCMException(\"Enter save command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");";
	
	/**
	 * Reset template that sends super and waits for a password prompt, then reads the password of
	 * targetResource.getPrivilegedCredential() and sends it, so targetResource must be bound and
	 * carry a privileged credential with a password. After system, it sends local-user userId
	 * password cipher newPassword, quit twice and save through sendNoWait, which takes no reply
	 * pattern, so nothing is checked between those four lines.
	 */
	public static final String DEFAULT_SSH_HUAWEI_FIREWALL_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\nimport com.galtenex.am.core.privpwd.IUCMCredential;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send superuser id\");"
			+ "\n    session.sendWait(\"super\", \".*[P|p]assword.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send superuser id failed\", e);"
			+ "\n    throw new UCMException(\"Send superuser id failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send superuser password\");"
			+ "\n    IUCMCredential privilegeCredential = targetResource.getPrivilegedCredential();"
			+ "\n    String privilegePassword = privilegeCredential.getPassword().getClearValue();"
			+ "\n    session.sendWait(privilegePassword, \".*[P|p]rivilege note*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send superuser password failed\", e);"
			+ "\n    throw new UCMException(\"Send superuser password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send system command\");"
			+ "\n    session.sendWait(\"system\", \".*[C|c]trl.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send system command failed\", e);"
			+ "\n    throw new UCMException(\"Send system command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send reset password command\");"
			+ "\n    session.sendNoWait(\"local-user \" + userId + \" password cipher \" + newPassword);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send reset password command failed\", e);"
			+ "\n    throw new UCMException(\"Send reset password command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send first exit command\");"
			+ "\n    session.sendNoWait(\"quit\");"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send first exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send first exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send second exit command\");"
			+ "\n    session.sendNoWait(\"quit\");"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send second exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send second exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send save command\");"
			+ "\n    session.sendNoWait(\"save\");"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send save command failed\", e);"
			+ "\n    throw new UCMException(\"Send save command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");";
	
	/**
	 * Telnet reset template that splits the user change into two sendNoWait lines, local-user
	 * userId then password cipher newPassword, and saves before leaving: save waits for Sure or
	 * sure, and three y replies wait in turn for Unchanged, Overwrite and Validating. Only then
	 * are the two quit lines sent. Each catch here names TelnetException.
	 */
	public static final String DEFAULT_TELNET_HUAWEI_SWITCH_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.telnet.TelnetException;"
			+ "\nimport com.galtenex.am.core.privpwd.IUCMCredential;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter superuser id\");"
			+ "\n    session.sendWait(\"super\", \".*[P|p]assword.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter superuser id failed\", e);"
			+ "\n    throw new UCMException(\"Enter superuser id failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter superuser password\");"
			+ "\n    IUCMCredential privilegeCredential = targetResource.getPrivilegedCredential();"
			+ "\n    String privilegePassword = privilegeCredential.getPassword().getClearValue();"
			+ "\n    session.sendWait(privilegePassword, \".*[N|n]ote.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter superuser password failed\", e);"
			+ "\n    throw new UCMException(\"Enter superuser password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter system command\");"
			+ "\n    session.sendWait(\"system\", \".*[C|c]trl.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter system command failed\", e);"
			+ "\n    throw new UCMException(\"Enter system command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter Pre-reset command\");"
			+ "\n    session.sendNoWait(\"local-user \" + userId);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter Pre-reset command failed\", e);"
			+ "\n    throw new UCMException(\"Enter Pre-reset command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter reset password command\");"
			+ "\n    session.sendNoWait(\"password cipher \" + newPassword);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter reset password command failed\", e);"
			+ "\n    throw new UCMException(\"Enter reset password command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send save command\");"
			+ "\n    session.sendWait(\"save\", \".*[S|s]ure.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send save command failed\", e);"
			+ "\n    throw new UCMException(\"Send save command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send write config confirmation\");"
			+ "\n    session.sendWait(\"y\", \".*[U|u]nchanged.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send write config confirmation failed\", e);"
			+ "\n    throw new UCMException(\"Send write config confirmation failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send unchanged config confirmation\");"
			+ "\n    session.sendWait(\"y\", \".*[O|o]verwrite.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send unchanged config confirmation failed\", e);"
			+ "\n    throw new UCMException(\"Send unchanged config confirmation failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send overwrite confirmation\");"
			+ "\n    session.sendWait(\"y\", \".*[V|v]alidating.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send overwrite confirmation failed\", e);"
			+ "\n    throw new UCMException(\"Send overwrite confirmation failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send first exit command\");"
			+ "\n    session.sendNoWait(\"quit\");"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send first exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send first exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send second exit command\");"
			+ "\n    session.sendNoWait(\"quit\");"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send second exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send second exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");";
	
	/**
	 * Reset template whose leading block comment only shows how a privileged password could be
	 * read and sent; that code does not run. The first command is written with escaped quotes, so
	 * the script sends system admininfo modify wrapped in double quotes. It then sends userId, y,
	 * the new password twice, n twice and save, each with its expected reply; its errors carry
	 * messages only, without the caught exception.
	 */
	public static final String DEFAULT_NETWORK_DEVICE_TOPSEC_SCRIPT_TEMPLATE_RESET_PASSWORD = "/*"
			+ "\n * Default Topsec Firewall Shell Script Template"
			+ "\n * "
			+ "\n * == Sample code to retrieve and send privilege password == "
			+ "\n * IUCMCredential privilegeCredential = targetResource"
			+ "\n *       .getPrivilegedCredential();"
			+ "\n * String privilegePassword = privilegeCredential"
			+ "\n *       .getPassword().getClearValue();"
			+ "\n * session.sendWait(privilegePassword, \".*#*\", true, timeout);"
			+ "\n */"
			+ "\n"
			+ "\n"
			+ "\nimport com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send system admininfo modify command\");"
			+ "\n    session.sendWait(\"\\\"system admininfo modify\\\"\", \".*manager.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send system admininfo modify command failed\");"
			+ "\n    throw new UCMException(\"Send system admininfo modify command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send manager username\");"
			+ "\n    session.sendWait(userId, \".*Modify.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send manager username failed\");"
			+ "\n    throw new UCMException(\"Send manager username failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send y\");"
			+ "\n    session.sendWait(\"y\", \".*New.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send y failed\");"
			+ "\n    throw new UCMException(\"Send y failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send new password\");"
			+ "\n    session.sendWait(newPassword, \".*Re_enter.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Send new password \");"
			+ "\n    throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Re_enter new password\");"
			+ "\n    session.sendWait(newPassword, \".*privilege.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"Re_enter new password failed\");"
			+ "\n    throw new UCMException(\"Re_enter new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"send n\");"
			+ "\n    session.sendWait(\"n\", \".*comment.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"send n failed\");"
			+ "\n    throw new UCMException(\"send n failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"send n\");"
			+ "\n    session.sendWait(\"n\", \".*successfully.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"send n failed\");"
			+ "\n    throw new UCMException(\"send n failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"send save\");"
			+ "\n    session.sendWait(\"save\", \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n    logger.error(\"send save failed\");"
			+ "\n    throw new UCMException(\"send save failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");";
	
	/**
	 * Telnet form of the privileged-mode change template: the same enable, superuserCredential
	 * check, configure terminal, username command, end and write memory steps, with
	 * TelnetException in each catch.
	 */
	public static final String DEFAULT_NETWORK_DEVICE_CISCO_ROUTER_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.telnet.TelnetException;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send enable command\");"
			+ "\n    session.sendWait(\"enable\", \".*[P|p]assword.*\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send enable command failed\", e);"
			+ "\n    throw new UCMException(\"Send enable command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send enable password\");"
			+ "\n    if(superuserCredential == null || superuserCredential.getPassword() == null)"
			+ "\n        throw new UCMException(\"superuser credential or password is null\");"
			+ "\n"
			+ "\n    session.sendWait(superuserCredential.getPassword().getClearValue(), \"#\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send enable password failed\", e);"
			+ "\n    throw new UCMException(\"Send enable password failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter Configuration\");"
			+ "\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter Configuration failed\", e);"
			+ "\n    throw new UCMException(\"Enter Configuration failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send change password command\");"
			+ "\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send change password command failed\", e);"
			+ "\n    throw new UCMException(\"Send change password command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send exit command\");"
			+ "\n    session.sendWait(\"end\", \"#\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter save command\");"
			+ "\n    session.sendWait(\"write memory\", \"#\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter save command failed\", e);"
			+ "\n    throw new UCMException(\"Enter save command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");";
		
	/**
	 * Telnet form of the reset template that starts at configure terminal, including the split
	 * (config) pattern literal.
	 */
	public static final String DEFAULT_NETWORK_DEVICE_CISCO_ROUTER_SCRIPT_TEMPLATE_RESET_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.telnet.TelnetException;"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter Configuration\");"
			+ "\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter Configuration failed\", e);"
			+ "\n    throw new UCMException(\"Enter Configuration failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send change password command\");"
			+ "\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \""
			+ "(config)\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send change password command failed\", e);"
			+ "\n    throw new UCMException(\"Send change password command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Send exit command\");"
			+ "\n    session.sendWait(\"end\", \"#\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Send exit command failed\", e);"
			+ "\n    throw new UCMException(\"Send exit command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n    logger.info(\"Enter save command\");"
			+ "\n    session.sendWait(\"write memory\", \"#\", true, timeout);"
			+ "\n} catch (TelnetException e) {"
			+ "\n    logger.error(\"Enter save command failed\", e);"
			+ "\n    throw new UCMException(\"Enter save command failed\", e);"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");";
	
	/**
	 * Single-step change template: it sends set admin password followed by newPassword and waits
	 * for a line containing ->; neither userId nor oldPassword is used.
	 */
	public static final String DEFAULT_NETWORK_DEVICE_JUNIPER_FIREWALL_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send new password\");"
			+ "\n     session.sendWait(\"set admin password \" + newPassword, \".*->.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send new password failed\");"
			+ "\n     throw new UCMException(\"Send new password failed\");"
			+ "\n} "
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");";
	
	/**
	 * Change template in five steps: conf, local-user userId, password newPassword expecting
	 * success, end expecting >, and write file expecting >. The pattern .*].* accepts any reply
	 * containing a closing bracket.
	 */
	public static final String DEFAULT_NETWORK_DEVICE_DPtech_FIREWALL_SCRIPT_TEMPLATE_CHANGE_PASSWORD = "import com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send conf command\");"
			+ "\n     session.sendWait(\"conf\", \".*].*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send conf command failed\");"
			+ "\n     throw new UCMException(\"Send conf command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send local-user command\");"
			+ "\n     session.sendWait(\"local-user \"+userId , \".*].*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send local-user command failed\");"
			+ "\n     throw new UCMException(\"Send local-user command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send new password\");"
			+ "\n     session.sendWait(\"password \"+newPassword, \".*success.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send new password failed\");"
			+ "\n     throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"back to view mode\");"
			+ "\n     session.sendWait(\"end\", \".*>.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"back to view mode failed\");"
			+ "\n     throw new UCMException(\"back to view mode failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"save file\");"
			+ "\n     session.sendWait(\"write file\", \".*>.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"save file failed\");"
			+ "\n     throw new UCMException(\"save file failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Change password succeed\");";
			
	/**
	 * Reset template whose opening block comment only shows privileged-password code that does not
	 * run. It sends sys, local-user userId, password cipher newPassword, quit and save, each with
	 * an expected reply, then three sendNoWait lines, y, an empty line and y, with no reply
	 * checked after save's own pattern.
	 */
	public static final String DEFAULT_NETWORK_DEVICE_H3C3040_SCRIPT_TEMPLATE_RESET_PASSWORD = "/*"
			+ "\n * Default Huawei H3C 30-40 Shell Script Template"
			+ "\n * "
			+ "\n * == Sample code to retrieve and send privilege password == "
			+ "\n * IUCMCredential privilegeCredential = targetResource"
			+ "\n *       .getPrivilegedCredential();"
			+ "\n * String privilegePassword = privilegeCredential"
			+ "\n *       .getPassword().getClearValue();"
			+ "\n * session.sendWait(privilegePassword, \".*#*\", true, timeout);"
			+ "\n */"
			+ "\n"
			+ "\n"
			+ "\nimport com.galtenex.am.dto.exception.UCMException;"
			+ "\nimport com.jscape.inet.ssh.SshException;"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send sys command\");"
			+ "\n     session.sendWait(\"sys\", \".*h30-40.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send sys command failed\");"
			+ "\n     throw new UCMException(\"Send sys command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send local-user command\");"
			+ "\n     session.sendWait(\"local-user \"+userId , \".*luser.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send local-user command failed\");"
			+ "\n     throw new UCMException(\"Send local-user command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send new password\");"
			+ "\n     session.sendWait(\"password cipher \"+newPassword, \".*luser.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send new password failed\");"
			+ "\n     throw new UCMException(\"Send new password failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send exit command\");"
			+ "\n     session.sendWait(\"quit\", \".*h30-40.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send exit command failed\");"
			+ "\n     throw new UCMException(\"Send exit command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Send save command\");"
			+ "\n     session.sendWait(\"save\", \".*configuration will be written.*\", true, timeout);"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Send save command failed\");"
			+ "\n     throw new UCMException(\"Send save command failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Confirm write config\");"
			+ "\n     session.sendNoWait(\"y\");"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Confirm write config failed\");"
			+ "\n     throw new UCMException(\"Confirm write config failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Write filename\");"
			+ "\n     session.sendNoWait(\"\");"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Write filename failed\");"
			+ "\n     throw new UCMException(\"Write filename failed\");"
			+ "\n}"
			+ "\n"
			+ "\ntry {"
			+ "\n     logger.info(\"Confirm write filename\");"
			+ "\n     session.sendNoWait(\"y\");"
			+ "\n} catch (SshException e) {"
			+ "\n     logger.error(\"Confirm write filename failed\");"
			+ "\n     throw new UCMException(\"Confirm write filename failed\");"
			+ "\n}"
			+ "\n"
			+ "\nlogger.info(\"Reset password succeed\");";
	
	/**
	 * Password consumer attribute names in capitalised form: AuthenticatedUserId,
	 * LocationRestriction and CredentialId.
	 */
	public static final String PASSWORD_CONSUMER_ATTRNAME_AUTHENTICATED_USERID = "AuthenticatedUserId";

	public static final String PASSWORD_CONSUMER_ATTRNAME_LOCATION_RESTRICTION = "LocationRestriction";

	public static final String PASSWORD_CONSUMER_ATTRNAME_CREDID = "CredentialId";
	
	/**
	 * Names of stored shell-script templates, such as DefaultUnixShellScriptTemplate; they are
	 * identifiers, not bodies, and are separate from the DEFAULT_..._SCRIPT_TEMPLATE_ constants
	 * above, which hold the script texts.
	 */
	public static final String DEFAULT_UNIX_SHELLSCRIPT_TEMPLATE = "DefaultUnixShellScriptTemplate";
	
	public static final String DEFAULT_LINUX_SHELLSCRIPT_TEMPLATE = "DefaultLinuxShellScriptTemplate";
	
	public static final String DEFAULT_AIX_SHELLSCRIPT_TEMPLATE = "DefaultAIXShellScriptTemplate";

	public static final String DEFAULT_SOLARIS_SHELLSCRIPT_TEMPLATE = "DefaultSolarisShellScriptTemplate";
	
	public static final String DEFAULT_CISCO_SHELLSCRIPT_TEMPLATE = "DefaultCiscoShellScriptTemplate";
	
	public static final String DEFAULT_HUAWEI_FIREWALL_SHELLSCRIPT_TEMPLATE = "DefaultHuaweiFirewallShellScriptTemplate";
	
	public static final String DEFAULT_TOPSEC_SHELLSCRIPT_TEMPLATE = "DefaultTopsecShellScriptTemplate";
	
	public static final String DEFAULT_HUAWEI_SWITCH_SHELLSCRIPT_TEMPLATE = "DefaultHuaweiSwitchShellScriptTemplate";
	
	public static final String DEFAULT_JUNIPER_FIREWALL_SHELLSCRIPT_TEMPLATE = "DefaultJuniperFirewallShellScriptTemplate";
	
	public static final String DEFAULT_DPtech_FIREWALL_SHELLSCRIPT_TEMPLATE = "DefaultDPtechFirewallShellScriptTemplate";
	
	/**
	 * Key device, lower case, distinct from the capitalised DeviceVendor, DeviceType and
	 * DeviceModel keys below.
	 */
	public static final String PARAM_ATTR_DEVICE = "device";
	
	public static final String DEFAULT_NETWORK_DEVICE_CISCO_ROUTER_SHELLSCRIPT_TEMPLATE = "DefaultNetworkDeviceCiscoRouterShellScriptTemplate";
	
	public static final String DEFAULT_NETWORK_DEVICE_H3C3040_SHELLSCRIPT_TEMPLATE = 
			"DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate";
	
	public static final String PARAM_ATTR_DEVICE_VENDOR = "DeviceVendor";
	
	public static final String PARAM_ATTR_DEVICE_TYPE = "DeviceType";
	
	public static final String PARAM_ATTR_DEVICE_MODEL = "DeviceModel";
	
	public static final String PARAM_ATTR_CHECKOUT_REASON = "CheckoutReason";
	
	/**
	 * Device names are hyphenated words; Unix-Server is a prefix of the three longer names that
	 * extend it, and one firewall name is likewise a prefix of a longer model name, so a
	 * startsWith test on the shorter name also matches the longer ones, while equals matches only
	 * itself.
	 */
	public static final String DEFAULT_DEVICE_CISCO_ROUTER = "Cisco-Router";
	
	public static final String DEFAULT_DEVICE_CISCO_SWITCH = "Cisco-Switch";
	
	public static final String DEFAULT_DEVICE_HUAWEI_ROUTER = "Huawei-Router";
	
	public static final String DEFAULT_DEVICE_HUAWEI_SWITCH = "Huawei-Switch";
	
	public static final String DEFAULT_DEVICE_HUAWEI_FIREWALL = "Huawei-Firewall";
	
	public static final String DEFAULT_DEVICE_UNIX_SERVER = "Unix-Server";
	
	public static final String DEFAULT_DEVICE_UNIX_SERVER_LINUX = "Unix-Server-Linux";
	
	public static final String DEFAULT_DEVICE_UNIX_SERVER_SOLARIS = "Unix-Server-Solaris";
	
	public static final String DEFAULT_DEVICE_UNIX_SERVER_AIX = "Unix-Server-AIX";
	
	public static final String DEFAULT_DEVICE_JUNIPER_FIREWALL = "Juniper-Firewall";
	
	public static final String DEFAULT_DEVICE_DPtech_FIREWALL = "DPtech-Firewall";
	
	public static final String DEFAULT_DEVICE_Huawei_FIREWALL_H3C_3040 = "Huawei-Firewall-H3C3040";
	
	public static final String DEFAULT_DEVICE_TOPSEC_FIREWALL = "Topsec-Firewall";
	
	/**
	 * Same texts as JSON_UCMLAUNCHER_TAG_ATTRIBUTE, JSON_UCMLAUNCHER_TAG_INDEX and
	 * JSON_UCMLAUNCHER_JS in the launcher section: TagAttribute, TagIndex and JS.
	 */
	public static final String TR_HTTP_TAG_ATTRIBUTE = "TagAttribute";
	public static final String TR_HTTP_TAG_INDEX = "TagIndex";
	public static final String TR_HTTP_TAG_JAVASCRIPT = "JS";
	
	/**
	 * No modifiers are written, but as an interface field this array is public, static and final:
	 * the reference cannot change, yet any code can overwrite its elements, and the change is seen
	 * everywhere. The bracketed names are upper case, while the screen texts above use lower-case
	 * [tab], [enter] and [pf9], so a case-sensitive comparison between them does not match.
	 */
	String[] keys = {"[ENTER]","[TAB]","[NEWLINE]","[BACKSPACE]"};
	
	/**
	 * Separator for sub-keys: JSON names below such as JSON_PreLogin.Identifier split at this dot
	 * into JSON_PreLogin and Identifier.
	 */
	public static final String ATTR_UCMLAUNCHER_SUB_SEPARATOR = ".";	
	/**
	 * Prefix that turns a launcher attribute into its JSON form: JSON_ followed by TRAddress gives
	 * JSON_TRAddress, the value of ATTR_JSON_UCMLAUNCHER_TR_ADDRESS, and likewise TRPort gives
	 * JSON_TRPort.
	 */
	public static final String ATTR_UCMLAUNCHER_JSON_HEADER = "JSON_";
	public static final String ATTR_UCMLAUNCHER_TR_ADDRESS = "TRAddress";
	public static final String ATTR_UCMLAUNCHER_TR_PORT = "TRPort";
	/**
	 * JSON_TRType and JSON_TRID have no plain counterparts in this section, while JSON_TRAddress
	 * and JSON_TRPort match TRAddress and TRPort above.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_TR_TYPE = "JSON_TRType";
	public static final String ATTR_JSON_UCMLAUNCHER_TR_ID = "JSON_TRID";		
	public static final String ATTR_JSON_UCMLAUNCHER_TR_ADDRESS = "JSON_TRAddress";		
	public static final String ATTR_JSON_UCMLAUNCHER_TR_PORT = "JSON_TRPort";
	public static final String ATTR_JSON_UCMLAUNCHER_CRED_ID = "JSON_CredID";
	public static final String ATTR_JSON_UCMLAUNCHER_USERNAME = "JSON_UserName";
	public static final String ATTR_JSON_UCMLAUNCHER_PASSWORD = "JSON_Password";
	public static final String ATTR_JSON_UCMLAUNCHER_CHECKOUT_DURATION = "JSON_CheckOutDuration";
	public static final String ATTR_JSON_UCMLAUNCHER_RECORD_KEYSTROKE = "JSON_RecordKeystroke";
	public static final String ATTR_JSON_UCMLAUNCHER_LAUNCHING_TIMEOUT = "JSON_LaunchingTimeout";
	/**
	 * JSON_IsCustomPlugin is the only JSON key here with an Is prefix.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_CUSTOM_PLUGIN = "JSON_IsCustomPlugin";
	/**
	 * Plain launcher attributes without the JSON_ prefix, from ShowInWorkStation to URL; Database
	 * has the same text as VIDEO_STORAGE_DB.
	 */
	public static final String ATTR_UCMLAUNCHER_SHOW_IN_WORKSTATION = "ShowInWorkStation";
	public static final String ATTR_UCMLAUNCHER_TR_DEFAULT_PORT = "TRDefaultPort";
	public static final String ATTR_UCMLAUNCHER_IDENTIFIER_USERID = "UserIDIdentifier";
	public static final String ATTR_UCMLAUNCHER_IDENTIFIER_PASSWORD = "PasswordIdentifier";
	public static final String ATTR_UCMLAUNCHER_IDENTIFIER_SUBMIT = "SubmitIdentifier";
	public static final String ATTR_UCMLAUNCHER_DATABASE = "Database";
	public static final String ATTR_UCMLAUNCHER_URL = "URL";
	
	/**
	 * JSON launcher keys for identifiers, protocol, keywords, su login and HTTP settings; each is
	 * JSON_ followed by a capitalised name, except the four su keys, which continue in lower case
	 * as JSON_suCommand, JSON_suPasswordKeyword, JSON_suPassword and
	 * JSON_suLoginSuccessIdentifier.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_IDENTIFIER_PASSWORD = "JSON_PasswordIdentifier";
	public static final String ATTR_JSON_UCMLAUNCHER_PROTOCOL = "JSON_Protocol";
	public static final String ATTR_JSON_UCMLAUNCHER_KEYWORD_USERNAME = "JSON_UsernameKeyword";		
	public static final String ATTR_JSON_UCMLAUNCHER_KEYWORD_PASSWORD = "JSON_PasswordKeyword";
	public static final String ATTR_JSON_UCMLAUNCHER_IDENTIFIER_LOGIN_SUCCESS = "JSON_LoginSuccessIdentifier";
	public static final String ATTR_JSON_UCMLAUNCHER_SU_COMMAND = "JSON_suCommand";
	public static final String ATTR_JSON_UCMLAUNCHER_KEYWORD_SU_PASSWORD = "JSON_suPasswordKeyword";
	public static final String ATTR_JSON_UCMLAUNCHER_SU_PASSWORD = "JSON_suPassword";
	public static final String ATTR_JSON_UCMLAUNCHER_IDENTIFIER_SU_LOGIN_SUCCESS = "JSON_suLoginSuccessIdentifier";		
	/**
	 * The three HTTP keys repeat the autologin attribute names near the top with JSON_ in front:
	 * ApplicationTitle, MatchingURL and LoginSuccessURL.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_APPLICATION_TITLE = "JSON_ApplicationTitle";
	public static final String ATTR_JSON_UCMLAUNCHER_MATCHING_URL = "JSON_MatchingURL";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_SUCCESS_URL = "JSON_LoginSuccessURL";
	/**
	 * JSON_HttpAutoLoginType likewise prefixes the HttpAutoLoginType key.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_HTTP_AUTO_LOGIN_TYPE = "JSON_HttpAutoLoginType";
	
	public static final String ATTR_JSON_UCMLAUNCHER_SQL_AUTHENTICATION_TYPE = "JSON_SQLAuthenticationType";	
	public static final String ATTR_JSON_UCMLAUNCHER_DATABASE = "JSON_Database";
	public static final String ATTR_JSON_UCMLAUNCHER_TR_CONTEXT_PATH = "JSON_TRContextPath";
	
	/**
	 * JSON terminal keys mirror the ucmclient keys near the top: prelogin, login user name, login
	 * password, login success and logout, each with Identifier and Row, and ActionKey or Command
	 * where input is sent; the dot separates step and property.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_TERMINAL_TYPE = "JSON_TerminalType";
	public static final String ATTR_JSON_UCMLAUNCHER_PRELOGIN_IDENTIFIER = "JSON_PreLogin.Identifier";
	public static final String ATTR_JSON_UCMLAUNCHER_PRELOGIN_ROW = "JSON_PreLogin.Row";
	public static final String ATTR_JSON_UCMLAUNCHER_PRELOGIN_COMMAND = "JSON_PreLogin.Command";
	public static final String ATTR_JSON_UCMLAUNCHER_PRELOGIN_ACTION_KEY = "JSON_PreLogin.ActionKey";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_USERNAME_IDENTIFIER = "JSON_Login_UserName.Identifier";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_USERNAME_ROW = "JSON_Login_UserName.Row";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_USERNAME_ACTION_KEY = "JSON_Login_UserName.ActionKey";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_PASSWORD_IDENTIFIER = "JSON_Login_Password.Identifier";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_PASSWORD_ROW = "JSON_Login_Password.Row";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_PASSWORD_ACTION_KEY = "JSON_Login_Password.ActionKey";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_SUCCESS_IDENTIFIER = "JSON_LoginSuccess.Identifier";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGIN_SUCCESS_ROW = "JSON_LoginSuccess.Row";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGOUT_IDENTIFIER = "JSON_Logout.Identifier";
	public static final String ATTR_JSON_UCMLAUNCHER_LOGOUT_ROW = "JSON_Logout.Row";
	
	/**
	 * JSON_UserNameIdentifier uses UserName, while the plain launcher attribute above is
	 * UserIDIdentifier; they are different keys.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_IDENTIFIER_USERNAME = "JSON_UserNameIdentifier";
	
	/**
	 * JSON_XClientPath corresponds by its words to xClient.windowManager.fullPath but is a
	 * different key.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_XCLIENT_PATH = "JSON_XClientPath";
	public static final String ATTR_JSON_UCMLAUNCHER_CONNECT_TO_ADMINISTER_SERVER = "JSON_ConnectToAdministerServer";
	public static final String ATTR_JSON_UCMLAUNCHER_ENABLE_DIRECTORY_MAPPING = "JSON_EnableDirectoryMapping";	
	public static final String ATTR_JSON_UCMLAUNCHER_SYSTEM_ID = "JSON_SystemId";
	public static final String ATTR_JSON_UCMLAUNCHER_CLIENT = "JSON_Client";
	public static final String ATTR_JSON_UCMLAUNCHER_LANGUAGE = "JSON_Language";
	
	/**
	 * Named like a JSON key, but the text RestrictedCommands has no JSON_ prefix.
	 */
	public static final String ATTR_JSON_UCMLAUNCHER_COMMAND_RESTRICTION = "RestrictedCommands";
	
	/**
	 * Tag key suffixes: an element name below, UserID, Password or Submit, followed by Tag,
	 * TagIndex, TagAttribute or TagAttributeValue gives a composite key, so UserID plus TagIndex
	 * is UserIDTagIndex, the value of JSON_UCMLAUNCHER_TAG_INDEX_USERID.
	 */
	public static final String JSON_UCMLAUNCHER_TAG = "Tag";
	public static final String JSON_UCMLAUNCHER_TAG_INDEX = "TagIndex";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE = "TagAttribute";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_VALUE = "TagAttributeValue";
	public static final String JSON_UCMLAUNCHER_JS = "JS";
	
	public static final String JSON_UCMLAUNCHER_USERID = "UserID";
	public static final String JSON_UCMLAUNCHER_PASSWORD = "Password";
	public static final String JSON_UCMLAUNCHER_SUBMIT = "Submit";
	

	/**
	 * These four are the composites for UserID; the Password and Submit groups below use the same
	 * four suffixes.
	 */
	public static final String JSON_UCMLAUNCHER_TAG_USERID = "UserIDTag";
	public static final String JSON_UCMLAUNCHER_TAG_INDEX_USERID = "UserIDTagIndex";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_USERID = "UserIDTagAttribute";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_VALUE_USERID = "UserIDTagAttributeValue";
	
	public static final String JSON_UCMLAUNCHER_TAG_PASSWORD = "PasswordTag";
	public static final String JSON_UCMLAUNCHER_TAG_INDEX_PASSWORD = "PasswordTagIndex";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_PASSWORD = "PasswordTagAttribute";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_VALUE_PASSWORD = "PasswordTagAttributeValue";
	
	public static final String JSON_UCMLAUNCHER_TAG_SUBMIT = "SubmitTag";
	public static final String JSON_UCMLAUNCHER_TAG_INDEX_SUBMIT = "SubmitTagIndex";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_SUBMIT = "SubmitTagAttribute";
	public static final String JSON_UCMLAUNCHER_TAG_ATTRIBUTE_VALUE_SUBMIT = "SubmitTagAttributeValue";
	
	/**
	 * Submit followed by JS gives SubmitJS; there is no composite with JS for UserID or Password.
	 */
	public static final String JSON_UCMLAUNCHER_JS_SUBMIT = "SubmitJS";
	
	/**
	 * Launcher macros are bare $ names in camel case, from $connectorID to $targetURL.
	 */
	public static final String MACRO_UCMLAUNCHER_CONNECTOR_ID = "$connectorID";
	public static final String MACRO_UCMLAUNCHER_TARGET_ADDRESS = "$targetAddress";		
	public static final String MACRO_UCMLAUNCHER_DEFAULT_TARGET_PORT = "$defaultTargetPort";
	public static final String MACRO_UCMLAUNCHER_TARGET_PORT = "$targetPort";
	/**
	 * Equal to $targetPort, a bar, then $defaultTargetPort. Because $targetPort is also the start
	 * of this text, replacing the plain macro first would change this one too, so the combined
	 * macro has to be handled before the single ones.
	 */
	public static final String MACRO_UCMLAUNCHER_TARGET_PORT_WITH_DEFAULT = "$targetPort|$defaultTargetPort";
	public static final String MACRO_UCMLAUNCHER_CRED_ID = "$credID";
	/**
	 * $username and $password are lower case; the su forms add su and capitalise the next word,
	 * $suUsername and $suPassword, so neither bare macro occurs inside them.
	 */
	public static final String MACRO_UCMLAUNCHER_USERNAME = "$username";
	public static final String MACRO_UCMLAUNCHER_PASSWORD = "$password";
	public static final String MACRO_UCMLAUNCHER_SU_USERNAME = "$suUsername";
	public static final String MACRO_UCMLAUNCHER_SU_PASSWORD = "$suPassword";
	public static final String MACRO_UCMLAUNCHER_CHECKOUT_DURATION = "$checkoutDuration";
	public static final String MACRO_UCMLAUNCHER_TARGET_DATABASE = "$targetDatabase";
	public static final String MACRO_UCMLAUNCHER_CONNECT_TO_ADMINISTER_SERVER = "$connectToAdministerServer";
	public static final String MACRO_UCMLAUNCHER_ENABLE_DIRECTORY_MAPPING = "$enableDirectoryMapping";
	public static final String MACRO_UCMLAUNCHER_TARGET_URL = "$targetURL";
	/**
	 * Resource attribute names Address, Connector, Launcher and PSM, followed by HTML option
	 * names; Type here is capitalised and differs from the lower-case type key near the top.
	 */
	public static final String ATTR_UCMRESOURCE_ADDRESS = "Address";				
	public static final String ATTR_UCMRESOURCE_CONNECTOR = "Connector";
	public static final String ATTR_UCMRESOURCE_LAUNCHER = "Launcher";
	public static final String ATTR_UCMRESOURCE_PSM = "PSM";
	public static final String ATTR_UCMLAUNCHER_HTML_TYPE = "Type";
	/**
	 * HTML option names HtmlAttribute, HtmlIndex and HtmlJavascript are separate from the
	 * HttpSubmitMethod constants, which are USING_TAG_ATTR, USING_TAG_IDX and JAVASCRIPT.
	 */
	public static final String OPT_UCMLAUNCHER_HTML_ATTRIBUTE = "HtmlAttribute";
	public static final String OPT_UCMLAUNCHER_HTML_INDEX = "HtmlIndex";
	public static final String OPT_UCMLAUNCHER_HTML_JAVASCRIPT = "HtmlJavascript";
	
	public static final String ATTR_REQUEST_RESOURCE = "Resource";

	/**
	 * In regex terms this matches the literal $targetPort| followed by any one character and one
	 * word character, so on $targetPort|$defaultTargetPort it matches the first fourteen
	 * characters, $targetPort|$d; each doubled backslash in the Java literal becomes a single
	 * backslash in the pattern.
	 */
	public static final String REGEX_MACRO_TARGET_PORT_WITH_DEFAULT = "\\$targetPort\\|.\\w";
	
	/**
	 * One constant, ADD_VETTING with code 1, display name AddVetting and an event type from
	 * EnumConstant. The private name field is separate from the built-in name(): getName returns
	 * AddVetting, name() returns ADD_VETTING.
	 */
	public static enum RequestSavePurpose {
		ADD_VETTING(1,"AddVetting",EnumConstant.EventTypeTO.AddVetting),
		;
		/**
		 * Filled from values() in the static block below, which runs after every constant exists;
		 * an enum constructor may not read this non-constant static field, so the map is filled
		 * there instead of in the constructor.
		 */
		private static HashMap<Integer, RequestSavePurpose> action = new HashMap<Integer, RequestSavePurpose>();

		static {
			// Puts every constant into the map under its code; if two constants had the same code,
			// the later one would replace the earlier.
			for (RequestSavePurpose s : RequestSavePurpose.values()) {
				action.put(s.getCode(), s);
			}
		}
		RequestSavePurpose(int code, String name, EnumConstant.EventTypeTO eventType) {
			this.code = code;
			this.name = name;
			this.eventType = eventType;
		}
		private int code;
		private String name;
		private EnumConstant.EventTypeTO eventType;
		
		/**
		 * Overloads the built-in valueOf(String): this one looks up the code and returns null for
		 * an unknown code such as 2, whereas valueOf by an unknown name throws
		 * IllegalArgumentException.
		 */
		public static RequestSavePurpose valueOf(int code) {
			return action.get(code);
		}

		public int getCode() {
			return code;
		}
		public String getName() {
			return this.name;
		}
		public EnumConstant.EventTypeTO getEventType() {
			return eventType;
		}
		/**
		 * Linear search by code that returns an empty string rather than null when no constant has
		 * the code, so getNameByCode(1) is AddVetting and getNameByCode(7) is empty.
		 */
		public static String getNameByCode(int code){
			for (RequestSavePurpose s : RequestSavePurpose.values()) {
				if(code == s.getCode()){
					return s.getName();
				}
			}
			return "";
		}		
	}

	/**
	 * Codes run 1 to 13 and then 19; PENDING_CHECKOUT_EXTENSION_APPROVAL with 11 is declared
	 * before PENDING_RESET with 9, so ordinal() and code() differ, and only code() identifies a
	 * state by its number.
	 */
	public static enum WorkflowState {		
		PASSWORD_IS_EMPTY(1),
		AVAILABLE_FOR_CHECKOUT(2),
		PENDING_APPROVAL(3),
		APPROVED_FOR_CHECKOUT(4),
		CHECKOUT_REJECTED(5),
		CHECKED_OUT(6),
		CHECKIN_OVERDUE(7),
		RESET_OVERDUE(8),
		PENDING_CHECKOUT_EXTENSION_APPROVAL(11),
		PENDING_RESET(9),
		MANUAL_RESET_CONFIRMATION(10),
		WITHDRAWN(12),
		DELETED(13),
		COMPLETED(19);
		private int code;
		/**
		 * Must stay textually before the static block: static initializers run top to bottom, so
		 * moving the map after the block would leave it null when the block runs.
		 */
		private static HashMap<Integer, WorkflowState> states = new HashMap<Integer, WorkflowState>();
		static {
			for (WorkflowState s : WorkflowState.values()) {
				states.put(s.code(), s);
			}
		}
		public int code() {
			return code;
		}
		private WorkflowState(int c) {
			code = c;
		}
		/**
		 * Map lookup by code: valueOf(11) gives PENDING_CHECKOUT_EXTENSION_APPROVAL and
		 * valueOf(14) gives null, because 14 to 18 have no constant.
		 */
		public static WorkflowState valueOf(int code) {
			return states.get(code);
		}
	}
	
	/**
	 * Three usage codes, 1, 2 and 3, each mapped back by valueOf(int), which returns null for any
	 * other code.
	 */
	public static enum UsageMode {
		INTERACTIVE_ONLY(1), NON_INTERACTIVE_ONLY(2), BOTH(3);
		private int code;
		private static HashMap<Integer, UsageMode> states = new HashMap<Integer, UsageMode>();

		static {
			for (UsageMode s : UsageMode.values()) {
				states.put(s.code(), s);
			}
		}		
		public int code() {
			return code;
		}
		private UsageMode(int c) {
			code = c;
		}
		public static UsageMode valueOf(int code) {
			return states.get(code);
		}

	}
        
	/**
	 * Codes 0, -1 and 1 for Empty, Failed and Successful; valueOf(-1) gives Failed, and any other
	 * int gives null from the map.
	 */
	public static enum Result {	    
		Empty(0), Failed(-1), Successful(1);

	    private int code;        
	    /**
	     * Typed as Map here, where the other lookup enums declare HashMap; the object is a HashMap
	     * in every case.
	     */
	    private static Map<Integer, Result> results = new HashMap<Integer, Result>();

	    static {
		for (Result r : Result.values()) {
		    results.put(r.code(), r);
		}
	    }

	    private Result(int c) {
		this.code = c;
	    }

	    public int code() {
		return this.code;
	    }

	    public static Result valueOf(int c) {
		return results.get(c);
	    }
	    
	}
    
    /**
     * Index differs from declaration order: Approver is declared second but has index 2, Custodian
     * third with index 1, so ordinal() and getIndex() agree only for Requester.
     */
    public static enum Role {
    	
    	Requester(0),Approver(2),Custodian(1);    
    	private final int index;
    	
    	Role (int index){
    		this.index=index;
    	}
    	
		public int getIndex() {
			return index;
		}
    	
    }
	
	/**
	 * Report parameter names
	 */
	public class Report {
		
		/**
		 * Report is a nested class of the interface, so it is implicitly public and static and its
		 * constants are reached as IUCMConstant.Report.PARAM_REPORT and so on; the last two
		 * constants hold the texts pdf and csv.
		 */
		public static final String UCM_REPORT = "UCM_REPORT";
		public static final String PARAM_REPORT = "param";
		public static final String PARAM_REPORT_MODULE = "module";
		public static final String PARAM_REPORT_TEMPLATE = "template";
		public static final String PARAM_REPORT_DATASOURCE = "datasource";	
		public static final String PARAM_REPORT_DATASOURCE_CLASSNAME = "className";		
		public static final String PARAM_REPORT_TYPE = "report_type";
		public static final String PARAM_REPORT_TYPE_PDF = "pdf";
		public static final String PARAM_REPORT_TYPE_CSV = "csv";
		
	}
	
	/**
	 * One constant; the same name also appears in SsoProtocol, but the two are different enum
	 * types and never compare equal.
	 */
	public static enum JdbcClientType {
		SQLPLUS
	}
	
	/**
	 * Each constant pairs a fully qualified handler class name with a protocol text, ssh, telnet,
	 * mstsc or empty; the is... tests below compare against the short name after the last dot, not
	 * the full one.
	 */
	public static enum TargetResource {
		
		/**
		 * The first two differ in protocol, ssh and telnet; their short names are
		 * UnixTargetResource and TelnetUnixTargetResource.
		 */
		UNIX_TARGET_RESOURCE("com.galtenex.am.core.privpwd.UnixTargetResource","ssh"),
		TELNET_UNIX_TARGET_RESOURCE("com.galtenex.am.core.privpwd.TelnetUnixTargetResource","telnet"),		
		JDBC_TARGET_RESOURCE("com.galtenex.am.core.privpwd.JdbcTargetResource", ""),
		GENERIC_JDBC_TARGET_RESOURCE("com.galtenex.am.core.privpwd.GenericJdbcTargetResource", ""),
		WINDOWS_TARGET_RESOURCE("com.galtenex.am.core.privpwd.WindowsTargetResource", "mstsc"),
		WINDOWS_SERVICE_TARGET_RESOURCE("com.galtenex.am.core.privpwd.WindowsServiceTargetResource", ""),
		WINDOWS_TASK_SCHEDULER_TARGET_RESOURCE("com.galtenex.am.core.privpwd.WindowsTaskSchedulerTargetResource", ""),
		TELNET_CISCO_TARGET_RESOURCE("com.galtenex.am.core.privpwd.TelnetCiscoTargetResource","telnet"),		
		SSH_CISCO_TARGET_RESOURCE("com.galtenex.am.core.privpwd.SSHCiscoTargetResource","ssh"),		
		RDP_TARGET_RESOURCE("com.galtenex.am.core.privpwd.RDPTargetResource","mstsc"),
		AS400_TARGET_RESOURCE("com.galtenex.am.core.privpwd.AS400TargetResource","telnet"),
		SSH_TOPSEC_TARGET_RESOURCE("com.galtenex.am.core.privpwd.SSHTopsecTargetResource","ssh"),		
		SSH_HUAWEI_FIREWALL_TARGET_RESOURCE("com.galtenex.am.core.privpwd.SSHHuaweiFirewallTargetResource","ssh"),		
		TELNET_HUAWEI_FIREWALL_TARGET_RESOURCE("com.galtenex.am.core.privpwd.TelnetHuaweiFirewallTargetResource","telnet"),
		SSH_HUAWEI_SWITCH_TARGET_RESOURCE("com.galtenex.am.core.privpwd.SSHHuaweiSwitchTargetResource","ssh"),
		TELNET_HUAWEI_SWITCH_TARGET_RESOURCE("com.galtenex.am.core.privpwd.TelnetHuaweiSwitchTargetResource","telnet"),
		GENERIC_SSH_TARGET_RESOURCE("com.galtenex.am.core.privpwd.GenericSSHTargetResource","ssh"),
		GENERIC_TELNET_TARGET_RESOURCE("com.galtenex.am.core.privpwd.GenericTelnetTargetResource","telnet"),
		ESXi_TARGET_RESOURCE("com.galtenex.am.core.privpwd.ESXiTargetResource","" ),		
		FTP_TARGET_RESOURCE("com.galtenex.am.core.privpwd.FTPTargetResource", ""),
		LDAP_TARGET_RESOURCE("com.galtenex.am.core.privpwd.LdapTargetResource", ""),
		TN3270_TARGET_RESOURCE("com.galtenex.am.core.privpwd.TN3270TargetResource", ""),
		HTTP_TARGET_RESOURCE("com.galtenex.am.core.privpwd.HttpTargetResource", ""),
		NETWORK_DEVICE_TARGET_RESOURCE("com.galtenex.am.core.privpwd.NetworkDeviceTargetResource", ""),
		/**
		 * The five connector entries all have empty protocol texts, and their short names start
		 * with Connector.
		 */
		CONNECTOR_IBM_SYSTEM("com.galtenex.am.core.privpwd.ConnectorIBMSystem",""),
		CONNECTOR_WEBLOGIC("com.galtenex.am.core.privpwd.ConnectorWeblogic",""),
		CONNECTOR_WEBSPHERE("com.galtenex.am.core.privpwd.ConnectorWebsphere",""),
		CONNECTOR_WINDOWS("com.galtenex.am.core.privpwd.ConnectorWindows",""),
		CONNECTOR_SAP("com.galtenex.am.core.privpwd.ConnectorSAP",""),
		;
		
		public String getHandlerClass() {
			return handlerClass;
		}
		
		/**
		 * This keeps the text after the last dot. "com.galtenex.am.core.privpwd.UnixTargetResource"
		 * becomes "UnixTargetResource". A name with no dot gives index -1 + 1 = 0, so the whole
		 * string is returned.
		 */
		public String getShortHandlerClass() {
			return handlerClass.substring(handlerClass.lastIndexOf(".")+1);
		}
				
		public String getProtocol() {
			return protocol;
		}
		
		private TargetResource(String handlerClass, String protocol) {
			this.handlerClass = handlerClass;
			this.protocol = protocol;
		}
		
		private final String handlerClass;
		private final String protocol;
		
		/**
		 * Builds an array in declaration order, 29 entries, of either full or short names; with
		 * longName false the first entry is UnixTargetResource.
		 */
		public static String[] getHandlerClasses(boolean longName) {
			Collection<String> handlerClasses = new ArrayList<String>();
			
			for ( TargetResource resource : values() ) {
				String handlerName = longName ? resource.getHandlerClass() : resource.getShortHandlerClass();
				handlerClasses.add(handlerName);
			}
			// toArray with a zero-length array returns a new String[] of the right size.
			return handlerClasses.toArray(new String[0]);
		}

		/**
		 * Compares short names ignoring case, so unixtargetresource gives ssh. An empty result
		 * means either that no handler matched or that the matched one has an empty protocol, as
		 * JdbcTargetResource does; a null argument matches nothing and also gives an empty string.
		 */
		public static String getProtocolByHandlerClass(final String handlerClass) {
			
			for ( TargetResource resource : values() ) {
				if ( resource.getShortHandlerClass().equalsIgnoreCase(handlerClass) )
					return resource.getProtocol();
			}
			return "";
		}

		/**
		 * True for eight short names: the single name of the first test, the four of the second,
		 * the RDP handler and the two generic handlers. A null argument throws
		 * NullPointerException in the first test.
		 */
		public static boolean isNotSupported(String handlerClass) {
			
			return isTopsec(handlerClass) ||
					isHuawei(handlerClass) ||
					RDP_TARGET_RESOURCE.getShortHandlerClass().equals(handlerClass) ||
					isGenericTargetResource(handlerClass);
			
		}

		/**
		 * Like every is... test below, this calls equals on the argument, so it is case-sensitive,
		 * needs the short name (the full class name returns false) and throws NullPointerException
		 * for null.
		 */
		public static boolean isJdbc(String handlerClass) {
			
			return handlerClass.equals(JDBC_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isGenericJdbc(String handlerClass) {
			
			return handlerClass.equals(GENERIC_JDBC_TARGET_RESOURCE.getShortHandlerClass());
		}
		/**
		 * True for three short names: the plain handler, the RDP handler and the connector whose
		 * short name starts with Connector.
		 */
		public static boolean isWindows(String handlerClass) {
			
			return handlerClass.equals(WINDOWS_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(RDP_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(CONNECTOR_WINDOWS.getShortHandlerClass());
		}

		public static boolean isWindowsService(String handlerClass) {
			
			return handlerClass.equals(WINDOWS_SERVICE_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isWindowsTaskScheduler(String handlerClass) {
			
			return handlerClass.equals(WINDOWS_TASK_SCHEDULER_TARGET_RESOURCE.getShortHandlerClass());
		}

		/**
		 * True for the SSH and telnet unix handlers, UnixTargetResource and
		 * TelnetUnixTargetResource.
		 */
		public static boolean isUnix(String handlerClass) {
			
			return handlerClass.equals(UNIX_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isFtp(String handlerClass) {
			
			return handlerClass.equals(FTP_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isAS400(String handlerClass) {
			
			return handlerClass.equals(AS400_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isCisco(String handlerClass) {
			
			return handlerClass.equals(SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass());
		}

		/**
		 * True for four short names, the SSH and telnet forms of the firewall and switch handlers.
		 */
		public static boolean isHuawei(String handlerClass) {
			
			return handlerClass.equals(SSH_HUAWEI_FIREWALL_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(SSH_HUAWEI_SWITCH_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(TELNET_HUAWEI_FIREWALL_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(TELNET_HUAWEI_SWITCH_TARGET_RESOURCE.getShortHandlerClass()); 
		}

		public static boolean isTopsec(String handlerClass) {
			
			return handlerClass.equals(SSH_TOPSEC_TARGET_RESOURCE.getShortHandlerClass());
		}

		/**
		 * True only for GenericSSHTargetResource and GenericTelnetTargetResource; neither is in
		 * the SSH or telnet lists below.
		 */
		public static boolean isGenericTargetResource (String handlerClass) {
			return handlerClass.equals(GENERIC_SSH_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(GENERIC_TELNET_TARGET_RESOURCE.getShortHandlerClass());
		}
		
		public static boolean isTN3270 (String handlerClass) {
			return handlerClass.equals(TN3270_TARGET_RESOURCE.getShortHandlerClass()) ;
		}
		public static boolean isHttp (String handlerClass) {
			return handlerClass.equals(HTTP_TARGET_RESOURCE.getShortHandlerClass()) ;
		}

		public static boolean isNetworkDevice (String handlerClass) {
			return handlerClass.equals(NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass());
		}
		
		/**
		 * Six short names count as SSH here, including NetworkDeviceTargetResource, which the
		 * telnet test below also accepts; GenericSSHTargetResource is not among them.
		 */
		public static boolean isSSHTargetResource (String handlerClass) {
			return handlerClass.equals(SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(SSH_HUAWEI_FIREWALL_TARGET_RESOURCE.getShortHandlerClass()) || 
					handlerClass.equals(SSH_HUAWEI_SWITCH_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(SSH_TOPSEC_TARGET_RESOURCE.getShortHandlerClass()) || 
					handlerClass.equals(NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(UNIX_TARGET_RESOURCE.getShortHandlerClass()) ;
		}
		
		/**
		 * Five short names count as telnet, including NetworkDeviceTargetResource.
		 */
		public static boolean isTelnetTargetResource (String handlerClass) {
			return handlerClass.equals(TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(TELNET_HUAWEI_FIREWALL_TARGET_RESOURCE.getShortHandlerClass()) || 
					handlerClass.equals(TELNET_HUAWEI_SWITCH_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass()) ||
					handlerClass.equals(NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isESXiTargetResource (String handlerClass) {
			return handlerClass.equals(ESXi_TARGET_RESOURCE.getShortHandlerClass());
		}

		public static boolean isIBMSystem(String handlerClass)
		{
			return handlerClass.equals(CONNECTOR_IBM_SYSTEM.getShortHandlerClass()) ;
		}
		public static boolean isWeblogic(String handlerClass)
		{
			return handlerClass.equals(CONNECTOR_WEBLOGIC.getShortHandlerClass()) ;
		}
		public static boolean isWebsphere(String handlerClass)
		{
			return handlerClass.equals(CONNECTOR_WEBSPHERE.getShortHandlerClass()) ;
		}
		public static boolean isLdap(String handlerClass) {
			return handlerClass.equals(LDAP_TARGET_RESOURCE.getShortHandlerClass());
		}
	}
	
	/**
	 * Actions of the workflow management use case, each with its action id,
	 * event type and allowed roles. Credential management actions have action id -1.
	 */
	public static enum WorkflowAction {
		/**
		 * Action ids are grouped in hundreds: 201, 301 to 306, 401 and 402, 501, 601, 604 and 605,
		 * 701 and 901. Roles are null or an array holding Requester (from Role.Requester.name()),
		 * $SYSTEM-USER or UCMPasswordOwner.
		 */
		REQUEST(201, "Request", EnumConstant.EventTypeTO.CreateRequest, false, false, null),

		DELETE(301, "Delete", EnumConstant.EventTypeTO.DeleteRequest, false, false, null),

		WITHDRAW(302, "Withdraw", EnumConstant.EventTypeTO.WithdrawRequest, false, false, null),

		APPROVE(303, "Approve", EnumConstant.EventTypeTO.ApproveRequest, false, false, null),

		REJECT(304, "Reject", EnumConstant.EventTypeTO.RejectRequest, false, false, null),

		SELF_SERVICE_APPROVE(305, "SelfServiceApprove", EnumConstant.EventTypeTO.SelfServiceApproveRequest, false, false, null),
		
		CUSTODIAN_APPROVE(306, "CustodianApprove", EnumConstant.EventTypeTO.CustodianApproveRequest, false, false, null),

		/**
		 * Four actions share id -1, CHECKOUT, CHECKIN, CHECKIN_OVERDUE and
		 * CONFIRM_RESET_PASSWORD_OK; valueOf(-1) scans in declaration order and so always returns
		 * CHECKOUT, so these four must be looked up by name instead.
		 */
		CHECKOUT(-1, "CheckOut", EnumConstant.EventTypeTO.CheckOutCredential, false, false, new String[]{Role.Requester.name()}),
		
		CHECKIN(-1, "CheckIn", EnumConstant.EventTypeTO.CheckInCredential, false, false, null),

		CHECKOUT_REQUEST(401, "CheckOutRequest", EnumConstant.EventTypeTO.CheckOutCredentialRequest, false, false, new String[]{Role.Requester.name()}),
		
		/**
		 * Shares the RejectRequest event type with REJECT, so the event type alone does not
		 * identify which of the two actions ran.
		 */
		CHECKOUT_OVERDUE_REQUEST(402, "CheckoutOverdueRequest", EnumConstant.EventTypeTO.RejectRequest, false, false, new String[]{"$SYSTEM-USER"}),
		
		CHECKIN_REQUEST(601, "CheckInRequest", EnumConstant.EventTypeTO.CheckInCredentialRequest, false, false, null),
		
		CHECKIN_OVERDUE(-1, "CheckinOverdue", EnumConstant.EventTypeTO.CheckinOverdue, true, false, new String[]{"$SYSTEM-USER"}),
		
		CHECKIN_OVERDUE_REQUEST(605, "CheckinOverdueRequest", EnumConstant.EventTypeTO.CheckinOverdueRequest, true, false, new String[]{"$SYSTEM-USER"}),
		
		MANUAL_RESET_PASSWORD(901, "ResetPassword", EnumConstant.EventTypeTO.ManualResetPassword, true, true, new String[]{"UCMPasswordOwner"}),
		
		CONFIRM_RESET_PASSWORD_OK(-1, "ConfirmResetPasswordOk", EnumConstant.EventTypeTO.ConfirmResetPasswordCredentialOk, true, true, new String[]{"UCMPasswordOwner"}),
		
		DISPLAY_PASSWORD(604, "DisplayPassword", EnumConstant.EventTypeTO.DisplayPasswordCredential, false, false, null),
		
		ACKNOWLEDGE(501, "Acknowledge", EnumConstant.EventTypeTO.Acknowledge, false, false, new String[]{Role.Requester.name()}),
		
		CHECKIN_AFTER_OVERDUE(701, "CheckInAfterOverdue", EnumConstant.EventTypeTO.CheckInAfterOverdue, true, false, new String[]{Role.Requester.name()});

		private final int actionId;
		private final String name;
		private final EnumConstant.EventTypeTO eventType;
		/**
		 * credentialAction is true for five actions, the two check-in overdue ones, the two reset
		 * ones and CHECKIN_AFTER_OVERDUE; requireAm5Role is true only for the two reset ones.
		 */
		private final boolean credentialAction;
		private final boolean requireAm5Role;
		private final String[] roles;
		
		/**
		 * The first parameter is named stepId but is stored as actionId; valueOf(int) keeps that
		 * name for its argument.
		 */
		private WorkflowAction(int stepId, String name, EnumConstant.EventTypeTO eventType, boolean credentialAction, boolean requireAm5Role, String[] roles) {
			this.actionId = stepId;
			this.name = name;
			this.eventType = eventType;
			this.credentialAction = credentialAction;
			this.requireAm5Role = requireAm5Role;
			this.roles = roles;
		}
		
		/**
		 * Return action id
		 * 
		 * @return action id
		 */
		public int getActionId() {
			return actionId;
		}

		public String getName() {
			return name;
		}
		
		public EnumConstant.EventTypeTO getEventType() {
			return this.eventType;
		}
		
		public boolean isCredentialAction() {
			return credentialAction;
		}

		public boolean isRequireAm5Role() {
			return requireAm5Role;
		}
		
		/**
		 * Returns the stored array itself, or null for actions declared without roles; a caller
		 * that writes into it changes the roles every later caller sees.
		 */
		public String[] getRoles() {
			return roles;
		}
		
		/**
		 * Return the first workflow action with the given action id
		 * 
		 * @param stepId an action id
		 * @return workflow action
		 * @throws IllegalArgumentException if no action has this id
		 */
		public static WorkflowAction valueOf(int stepId) {
			
			for ( WorkflowAction action : values() ) {
				if ( action.getActionId() == stepId )
					return action;
			}
			throw new IllegalArgumentException("Workflow action cannot found" +
					" from actionId: " + stepId);
		}
		
		/**
		 * Matches the display name field, so getWorkflowAction("CheckOut") finds CHECKOUT while
		 * "CHECKOUT" throws IllegalArgumentException; a null name equals no entry and throws too.
		 */
		public static WorkflowAction getWorkflowAction(final String name) {
			
			for ( WorkflowAction action : values() ) {
				if ( action.getName().equals(name) )
					return action;
			}
			throw new IllegalArgumentException("Workflow action cannot found" +
					" from action name: " + name);
		}
	}
	
	/**
	 * Each strategy carries a label key starting Lbl_; the is... tests compare with the constant
	 * name ignoring case, never the label, so isPsm("psm") is true and isPsm("Lbl_PSM") false, and
	 * a null argument throws NullPointerException.
	 */
	public static enum LoginStrategy {
		PSM("Lbl_PSM"),
		USO_CLIENT("Lbl_ESSOTemplate"),
		DISPLAY_PASSWORD("Lbl_DisplayPassword"),
		AUTO_LAUNCHER("Lbl_UCMLauncher"),
		;
		private final String label;
		LoginStrategy(String label) {

			this.label = label;
		}
		public String getLabel() { return label; }
		
		public static boolean isPsm (String loginStrategy) {
			return loginStrategy.equalsIgnoreCase(PSM.name());
		}
		
		public static boolean isUsoClient (String loginStrategy) {
			return loginStrategy.equalsIgnoreCase(USO_CLIENT.name());
		}
		
		public static boolean isDisplayPassword (String loginStrategy) {
			return loginStrategy.equalsIgnoreCase(DISPLAY_PASSWORD.name());
		}
		
		public static boolean isAutoLauncher (String loginStrategy) {
			return loginStrategy.equalsIgnoreCase(AUTO_LAUNCHER.name());
		}
	}
	
	/**
	 * Each protocol has an int[] of codes, a default port and a label key; zero and positive codes
	 * mark twelve constants, and negative codes with port 0 mark the rest, down to -100 for OTHER.
	 * XRDP alone has two codes, 4 and 5.
	 */
	public static enum SsoProtocol {
		/**
		 * Default ports: 23 for TELNET, TN5250 and TN3270, 21 for FTP, 22 for SFTP and SSH, 3389
		 * for XRDP and RDP, 80 for HTTP, 992 for the two SSL forms and 5900 for VNC.
		 */
		TELNET(new int[] {0}, 23, "Lbl_Telnet", true),
		FTP(new int[] {1}, 21, "Lbl_FTP", true),
		SFTP(new int[] {2}, 22, "Lbl_SFTP", true),
		SSH(new int[] {3}, 22, "Lbl_SSH", true),
		XRDP(new int[] {4, 5}, 3389, "Lbl_XRDP", true),
		RDP(new int[] {6}, 3389, "Lbl_RDP", true),
		TN5250(new int[] {7}, 23, "Lbl_5250", true),
		TN3270(new int[] {8}, 23, "Lbl_3270", true),
		HTTP(new int[] {9}, 80, "Lbl_HTTP", true),
		TN3270SSL(new int[] {10}, 992, "Lbl_3270SSL", true),
		TN5250SSL(new int[] {11}, 992, "Lbl_5250SSL", true),
		VNC(new int[] {12}, 5900, "Lbl_VNC", true),
		/**
		 * From here the codes are negative and the port is 0; only the entry with code -11 has
		 * showInWorkstation false.
		 */
		MSTSC (new int[] {-1}, 0, "Lbl_MSTSC", true),
		PUTTY (new int[] {-2}, 0, "Lbl_Putty", true),
		WEB_BROWSER (new int[] {-3}, 0, "Lbl_IE", true),
		ESSO_TEMPLATE (new int[] {-4}, 0, "Lbl_ESSOTemplate", true),
		DISPLAY_PASSWORD (new int[] {-5}, 0, "Lbl_DisplayPassword", true),
		TOAD (new int[] {-6}, 0, "Lbl_Toad", true),
		PLSQLDEV (new int[] {-7}, 0, "Lbl_PlSqlDev", true),
		SQLPLUS (new int[] {-8}, 0, "Lbl_SqlPlus", true),
		IE (new int[] {-9}, 0, "Lbl_IE", true),
		SQLSERVER_MANAGEMENT_STUDIO (new int[] {-10}, 0, "Lbl_SQLServerManagementStudio", true),
		CUTE_FTP (new int[] {-11}, 0, "Lbl_CuteFtp", false),
		SSH_SECURE_SHELL_CLIENT (new int[] {-12}, 0, "Lbl_SFTP", true),
		PCOMM (new int[] {-13}, 0, "Lbl_PComm", true),
		DATASTUDIO (new int[] {-14}, 0, "Lbl_DataStudio", true),
		WINSCP (new int[] {-15}, 0, "Lbl_WinSCP", true),
		EXCEED (new int[] {-16}, 0, "Lbl_Exceed", true),
		VMWARE_VSPHERE_CLIENT (new int[] {-17}, 0, "Lbl_VMwareVSphereClient", true),
		/**
		 * OTHER uses -100, far below the others, so it sorts first in any code-sorted list that
		 * contains it, and its label is a single hyphen.
		 */
		OTHER (new int[] {-100}, 0, "-", true),
		;

		private final int   port;
		private final String label;
		private final int[]  code;
		private final boolean showInWorkstation;
			
		private SsoProtocol(final int[] code, final int port, final String label, final boolean showInWorkstation) {
			this.port = port;
			this.label = label;
			this.code = code;
			this.showInWorkstation = showInWorkstation;
		}
		
		public int getPort() { return port; }
		public String getLabel() { return label; }
		/**
		 * Returns the stored array, not a copy, so writing to it changes the codes used by sorting
		 * and getNameByCode.
		 */
		public int[] getCode() { return code; }
		public boolean isShownInWorkstation() {return showInWorkstation;}

		/**
		 * Case-sensitive name test: isExist("SSH") is true, isExist("ssh") false, and null gives
		 * false because no name equals null.
		 */
		public static boolean isExist(final String name) {
		
			SsoProtocol[] ssoProtocols = SsoProtocol.values();
			for (SsoProtocol obj : ssoProtocols) {
				if (obj.name().equals(name)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * True only for the three constants with codes -1, -2 and -3; null gives false.
		 */
		public static boolean isUsingBundledAutoLogin (final String name) {
			return name!=null && (name.equals(SsoProtocol.MSTSC.name()) || name.equals(SsoProtocol.PUTTY.name()) || name.equals(SsoProtocol.WEB_BROWSER.name()));
		}
		
		/**
		 * True exactly for the twelve constants whose codes are zero or more, TELNET to VNC; null
		 * gives false.
		 */
		public static boolean isUsingPsm (final String name) {
			return name!=null && (name.equals(SsoProtocol.TELNET.name()) ||
									name.equals(SsoProtocol.FTP.name()) ||
									name.equals(SsoProtocol.SFTP.name()) ||
									name.equals(SsoProtocol.SSH.name()) ||
									name.equals(SsoProtocol.XRDP.name()) ||
									name.equals(SsoProtocol.RDP.name()) ||
									name.equals(SsoProtocol.SSH.name()) ||
									name.equals(SsoProtocol.TN5250.name()) ||
									name.equals(SsoProtocol.TN3270.name()) ||
									name.equals(SsoProtocol.HTTP.name()) ||
									name.equals(SsoProtocol.TN5250SSL.name()) ||
									name.equals(SsoProtocol.TN3270SSL.name()) ||
									name.equals(SsoProtocol.VNC.name()));
		}

		/**
		 * This test and the next compare one exact name each and return false for null.
		 */
		public static boolean isUsingEssoTemplate (final String name) {
			return name!=null && name.equals(ESSO_TEMPLATE.name());
		}
		
		public static boolean isDisplayPassword (final String name) {
			return name!=null && name.equals(DISPLAY_PASSWORD.name());
		}
		
		/**
		 * Returns a new list on every call, holding DISPLAY_PASSWORD then ESSO_TEMPLATE, so
		 * callers may add to or sort it without affecting one another.
		 */
		private static ArrayList<SsoProtocol> getGenericSsoProtocols() {
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(ESSO_TEMPLATE);
												
			return ssoProtocol;
		}
		
		// Cisco Router and Switch
		public static ArrayList<SsoProtocol> getCiscoSsoProtocols() {
			// Starts from the generic pair and appends SSH and TELNET, giving four entries in
			// insertion order; only getSsoProtocolsByHandlerClass sorts its result.
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			ssoProtocol.add(SSH);
			ssoProtocol.add(TELNET);
			return ssoProtocol;
		}

		public static ArrayList<SsoProtocol> getSshCiscoSsoProtocol() {
			// Builds its own three-entry list, DISPLAY_PASSWORD, SSH and the entry with code -2,
			// without ESSO_TEMPLATE.
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(SSH);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		/**
		 * Telnet counterpart of the list above: DISPLAY_PASSWORD, TELNET and the entry with code
		 * -2.
		 */
		public static ArrayList<SsoProtocol> getTelnetCiscoSsoProtocol() {
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(TELNET);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}

		// AS400
		public static ArrayList<SsoProtocol> getAS400SsoProtocols() {
			// Generic pair plus TN5250, three entries.
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			ssoProtocol.add(TN5250);
			return ssoProtocol;
		}
		
		public static ArrayList<SsoProtocol> getFtpSsoProtocols() {			
			// Generic pair plus FTP, three entries.
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			ssoProtocol.add(FTP);
			return ssoProtocol;
		}
		
		// Windows
		public static ArrayList<SsoProtocol> getWindowsSsoProtocols() {
			// Three entries without ESSO_TEMPLATE: DISPLAY_PASSWORD, RDP and the entry with code
			// -1.
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(RDP);
			ssoProtocol.add(MSTSC);
									
			return ssoProtocol;
		}
		
		// linux, unix, solaris, ...
		public static ArrayList<SsoProtocol> getUnixSsoProtocols() {
			// Generic pair plus SSH, TELNET, VNC, SFTP and the entry with code -2, seven entries.
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			ssoProtocol.add(SSH);
			ssoProtocol.add(TELNET);
			ssoProtocol.add(VNC);
			ssoProtocol.add(SFTP);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		
		/**
		 * Same three entries as the SSH list built earlier for routers and switches, built
		 * separately.
		 */
		public static ArrayList<SsoProtocol> getSshUnixSsoProtocols() {
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(SSH);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		
		public static ArrayList<SsoProtocol> getTelnetUnixSsoProtocols() {
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(TELNET);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		
		// Network Device
		public static ArrayList<SsoProtocol> getNetworkDeviceTargetResourceSsoProtocols() {
			// DISPLAY_PASSWORD, SSH and TELNET, three entries without ESSO_TEMPLATE or the -2
			// entry.
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(SSH);
			ssoProtocol.add(TELNET);
												
			return ssoProtocol;
		}		
		public static ArrayList<SsoProtocol> getSshNetworkDeviceTargetResourceSsoProtocols() {
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(SSH);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		public static ArrayList<SsoProtocol> getTelnetNetworkDeviceTargetResourceSsoProtocols() {
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(TELNET);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		
		public static ArrayList<SsoProtocol> getTN3270SsoProtocols() {
			// Generic pair plus TN3270, three entries.
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			ssoProtocol.add(TN3270);
			return ssoProtocol;
		}

		public static ArrayList<SsoProtocol> getHTTPSsoProtocols() {
			// Generic pair plus WEB_BROWSER, the entry with code -3.
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			ssoProtocol.add(WEB_BROWSER);
			return ssoProtocol;
		}
		
		/**
		 * Adds nothing to the generic pair, so a JDBC handler offers only DISPLAY_PASSWORD and
		 * ESSO_TEMPLATE.
		 */
		public static ArrayList<SsoProtocol> getJDBCSsoProtocols() {
			ArrayList<SsoProtocol> ssoProtocol = getGenericSsoProtocols();
			return ssoProtocol;
		}
		public static ArrayList<SsoProtocol> getSshTargetResourceSsoProtocols() {
			// The list getSsoProtocolsByHandlerClass uses for SSH handlers; same entries as
			// getSshUnixSsoProtocols.
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(SSH);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}
		
		public static ArrayList<SsoProtocol> getTelnetTargetResourceSsoProtocols() {
			// The list used for telnet handlers; NetworkDeviceTargetResource gets the SSH list
			// instead, because the SSH test runs first.
			ArrayList<SsoProtocol> ssoProtocol = new ArrayList<SsoProtocol>();
			ssoProtocol.add(DISPLAY_PASSWORD);
			ssoProtocol.add(TELNET);
			ssoProtocol.add(PUTTY);
												
			return ssoProtocol;
		}

		/**
		 * Tests run in order and the first true one picks the list. For UnixTargetResource the SSH
		 * list DISPLAY_PASSWORD (-5), SSH (3) and the -2 entry comes back sorted as -5, -2, 3; an
		 * unmatched name such as GenericJdbcTargetResource falls to the generic pair, and null
		 * throws NullPointerException in the first test.
		 */
		public static ArrayList<SsoProtocol> getSsoProtocolsByHandlerClass(String handlerClass){
			ArrayList<SsoProtocol> res = null;
			if (TargetResource.isSSHTargetResource(handlerClass)){
				res = getSshTargetResourceSsoProtocols();
			} else if (TargetResource.isTelnetTargetResource(handlerClass)){
				res = getTelnetTargetResourceSsoProtocols();
			} else if (TargetResource.isWindows(handlerClass)){
				res = getWindowsSsoProtocols();
			} else if (TargetResource.isFtp(handlerClass)){
				res = getFtpSsoProtocols();
			} else if (TargetResource.isAS400(handlerClass)){
				res = getAS400SsoProtocols();
			} else if (TargetResource.isTN3270(handlerClass)){
				res = getTN3270SsoProtocols();
			} else if (TargetResource.isHttp(handlerClass)){
				res = getHTTPSsoProtocols();
			} else if (TargetResource.isJdbc(handlerClass)){
				res = getJDBCSsoProtocols();
			} else if (TargetResource.isNetworkDevice(handlerClass)){
				res = getNetworkDeviceTargetResourceSsoProtocols();	
			} else {
				res = getGenericSsoProtocols();
			}
			
			// ascending by the first protocol code
			Collections.sort(res, new Comparator<SsoProtocol>(){
				// Compares instead of subtracting, so it cannot overflow whatever codes are added;
				// equal first codes return 0, and since Collections.sort is stable those entries
				// keep their list order.
				@Override public int compare(SsoProtocol o1, SsoProtocol o2) {
					int nRes = 0;
					if (o2.getCode()[0] > o1.getCode()[0]){
						nRes = -1;
					} else if (o2.getCode()[0] < o1.getCode()[0]){
						nRes = 1;
					}
					return nRes;
				}
			});
			
			return res;
		}
		
		/**
		 * Maps a code given as text to a constant name: "5" gives XRDP and "-3" gives WEB_BROWSER,
		 * while an unmatched code such as "99" comes back unchanged. The break leaves only the
		 * inner loop, and trim applies to the formatted code, not the argument, so " 5" finds
		 * nothing; a null code throws NullPointerException.
		 */
		public static String getNameByCode(String code) {
			String name = code;
			
			SsoProtocol[] ssoProtocols = SsoProtocol.values();
			for (SsoProtocol obj : ssoProtocols) {
				int[] codes = obj.getCode();
				for (int nI=0; nI < codes.length; nI++) {
					if (code.equals(String.valueOf(codes[nI]).trim())) {
						name = obj.name();
						break;
					}				
				}
			}
			return name;
		}

		/**
		 * Case-sensitive search by constant name that returns null when nothing matches, where the
		 * built-in valueOf(String) would throw IllegalArgumentException.
		 */
		public static SsoProtocol getSsoProtocolByName(final String name) {

			SsoProtocol ssoProtocol = null;
			SsoProtocol[] ssoProtocols = SsoProtocol.values();
			for (SsoProtocol obj : ssoProtocols) {
				String ssoProtocolName = obj.name();
				if (ssoProtocolName.equals(name)) {
					ssoProtocol = obj;
					break;
				}
			}
			return ssoProtocol;
		}
		
		/**
		 * Same search as getSsoProtocolByName, then getPort: RDP gives 3389 and constants with
		 * negative codes give 0. An unknown or null name leaves ssoProtocol null, so the final
		 * call throws NullPointerException; callers must pass a declared name.
		 */
		public static int getPortByName(final String name) {

			SsoProtocol ssoProtocol = null;
			SsoProtocol[] ssoProtocols = SsoProtocol.values();
			for (SsoProtocol obj : ssoProtocols) {
				String ssoProtocolName = obj.name();
				if (ssoProtocolName.equals(name)) {
					ssoProtocol = obj;
					break;
				}
			}

			return ssoProtocol.getPort();
		}
	}

	public static enum EventNotificationType {

		BROADCAST_TO_ALL, ONLY_NEXT_LEVEL_OF_APPROVER;

		/**
		 * Sorts the names alphabetically before returning, unlike the getNames methods of the next
		 * three enums, which keep declaration order; here both orders give BROADCAST_TO_ALL then
		 * ONLY_NEXT_LEVEL_OF_APPROVER.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];

			EventNotificationType[] UcmEventNotifType = EventNotificationType.values();
			int i = 0;
			for (EventNotificationType obj : UcmEventNotifType) {
				names[i] = obj.name();
				i++;
			}
			Arrays.sort(names);
			return names;
		}
	}
	
	public static enum HttpSubmitMethod {
		
		USING_TAG_ATTR, USING_TAG_IDX, JAVASCRIPT;
		/**
		 * Copies names in declaration order into an array sized by values().length:
		 * USING_TAG_ATTR, USING_TAG_IDX, JAVASCRIPT.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];

			HttpSubmitMethod[] con = HttpSubmitMethod.values();
			int i = 0;
			for (HttpSubmitMethod obj : con) {
				names[i] = obj.name();
				i++;
			}
			return names;
		}
		
	}
	
	public static enum HttpTagAttr {
		
		ID, NAME, CLASS;
		/**
		 * Declaration order ID, NAME, CLASS, unsorted.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];

			HttpTagAttr[] con = HttpTagAttr.values();
			int i = 0;
			for (HttpTagAttr obj : con) {
				names[i] = obj.name();
				i++;
			}
			return names;
		}
		
	}
	
	public static enum UpdatePasswordFlow {
		
		USING_DEFAULT_PROMPT, USING_SHELL_SCRIPT_TEMPLATE;
		public static String[] getNames() {
			String[] names = new String[values().length];

			UpdatePasswordFlow[] flow = UpdatePasswordFlow.values();
			int i = 0;
			for (UpdatePasswordFlow obj : flow) {
				names[i] = obj.name();
				i++;
			}
			return names;
		}
		
		/**
		 * Lower-case valueof, separate from the built-in valueOf(String): it returns null for an
		 * unknown or null name instead of throwing.
		 */
		public static UpdatePasswordFlow valueof(String name) {
			if (USING_DEFAULT_PROMPT.name().equals(name)) {
				return USING_DEFAULT_PROMPT;
			} else if (USING_SHELL_SCRIPT_TEMPLATE.name().equals(name)) {
				return USING_SHELL_SCRIPT_TEMPLATE;
			}
			return null;
		}
	}
	
	public static enum TargetResourceProtocol {
		
		/**
		 * Names are SSH and Telnet in that mixed case, so getNames gives SSH then Telnet and
		 * valueof("TELNET") returns null; the ports are 22 and 23.
		 */
		SSH(22), Telnet(23);
		private final int port;
		public static String[] getNames() {
			String[] names = new String[values().length];

			TargetResourceProtocol[] protocol = TargetResourceProtocol.values();
			int i = 0;
			for (TargetResourceProtocol obj : protocol) {
				names[i] = obj.name();
				i++;
			}
			return names;
		}
		
		private TargetResourceProtocol(int _port) {
			this.port = _port;
		}
		
		public int getPort() {
			return port;
		}
		
		public static TargetResourceProtocol valueof(String name) {
			if (SSH.name().equals(name)) {
				return SSH;
			} else if (Telnet.name().equals(name)) {
				return Telnet;
			}
			return null;
		}
	}

	public static enum RequestTitleMacro {
		CRED_USER_ID("$credUserId"),
		TARGET_RES_ID("$targetResId"),
		TIME("$time");
		
		private final String macroName;
		
		private RequestTitleMacro(String macroName) {
			this.macroName = macroName;
		}
		
		public String getMacroName() {
			return macroName;
		}
		
		/**
		 * Matches on the macro text, not the constant name: "$time" gives TIME, while "TIME" gives
		 * null.
		 */
		public static RequestTitleMacro getRequestTitleMacroByName(String macroName) {
			RequestTitleMacro[] reqTitleMacros = RequestTitleMacro.values();
			for (RequestTitleMacro macro : reqTitleMacros) {
				String reqTitleMacroName = macro.getMacroName();
				if (reqTitleMacroName.equals(macroName)) {
					return macro;
				}
			}
			
			return null;
		}
		
		/**
		 * Joins the three macros with @ and -, giving $credUserId@$targetResId-$time.
		 */
		public static String getDefaultValue() {
			StringBuilder defaultMacro = new StringBuilder();
			defaultMacro.append(CRED_USER_ID.getMacroName()).append("@");
			defaultMacro.append(TARGET_RES_ID.getMacroName()).append("-");
			defaultMacro.append(TIME.getMacroName());
			return defaultMacro.toString();
		}
	}
	
	/**
	 * Each sort option pairs a field name, startTime or requesterId, with a label key.
	 */
	public static enum UCMRecorderSortMethod {
		BY_START_TIME ("startTime","Lbl_StartTime"),
		BY_USER ("requesterId","Lbl_UserRequester"),
		;
		private final String field;
		private final String label;
		
		private UCMRecorderSortMethod(
				final String field, final String label
		) {
			this.field = field;
			this.label = label;
		}

		public String getField() {
			return field;
		}
		public String getLabel() {
			return label;
		}
	}
	
	public static enum HttpAutoLoginType {
		Standard, WithBasicAuthentication
	}
	
	public static enum UnixType {
		Linux(null),
		Solaris(null),
		HP_UX(null),
		SCO(null),
		AIX("pwdadm -c $userId"),
		;
		private String cmdOffChgPwd; // command clearing the forced password change, null where none is used
		UnixType(String cmdOffChgPwd) {
			this.cmdOffChgPwd = cmdOffChgPwd;
		}
		
		/**
		 * Returns null for every constant except the last, whose command contains the $userId
		 * macro text.
		 */
		public String getCmdOffChgPwd() {
			return cmdOffChgPwd;
		}
		
		/**
		 * Sorts names by String order, comparing UTF-16 values so capitals come before lower-case
		 * letters; the result therefore differs from declaration order, and the only constant with
		 * a command, declared last, comes first.
		 */
		public static String[] getNames() {
			String[] names = new String[UnixType.values().length];

			UnixType[] con = UnixType.values();
			int i = 0;
			for (UnixType obj : con) {
				names[i] = obj.name();
				i++;
			}
			Arrays.sort(names);
			return names;
		}
	}
	
	/**
	 * Handler names all start UCMLauncherHandler; the is... tests compare the whole name
	 * case-sensitively, so isCustom("UCMLauncherHandlerCustom") is true, isCustom("Custom") false,
	 * and null throws NullPointerException.
	 */
	public static enum UCMLauncherHandler {		
		UCMLauncherHandlerCustom,
		UCMLauncherHandlerCuteFTP,
		UCMLauncherHandlerExceed,
		UCMLauncherHandlerIBMDataStudio,
		UCMLauncherHandlerIE,
		UCMLauncherHandlerIEWithBasicAuthentication,
		UCMLauncherHandlerMstsc,
		UCMLauncherHandlerPCommTN3270,
		UCMLauncherHandlerPCommTN5250,
		UCMLauncherHandlerPLSQLDeveloper, 
		UCMLauncherHandlerPutty,
		UCMLauncherHandlerSecureCRT,
		UCMLauncherHandlerSQLPlus,
		UCMLauncherHandlerSQLServerManagementStudio,
		UCMLauncherHandlerSSHSecureFileTransfer,
		UCMLauncherHandlerTeraTerm,
		UCMLauncherHandlerToadForOracle,
		UCMLauncherHandlerVNCViewer,
		UCMLauncherHandlerVSphereClient,
		UCMLauncherHandlerWinSCP,
		;
		
		public static boolean isCustom (String handler) {
			return handler.equals(UCMLauncherHandlerCustom.name());
		}
		public static boolean isCuteFTP (String handler) {
			return handler.equals(UCMLauncherHandlerCuteFTP.name());
		}
		public static boolean isExceed (String handler) {
			return handler.equals(UCMLauncherHandlerExceed.name());
		}
		public static boolean isIBMDataStudio (String handler) {
			return handler.equals(UCMLauncherHandlerIBMDataStudio.name());
		}
		public static boolean isIE (String handler) {
			return handler.equals(UCMLauncherHandlerIE.name());
		}		
		public static boolean isIEWithBasicAuthentication (String handler) {
			return handler.equals(UCMLauncherHandlerIEWithBasicAuthentication.name());
		}
		public static boolean isMstsc (String handler) {
			return handler.equals(UCMLauncherHandlerMstsc.name());
		}
		public static boolean isPCommTN3270 (String handler) {
			return handler.equals(UCMLauncherHandlerPCommTN3270.name());
		}
		public static boolean isPCommTN5250 (String handler) {
			return handler.equals(UCMLauncherHandlerPCommTN5250.name());
		}
		public static boolean isPLSQLDeveloper (String handler) {
			return handler.equals(UCMLauncherHandlerPLSQLDeveloper.name());
		}
		public static boolean isPutty (String handler) {
			return handler.equals(UCMLauncherHandlerPutty.name());
		}
		public static boolean isSecureCRT (String handler) {
			return handler.equals(UCMLauncherHandlerSecureCRT.name());
		}
		public static boolean isSQLPlus (String handler) {
			return handler.equals(UCMLauncherHandlerSQLPlus.name());
		}
		public static boolean isSQLServerManagementStudio (String handler) {
			return handler.equals(UCMLauncherHandlerSQLServerManagementStudio.name());
		}
		public static boolean isSSHSecureFileTransfer (String handler) {
			return handler.equals(UCMLauncherHandlerSSHSecureFileTransfer.name());
		}
		public static boolean isTeraTerm (String handler) {
			return handler.equals(UCMLauncherHandlerTeraTerm.name());
		}
		public static boolean isToadForOracle (String handler) {
			return handler.equals(UCMLauncherHandlerToadForOracle.name());
		}
		public static boolean isVNCViewer (String handler) {
			return handler.equals(UCMLauncherHandlerVNCViewer.name());
		}
		public static boolean isVSphereClient (String handler) {
			return handler.equals(UCMLauncherHandlerVSphereClient.name());
		}
		public static boolean isWinSCP (String handler) {
			return handler.equals(UCMLauncherHandlerWinSCP.name());
		}
	}
	
	public static enum UCMResourceAddressParameter {
		HOST, PORT, DATABASE, URL;
		
		/**
		 * Returns a new list on each call with the names in declaration order: HOST, PORT,
		 * DATABASE and URL.
		 */
		public static List<String> getNames() {
			List<String> res = new ArrayList<String>();
			for (UCMResourceAddressParameter value : UCMResourceAddressParameter.values()) {
				res.add(value.name());
			}
			
			return res;
		}
	}
}
