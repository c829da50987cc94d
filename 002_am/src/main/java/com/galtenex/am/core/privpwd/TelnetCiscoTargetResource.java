/*
 * Changes, resets and verifies device account passwords, tests connectivity, and lists device
 * users over Telnet. When the type attribute is ACS, change, verify and test instead call
 * ChangePasswordImpl after pointing the JVM trust store at a file. initialize must run first: it
 * caches host, port, timeout and terminator, builds the one TelnetSshConnection every operation
 * uses, and may load a shell script template. changePassword and resetPassword log in, then run a
 * prompt-driven dialog through telnetSendAndWait: enable mode (change only), configuration mode,
 * password command, end, and save. After each step the AMTelnetListener buffer is cleared, and on
 * failure the session is disconnected before an exception is thrown.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.esso.PrincipalApplicationAttribute;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.jscape.inet.telnet.TelnetException;
import com.jscape.inet.telnet.TelnetSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * One instance serves one target resource. initialize fills its fields, and every later operation
 * reuses them, including the single connection object.
 */
public class TelnetCiscoTargetResource implements IPasswordTargetResourceHandler, IConnectorFeature.IChangePassword,
        IConnectorFeature.IVerifyLogin, IConnectorFeature.IResetPassword, IConnectorFeature.ITestConnection,
        IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes,
        IConnectorFeature.IRetrieveTargetResourceCredentials {
    /**
     * Server context from initialize; supplies the server session for repository lookups and for
     * loading the script template.
     */
    private IServerContext ctx;
    /**
     * Target resource holding every prompt, command and ACS setting. Most values are reread on
     * each call, so edits after initialize still apply, except host, port, timeout and terminator.
     */
    private PasswordTargetResource baseObj;
    /**
     * Turns credential UUIDs into credential objects: the enabled credential in changePassword and
     * the privileged reset credential in resetPassword.
     */
    private UCMRepository repository;
    /**
     * Built once in initialize with the timeout in milliseconds and the command terminator; every
     * Telnet login, send and disconnect in this class goes through it.
     */
    private TelnetSshConnection connection;
    /**
     * Stays null unless shell.script.template names a template. When it is set and the update flow
     * is USING_SHELL_SCRIPT_TEMPLATE, change and reset hand the logged-in session to it instead of
     * sending the built-in commands.
     */
    private IShellScriptTemplate shellScriptTemplate;

    private Logger logger = Logger.getLogger(TelnetCiscoTargetResource.class);

    /**
     * Attribute names. Each is paired below with an AttributeDefinition giving its data type,
     * encryption flag, required flag and any default.
     */
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_HOST = "host";
    private static final String ATTR_PORT = "port";
    private static final String ATTR_ACSPORT = "acsport";
    public static final String ATTR_ACS_SSL_TRUST_STORE = "acsSslTrustStore";
    public static final String ATTR_ACS_SSL_TRUST_STORE_PASSWORD = "acsSslTrustStorePassword";
    private static final String ATTR_TIMEOUT = "timeout";
    private static final String ATTR_COMMANDTERMINATOR = "commandTerminator";
    private static final String ATTR_COMMAND_START_ENABLE_MODE = "command.startEnableMode";
    private static final String ATTR_COMMAND_END_ENABLE_MODE = "command.endEnabledMode";
    private static final String ATTR_COMMAND_START_CONFIGURATION_MODE = "command.startConfigurationMode";
    private static final String ATTR_COMMAND_END_CONFIGURATION_MODE = "command.endConfigurationMode";
    private static final String ATTR_COMMAND_CHANGE_PWD = "command.changePassword";
    private static final String ATTR_COMMAND_CHANGE_ENABLE_PWD = "command.changeEnablePassword";
    private static final String ATTR_COMMAND_SAVE_CONFIGURATION = "command.saveConfiguration";
    private static final String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";
    private static final String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";
    private static final String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";
    private static final String ATTR_PROMPT_ENABLE_PASSWORD = "prompt.enablePassword";
    private static final String ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT = "prompt.suShellPrompt";
    private static final String ATTR_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT = "prompt.configurationModeShellPrompt";
    private static final String ATTR_MESSAGE_CHANGE_PWD_FAILED = "result.message.changePasswordFailed";
    private static final String ATTR_MESSAGE_RESET_PWD_FAILED = "result.message.resetPasswordFailed";

    /**
     * Placeholders replaced in the password command templates. For user ops and new password N3w,
     * the default user command becomes 'username ops password N3w'.
     */
    private static final String MACRO_USER_ID = "$userId";
    private static final String MACRO_NEW_PASSWORD = "$newPassword";

    public final static String ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";
    public static final String ATTR_UPDATE_PASSWORD_FLOW = "update.password.flow";
    public static final String ATTR_PRIVILEGE_LEVEL_THRESHOLD ="PrivilegeLevelThreshold";
    public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";

    /**
     * Required. Its choices come from connector.getNames(), so the value is ACS, Array or Cisco:
     * ACS selects the HTTPS branches, and Array or Cisco decides when the configuration is saved.
     */
    public final static AttributeDefinition DEF_TYPE =
            new AttributeDefinition(ATTR_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(connector.getNames());
    public final static AttributeDefinition DEF_HOST =
            new AttributeDefinition(ATTR_HOST, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
    /**
     * Required Telnet port with default 23; testConnection also falls back to this default when
     * the stored port reads as 0.
     */
    public final static AttributeDefinition DEF_PORT =
            new AttributeDefinition(ATTR_PORT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(23);
    /**
     * Port for the ACS branches only; it is read there as a string and passed with the host to
     * ChangePasswordImpl.
     */
    public final static AttributeDefinition DEF_ACSPORT =
            new AttributeDefinition(ATTR_ACSPORT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(443);
    /**
     * Given in seconds. initialize multiplies it by 1000, so the default 10 becomes 10000 ms in
     * the connection.
     */
    public final static AttributeDefinition DEF_TIMEOUT =
            new AttributeDefinition(ATTR_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(10);
    /**
     * Handed to the TelnetSshConnection constructor in initialize; the default is a carriage
     * return.
     */
    public final static AttributeDefinition DEF_COMMANDTERMINATOR =
            new AttributeDefinition(ATTR_COMMANDTERMINATOR, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("\r");
    /**
     * Together these command defaults spell out the device dialog: enable, configure terminal, the
     * password command, end, and write memory to save.
     */
    public final static AttributeDefinition DEF_COMMAND_START_ENABLE_MODE =
            new AttributeDefinition(ATTR_COMMAND_START_ENABLE_MODE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("enable");
    public final static AttributeDefinition DEF_COMMAND_END_ENABLE_MODE =
            new AttributeDefinition(ATTR_COMMAND_END_ENABLE_MODE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("exit");
    public final static AttributeDefinition DEF_COMMAND_START_CONFIGURATION_MODE =
            new AttributeDefinition(ATTR_COMMAND_START_CONFIGURATION_MODE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("configure terminal");
    public final static AttributeDefinition DEF_COMMAND_END_CONFIGURATION_MODE =
            new AttributeDefinition(ATTR_COMMAND_END_CONFIGURATION_MODE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("end");
    /**
     * Command used for every credential whose target user id is not 'enable'; both $userId and
     * $newPassword are substituted.
     */
    public final static AttributeDefinition DEF_COMMAND_CHANGE_PWD =
            new AttributeDefinition(ATTR_COMMAND_CHANGE_PWD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(
                    "username " + MACRO_USER_ID + " password " + MACRO_NEW_PASSWORD);
    /**
     * Used instead of the user command when the credential's target user id equals 'enable'
     * ignoring case; only $newPassword is substituted.
     */
    public final static AttributeDefinition DEF_COMMAND_CHANGE_ENABLE_PWD =
            new AttributeDefinition(ATTR_COMMAND_CHANGE_ENABLE_PWD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(
                    "enable secret " + MACRO_NEW_PASSWORD);
    /**
     * Sent by saveConfig, which then waits for the enable-mode prompt.
     */
    public final static AttributeDefinition DEF_COMMAND_SAVE_CONFIGURATION =
            new AttributeDefinition(ATTR_COMMAND_SAVE_CONFIGURATION, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("write memory");
    /**
     * The login username and password prompts are handed to telnetLogin, which waits for them
     * before sending the user id and password.
     */
    public final static AttributeDefinition DEF_PROMPT_LOGIN_USERNAME =
            new AttributeDefinition(ATTR_PROMPT_LOGIN_USERNAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(".*[U|u]sername.*");
    public final static AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD =
            new AttributeDefinition(ATTR_PROMPT_LOGIN_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(".*[P|p]assword.*");
    /**
     * Normal prompt. Logins for ordinary credentials, enable credentials (via the functional
     * account) and testConnection wait for it.
     */
    public final static AttributeDefinition DEF_PROMPT_SHELL_PROMPT =
            new AttributeDefinition(ATTR_PROMPT_SHELL_PROMPT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(">");
    /**
     * Waited for after the enable command, before the enable password is sent.
     */
    public final static AttributeDefinition DEF_PROMPT_ENABLE_PASSWORD =
            new AttributeDefinition(ATTR_PROMPT_ENABLE_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(".*[P|p]assword.*");
    /**
     * Enable-mode prompt. Privileged, root, reset and discovery logins wait for it, as do the
     * enable-password step, end and save.
     */
    public final static AttributeDefinition DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT =
            new AttributeDefinition(ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("#");
    /**
     * Waited for after configure terminal and again after the password command, so a returned
     * config prompt is what marks the command as accepted.
     */
    public final static AttributeDefinition DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT =
            new AttributeDefinition(ATTR_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("(config)");
    public final static AttributeDefinition DEF_MESSAGE_CHANGE_PWD_FAILED =
            new AttributeDefinition(ATTR_MESSAGE_CHANGE_PWD_FAILED, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public final static AttributeDefinition DEF_MESSAGE_RESET_PWD_FAILED =
            new AttributeDefinition(ATTR_MESSAGE_RESET_PWD_FAILED, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Picker limited to ShellScriptTemplate objects whose handler attribute contains this
     * handler's short class name anywhere in its value.
     */
    public final static AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE =
            new AttributeDefinition(ATTR_SHELL_SCRIPT_TEMPLATE,
                    AttributeTO.DataType.BASEOBJECT,
                    AttributeTO.EncryptionFlag.NO,
                    false)
                    .setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate)
                    .setCriteriaChoiceList(
                            Restrictions.like("attr_"+IShellScriptTemplate.DEF_TargetResourceHandler.getName(),
                                            IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass(), LikeExpression.MatchMode.anywhere));
    /**
     * Required, with default USING_DEFAULT_PROMPT. Only USING_SHELL_SCRIPT_TEMPLATE, combined with
     * a loaded template, diverts change and reset away from the built-in dialog.
     */
    public final static AttributeDefinition DEF_UPDATE_PASSWORD_FLOW =
            new AttributeDefinition(ATTR_UPDATE_PASSWORD_FLOW,
                    AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO,
                    true)
                    .setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
                    .setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
    /**
     * File name only. The ACS branches prefix it with rootFolder/ucm/keystore to form the trust
     * store path.
     */
    public final static AttributeDefinition DEF_ACS_SSL_TRUST_STORE =
            new AttributeDefinition(ATTR_ACS_SSL_TRUST_STORE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Marked for encryption at rest; the ACS branches read its plain value and set it as the JVM
     * trust store password.
     */
    public final static AttributeDefinition DEF_ACS_SSL_TRUST_STORE_PASSWORD =
            new AttributeDefinition(ATTR_ACS_SSL_TRUST_STORE_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);

    /**
     * Lowest device privilege level reported by retrieveTargetResourceCredentials; the default 12
     * keeps levels 12 through 15.
     */
    public final static AttributeDefinition DEF_PRIVILEGE_LEVEL_THRESHOLD =
             new AttributeDefinition(ATTR_PRIVILEGE_LEVEL_THRESHOLD, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(12);

    public final static AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT =
            new AttributeDefinition(ATTR_CLIENT_LAUNCHING_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30);


    public final static String FUNCTIONAL_ID_CREDUUID = "FunctionalId_CredUUID";

    /**
     * Cached by initialize. host and port are the Telnet endpoint for change, reset, verify and
     * discovery; testConnection rereads them.
     */
    private String host;
    private int port;
    private int timeout;
    private String commandTerminator;
    /**
     * Both are captured when the object is built and used only to assemble the ACS trust store
     * path; rootFolder comes from the ACMATRIX_HOME system property.
     */
    private String fileSeparator = System.getProperty("file.separator");
    private String rootFolder = System.getProperty("ACMATRIX_HOME");


    /**
     * Order here is the order getAttributeDefinitions returns; the map below is built from the
     * same array for lookup by name.
     */
    public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            DEF_UPDATE_PASSWORD_MODE,
            DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
            DEF_HOST,
            DEF_PORT,
            DEF_ACSPORT,
            DEF_TIMEOUT,
            DEF_PROMPT_LOGIN_USERNAME,
            DEF_PROMPT_LOGIN_PASSWORD,
            DEF_PROMPT_SHELL_PROMPT,
            DEF_COMMAND_START_ENABLE_MODE,
            DEF_COMMAND_END_ENABLE_MODE,
            DEF_PROMPT_ENABLE_PASSWORD,
            DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT,
            DEF_COMMAND_START_CONFIGURATION_MODE,
            DEF_COMMAND_END_CONFIGURATION_MODE,
            DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT,
            DEF_COMMAND_CHANGE_PWD,
            DEF_COMMAND_CHANGE_ENABLE_PWD,
            DEF_COMMAND_SAVE_CONFIGURATION,
            DEF_MESSAGE_CHANGE_PWD_FAILED,
            DEF_MESSAGE_RESET_PWD_FAILED,
            DEF_TYPE,
            DEF_SHELL_SCRIPT_TEMPLATE,
            DEF_UPDATE_PASSWORD_FLOW,
            DEF_ACS_SSL_TRUST_STORE,
            DEF_ACS_SSL_TRUST_STORE_PASSWORD,
            DEF_PRIVILEGE_LEVEL_THRESHOLD,
            DEF_CLIENT_LAUNCHING_TIMEOUT
    };
    public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
            AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Names of the supported device types. Only getNames is used, to fill the type attribute's
     * choice list.
     */
    enum connector {
        Cisco, Array, ACS;

        /**
         * Copies each constant name and sorts the array, giving ACS, Array, Cisco: 'C' sorts
         * before 'r' because uppercase letters have lower code points.
         */
        public static String[] getNames() {
            String[] names = new String[connector.values().length];
            int i = 0;
            for (connector constant : connector.values()) {
                names[i] = constant.name();
                i++;
            }
            Arrays.sort(names);
            return names;
        }

    }


    public int getVerifyLoginFrequency() {
        return 0;
    }

    public boolean isAutoSignOnSupported() {
        return false;
    }

    public boolean isAutoUpdateSupported() {
        return false;
    }

    /**
     * Both ESSO setters ignore their arguments; this handler keeps no ESSO state.
     */
    public void setESSOApplication(IESSOApplication essoApp) {
    }


    public void setESSOApplicationTemplate(ESSOApplicationTemplate essoAppTemplate) {
    }

    /**
     * Must run before any operation: host, port and connection are null or zero until it does.
     * Timeout and terminator are read before the connection is built because they are fixed into
     * it.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        this.ctx = ctx;
        this.baseObj = (PasswordTargetResource)baseObj;
        this.repository = new UCMRepository(ctx);
        this.host = baseObj.getAttributeStringValueWithDefault(DEF_HOST.getName());
        this.port = baseObj.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
        this.timeout = baseObj.getAttributeIntegerValueWithDefault(DEF_TIMEOUT.getName()) * 1000; //convert second to millisecond
        this.commandTerminator = baseObj.getAttributeStringValueWithDefault(DEF_COMMANDTERMINATOR.getName());
        this.connection = new TelnetSshConnection(timeout, commandTerminator);

        // getCompleteObject loads the full template from the stored reference. The template is
        // then initialized with this same target resource, so it reads the same settings.
        IBaseObject bo = this.baseObj.getAttributeBaseObjectValueWithDefault(ATTR_SHELL_SCRIPT_TEMPLATE);
        if (bo != null && bo instanceof IShellScriptTemplate) {
            this.shellScriptTemplate =
                    (IShellScriptTemplate)ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null);
            this.shellScriptTemplate.initialize(ctx, this.baseObj);
        }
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
     * Flow: for ACS, one HTTPS call and return. Otherwise pick the login identity from the
     * credential kind and log in. Then either hand off to the template, or run enable (skipped for
     * privileged and root), configure terminal, the password command, save for Array, end, save
     * for Cisco, and disconnect.
     */
    @Override
    public void changePassword(IUCMCredential credential, Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetCiscoConnector: change password",
                credential.getId(), credential.getTargetResourceUserId() + "@" + host);

        // ACS compares against the enum name. Array and Cisco are later compared against literal
        // strings that equal those enum names.
        final String type = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE);
        if (type.equals(connector.ACS.name())) {
            String host = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_HOST);
            String port = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACSPORT);

            String truststore = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACS_SSL_TRUST_STORE);
            String truststorePassword =
                    baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACS_SSL_TRUST_STORE_PASSWORD);

            // The path is rootFolder, ucm, keystore, file name. With ACMATRIX_HOME /opt/am and
            // file acs.jks on a '/' system, it becomes /opt/am/ucm/keystore/acs.jks.
            StringBuilder trustStorePath = new StringBuilder(rootFolder);
            try {
                trustStorePath.append(fileSeparator).append("ucm");
                trustStorePath.append(fileSeparator).append("keystore");
                trustStorePath.append(fileSeparator).append(truststore);

                // These are JVM-wide system properties that remain set after the call returns;
                // each ACS branch sets them again just before its request.
                System.setProperty("javax.net.ssl.trustStore", trustStorePath.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", truststorePassword);

                ChangePasswordImpl.AcsChangePassword(host, port, credential, newPassword);
            } catch (Exception e) {
                String msg =
                        "ACS UCP change password failed! Please check configuration for host{" + "host=" + host + "}, " +
                                "port{" + port + "}, keystore={" + trustStorePath.toString() + "}, " +
                                "credential user id and password!";
                logger.error(msg, e);
                throw new UCMException.CredChangePwdException(msg, e);
            } finally {
                ml.exit();
            }
            return;
        }

        // Default prompt the login waits for. The enable branch may replace it with the functional
        // account's prompt, and the privileged/root branch replaces it with the enable-mode
        // prompt.
        String shellPrompt = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_PROMPT_SHELL_PROMPT);
        String loginId = null;
        String password = null;
        String enabledPassword = null;

        // A target user id of 'enable' (any case) means the credential holds the enable secret
        // rather than a login account.
        boolean isEnable = credential.getTargetResourceUserId().equalsIgnoreCase("enable");

        if (isEnable) {
            logger.info("this is enable credential");
            // The enable secret has no login of its own, so a linked functional credential
            // supplies the user id and password for Telnet login; without one the change fails at
            // once.
            IUCMCredential functionalCredential = credential.getFunctionalIdCredential();
            if (functionalCredential == null) {
                String msg = "Functional credential not found for " + credential.getId() +
                        ", enable must have a functional account to login";
                logger.error(msg);
                throw new UCMException.CredVerificationException(msg);
            }

            // A non-empty prompt.shellPrompt attribute on the functional credential overrides the
            // resource-wide prompt for this login only.
            UCMAttributeTO fshellPrompt = functionalCredential.getAttribute(TelnetCiscoTargetResource.ATTR_PROMPT_SHELL_PROMPT);
            String functionalShellPrompt = (fshellPrompt == null) ? null : fshellPrompt.getStringValue();
            if (functionalShellPrompt != null && functionalShellPrompt.length() > 0) {
                logger.info("Using functional shell prompt: " + functionalShellPrompt);
                shellPrompt = functionalShellPrompt;
            }

            loginId = functionalCredential.getUserId();
            password = (functionalCredential.getPassword() == null) ?
                    null : functionalCredential.getPassword().getClearValue();
            logger.info("Functional login id: " + loginId);
            if (loginId == null || password == null) {
                logger.error("Functional login id or password is null!");
                throw new BaseRuntimeException("Functional login id or password is null!");
            }
            // In this branch the current enable password is the credential's own password, and it
            // is the one sent at the enable prompt.
            enabledPassword = (credential.getPassword() == null) ?
                    null : credential.getPassword().getClearValue();
        } else if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged ||
                credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot) {
            // Privileged and root credentials log in with their own account and land directly at
            // the enable prompt. enabledPassword stays null because the enable step is skipped for
            // them below.
            logger.info("this is privilege reset password credential or root credential, but not enable credential");
            // Uses getUserId rather than the target resource user id. That value also becomes
            // $userId in the password command later.
            loginId = credential.getUserId();
            password = credential.getPassword().getClearValue();
            logger.info("Login id: " + loginId);
            if (loginId == null || password == null) {
                logger.error("Login id or password is null!");
                throw new BaseRuntimeException("Login id or password is null!");
            }
            shellPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT);
        } else {
            logger.info("this is normal credential");
            // An ordinary account logs in with its target user id and current password. The enable
            // password comes from a separate credential.
            loginId = credential.getTargetResourceUserId();
            password = (credential.getPassword() == null) ? null : credential.getPassword().getClearValue();
            logger.info("Login id: " + loginId);
            if (loginId == null || password == null) {
                logger.error("Login id or password is null!");
                throw new BaseRuntimeException("Login id or password is null!");
            }

            // EnabledCredential stores the UUID of the credential holding the enable secret. A
            // missing attribute or UUID stops the change before any connection is made.
            UCMAttributeTO enabledAttr = credential.getAttribute("EnabledCredential");
            if (enabledAttr == null) {
                // throw exception
                logger.error("Enabled credential not found!");
                throw new BaseRuntimeException("Enabled credential not found!");
            }
            String enabledUUID = enabledAttr.getStringValue();
            if (enabledUUID == null) {
                // throw exception
                logger.error("Enabled credential UUID not found!");
                throw new BaseRuntimeException("Enabled credential UUID not found!");
            }
            // Resolved through the repository. A credential without a password leaves
            // enabledPassword null, which the enable step turns into a bare newline.
            UCMCredentialTO enabledCredential =
                    repository.findCredentialByUUID(ctx.getServerSession(), enabledUUID, null);
            enabledPassword = (enabledCredential.getPassword() == null) ?
                    null : enabledCredential.getPassword().getClearValue();
        }

        // login
        AMTelnetListener listener = new AMTelnetListener();
        String loginPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_USERNAME);
        String passwordPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_PASSWORD);

        // The shellPrompt chosen above is what the login waits for. This decides whether the
        // session starts at the normal prompt or the enable prompt.
        TelnetSession session = connection.telnetLogin(listener, loginId, password,
                host, port, shellPrompt, loginPrompt, passwordPrompt, false);

        String updatePasswordFlow = baseObj.getAttributeStringValueWithDefault(ATTR_UPDATE_PASSWORD_FLOW);
        // Both conditions are needed: a loaded template and the template flow. If either is
        // missing, the built-in dialog runs.
        if (shellScriptTemplate != null && IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) ==
                IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
            // The template runs the rest of the dialog on the open session, and this method
            // returns without the enable, config, save or disconnect steps below.
            shellScriptTemplate.executeChangePassword(session, credential, newPassword);
            ml.exit();
            return;
        }

        // Read once and reused as the prompt for the enable-password step, for end, and for both
        // save positions.
        String enableModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT.getName());
        // UCMCredentialPrivileged and UCMCredentialRoot skip enable mode, since both logged in at
        // the enable prompt.
        if (credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialPrivileged &&
                credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialRoot) {
            // send enable command
            logger.info("Start enable mode");
            String enableCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_ENABLE_MODE.getName());
            String enablePasswordPrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_PASSWORD.getName());
            logger.info("Enable command: " + enableCommand);
            logger.info("Enable password prompt: " + enablePasswordPrompt);
            try {
                // Waits for the enable password prompt. The finally block empties the listener
                // buffer, so the next step's error text shows only that step's server output.
                connection.telnetSendAndWait(session, enableCommand, enablePasswordPrompt, true);
            } catch (TelnetException e) {
                connection.telnetDisconnect(session);
                String msg = "Failed to change to enabled mode. Message: " +
                        "Send '" + enableCommand + "'." + " Wait '" + enablePasswordPrompt + "'." +
                        "\nResponse from server: " + listener.getMessageBuffer();
                logger.error(msg, e);
                throw new BaseRuntimeException(msg, e);
            } finally {
                listener.clearMessageBuffer();
            }

            // send enabled password
            try {
                // An absent or empty enable password is replaced by a newline, so a line is still
                // sent in answer to the password prompt before waiting for the enable-mode prompt.
                if (enabledPassword == null || enabledPassword.equals("")){
                    enabledPassword = "\n";
                }
                connection.telnetSendAndWait(session, enabledPassword, enableModePrompt, true,"enable password");
                logger.info("Start enable mode successful");
            } catch (TelnetException e) {
                connection.telnetDisconnect(session);
                String msg = "Failed to change to enabled mode. Message: " +
                        "Send enable password. " + "Wait '" + enableModePrompt + "'." +
                        "\nResponse from server: " + listener.getMessageBuffer();
                logger.error(msg, e);
                throw new BaseRuntimeException(msg, e);
            } finally {
                listener.clearMessageBuffer();
            }
        }

        // send config terminal command
        logger.info("Start configuration");
        String startConfigCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_CONFIGURATION_MODE.getName());
        String configModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT.getName());
        logger.info("Start config command: " + startConfigCommand);
        logger.info("Config mode prompt: " + configModePrompt);


        try {
            // Configure terminal is sent from enable mode in every credential path: reached by the
            // enable step, or directly at login for privileged and root.
            connection.telnetSendAndWait(session, startConfigCommand, configModePrompt, true);
            logger.info("Start config mode successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to starting config mode. Message: " +
                    "Send '" + startConfigCommand + "'." + " Wait '" + configModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }


        // send change password command
        logger.info("Changing password");
        // The enable credential uses the enable-secret template. Every other credential uses the
        // username template filled with loginId, which is the target user id for ordinary accounts
        // and the login user id for privileged or root ones.
        String changePwdCommand;
        if (isEnable) {
            logger.info("enable credential");
            changePwdCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_ENABLE_PWD);
            // The pattern is quoted so that '$' in the placeholder matches literally instead of as
            // a regex anchor. The replacement is quoted so that a password such as a$1\x is
            // inserted unchanged.
            changePwdCommand = changePwdCommand.replaceAll(Matcher.quoteReplacement(MACRO_NEW_PASSWORD),
                    Matcher.quoteReplacement(newPassword.getClearValue()));
        } else {
            logger.info("non enable credential");
            changePwdCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_PWD);
            changePwdCommand = changePwdCommand.replaceAll(Matcher.quoteReplacement(MACRO_USER_ID),
                    Matcher.quoteReplacement(loginId));
            changePwdCommand = changePwdCommand.replaceAll(Matcher.quoteReplacement(MACRO_NEW_PASSWORD),
                    Matcher.quoteReplacement(newPassword.getClearValue()));
        }

        try {
            // Returning to the config prompt after the command is what counts as success. A
            // timeout or other TelnetException disconnects and reports the buffered server
            // response.
            connection.telnetSendAndWait(session, changePwdCommand, configModePrompt, true, "change password command");

            logger.info("Change password successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to change password. Send change password command. " +
                    "Wait '" + configModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }

        // Array devices are saved while still in configuration mode, before end is sent.
        if (baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE).equals("Array")) {
            saveConfig(session, enableModePrompt, listener);
        }


        // send end config command
        logger.info("End configuration");
        String endConfigCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_END_CONFIGURATION_MODE);
        logger.info("End config command: " + endConfigCommand);
        logger.info("Enable mode prompt: " + enableModePrompt);
        try {
            // End returns from configuration mode to enable mode, so the wait is for the
            // enable-mode prompt.
            connection.telnetSendAndWait(session, endConfigCommand, enableModePrompt, true);
            logger.info("End config mode successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to exit config mode. Send '" + endConfigCommand + "'." +
                    " Wait '" + enableModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }


        // Cisco devices are saved after end, from enable mode; ACS never reaches this point
        // because its branch returned earlier.
        if (baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE).equals("Cisco")) {
            saveConfig(session, enableModePrompt, listener);
        }

        // disconnect and logout
        logger.info("End change password, disconnect from " + host + ":" + port);
        // Reached only when every step succeeded; each failing step has already disconnected
        // before throwing.
        connection.telnetDisconnect(session);
        ml.exit();
    }

    /**
     * Unlike changePassword, this always logs in with the privileged reset credential configured
     * on the resource, not the target account. It has no ACS branch and no enable step: the login
     * waits for the enable prompt and goes straight to configure terminal.
     */
    @Override
    public void resetPassword(IUCMCredential credential, com.galtenex.am.dto.Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetCiscoConnector: reset password",
                credential.getId(), credential.getTargetResourceUserId() + "@" + host);

        String loginId = null;
        String password = null;

        boolean isEnable = credential.getTargetResourceUserId().equalsIgnoreCase("enable");

        // The attribute holds a credential UUID; without it no connection is attempted.
        String privilegedCredentialUUID = baseObj.getAttributeStringValueWithDefault(DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL.getName());
        if (privilegedCredentialUUID == null) {
            logger.error("Privileged credential for reset password is not set!");
            throw new BaseRuntimeException("Privileged credential for reset password is not set!");
        }

        UCMCredentialTO privilegedCredential =
                repository.findCredentialByUUID(ctx.getServerSession(), privilegedCredentialUUID, null);
        // The privileged account is expected to land in enable mode, so login waits for the
        // enable-mode prompt.
        String shellPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT);
        logger.info("Shell prompt : " + shellPrompt);

        loginId = privilegedCredential.getUserId();
        password = (privilegedCredential.getPassword() == null) ?
                null : privilegedCredential.getPassword().getClearValue();
        logger.info("Privileged credential login id: " + loginId);
        // The privileged login id and password must both be present before connecting.
        if (loginId == null || password == null) {
            logger.error("Privileged login id or password is null!");
            throw new BaseRuntimeException("Privileged login id or password is null!");
        }

        // login
        AMTelnetListener listener = new AMTelnetListener();
        String loginPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_USERNAME);
        String passwordPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_PASSWORD);
        TelnetSession session = connection.telnetLogin(listener, loginId, password,
                host, port, shellPrompt, loginPrompt, passwordPrompt, false);

        String updatePasswordFlow = baseObj.getAttributeStringValueWithDefault(ATTR_UPDATE_PASSWORD_FLOW);
        // Same template hand-off as changePassword, using the template's reset entry point.
        if (shellScriptTemplate != null && IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) ==
                IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE) {
            shellScriptTemplate.executeResetPassword(session, credential, newPassword);
            ml.exit();
            return;
        }

        // send config terminal command
        logger.info("Start configuration");
        String startConfigCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_CONFIGURATION_MODE.getName());
        String configModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT.getName());
        logger.info("Start config command: " + startConfigCommand);
        logger.info("Config mode prompt: " + configModePrompt);
        try {
            // Configure terminal is sent directly after login, since the session is already at the
            // enable prompt.
            connection.telnetSendAndWait(session, startConfigCommand, configModePrompt, true);
            logger.info("Start config mode successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to starting config mode. Send '" + startConfigCommand + "'." +
                    " Wait '" + configModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }

        // send reset password command
        logger.info("Reset password");
        // For a non-enable credential, $userId is the target account's user id, while the session
        // belongs to the privileged account; the privileged account changes another user's
        // password.
        String resetPwdCommand;
        if (isEnable) {
            logger.info("enable credential");
            resetPwdCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_ENABLE_PWD);
            resetPwdCommand = resetPwdCommand.replaceAll(Matcher.quoteReplacement(MACRO_NEW_PASSWORD),
                    Matcher.quoteReplacement(newPassword.getClearValue()));
        } else {
            logger.info("non enable credential");
            resetPwdCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_PWD);
            resetPwdCommand = resetPwdCommand.replaceAll(Matcher.quoteReplacement(MACRO_USER_ID),
                    Matcher.quoteReplacement(credential.getTargetResourceUserId()));
            resetPwdCommand = resetPwdCommand.replaceAll(Matcher.quoteReplacement(MACRO_NEW_PASSWORD),
                    Matcher.quoteReplacement(newPassword.getClearValue()));
        }
        try {
            // As in changePassword, the returning config prompt marks the command as accepted.
            connection.telnetSendAndWait(session, resetPwdCommand, configModePrompt, true, "reset password command");
            logger.info("Change password successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to reset password. Send reset password command. " +
                    "Wait '" + configModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }

        // Array saves inside configuration mode here; Cisco saves below after end, matching
        // changePassword's order.
        String enableModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT.getName());
        if (baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE).equals("Array")) {
            saveConfig(session, enableModePrompt, listener);
        }

        // send end config command
        logger.info("End configuration");
        String endConfigCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_END_CONFIGURATION_MODE);
        logger.info("End config command: " + endConfigCommand);
        logger.info("Enable mode prompt: " + enableModePrompt);
        try {
            connection.telnetSendAndWait(session, endConfigCommand, enableModePrompt, true);
            logger.info("End config mode successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to exit config mode. Send '" + endConfigCommand + "'." +
                    " Wait '" + enableModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }

        //send command(wr)
        if (baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE).equals("Cisco")) {
            // Save for Cisco runs at the enable prompt reached by end.
            saveConfig(session, enableModePrompt, listener);
        }

        // disconnect and logout
        logger.info("End reset password, disconnect from " + host + ":" + port);
        // Normal completion; failing steps have already disconnected the session.
        connection.telnetDisconnect(session);
        ml.exit();
    }

    /**
     * Shared by change and reset. On failure it disconnects and throws, so the caller's remaining
     * steps, including end or disconnect, do not run.
     */
    private void saveConfig(TelnetSession session, String enableModePrompt, AMTelnetListener listener) {
        // send save configuration command
        logger.info("Save configuration");
        String saveConfigCommand = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_SAVE_CONFIGURATION);
        logger.info("Save config command: " + saveConfigCommand);
        try {
            connection.telnetSendAndWait(session, saveConfigCommand, enableModePrompt, true);
            logger.info("End config mode successful");
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to save configuration. Send '" + saveConfigCommand + "'." +
                    " Wait '" + enableModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new BaseRuntimeException(msg, e);
        } finally {
            listener.clearMessageBuffer();
        }
    }

    /**
     * Checks that the stored password works. For ACS this is an HTTPS call. Otherwise the check
     * passes if login (plus enable mode for 'enable' credentials) returns without an exception,
     * and the session is then closed.
     */
    @Override
    public void verifyLogin(IUCMCredential credential) {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetCiscoTargetResource:verifyLogin", credential.getId(),
                credential.getTargetResourceUserId() + "@" + host);

        final String type = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE);
        if (type.equals(connector.ACS.name())) {
            String host = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_HOST);
            String port = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACSPORT);

            String truststore = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACS_SSL_TRUST_STORE);
            String truststorePassword = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACS_SSL_TRUST_STORE_PASSWORD);

            StringBuilder trustStorePath = new StringBuilder(rootFolder);
            try {
                trustStorePath.append(fileSeparator).append("ucm");
                trustStorePath.append(fileSeparator).append("keystore");
                trustStorePath.append(fileSeparator).append(truststore);

                System.setProperty("javax.net.ssl.trustStore", trustStorePath.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", truststorePassword);

                ChangePasswordImpl.AcsVerifyLogin(host, port, credential);
            } catch (Exception e) {
                String msg =
                        "ACS UCP verify login failed! Please check configuration for host{" + "host=" + host + "}, " +
                                "port{" + port + "}, keystore={" + trustStorePath.toString() + "}, " +
                                "credential user id and password!";
                logger.error(msg, e);
                throw new UCMException.CredChangePwdException(msg, e);
            } finally {
                ml.exit();
            }
            return;
        }

        String loginId = null;
        String password = null;

        String shellPrompt = null;
        // Only UCMCredentialPrivileged logins wait for the enable-mode prompt; every other class,
        // including root, waits for the normal prompt.
        if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged) {
            shellPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT);
        } else {
            shellPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_SHELL_PROMPT);
        }

        AMTelnetListener listener = new AMTelnetListener();

        boolean isEnable = credential.getTargetResourceUserId().equalsIgnoreCase("enable");
        TelnetSession session = null;
        try {
            // The enable secret is checked by logging in as the functional account and entering
            // enable mode with the secret.
            if (isEnable) {
                logger.info("this is enable credential");
                IUCMCredential functionalCredential = credential.getFunctionalIdCredential();
                if (functionalCredential == null) {
                    connection.telnetDisconnect(session);
                    String msg = "Functional credential not found for credential" + credential.getId() +
                            ", enable must have a functional account to login";
                    logger.error(msg);
                    throw new UCMException.CredVerificationException(msg);
                }

                loginId = functionalCredential.getUserId();
                password = (functionalCredential.getPassword() == null) ?
                        null : functionalCredential.getPassword().getClearValue();
                logger.info("Functional login id: " + loginId);
                if (loginId == null || password == null) {
                    connection.telnetDisconnect(session);
                    logger.error("Functional login id or password is null!");
                    throw new UCMException.CredVerificationException("Functional login id or password is null!");
                }

                String enablePassword = (credential.getPassword() == null) ?
                        null : credential.getPassword().getClearValue();

                // Returns a session already in enable mode. Any failure there surfaces as
                // CredVerificationException.
                session = loginWithFunctionalId(host, port, listener, loginId, password, enablePassword, shellPrompt);
            } else {
                // Ordinary and privileged credentials log in with their target user id and stored
                // password.
                loginId = credential.getTargetResourceUserId();
                password = (credential.getPassword() == null) ? null : credential.getPassword().getClearValue();
                logger.info("Login id: " + loginId);
                if (loginId == null || password == null) {
                    logger.error("Login id or password is null!");
                    connection.telnetDisconnect(session);
                    throw new UCMException.CredVerificationException("Login id or password is null!");
                }
                String loginPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_USERNAME);
                String passwordPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_PASSWORD);

                session = connection.telnetLogin(listener, loginId, password,
                        host, port, shellPrompt, loginPrompt, passwordPrompt, false);
            }
        } finally {
            // Closes the session whenever login produced one, so a successful verification leaves
            // no open connection.
            if (session != null) {
                connection.telnetDisconnect(session);
            }
        }
        ml.exit();
    }

    /**
     * Logs in with the functional account at the given prompt, sends the enable command, then
     * answers with the enable password. Failures disconnect and throw CredVerificationException,
     * the exception type verification reports.
     */
    private TelnetSession loginWithFunctionalId(String host, int port, AMTelnetListener listener,
                                                String functionalLoginId, String functionalPassword,
                                                String enablePassword, String shellPrompt) {
        logger.info("login with functional id, functional login id : " + functionalLoginId + " shell prompt : " + shellPrompt);

        String loginPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_USERNAME);
        String passwordPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_PASSWORD);

        // login with functional id
        TelnetSession session = connection.telnetLogin(listener, functionalLoginId, functionalPassword,
                host, port, shellPrompt,
                loginPrompt, passwordPrompt, false);

        // send enable command
        logger.info("Start enable mode");
        String enableCommand = baseObj.getAttributeStringValueWithDefault(DEF_COMMAND_START_ENABLE_MODE.getName());
        String enablePasswordPrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_PASSWORD.getName());
        String enableModePrompt = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT.getName());
        logger.info("Enable command: " + enableCommand);
        logger.info("Enable password prompt: " + enablePasswordPrompt);

        try {
            connection.telnetSendAndWait(session, enableCommand, enablePasswordPrompt, true);
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to change to enabled mode. Message: " +
                    "Send '" + enableCommand + "'." + " Wait '" + enablePasswordPrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        }

        // send enabled password
        try {
            // Same rule as in changePassword: a missing or empty enable password is sent as a
            // newline.
            if (enablePassword == null || enablePassword.equals("")){
                enablePassword = "\n";
            }
            connection.telnetSendAndWait(session, enablePassword, enableModePrompt, true, "enable password");
            // after entering enable mode, the session's shell prompt becomes the enable mode prompt
            connection.telnetSetShellPrompt(session, enableModePrompt);
            logger.info("Start enable mode successful");
            return session;
        } catch (TelnetException e) {
            connection.telnetDisconnect(session);
            String msg = "Failed to change to enabled mode. Message: " +
                    "Send enable password. " + "Wait '" + enableModePrompt + "'." +
                    "\nResponse from server: " + listener.getMessageBuffer();
            logger.error(msg, e);
            throw new UCMException.CredVerificationException(msg, e);
        }
    }

    /**
     * For ACS, calls ChangePasswordImpl's test entry point. Otherwise it counts as successful when
     * a Telnet login with the test connection user and password returns without an exception; the
     * session is then closed.
     */
    @Override
    public void testConnection() {
        MethodLogger ml = MethodLogger.enter(logger, "TelnetCiscoConnector: test connection", host);
        // The test user and password come from the resource's test connection attributes, not from
        // any credential.
        String
                user = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
        String password = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
        String shell = baseObj.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());
        final String type = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_TYPE);
        if (type.equals(connector.ACS.name())) {
            String host = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_HOST);
            String port = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACSPORT);
            String truststore = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACS_SSL_TRUST_STORE);
            String truststorePassword = baseObj.getAttributeStringValueWithDefault(TelnetCiscoTargetResource.ATTR_ACS_SSL_TRUST_STORE_PASSWORD);

            StringBuilder trustStorePath = new StringBuilder(rootFolder);
            try {
                trustStorePath.append(fileSeparator).append("ucm");
                trustStorePath.append(fileSeparator).append("keystore");
                trustStorePath.append(fileSeparator).append(truststore);
                System.setProperty("javax.net.ssl.trustStore", trustStorePath.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", truststorePassword);
                ChangePasswordImpl.AcsTestConnection(host, port, user, truststorePassword);
            } catch (Exception e) {
                String msg =
                        "ACS UCP Test Connection Failed, Please check configuration for host{" + "host=" + host + "}, " +
                                "port{" + port + "}, keystore={" + trustStorePath.toString() + "}, " +
                                "credential user id and password!";
                logger.error(msg, e);
                throw new UCMException.CredChangePwdException(msg, e);
            } finally {
                ml.exit();
            }
            return;
        }
        // A null prompt falls back to the definition's default '>'.
        if (shell == null) {
            Object defaultVal = DEF_PROMPT_SHELL_PROMPT.getDefaultValue();
            shell = (defaultVal != null) ? defaultVal.toString() : null;
        }
        String host = baseObj.getAttributeStringValueWithDefault(DEF_HOST.getName());
        int port = baseObj.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
        // A port of 0 falls back to the definition's default 23. Host and port are reread here
        // instead of using the fields cached by initialize.
        if (port == 0) {
            Object defaultVal = DEF_PORT.getDefaultValue();
            port = (defaultVal != null) ? ((Integer)defaultVal).intValue() : port;
        }

        logger.info("Test connection: host=" + host + ",port=" + port + ",user=" + user + ",shell=" + shell);

        TelnetSession session = null;
        AMTelnetListener listener = new AMTelnetListener();
        try {
            String loginPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_USERNAME);
            String passwordPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_PASSWORD);
            session = connection.telnetLogin(listener, user, password,
                    host, port, shell, loginPrompt, passwordPrompt, false);
            logger.info("Test connection successful!");
        } finally {
            // Closes the session only if login produced one; a login failure propagates from
            // telnetLogin.
            if (session != null) {
                connection.telnetDisconnect(session);
            }
        }
        ml.exit();
    }

    /**
     * Returns the UUID string of the privileged reset credential, the same attribute resetPassword
     * reads.
     */
    public String getPrivilegedCredential() {
        return baseObj.getAttributeStringValueWithDefault(DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL.getName());
    }

    @Override
    public int getUpdatePasswordMode() {
        // Integer setting read from the resource through the shared update-mode definition.
        return baseObj.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
    }

    /**
     * Returns null unless the credential's EnabledCredential attribute names a credential that can
     * be found. Otherwise it returns two attributes: %suroot.1 with the enabled credential's clear
     * password, and shell.1 with the enable command.
     */
    @Override
    public IPrincipalApplicationAttribute[]
    getPrincipalApplicationAttributes(IPrincipal prn, UCMCredentialTO cred, UCMCheckoutEntry ck) {
        UCMAttributeTO sharedRoot = cred.getAttribute("EnabledCredential");
                /*
                 * add attributes to support privileged, user target state using both enable & configure terminal commands
                 */
        IPrincipalApplicationAttribute[] atts = null;
        if (sharedRoot != null && sharedRoot.getStringValue() != null) {
            // Uses the process-wide J2seServerContext and a new UCMService, not the ctx field, to
            // load the credential with its password included.
            IServerContext cx = J2seServerContext.getInstance();
            UCMService svc = new UCMService(cx);
            UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
            resultCriteria.setIncludePassword(true);
            IUCMCredential scred = svc.getCredentialByUuid(cx.getServerSession(),sharedRoot.getStringValue(),resultCriteria);
            if (scred != null) {
                PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
                aSuroot.setName("%suroot.1");
                // When the enabled credential has no password, %suroot.1 is still returned, but
                // with no default value.
                if (scred.getPassword() != null)
                    aSuroot.setDefaultValue(scred.getPassword().getClearValue());

                PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
                aShell.setName("shell.1");
                // The enable command default is 'enable', so shell.1 carries the command that
                // brings the session to the enable prompt.
                String cmd = baseObj.getAttributeStringValueWithDefault(ATTR_COMMAND_START_ENABLE_MODE);
                aShell.setDefaultValue(cmd);
                atts = new IPrincipalApplicationAttribute[]{aSuroot,aShell};
            }
        }
        return atts;
    }

    /**
     * Logs in with the reconciliation account at the enable-mode prompt and turns off paging. It
     * then reads the user lines of the configuration, filtered by privilege level, and returns the
     * UCM users matching the parsed ids.
     */
    @Override
    public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId,String reconAccountPwd) {
        MethodLogger ml = MethodLogger
                .enter(logger, "TelnetCiscoTargetResource:retrieveTargetResourceCredentials, reconAccountId= " +
                        reconAccountId);
        String loginPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_USERNAME);
        String passwordPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_LOGIN_PASSWORD);
        // The reconciliation account is expected to reach enable mode directly, because the
        // configuration is read without an enable step.
        String shellPrompt = baseObj.getAttributeStringValueWithDefault(ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT);

        AMTelnetListener listener = new AMTelnetListener();

        TelnetSession session = connection.telnetLogin(listener, reconAccountId, reconAccountPwd,
                host, port, shellPrompt, loginPrompt, passwordPrompt, false);

        // 'terminal length 0' turns off paging on IOS-style devices, so the following show command
        // returns all of its output without pauses. It is sent without waiting for a prompt.
        String cmd = "terminal length 0";
        try {
            connection.telnetSend(session, cmd);
        } catch (IOException e) {
            String errorMessage=listener.getMessageBuffer();
            errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
            logger.error("Get target resource user attributes failed. Message: " + errorMessage);
            connection.telnetDisconnect(session);
            throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " + errorMessage,e);

        } catch (TelnetException e) {
            String errorMessage=listener.getMessageBuffer();
            errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
            logger.error("Get target resource user attributes failed. Message: " + errorMessage);
            connection.telnetDisconnect(session);
            throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " + errorMessage,e);

        } finally {
            listener.clearMessageBuffer();
        }

        // retrieve the users whose privilege level is at or above the configured threshold
        List<UCMUserTO> res = new ArrayList<UCMUserTO>();
        String outputModifiers = outputModifiers();
        // With the default threshold 12 the command is 'show configuration | include
        // username.*privilege 12|privilege 13|privilege 14|privilege 15.*', keeping only username
        // lines with levels 12 to 15.
        cmd = "show configuration" + outputModifiers;
        try {
            UCMTargetResourceUtil util = new UCMTargetResourceUtil();
            // The read ends when the output matches the configured enable-mode prompt.
            String discoverCredUniqueString = shellPrompt;
            String targetResourceUserIds = connection.telnetSendAndWait(session, cmd, discoverCredUniqueString, true,cmd);
            // The raw output up to the prompt is parsed into user ids by a parser chosen by this
            // resource's handler class.
            List<String> userIds = util.parseTargetResourceUserId(targetResourceUserIds, baseObj.getHandlerClass());
            // The parsed ids are checked against UCM for this resource's UUID, and the result of
            // that check becomes the return value.
            res = util.checkUserExistInUcm(baseObj.getUUID(), userIds);
        } catch (TelnetException e) {
            String errorMessage=listener.getMessageBuffer();
            errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
            logger.error("Get target resource user attributes failed. Message: " + errorMessage);
            throw new UCMException.CredVerificationException("Get target resource user attributes failed. Message: " + errorMessage,e);
        } finally {
            // Runs on success and on failure, so the session is always disconnected and the method
            // log closed here; the catch above only builds the error.
            listener.clearMessageBuffer();
            connection.telnetDisconnect(session);
            ml.exit();
        }
        return res;
    }

    /**
     * Builds the device output filter. With a threshold of 0 or less it is just ' | include
     * username.*'. With threshold t it adds 'privilege t|' for each level from t to 15, removes
     * the final '|', and ends with '.*'. For t = 14 that gives ' | include username.*privilege
     * 14|privilege 15.*'.
     */
    private String outputModifiers() {
        int MAX_LEVEL = 15;
        int privLevelFilter = baseObj.getAttributeIntegerValueWithDefault(ATTR_PRIVILEGE_LEVEL_THRESHOLD);
        StringBuilder outputModifiers = new StringBuilder(" | include username.*");
        if (privLevelFilter >0) {
            for (int i=privLevelFilter;i<=MAX_LEVEL;i++){
                outputModifiers.append("privilege ").append(i).append("|");
            }
            outputModifiers.deleteCharAt(outputModifiers.lastIndexOf("|"));
            outputModifiers.append(".*");
        }
        return outputModifiers.toString();
    }

}
