/*
 * Changes, resets and verifies passwords on Unix hosts by driving an interactive SSH shell. It
 * sends commands and waits for prompts that are configured on the target resource. initialize must
 * run first, because it caches host, port, timeout, regex mode and charset, builds the shared
 * connection helper and, when one is configured, loads a shell script template. Each operation
 * opens a session, either directly or by logging in as a functional id and running su, and then
 * hands that session to the template or steps through a prompt dialogue. The listener buffer is
 * cleared before every step, so a failure message carries only that step's server output. The
 * resource type selects platform-specific steps, and the recon methods read /etc/passwd and
 * /etc/group to list accounts and groups.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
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
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * UnixTargetResource represents Unix Target Resource.
 * @see IPasswordTargetResourceHandler
 */
public class UnixTargetResource implements IPasswordTargetResourceHandler ,
		IConnectorFeature.IChangePassword,
        IConnectorFeature.IResetPassword,
        IConnectorFeature.IVerifyLogin,
        IConnectorFeature.ITestConnection,
        IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributes,
		IConnectorFeature.IRetrieveTargetResourceCredentials,
		IConnectorFeature.IRetrieveTargetResourceGroups{

	/**
	 * Server context saved by initialize. resetPassword uses its server session for the
	 * functional-id lookup, and retrieveTargetResourceGroups uses its UCM service to find the
	 * recon account.
	 */
	private IServerContext ctx;

	/**
	 * Configured target resource that every attribute lookup reads from. It is cast from the base
	 * object given to initialize, so any other object type fails there with a ClassCastException.
	 */
	private IPasswordTargetResource targetResource;

    /**
     * Repository built over ctx in initialize. It is used only by resetPassword, to resolve a
     * role's functional-id credential from the UUID stored on the privileged credential.
     */
    private UCMRepository repository;

    /**
     * Connection helper shared by every operation of this instance. It is built with the scaled
     * timeout and the charset, and each operation opens its own session through it and disconnects
     * that session again.
     */
    private TelnetSshConnection connection;

	/**
	 * Set only when the shell.script.template attribute resolves to a template object. Together
	 * with the change and reset flow attributes, it decides whether the session goes to the
	 * template instead of the built-in prompt dialogue.
	 */
	private IShellScriptTemplate shellScriptTemplate;

    static Logger logger = Logger.getLogger(UnixTargetResource.class);

	/**
	 * Resource type key. Its value must be one of the connector names, and the code compares it
	 * with "Solaris" and "AIX" to choose platform-specific command handling.
	 */
	public static final String ATTR_TYPE = "type";

    public static final String ATTR_HOST = "host";

    public static final String ATTR_PORT = "port";

    public static final String ATTR_TIMEOUT = "timeout";

	/**
	 * Cached in isRegex and passed to most prompt waits, where it decides whether the expected
	 * prompt is used as a pattern. The reset flow also uses it to choose between String.matches
	 * and contains.
	 */
	public static final String ATTR_ENABLE_REGEX = "enableRegex";

    /**
     * Charset key. Its value is read without a default and handed to the connection helper in
     * initialize.
     */
    public static final String ATTR_CHARSET = "charset";

    /**
     * Resource-level prompt for ordinary accounts. verifyLogin, roleLogin and resetPassword also
     * read a credential attribute of the same name, and a non-empty credential value overrides the
     * resource value.
     */
    public static final String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";

    /**
     * Prompt expected for root and privileged sessions, for recon logins and after the AIX flag
     * reset. resetPassword also accepts a per-credential override under the same name.
     */
    public static final String ATTR_PROMPT_SU_SHELL_PROMPT = "prompt.suShellPrompt";

	public static final String ATTR_PROMPT_ENTER_SU_PWD = "prompt.enterSuPassword";

    public static final String ATTR_PROMPT_ENTER_CURRENT_PWD = "prompt.enterCurrentPassword";

    public static final String ATTR_PROMPT_ENTER_NEW_PWD = "prompt.enterNewPassword";

    public static final String ATTR_PROMPT_CONFIRM_NEW_PWD = "prompt.confirmNewPassword";

    public static final String ATTR_PROMPT_ROLE_ENTER_PWD = "prompt.role.enterPassword";

    public static final String ATTR_PROMPT_ROLE_SHELL_PROMPT = "prompt.role.shellPrompt";

    public static final String ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD = "prompt.resetPassword.enterPassword";

    public static final String ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD = "prompt.resetPassword.enterNewPassword";

    public static final String ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD = "prompt.resetPassword.confirmNewPassword";

	public static final String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";

	public static final String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";

	/**
	 * Login switch command. Its $userId macro is replaced by the quoted user name when a
	 * functional id runs su into the target account, and again when checkout su commands are
	 * built.
	 */
	public static final String ATTR_COMMAND_SWITCH_USER = "command.su.login";

    /**
     * Switch-role command. It is used for role-based resets and role verification, and its
     * $roleName macro is replaced by the quoted role id.
     */
    public static final String ATTR_COMMAND_SWITCH_ROLE = "command.switchRole";

    /**
     * Command used by every change-password branch. How a missing $userId macro is handled depends
     * on the branch and on the resource type.
     */
    public static final String ATTR_COMMAND_CHANGE_PWD_USER = "command.su.changePassword";

    public static final String ATTR_COMMAND_RESET_PWD = "command.ResetPassword";

    /**
     * Pattern that marks a finished change. It is waited for after the confirmation copy of the
     * new password is sent.
     */
    public static final String ATTR_MESSAGE_CHG_PWD_SUCCESS = "result.message.changePasswordSuccessful";

    /**
     * Pattern that marks a finished reset. It is waited for after the confirmation copy of the new
     * password in sshResetPassword.
     */
    public static final String ATTR_MESSAGE_RESET_PWD_SUCCESS = "result.message.resetPasswordSuccessful";

    public static final String ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";

    /**
     * Flow selector read by changePassword. Only USING_SHELL_SCRIPT_TEMPLATE, together with a
     * loaded template, bypasses the prompt dialogue.
     */
    public static final String ATTR_CHANGE_PASSWORD_FLOW = "change.password.flow";

    /**
     * Flow selector read by resetPassword. It has the same meaning as the change flow but is
     * checked separately, so a template can handle one operation and not the other.
     */
    public static final String ATTR_RESET_PASSWORD_FLOW = "reset.password.flow";

	/**
	 * Group names whose members retrieveTargetResourceCredentials collects. Each name causes one
	 * separate filtered scan of /etc/passwd.
	 */
	public static final String ATTR_GROUP_FILTER = "GroupFilter";

	public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";


	/**
	 * Required type attribute, offered as a choice list of the connector names. The list is
	 * sorted, so the choices read AIX, HP_UX, Linux, SCO, Solaris.
	 */
	public static final AttributeDefinition DEF_TYPE =
            new AttributeDefinition(ATTR_TYPE, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, true
            )
                    .setChoiceList(connector.getNames());
	public static final AttributeDefinition DEF_HOST =
            new AttributeDefinition(ATTR_HOST, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, true
            );
	/**
	 * Required port with default 22, the usual SSH port. testConnection also falls back to this
	 * default when the stored port reads as 0.
	 */
	public static final AttributeDefinition DEF_PORT =
            new AttributeDefinition(ATTR_PORT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true
            )
            .setDefaultValue(22);
	/**
	 * Optional timeout with default 10. initialize multiplies the value by 1000 before handing it
	 * to the connection helper, so the default reaches it as 10000.
	 */
	public static final AttributeDefinition DEF_TIMEOUT =
            new AttributeDefinition(ATTR_TIMEOUT, AttributeTO.DataType.INTEGER,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(10);
	/**
	 * Defaults to true, so prompt values are passed to the connection waits as patterns unless an
	 * administrator turns this off.
	 */
	public static final AttributeDefinition DEF_ENABLE_REGEX =
            new AttributeDefinition(ATTR_ENABLE_REGEX, AttributeTO.DataType.BOOLEAN,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(true);
    /**
     * Optional charset, limited to these five names. Because initialize reads it without a
     * default, an unset value reaches the connection helper as null.
     */
    public static final AttributeDefinition DEF_CHARSET =
            new AttributeDefinition(ATTR_CHARSET, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setChoiceList(new String[]{"UTF-8", "Big5", "GB2312", "EUC-JP", "Shift_JIS"});

	/**
	 * The default pattern accepts any output line that contains "Login" or "login".
	 */
	public static final AttributeDefinition DEF_PROMPT_LOGIN_USERNAME =
            new AttributeDefinition(ATTR_PROMPT_LOGIN_USERNAME, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[L|l]ogin.*");

    /**
     * The default pattern accepts any output line that contains "Password" or "password".
     */
    public static final AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD =
            new AttributeDefinition(ATTR_PROMPT_LOGIN_PASSWORD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[P|p]assword.*");

    /**
     * Required prompt for ordinary accounts, with default "$". testConnection falls back to this
     * default when the attribute reads as null.
     */
    public static final AttributeDefinition DEF_PROMPT_SHELL_PROMPT =
            new AttributeDefinition(ATTR_PROMPT_SHELL_PROMPT, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, true
            ).setDefaultValue("$");
	/**
	 * Required prompt for root and privileged sessions, with default "#". It is also the prompt
	 * the AIX flag-reset command waits for.
	 */
	public static final AttributeDefinition DEF_PROMPT_SU_SHELL_PROMPT =
            new AttributeDefinition(ATTR_PROMPT_SU_SHELL_PROMPT, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, true
            ).setDefaultValue("#");
	/**
	 * Prompt waited for after the su command in sshLoginWithFunctId, that is, su asking for the
	 * target account's password.
	 */
	public static final AttributeDefinition DEF_PROMPT_ENTER_SU_PWD =
            new AttributeDefinition(ATTR_PROMPT_ENTER_SU_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[P|p]assword.*");

    /**
     * Prompt expected right after the change command for an ordinary account, before the old
     * password is sent. The default alternatives accept text containing exist, old or current, in
     * either case.
     */
    public static final AttributeDefinition DEF_PROMPT_ENTER_CURRENT_PWD =
            new AttributeDefinition(ATTR_PROMPT_ENTER_CURRENT_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("([E|e]xist|[O|o]ld|[C|c]urrent)");

    /**
     * Prompt that must be on screen before the new password goes out in the change flow. Root and
     * functional-id sessions wait for it straight after the command.
     */
    public static final AttributeDefinition DEF_PROMPT_ENTER_NEW_PWD =
            new AttributeDefinition(ATTR_PROMPT_ENTER_NEW_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[N|n]ew.*");

    /**
     * Prompt expected after the new password is sent once, before the confirmation copy follows.
     */
    public static final AttributeDefinition DEF_PROMPT_CONFIRM_NEW_PWD =
            new AttributeDefinition(ATTR_PROMPT_CONFIRM_NEW_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("([P|p]assword|[R|r]etype)");

    /**
     * Prompt after the switch-role command. Both roleLogin and the role branch of sshResetPassword
     * wait for it before sending the role password.
     */
    public static final AttributeDefinition DEF_PROMPT_ROLE_ENTER_PWD =
            new AttributeDefinition(ATTR_PROMPT_ROLE_ENTER_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[P|p]assword.*");

    /**
     * Prompt that shows the role password was accepted, with default "#". Role verification
     * succeeds once this prompt appears.
     */
    public static final AttributeDefinition DEF_PROMPT_ROLE_SHELL_PROMPT =
            new AttributeDefinition(ATTR_PROMPT_ROLE_SHELL_PROMPT, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("#");

    /**
     * Prompt the non-role reset branch waits for after the reset command, for example sudo asking
     * for the caller's password. A timeout here is caught and not treated as fatal.
     */
    public static final AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_PWD =
            new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[P|p]assword.*");

    /**
     * Prompt that shows the reset command is ready for the new password. The non-role reset branch
     * also tests the command response against it to decide whether the privileged password step
     * can be skipped.
     */
    public static final AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD =
            new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(".*[N|n]ew.*");

    /**
     * Prompt expected after the first copy of the new password in the reset flow, before the
     * confirmation copy.
     */
    public static final AttributeDefinition DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD =
            new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("([P|p]assword|[R|r]etype)");

    /**
     * Default "su $userId". The callers in sshLoginWithFunctId cut the text at the macro and
     * append the quoted id, so user bob gives su 'bob'.
     */
    public static final AttributeDefinition DEF_COMMAND_SWITCH_USER =
            new AttributeDefinition(ATTR_COMMAND_SWITCH_USER, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("su $userId");

    /**
     * Default "su $roleName". A command without the macro gets the quoted role appended after a
     * space, so "su" and role ops also give su 'ops'.
     */
    public static final AttributeDefinition DEF_COMMAND_SWITCH_ROLE =
            new AttributeDefinition(ATTR_COMMAND_SWITCH_ROLE, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("su $roleName");

    /**
     * Default "passwd $userId". Any text after the macro is dropped, so "passwd $userId -x" for
     * bob also becomes passwd 'bob'.
     */
    public static final AttributeDefinition DEF_COMMAND_CHANGE_PWD_USER =
            new AttributeDefinition(ATTR_COMMAND_CHANGE_PWD_USER, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("passwd $userId");

    /**
     * Default "passwd $userId". Unlike the change command, a reset command without the macro
     * always gets the quoted user id appended after a space.
     */
    public static final AttributeDefinition DEF_COMMAND_RESET_PWD =
            new AttributeDefinition(ATTR_COMMAND_RESET_PWD, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("passwd $userId");

    /**
     * The default pattern accepts a literal dollar sign at the very end of the output, meaning the
     * ordinary user shell prompt has come back.
     */
    public static final AttributeDefinition DEF_MESSAGE_CHG_PWD_SUCCESS =
            new AttributeDefinition(ATTR_MESSAGE_CHG_PWD_SUCCESS, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("\\$$");

    /**
     * The default pattern accepts a "#" at the very end of the output, meaning the privileged
     * shell prompt has come back after the reset.
     */
    public static final AttributeDefinition DEF_MESSAGE_RESET_PWD_SUCCESS =
            new AttributeDefinition(ATTR_MESSAGE_RESET_PWD_SUCCESS, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue("\\#$");

    /**
     * Optional reference to a ShellScriptTemplate object. The criteria limit the choices to
     * templates whose target-resource-handler attribute contains this handler's short class name
     * anywhere in its value.
     */
    public static final AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE =
            new AttributeDefinition(ATTR_SHELL_SCRIPT_TEMPLATE, AttributeTO.DataType.BASEOBJECT,
                    AttributeTO.EncryptionFlag.NO, false
            )
                    .setObjectClassChoiceList(EnumConstant.ObjectClass.
                            ShellScriptTemplate)
                    .setCriteriaChoiceList(Restrictions.like("attr_" +
                                    IShellScriptTemplate.DEF_TargetResourceHandler.getName(),
                            IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                            LikeExpression.MatchMode.anywhere
                    ));

    /**
     * Required change flow choice with default USING_DEFAULT_PROMPT, which runs the built-in
     * prompt dialogue in sshChangePassword.
     */
    public static final AttributeDefinition DEF_CHANGE_PASSWORD_FLOW =
            new AttributeDefinition(ATTR_CHANGE_PASSWORD_FLOW, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, true
            ).setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames()
            ).setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name()
            );

    /**
     * Required reset flow choice, defaulting to the prompt dialogue in sshResetPassword. It is
     * independent of the change flow.
     */
    public static final AttributeDefinition DEF_RESET_PASSWORD_FLOW =
            new AttributeDefinition(ATTR_RESET_PASSWORD_FLOW, AttributeTO.DataType.STRING,
                    AttributeTO.EncryptionFlag.NO, true
            ).setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames()
            ).setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name()
            );

	/**
	 * Multi-valued group list whose default holds only root, so by default recon returns accounts
	 * whose primary or secondary group is root.
	 */
	public static final AttributeDefinition DEF_GROUP_FILTER =
            new AttributeDefinition(ATTR_GROUP_FILTER,
                    AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(new String[]{"root"});

	/**
	 * Optional checkout launch timeout with default 30. It is exposed through the definitions
	 * array.
	 */
	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT =
            new AttributeDefinition(ATTR_CLIENT_LAUNCHING_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false
            ).setDefaultValue(30);

	/**
	 * Attribute name under which a credential stores the UUID of its functional-id credential.
	 * resetPassword and getPrincipalApplicationAttributes read the same name as a string literal.
	 */
	public static final String FunctionalId_CredUUID = "FunctionalId_CredUUID";

    private static final String PRIVILEGED_RESET_PWD_PASSWORD = "PRIVILEGED_RESET_PWD_PASSWORD"; // Attribute name for Privileged reset password on target resource

    /**
     * Macro that the change, reset, su and AIX commands replace with the single-quoted user id
     * before sending them to the shell.
     */
    private static final String MACRO_USER_ID = "$userId";

    /**
     * Macro replaced by the single-quoted role id in the switch-role command, both for role
     * verification and for role-based resets.
     */
    private static final String MACRO_ROLE_ID = "$roleName";

    /**
     * Connection settings cached by initialize and used by the login calls. testConnection reads
     * host and port from the resource again instead of using these fields.
     */
    private String host;

    private int port;

    /**
     * Holds the configured timeout after scaling by 1000. It also appears in the debug log lines
     * of the functional-id login and the reset flow.
     */
    private int timeout;

    /**
     * Cached enableRegex value. sshLoginWithFunctId overrides it with false for the wait after su,
     * so that wait matches the prompt literally.
     */
    private boolean isRegex;

    /**
     * Read without a default, so it stays null when unset.
     */
    private String charset;

    /**
     * Definitions this handler exposes. getAttributeDefinitions returns this same static array, so
     * any caller that modifies it affects every handler instance.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{
            DEF_TYPE,
            DEF_UPDATE_PASSWORD_MODE,
            DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
            DEF_HOST,
            DEF_PORT,
            DEF_TIMEOUT,
            DEF_ENABLE_REGEX,
            DEF_CHARSET,
            DEF_PROMPT_SHELL_PROMPT,
            DEF_PROMPT_SU_SHELL_PROMPT,
            DEF_PROMPT_ENTER_SU_PWD,
            DEF_PROMPT_ENTER_CURRENT_PWD,
            DEF_PROMPT_ENTER_NEW_PWD,
            DEF_PROMPT_CONFIRM_NEW_PWD,
            DEF_PROMPT_ROLE_ENTER_PWD,
            DEF_PROMPT_ROLE_SHELL_PROMPT,
            DEF_PROMPT_RESET_PASSWORD_ENTER_PWD,
            DEF_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD,
            DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD,
            DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD,
            DEF_COMMAND_SWITCH_USER,
            DEF_COMMAND_CHANGE_PWD_USER,
            DEF_COMMAND_SWITCH_ROLE,
            DEF_COMMAND_RESET_PWD,
            DEF_MESSAGE_CHG_PWD_SUCCESS,
            DEF_MESSAGE_RESET_PWD_SUCCESS,
            DEF_TEST_CONNECTION_USER,
            DEF_TEST_CONNECTION_PASSWORD,
            DEF_SHELL_SCRIPT_TEMPLATE,
            DEF_CHANGE_PASSWORD_FLOW,
            DEF_RESET_PASSWORD_FLOW,
            DEF_GROUP_FILTER,
            DEF_PROMPT_LOGIN_USERNAME,
            DEF_PROMPT_LOGIN_PASSWORD,
            DEF_CLIENT_LAUNCHING_TIMEOUT};

	/**
	 * Lookup map derived once from the array at class load. getAttributeDefinitionMap returns this
	 * same static instance.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
            AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Supported Unix flavours. Their names feed the type choice list, and only AIX supplies a
     * follow-up command that clears the forced-change flag after a password update.
     */
    private enum connector {Linux, Solaris, HP_UX, SCO,
        AIX{
            @Override
            public String getCmdOffChgPwd(){
                // The callers cut this text at the macro and append the quoted id, so account bob
                // gives pwdadm -c 'bob'.
                return "pwdadm -c $userId";
            }
        };


        /**
         * Every flavour except AIX returns null here. The callers only ask for the command after
         * checking that the type equals "AIX", so the null never reaches substring.
         */
        public String getCmdOffChgPwd(){
            return null;
        }

        /**
         * Builds the name array with one slot per constant, filled in declaration order and then
         * sorted.
         */
        public static String[] getNames() {
			String[] names = new String[connector.values().length];
			int i = 0;
			for (connector value : connector.values()) {
				names[i] = value.name();
				i++;
			}

			// Natural String order puts uppercase letters before lowercase ones, giving AIX,
			// HP_UX, Linux, SCO, Solaris.
			Arrays.sort(names);
			return names;
		}
    }

    /**
     * Returns the shared static map, not a per-instance copy.
     */
    @Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
    @Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}


    /**
     * Must run before any other operation, because it fills every field those operations read. It
     * also creates a new repository and connection helper each time it is called.
     */
    @Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
		this.targetResource = (IPasswordTargetResource) baseObj;
        this.repository = new UCMRepository(ctx);
		this.host = baseObj.getAttributeStringValueWithDefault(ATTR_HOST);
		this.port = baseObj.getAttributeIntegerValueWithDefault(ATTR_PORT);
		// Scaled by 1000, so the default of 10 reaches the connection helper as 10000.
		this.timeout = baseObj.getAttributeIntegerValueWithDefault(ATTR_TIMEOUT) * 1000;
        this.isRegex = this.targetResource.getAttributeBooleanValueWithDefault(ATTR_ENABLE_REGEX);
        this.charset = this.targetResource.getAttributeStringValue(ATTR_CHARSET);
		// The connection helper is built with the scaled timeout, null as its second argument and
		// the charset, which may be null.
		this.connection = new TelnetSshConnection(this.timeout, null, this.charset);
		IBaseObject bo = this.targetResource.getAttributeBaseObjectValueWithDefault(ATTR_SHELL_SCRIPT_TEMPLATE);
		// The instanceof test also rejects a missing reference, so an unset attribute or an object
		// of another type leaves shellScriptTemplate null and the prompt dialogue is used.
		if (bo != null && bo instanceof IShellScriptTemplate) {
			// The stored reference is replaced by a complete object from the query service, and
			// that template is then initialized with this target resource before use.
			this.shellScriptTemplate = (IShellScriptTemplate) (ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null));
			this.shellScriptTemplate.initialize(ctx, this.targetResource);
		}
	}

    /**
     * Changes an account's own password. It logs in as the account, either directly or by running
     * su from a functional id, and then runs the template or the built-in dialogue. The method
     * logger exits only on the success path.
     */
    @Override
    public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "UnixTargetResource:changePwd", credential.getTargetResourceUserId() + "@" + this.host);
        SshSession sshSession = null;
        AMSSHListener sshListener = new AMSSHListener();
        boolean isUsingFunctionalId = false;
        boolean isRoot = false;
        String shellPrompt = null;

        // Root and privileged credentials expect the su prompt ("#" by default) after login, and
        // all others expect the ordinary prompt ("$" by default). The chosen prompt is what the
        // login waits for.
        if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot ||
                credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPrivileged){
            // Super user credential
            logger.info("this is superuser credential");
            isRoot= true;
            shellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SU_SHELL_PROMPT);
        } else {
            // Common user credential
            shellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SHELL_PROMPT);
        }
        String userId = credential.getTargetResourceUserId();
        // Clear values stay null when the credential or the argument carries no password object.
        String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
        String newPwd = newPassword == null ? null : newPassword.getClearValue();

        IUCMCredential functionIdCredential = credential.getFunctionalIdCredential();
        // With a functional id, the session logs in as that id and then runs su into userId using
        // the credential's own password. sshChangePassword later takes its functional-id branch
        // because of this flag.
        if(functionIdCredential != null){
            logger.info("login using functional id credential");
            isUsingFunctionalId = true;

            String functionalIdUser = functionIdCredential.getUserId();
            String functionalIdPassword = functionIdCredential.getPassword() == null ? null : functionIdCredential.getPassword().getClearValue();
            sshSession = this.sshLoginWithFunctId(sshListener, userId, password, shellPrompt, functionalIdUser, functionalIdPassword, false);
        }
        else{
            isUsingFunctionalId = false;
            sshSession = this.connection.sshLogin(sshListener, userId, password,
                    this.host, this.port, shellPrompt, false);
        }
        // The listener is detached after login. sshChangePassword attaches it again, while the
        // template path receives the session without it.
        sshSession.removeSshListener(sshListener);

        // The change flow is read here but only takes effect together with a loaded template.
        String updatePasswordFlow = this.targetResource.getAttributeStringValueWithDefault(ATTR_CHANGE_PASSWORD_FLOW);

        // Both conditions must hold. A flow set to USING_SHELL_SCRIPT_TEMPLATE without a loaded
        // template still falls back to the prompt dialogue.
        if (this.shellScriptTemplate != null &&
                (IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE)) {
            this.shellScriptTemplate.executeChangePassword(sshSession, credential, newPassword);
        }else {
            try{
                // Any exception from the dialogue is logged, the session is disconnected again and
                // the cause is rethrown wrapped in BaseRuntimeException, so callers see one
                // unchecked exception type.
                this.sshChangePassword(sshSession, sshListener, userId, password, newPwd, isUsingFunctionalId, isRoot);
            }
            catch (Exception e){
                logger.error(e.getMessage());
                this.connection.sshDisconnect(sshSession);
                throw new BaseRuntimeException(e.getMessage(), e);
            }
        }

        ml.exit();
    }

    /**
     * Runs the passwd dialogue: send the command, send the old password on the ordinary path only,
     * send the new password, then send it again and wait for the success pattern. The AIX clean-up
     * runs for root and functional-id sessions. Every failing wait disconnects and throws, and
     * success ends with a disconnect.
     */
    private void sshChangePassword(SshSession sshSession, AMSSHListener listener, String userId, String oldPassword, String newPassword, boolean useFunctionalId, boolean isRoot) throws SshException{
        sshSession.addSshListener(listener);

        String changePasswordCommand = "" , expectedPrompt = "";

        // Functional-id sessions wait for the new-password prompt straight after the command, so
        // no old password is sent on this path.
        if(useFunctionalId){
            logger.info("change password using functional id");

            expectedPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ENTER_NEW_PWD);
            changePasswordCommand = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_PWD_USER);

            if(changePasswordCommand.indexOf(MACRO_USER_ID) != -1){
                // For example, "passwd $userId" with user bob gives passwd 'bob'. Quoting keeps
                // the user name a single shell word.
                changePasswordCommand = changePasswordCommand.substring(0, changePasswordCommand.indexOf(MACRO_USER_ID)) + shellQuote(userId);
            } else {
                // Without the macro, only Solaris gets the quoted user id appended after a space.
                // Every other type sends the trimmed command unchanged.
                String resourceType = this.targetResource.getAttributeStringValueWithDefault(ATTR_TYPE);
                if(resourceType.equals("Solaris")){
                    // The quoted user id is appended after the trimmed command and a space.
                    changePasswordCommand = changePasswordCommand.trim() + " " + shellQuote(userId);
                } else {
                    changePasswordCommand = changePasswordCommand.trim();
                }
            }

            try{
                // A failed wait here is logged together with the server output collected so far,
                // and the session is disconnected before the SshException is thrown.
                this.connection.sshSendAndWait(sshSession, changePasswordCommand, expectedPrompt, this.isRegex);
            } catch(SshException e){
                logger.error("Send change password command failed. Message: Please confirm the configuration for prompt.shellPrompt.\n" +
                        "Response from server: " + listener.getMessageBuffer(), e);
                this.connection.sshDisconnect(sshSession);
                throw new SshException("Send change password command failed. Message: Please confirm the configuration for prompt.shellPrompt");
            }
            // The buffer is cleared so that a failure log for the next step shows only that step's
            // output.
            listener.clearMessageBuffer();
        }
        else            // Common scenario
        {
            logger.info("Common change password scenario");
            // Root and privileged sessions also skip the old password and wait directly for the
            // new-password prompt.
            if(isRoot == true){
                // Super user change password flow
                logger.info("this is superuser credential");

                expectedPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ENTER_NEW_PWD);
                changePasswordCommand = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_PWD_USER);

                // Macro handling is the same as in the functional-id branch, but a command without
                // the macro is sent trimmed on every resource type.
                if(changePasswordCommand.indexOf(MACRO_USER_ID) != -1){
                    changePasswordCommand = changePasswordCommand.substring(0, changePasswordCommand.indexOf(MACRO_USER_ID)) + shellQuote(userId);
                } else {
                    changePasswordCommand = changePasswordCommand.trim();
                }

                try {
                    this.connection.sshSendAndWait(sshSession, changePasswordCommand, expectedPrompt, this.isRegex);
                } catch(SshException e) {
                    logger.error("Send change password command failed. Message: Please confirm the configuration for " + expectedPrompt + ".\n" +
                            "Response from server: " + listener.getMessageBuffer(), e);
                    this.connection.sshDisconnect(sshSession);
                    throw new SshException("Send change password command failed. Message: Please confirm the configuration for " + expectedPrompt);
                }
                listener.clearMessageBuffer();
            } else {
                // Common user change password flow
                expectedPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ENTER_CURRENT_PWD);
                // Ordinary accounts expect passwd to ask for the current password first, so the
                // wait after the command uses the current-password prompt.
                changePasswordCommand = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_CHANGE_PWD_USER);

                if(changePasswordCommand.indexOf(MACRO_USER_ID) != -1){
                    changePasswordCommand = changePasswordCommand.substring(0, changePasswordCommand.indexOf(MACRO_USER_ID)) + shellQuote(userId);
                } else {
                    changePasswordCommand = changePasswordCommand.trim();
                }

                try {
                    this.connection.sshSendAndWait(sshSession, changePasswordCommand, expectedPrompt, this.isRegex);
                } catch(SshException e) {
                    logger.error("Send change password command failed. Message: Please confirm the configuration for " + expectedPrompt + ".\n" +
                            "Response from server: " + listener.getMessageBuffer(), e);
                    this.connection.sshDisconnect(sshSession);
                    throw new SshException("Send change password command failed. Message: Please confirm the configuration for " + expectedPrompt);
                }
                listener.clearMessageBuffer();

                expectedPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ENTER_NEW_PWD);

                try {
                    // The old password answers the current-password prompt, and the wait is then
                    // for the new-password prompt. Secret values go through the five-argument form
                    // with a label naming what is sent.
                    this.connection.sshSendAndWait(sshSession, oldPassword, expectedPrompt, this.isRegex, "old password");
                } catch(SshException e) {
                    logger.error("Send old password failed. Message: Please confirm the configuration for " + expectedPrompt + ".\n" +
                            "Response from server: " + listener.getMessageBuffer(), e);
                    this.connection.sshDisconnect(sshSession);
                    throw new SshException("Send old password failed. Message: Please confirm the configuration for " + expectedPrompt);
                }
                listener.clearMessageBuffer();
            }
        }

        // All three branches arrive here with the new-password prompt already on screen.
        expectedPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_CONFIRM_NEW_PWD);

        try {
            // SEND "NEW PASSWORD "
            this.connection.sshSendAndWait(sshSession, newPassword, expectedPrompt, this.isRegex, "new password");
        } catch(SshException e) {
            logger.error("Send new password failed. Message: Please confirm the configuration for " + expectedPrompt  + ".\n" +
                    "Response from server: " + listener.getMessageBuffer(), e);
            this.connection.sshDisconnect(sshSession);
            throw new SshException("Send new password failed. Message: Please confirm the configuration for " + expectedPrompt);
        }
        listener.clearMessageBuffer();

        // Send "CONFIRM NEW PASSWORD "
        expectedPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_MESSAGE_CHG_PWD_SUCCESS);

        try {
            // The same new password is sent a second time. Success is judged only by the
            // configured success pattern appearing, which by default is a trailing "$".
            this.connection.sshSendAndWait(sshSession, newPassword, expectedPrompt, this.isRegex, "confirm new password");
        } catch (SshException e) {
            logger.error("Send confirm new password failed. Message: Please confirm the configuration for " + expectedPrompt + ".\n"
                    + "Response from server: " + listener.getMessageBuffer(), e);
            this.connection.sshDisconnect(sshSession);
            throw new SshException("Send confirm new password failed. Message: Please confirm the configuration for " + expectedPrompt);
        } // End Send "CONFIRM NEW PASSWORD "

        listener.clearMessageBuffer();

        logger.info("Change password successful!");
        // The AIX follow-up runs only for root or functional-id sessions. Ordinary account changes
        // skip it, as do all other resource types.
        String resourceType = this.targetResource.getAttributeStringValueWithDefault(ATTR_TYPE);
        if(resourceType.equals("AIX") && (isRoot ||useFunctionalId)){
            logger.info("Turn off force change password");
            connector con = connector.valueOf(resourceType);
            String cmdOffChgPwd = con.getCmdOffChgPwd();
            // Cutting at the macro turns "pwdadm -c $userId" for bob into pwdadm -c 'bob'. The
            // wait after it uses the su shell prompt.
            cmdOffChgPwd = cmdOffChgPwd.substring(0, cmdOffChgPwd.indexOf(MACRO_USER_ID)) + shellQuote(userId);
            listener.clearMessageBuffer();
            try{
                this.connection.sshSendAndWait(sshSession, cmdOffChgPwd, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SU_SHELL_PROMPT), this.isRegex);
            }catch(SshException sshe){
                this.connection.sshDisconnect(sshSession);
                logger.error("Turn off force change password failed. " + "Message: Please confirm the configuration for " + ATTR_PROMPT_SU_SHELL_PROMPT + "." +
                        "\nResponse from server: " + listener.getMessageBuffer(), sshe);
                // A failure here throws CredResetPwdException rather than SshException. The catch
                // for Exception in changePassword still wraps it in BaseRuntimeException.
                throw new UCMException.CredResetPwdException("Turn off force change password failed. " +
                        "Message: Please confirm the configuration for " + ATTR_PROMPT_SU_SHELL_PROMPT + ".");
            }
        }
        // Closes the session on the success path. Every failure path above has already
        // disconnected before throwing.
        if(sshSession != null){
            this.connection.sshDisconnect(sshSession);
        }
    }
    /**
     * Logs in as the functional id, runs su into userId and returns the open session, or a
     * disconnected one when disconnectAfterLogin is set. The first login waits for the resource's
     * ordinary prompt, while the shellPrompt argument is used only for the wait after su.
     */
    private SshSession sshLoginWithFunctId(AMSSHListener sshListener, String userId, String password, String shellPrompt, String funcIdUserId, String funcIdPwd,  boolean disconnectAfterLogin) throws SystemException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Start SSHLoginWithFunctionalId. User: " + userId
                    + ". FunctionalId = " + funcIdUserId
                    + ". Host: " + this.host + ". Timeout: " + this.timeout);
        }

        SshSession sshSession = null;
        String respPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SHELL_PROMPT);

        sshSession =this.connection.sshLogin(sshListener, funcIdUserId, funcIdPwd, this.host, this.port, respPrompt, false);

        //1.Issue SU command and wait for su password prompt
        logger.info("Issue SU command and wait for su password prompt");
        // The buffer is cleared so that any su failure message shows only the su step's output.
        sshListener.clearMessageBuffer();

        try {
            String suLoginCommand = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_SWITCH_USER);
            // Without the macro, the su command is sent exactly as configured: it is not trimmed
            // and no user id is appended.
            if (suLoginCommand.indexOf(MACRO_USER_ID) != -1) {
                suLoginCommand = suLoginCommand.substring(0, suLoginCommand.indexOf(MACRO_USER_ID)) + shellQuote(userId);
            }

            String responsePrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ENTER_SU_PWD);
            // A wait failure at this step disconnects and throws CredVerificationException, naming
            // prompt.enterSuPassword as the setting to check.
            this.connection.sshSendAndWait(sshSession, suLoginCommand, responsePrompt, this.isRegex);
        } catch (SshException sshe) {
            logger.error("Login verification failed. Message: Please confirm the configuration for " + ATTR_PROMPT_ENTER_SU_PWD + ".\n"
                    + "Response from server: " + sshListener.getMessageBuffer(), sshe);
            this.connection.sshDisconnect(sshSession);
            throw new UCMException.CredVerificationException("Login verification failed. " +
                    "Message: Please confirm the configuration for " + ATTR_PROMPT_ENTER_SU_PWD + ".");
        }
        // End Issue SU command and wait for su password prompt

        //2.Enter the password and wait for the shell prompt
        logger.info("Enter the password and wait for the shell prompt");

        sshListener.clearMessageBuffer();

        try {
            // The wait after su matches the prompt literally, ignoring enableRegex. Once it
            // succeeds, the session's prompt is switched to the su'd shell prompt for later waits.
            this.connection.sshSendAndWait(sshSession, password, shellPrompt, false, "password");
            this.connection.sshSetShellPrompt(sshSession, shellPrompt);
        } catch (SshException sshe) {
            String errorMessage = sshListener.getMessageBuffer(),errorMessageNoServerResponse;

            // The check looks at the server output: when it contains "su", as in "su:
            // Authentication failure", the error blames userId's password; otherwise it points at
            // the prompt configuration. Only the short form without server output goes into the
            // thrown exception.
            if (errorMessage.indexOf("su") != -1) {
                errorMessage = "Please check the password for " + userId;
                errorMessageNoServerResponse = errorMessage;
            } else {
                errorMessage = "Please confirm the configuration for " + ATTR_PROMPT_SU_SHELL_PROMPT + ".\n"
                        + "Response from server: " + errorMessage;
                errorMessageNoServerResponse = "Please confirm the configuration for " + ATTR_PROMPT_SU_SHELL_PROMPT + ".";
            }
            logger.error("Login verification failed. Message: " + errorMessage, sshe);
            this.connection.sshDisconnect(sshSession);
            throw new UCMException.CredVerificationException("Login verification failed. " +
                    "Message: " + errorMessageNoServerResponse);
        }
        // End Enter the password and wait for the shell prompt
        if(disconnectAfterLogin){
            // Only verifyLogin passes true here; every other caller keeps the session for further
            // commands.
            this.connection.sshDisconnect(sshSession);
            logger.info("session disconnected");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("End SSHLoginWithFunctionalId. User: " + userId
                    + ". FunctionalId = " + funcIdUserId
                    + ". Host: " + this.host + ". Timeout: " + this.timeout);
        }

        return sshSession;
    }
    /**
     * Runs the reset dialogue on an open session. The role path switches role, sends the role
     * password and then the reset command. The direct path sends the reset command and optionally
     * the privileged password. Both then send the new password twice, AIX clears the forced-change
     * flag, and the session is disconnected. Failures disconnect and throw CredResetPwdException.
     */
    private void sshResetPassword(SshSession sshSession, AMSSHListener sshListener, String userId, String newPassword, boolean isUsingRole, String roleId, String rolePwd) throws SystemException{

        logger.debug("Execute reset password command.");

        // Read up front because the non-role branch compares the command response with it to
        // decide whether the privileged password is needed.
        String promptNewPwd = targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD);

        if (logger.isDebugEnabled()) {
            logger.debug("Start ResetPassword. Host: " + this.host
                    + ". Timeout: " + this.timeout);
        }

        // The listener is attached again here because resetPassword detached it after login.
        sshSession.addSshListener(sshListener);

        sshListener.clearMessageBuffer();

        // Role path: the session belongs to the functional id, so it must switch into the role
        // before the reset command is allowed.
        if(isUsingRole){
            logger.info("Issue switch role command");

            // using role to reset password
            // 1. Switch role
            try {
                String switchRoleCommand = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_SWITCH_ROLE);


                if (switchRoleCommand.indexOf(MACRO_ROLE_ID) != -1) {
                    switchRoleCommand = switchRoleCommand.substring(0, switchRoleCommand.indexOf(MACRO_ROLE_ID)) + shellQuote(roleId);
                } else {
                    // A command without the macro gets the quoted role appended, so "su" with role
                    // ops becomes su 'ops'.
                    switchRoleCommand = switchRoleCommand.trim() + " " + shellQuote(roleId);
                }

                this.connection.sshSendAndWait(sshSession, switchRoleCommand, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ROLE_ENTER_PWD), this.isRegex);
            }
            catch (SshException sshe) {
                this.connection.sshDisconnect(sshSession);
                logger.error("Issue switch role command failed. " +
                                "Message: Please confirm the configuration for " + ATTR_PROMPT_ROLE_ENTER_PWD + ".\n" +
                                "Response from server: " + sshListener.getMessageBuffer()
                        , sshe);
                throw new UCMException.CredResetPwdException("Issue switch role command failed. " +
                        "Message: Please confirm the configuration for " + ATTR_PROMPT_ROLE_ENTER_PWD + ".");
            }
            // End Switch role

            // 2. Send Role Password
            logger.info("Send Role Password");
            sshListener.clearMessageBuffer();
            try {
                // The role password answers the role prompt, and the wait is for the role shell
                // prompt, "#" by default.
                this.connection.sshSendAndWait(sshSession, rolePwd, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ROLE_SHELL_PROMPT), this.isRegex,"role password");
            }
            catch (SshException sshe) {
                this.connection.sshDisconnect(sshSession);
                logger.error("Send role password failed. " +
                                "Message: Pleae confirm the configuratin for " + ATTR_PROMPT_ROLE_SHELL_PROMPT + "." +
                                "\nResponse from server: " + sshListener.getMessageBuffer()
                        , sshe);
                throw new UCMException.CredResetPwdException("Send role password failed. " +
                        "Message: Pleae confirm the configuratin for " + ATTR_PROMPT_ROLE_SHELL_PROMPT + ".");
            }
            // End Send Role Password

            // 3. Send reset password command
            logger.info("Send reset password command");
            sshListener.clearMessageBuffer();

            try
            {
                String resetPwdCommand = targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_RESET_PWD);
                if(resetPwdCommand.indexOf(MACRO_USER_ID) != -1)
                {
                    resetPwdCommand = resetPwdCommand.substring(0,resetPwdCommand.indexOf(MACRO_USER_ID)) + shellQuote(userId);
                }
                else
                {
                    // A reset command without the macro gets the quoted id appended, so "passwd"
                    // for bob becomes passwd 'bob'.
                    resetPwdCommand = resetPwdCommand.trim() + " " + shellQuote(userId);
                }

                this.connection.sshSendAndWait(sshSession, resetPwdCommand, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD), this.isRegex);
            } catch(SshException sshe)
            {
                this.connection.sshDisconnect(sshSession);
                logger.error("Send reset password command failed. " +
                        "Message: Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD +  ".\n" +
                        "Response from server: " + sshListener.getMessageBuffer(), sshe);
                throw new UCMException.CredResetPwdException("Send reset password command failed. " +
                        "Message: Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD + ".");
            }
            //End Send reset password command
            // End Use role to reset password
        } else {
            // not using role
            logger.info("not using role");
            // Direct path: the flag decides whether step 4, sending the privileged password, is
            // skipped.
            boolean isResetPwdLoginSkipped = false;

            // 3. Send reset password command
            logger.info("Send reset password command");
            sshListener.clearMessageBuffer();

            String cmdResetResponse = "";
            // Read outside the try block so that the sudo check below sees the command after macro
            // handling.
            String resetPwdCommand = targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_RESET_PWD);

            try
            {

                // This literal text is the same as MACRO_USER_ID, so the substitution behaves like
                // the other commands.
                if(resetPwdCommand.indexOf("$userId") != -1)
                {
                    resetPwdCommand = resetPwdCommand.substring(0,resetPwdCommand.indexOf(MACRO_USER_ID)) + shellQuote(userId);
                }
                else
                {
                    resetPwdCommand = resetPwdCommand.trim() + " " + shellQuote(userId);
                }

                // Waits for the enter-password prompt, for example sudo asking for the caller's
                // password. The response text is kept for the checks below.
                cmdResetResponse = this.connection.sshSendAndWait(sshSession, resetPwdCommand, targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD), this.isRegex);
            } catch(SshException sshe)
            {
                // A timeout is not fatal here. If the output already shows the new-password
                // prompt, the flag is set and the code moves on. cmdResetResponse is still "" at
                // this point because the assignment never completed.
                if(sshListener.getMessageBuffer().matches(promptNewPwd) || cmdResetResponse.contains(promptNewPwd)){
                    isResetPwdLoginSkipped = true;
                }
            }

            try
            {
                // This decision replaces whatever the catch set. Commands containing "sudo" skip
                // step 4 only when the response shows the new-password prompt, and all other
                // commands always skip it.
                if(resetPwdCommand.contains("sudo"))
                {
                    // With no charset configured, the response is tested against the new-password
                    // prompt as a regex when enableRegex is set. With a charset the same test is
                    // applied.
                    if(this.charset == null || this.charset.equals("")){
                        // With regex on, String.matches needs the whole response to match. "New
                        // password:" matches ".*[N|n]ew.*", so the step is skipped, while a sudo
                        // request for the caller's password does not match, so the privileged
                        // password is sent.
                        isResetPwdLoginSkipped = this.isRegex ? cmdResetResponse.matches(promptNewPwd) : cmdResetResponse.contains(promptNewPwd);
                    }
                    else{
                        isResetPwdLoginSkipped = this.isRegex ? cmdResetResponse.matches(promptNewPwd) : cmdResetResponse.contains(promptNewPwd);
                    }
                }
                else
                {
                    isResetPwdLoginSkipped = true;
                }
            }
            catch(PatternSyntaxException paterne)
            {
                // An invalid pattern is only logged, and the flag keeps the value it had before
                // the check.
                logger.info("Reset Password: Unknown regex expression for prompt.resetPassword.enterNewPassword=" +
                        targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD) + ". Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD + ", reset password login command would be skipped", paterne);
            }
            //End Send reset password command

            // 4. Send reset password password
            if (!isResetPwdLoginSkipped)
            {
                // Reached only for sudo-style commands whose response did not already show the
                // new-password prompt.
                logger.info("Send reset password password");
                sshListener.clearMessageBuffer();
                try {
                    // only the password of the privileged reset password credential is sent
                    IUCMCredential credPrivRstPwd = this.targetResource.getPrivilegedCredential();
                    // The resource's privileged credential must exist and carry a password.
                    // Otherwise the session is disconnected and CredResetPwdException names the
                    // resource that needs the credential assigned.
                    if(credPrivRstPwd == null || credPrivRstPwd.getPassword() == null ){

                        this.connection.sshDisconnect(sshSession);
                        logger.error("Send reset password password failed. " +
                                "Message: Please assign privilege credential reset password for " + this.targetResource.getId() + "." +"\nResponse from server: " + sshListener.getMessageBuffer());
                        throw new UCMException.CredResetPwdException("Send reset password password failed. " +
                                "Message: Please assign privilege credential reset password for " + this.targetResource.getId() + ".");
                    }
                    String privPassword = credPrivRstPwd.getPassword()
                            .getClearValue();
                    // The privileged password answers the sudo prompt, and the wait is then for
                    // the reset new-password prompt.
                    this.connection.sshSendAndWait(sshSession, privPassword,
                            this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD),
                            this.isRegex, "privilege password");
                }
                catch (SshException sshe) {
                    this.connection.sshDisconnect(sshSession);
                    logger.error("Send reset password password failed. " +
                                    "Message: Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD + ".\n" +
                                    "Response from server: " + sshListener.getMessageBuffer()
                            , sshe);
                    throw new UCMException.CredResetPwdException("Send reset password password failed. " +
                            "Message: Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD + ".");
                }
            }
            // End Send reset password password
        }

        // 5. Send new password
        logger.info("send new password");
        sshListener.clearMessageBuffer();

        try {
            // The first copy of the new password is sent, and the wait is for the reset confirm
            // prompt.
            this.connection.sshSendAndWait(sshSession, newPassword, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD), this.isRegex,"new password");
        } catch (SshException sshe) {
            this.connection.sshDisconnect(sshSession);
            logger.error("Send new password failed. " +
                            "Message: Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD + ".\n" +
                            "Response from server: " + sshListener.getMessageBuffer(), sshe);
            throw new UCMException.CredResetPwdException("Send new password failed. " +
                    "Message: Please confirm the configuration for " + ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD + ".");
        }
        // End Send new password

        // 6. Send confirm new password
        logger.info("Send confirm new password");
        sshListener.clearMessageBuffer();

        try {
            // The confirmation copy is sent next. Success requires the reset success pattern,
            // which by default is a trailing "#".
            this.connection.sshSendAndWait(sshSession, newPassword, this.targetResource.getAttributeStringValueWithDefault(ATTR_MESSAGE_RESET_PWD_SUCCESS), this.isRegex, "confirm new password");
        } catch (SshException sshe) {
            this.connection.sshDisconnect(sshSession);
            logger.error("Send confirm new password failed. " +
                            "Message: Please confirm the configuration for " + ATTR_MESSAGE_RESET_PWD_SUCCESS + ".\n" +
                            "Response from server: " + sshListener.getMessageBuffer()
                    , sshe);
            throw new UCMException.CredResetPwdException("Send confirm new password failed. " +
                    "Message: Please confirm the configuration for " + ATTR_MESSAGE_RESET_PWD_SUCCESS + ".");
        }
        // End Send confirm new password


        String resourceType = this.targetResource.getAttributeStringValueWithDefault(ATTR_TYPE);
        // Unlike the change flow, the AIX flag is cleared after every reset, whether or not a role
        // was used.
        if(resourceType.equals("AIX")){
            logger.info("Turn off force change password");
            connector con = connector.valueOf(resourceType);
            String cmdOffChgPwd = con.getCmdOffChgPwd();
            cmdOffChgPwd = cmdOffChgPwd.substring(0, cmdOffChgPwd.indexOf(MACRO_USER_ID)) + shellQuote(userId);
            sshListener.clearMessageBuffer();
            try{
                this.connection.sshSendAndWait(sshSession, cmdOffChgPwd, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SU_SHELL_PROMPT), this.isRegex);
            }catch(SshException sshe){
                this.connection.sshDisconnect(sshSession);
                logger.error("Turn off force change password failed. " +
                        "Message: Please confirm the configuration for " + ATTR_PROMPT_SU_SHELL_PROMPT + "." +
                        "\nResponse from server: " + sshListener.getMessageBuffer() , sshe);
                throw new UCMException.CredResetPwdException("Turn off force change password failed. " +
                        "Message: Please confirm the configuration for " + ATTR_PROMPT_SU_SHELL_PROMPT + ".");
            }
        }
        // The session is closed on success. Each failure path has already disconnected before
        // throwing.
        this.connection.sshDisconnect(sshSession);

        if (logger.isDebugEnabled()) {
            logger.debug("End ResetPassword. Host: " + this.host
                    + ". Timeout: " + this.timeout);
        }

    }
    /**
     * Checks a credential by logging in without keeping a session. Role credentials are handed to
     * roleLogin. Other credentials log in directly or via the functional id, and in both cases the
     * session is not kept.
     */
    @Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "UnixTargetResource:verifyLogin", credential.getTargetResourceUserId() + "@" + this.host);
		AMSSHListener sshListener = new AMSSHListener();

        {
            String privilegedType = credential.getAttribute("PRIVILEGED_TYPE") == null ? null
                    : credential.getAttribute("PRIVILEGED_TYPE").getStringValue();
            // Role detection compares PRIVILEGED_TYPE without regard to case, so "role" or "ROLE"
            // also select the role path. A missing attribute means not a role.
            boolean isRolePrivCred = "Role".equalsIgnoreCase(privilegedType);
            boolean isRoot = EnumConstant.ObjectClass.UCMCredentialRoot.equals(credential.getObjectClass())
                    || EnumConstant.ObjectClass.UCMCredentialPrivileged.equals(credential.getObjectClass());
            String shellPrompt;
            String userId = credential.getTargetResourceUserId();

            String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();

            if(isRolePrivCred){
                // Role privileged credential
                if (logger.isDebugEnabled()) {
                    logger.debug("Verifying password for role: " + userId + ". Host: " + this.host);
                }
                this.roleLogin(credential);
                // Returns straight away after roleLogin, which opens and closes its own session.
                return;
            }

            // Not role privileged credential, login directly
            if (logger.isDebugEnabled()) {
                logger.debug("Verifying password for user: " + userId + ". Host: " + this.host);
            }
            if(isRoot == true){
                // Credential for super user
                logger.info("this is superuser credential");
                // Root and privileged credentials always use the resource's su prompt, with no
                // per-credential override.
                shellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SU_SHELL_PROMPT);
            }
            else{
                // Common user credential
                if(credential.getAttribute(ATTR_PROMPT_SHELL_PROMPT) != null && credential.getAttribute(ATTR_PROMPT_SHELL_PROMPT).getStringValue() != null &&
                        credential.getAttribute(ATTR_PROMPT_SHELL_PROMPT).getStringValue().length() >0){
                    // A non-empty prompt.shellPrompt on the credential wins; otherwise the
                    // resource value or its default "$" is used.
                    shellPrompt = credential.getAttribute(ATTR_PROMPT_SHELL_PROMPT).getStringValue();
                }
                else{
                    shellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SHELL_PROMPT);
                }
            }

            IUCMCredential functionaIdCredential = credential.getFunctionalIdCredential();
            if(functionaIdCredential != null) {// Functional ID
                logger.info("login using functional id");
                String funcIdUserId = functionaIdCredential.getUserId();
                String funcIdPassword = (functionaIdCredential.getPassword() == null ? null
                        : functionaIdCredential.getPassword().getClearValue());
                // Functional-id verification succeeds only if su into userId with the credential's
                // password reaches the chosen prompt. The true flag closes the session afterwards.
                sshLoginWithFunctId(sshListener, userId, password, shellPrompt, funcIdUserId, funcIdPassword, true);
            }
            else{
                // The trailing true flag is passed because the returned session is not used here.
                this.connection.sshLogin(sshListener, userId, password, this.host, this.port, shellPrompt, true);
            }
        }

        ml.exit();
	}

    /**
     * Verifies a role password by logging in as the role's functional id, switching role, sending
     * the role password and waiting for the role shell prompt, then disconnecting. Roles cannot
     * log in directly, so a missing functional id fails. Errors throw SystemException.
     */
    private void roleLogin(IUCMCredential currentPivilegedPassword) throws SystemException{

        SshSession sshSession = null;
        AMSSHListener sshListener = new AMSSHListener();

        String roleId = currentPivilegedPassword.getTargetResourceUserId();
        String password = currentPivilegedPassword.getPassword() == null ? null : currentPivilegedPassword.getPassword().getClearValue();
        String shellPrompt;

        // A non-empty prompt.shellPrompt on the credential wins over the resource value. The
        // chosen prompt is used for the functional-id login.
        if(currentPivilegedPassword.getAttribute(ATTR_PROMPT_SHELL_PROMPT) != null &&
                currentPivilegedPassword.getAttribute(ATTR_PROMPT_SHELL_PROMPT).getStringValue() != null &&
                currentPivilegedPassword.getAttribute(ATTR_PROMPT_SHELL_PROMPT).getStringValue().length() >0){
            shellPrompt = currentPivilegedPassword.getAttribute(ATTR_PROMPT_SHELL_PROMPT).getStringValue();
        }
        else{
            shellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SHELL_PROMPT);
        }

        {
            IUCMCredential functionalIdCred = currentPivilegedPassword.getFunctionalIdCredential();

            if (functionalIdCred != null){
                // Get Functional Id Credential
                String funcIdUserId = functionalIdCred.getUserId();
                String funcIdPassword = (functionalIdCred.getPassword() == null ? null
                        : functionalIdCred.getPassword().getClearValue());

                // Only the functional id logs in over SSH. The role id is used solely inside the
                // switch-role command.
                sshSession = this.connection.sshLogin(sshListener, funcIdUserId, funcIdPassword, this.host, this.port, shellPrompt, false);
                // End Get Functional Id Credential

                // 2. Issue switch role command
                logger.debug("Execute switch role command.");

                try
                {
                    String switchRoleCommand = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_SWITCH_ROLE);
                    if(switchRoleCommand.indexOf(MACRO_ROLE_ID) != -1)
                    {
                        // For example, "su $roleName" with role ops gives su 'ops'.
                        switchRoleCommand = switchRoleCommand.substring(0, switchRoleCommand.indexOf(MACRO_ROLE_ID)) + shellQuote(roleId);
                    }
                    else
                    {
                        switchRoleCommand = switchRoleCommand.trim() + " " + shellQuote(roleId);
                    }

                    this.connection.sshSendAndWait(sshSession, switchRoleCommand, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ROLE_ENTER_PWD), this.isRegex);
                }
                catch (SshException sshe) {
                    this.connection.sshDisconnect(sshSession);
                    logger.error("Reset password failed. " +
                                    "Message: Please confirm the configuration for " + ATTR_PROMPT_ROLE_ENTER_PWD + ".\n" +
                                    "Response from server: " + sshListener.getMessageBuffer()
                            , sshe);
                    throw new SystemException("Reset password failed. " +
                            "Message: Please confirm the configuration for " + ATTR_PROMPT_ROLE_ENTER_PWD + ".");
                }
                // End Issue switch role command

                // 3. Send Role Password
                logger.info("Send Role Password");
                sshListener.clearMessageBuffer();
                try {
                    // The credential's own password is the role password. Success is the role
                    // shell prompt appearing.
                    this.connection.sshSendAndWait(sshSession, password, this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_ROLE_SHELL_PROMPT), this.isRegex,"password");
                }
                catch (SshException sshe) {
                    this.connection.sshDisconnect(sshSession);
                    logger.error("Reset password failed. " +
                                    "Message: Pleae confirm the configuratin for " + ATTR_PROMPT_ROLE_SHELL_PROMPT + "." +
                                    "\nResponse from server: " + sshListener.getMessageBuffer()
                            , sshe);
                    throw new SystemException("Reset password failed. " +
                            "Message: Pleae confirm the configuratin for " + ATTR_PROMPT_ROLE_SHELL_PROMPT + ".");
                }
                // End Send Role Password

                this.connection.sshDisconnect(sshSession);
                if (logger.isDebugEnabled()) {
                    logger.debug("End switch role command");
                }

                return;
            }
            else{
                // Without a functional id the role cannot be verified, so a SystemException is
                // thrown.
                logger.error("Role password verification failed. Functional ID for role is not enabled.");
                this.connection.sshDisconnect(sshSession);
                throw new SystemException("Role password verification failed. Functional ID for role is not enabled.");
            }
        }
    }

    /**
     * Resets the password of privilegeCredential's target account. The login comes from the
     * resource's privileged credential, not from the argument. In role mode it logs in as the
     * functional id; otherwise as the privileged account, directly or via su. The template or
     * sshResetPassword then does the work.
     */
    @Override
    public void resetPassword(IUCMCredential privilegeCredential, Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "UnixTargetResource:resetPwd", privilegeCredential.getTargetResourceUserId() + "@" + this.host);

        // The resource must have a privileged credential, or CredResetPwdException is thrown
        // before any connection is opened.
        IUCMCredential resetPwdCred = this.targetResource.getPrivilegedCredential();
        if (resetPwdCred == null) {
            // privileged credential is required to reset password
            logger.error("Privileged credential not found for target res " + this.targetResource.getId());
            throw new UCMException.CredResetPwdException("Privileged credential not found for target res "
                    + this.targetResource.getId());
        }

        SshSession sshSession = null;
        AMSSHListener sshListener = new AMSSHListener();

        boolean isUsingRole = false;
        String privType = resetPwdCred.getAttribute("PRIVILEGED_TYPE") == null ? null : resetPwdCred.getAttribute("PRIVILEGED_TYPE").getStringValue();
        String roleId = null;
        String rolePwd = null;
        // if privileged credential using role
        if("Role".equalsIgnoreCase(privType))
        {
            // Role mode: the privileged credential names a role. The login uses the functional id
            // found through its FunctionalId_CredUUID attribute, and sshResetPassword later
            // switches into the role with rolePwd.
            logger.info("credential is using role");
            isUsingRole = true;
            roleId = resetPwdCred.getUserId();
            rolePwd = resetPwdCred.getPassword() == null ? null : resetPwdCred.getPassword().getClearValue();
            String funcId_CredUUID = resetPwdCred.getAttribute("FunctionalId_CredUUID") == null ? null : resetPwdCred.getAttribute("FunctionalId_CredUUID").getStringValue();
            // A missing or empty UUID stops the reset with a SystemException.
            if(funcId_CredUUID == null || funcId_CredUUID.length() == 0)
            {
                logger.error("Reset password failed. Functional ID for role is not specified.");
                this.connection.sshDisconnect(sshSession);
                throw new SystemException("Reset password failed. Functional ID for role is not specified.");
            }

            // The UUID is resolved through the repository. An unknown UUID throws
            // CredResetPwdException.
            UCMCredentialTO funcIdCred = this.repository.findCredentialByUUID(ctx.getServerSession(), funcId_CredUUID, null);
            if(funcIdCred == null)
            {

                logger.error("failed to find functional Id credential, uuid=" + funcId_CredUUID);
                this.connection.sshDisconnect(sshSession);
                throw new UCMException.CredResetPwdException("failed to find functional Id credential, uuid=" + funcId_CredUUID);
            }

            // The functional id's own non-empty prompt.shellPrompt wins; otherwise the resource
            // value or its default "$" is used.
            String funcIdShellPrompt = funcIdCred.getAttribute("prompt.shellPrompt") == null ? null : funcIdCred.getAttribute("prompt.shellPrompt").getStringValue();
            if(funcIdShellPrompt == null || funcIdShellPrompt.length() == 0)
            {
                funcIdShellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SHELL_PROMPT);
            }
            String funcId_UserId = funcIdCred.getUserId();
            String funcId_Password = (funcIdCred.getPassword() == null ? null : funcIdCred.getPassword().getClearValue());
            // The functional id logs in directly without su, because the role switch happens later
            // in the dialogue.
            sshSession = this.connection.sshLogin(sshListener, funcId_UserId, funcId_Password, this.host, this.port, funcIdShellPrompt, false);
        }
        else // not using role
        {
            String userId = resetPwdCred.getUserId();
            String password = resetPwdCred.getPassword() == null ? null : resetPwdCred.getPassword().getClearValue();

            // The direct path expects the su prompt. A non-empty prompt.suShellPrompt on the
            // privileged credential overrides the resource value.
            String shellPrompt = resetPwdCred.getAttribute("prompt.suShellPrompt") == null ? null : resetPwdCred.getAttribute("prompt.suShellPrompt").getStringValue();

            if (shellPrompt == null || shellPrompt.length() == 0) {
                shellPrompt = this.targetResource.getAttributeStringValueWithDefault(ATTR_PROMPT_SU_SHELL_PROMPT);
            }

            // Credential is using functional Id
            if (resetPwdCred.getFunctionalIdCredential() != null) {
                logger.info("login using functional id");
                IUCMCredential functionIdCredential = resetPwdCred.getFunctionalIdCredential();

                if (functionIdCredential == null) {
                    logger.error("Functional Id Credential is not found for cred "
                            + resetPwdCred.getId());
                    this.connection.sshDisconnect(sshSession);
                    throw new UCMException.CredResetPwdException(
                            "Functional Id Credential is not found for cred "
                                    + resetPwdCred.getId());
                }
                String functionalIdUser = functionIdCredential.getUserId();
                String functionalIdPassword = functionIdCredential.getPassword() == null ? null
                        : functionIdCredential.getPassword().getClearValue();
                // The functional id logs in, then su into the privileged account with that
                // account's password and waits for shellPrompt.
                sshSession = sshLoginWithFunctId(sshListener, userId, password, shellPrompt, functionalIdUser, functionalIdPassword, false);
                logger.info("Login with function Id: " + functionalIdUser + " successful, SSH session should now privileged account to reset password");
            }// Credential is not using functional Id
            else
            {
                // The privileged account logs in directly and must reach shellPrompt, "#" by
                // default.
                sshSession = this.connection.sshLogin(sshListener, userId, password, this.host, this.port, shellPrompt, false);
            }
        }
        // The listener is detached after login. sshResetPassword attaches it again, while the
        // template path receives the session without it.
        sshSession.removeSshListener(sshListener);

        String updatePasswordFlow = this.targetResource.getAttributeStringValueWithDefault(ATTR_RESET_PASSWORD_FLOW);

        // Template mode needs both a loaded template and reset.password.flow set to
        // USING_SHELL_SCRIPT_TEMPLATE; otherwise the prompt dialogue runs.
        if (this.shellScriptTemplate != null &&
                (IUCMConstant.UpdatePasswordFlow.valueof(updatePasswordFlow) == IUCMConstant.UpdatePasswordFlow.USING_SHELL_SCRIPT_TEMPLATE)) {
            this.shellScriptTemplate.executeResetPassword(sshSession, privilegeCredential, newPassword);
        }else {
            // newPassword must be non-null on this path, since getClearValue is called on it
            // directly.
            this.sshResetPassword(sshSession, sshListener, privilegeCredential.getTargetResourceUserId(), newPassword.getClearValue(), isUsingRole, roleId, rolePwd);
        }
        ml.exit();
    }

	/**
	 * Logs in once with the test-connection user and password, passing the disconnect flag. Host
	 * and port are read from the resource here rather than taken from the fields cached by
	 * initialize.
	 */
	@Override
    public void testConnection() {
        MethodLogger ml = MethodLogger.enter(logger, "UnixTargetResource:testConnection", this.targetResource.getId());
        String user = this.targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
        String password = this.targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
        String shell = this.targetResource.getAttributeStringValueWithDefault(DEF_PROMPT_SHELL_PROMPT.getName());
        // A null prompt falls back to the definition default, "$".
        if (shell == null) {
            Object defaultVal = DEF_PROMPT_SHELL_PROMPT.getDefaultValue();
            if (defaultVal != null) {
                shell = defaultVal.toString();
            }
        }
        String host = this.targetResource.getAttributeStringValueWithDefault(DEF_HOST.getName());
        int port = this.targetResource.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
        // A port of 0 is treated as unset and replaced by the definition default, 22.
        if (port == 0) {
            Object defaultVal = DEF_PORT.getDefaultValue();
            if (defaultVal != null) {
                port = (Integer) defaultVal;
            }
        }
		this.connection.sshLogin(new AMSSHListener(), user, password, host, port, shell, true);
        ml.exit();
    }

	@Override
	public int getUpdatePasswordMode() {
		// Returns the update-password mode as an integer, using the definition's default when the
		// attribute is unset.
		return this.targetResource.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
	}

	/**
	 * Builds name/default-value pairs for a checkout: a su password (%suroot.1) and a su command
	 * (shell.1), plus the functional id's password (%pwd.1) and user id (%uid.1) on the functional
	 * path. The shared-root path takes priority. The result is never null but may be empty.
	 */
	@Override
	public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(
			IPrincipal prn, UCMCredentialTO cred, UCMCheckoutEntry ck) {

		ArrayList<IPrincipalApplicationAttribute> atts = new ArrayList<>();
		UCMAttributeTO sharedRoot = cred.getAttribute("SharedRootCredential");
		// Lookups here go through the singleton server context and a new UCMService, not through
		// the ctx saved by initialize.
		IServerContext cx = J2seServerContext.getInstance();
		UCMService svc = new UCMService(cx);
		// The shared-root path needs both a SharedRootCredential attribute on the credential and a
		// checkout that allows shared root access. Otherwise the functional-id path is tried.
		if (sharedRoot != null && ck.ucmIsWithSharedRootAccess()) {
			IUCMCredential scred = svc.findCredentialByUUID(cx.getServerSession(), sharedRoot.getStringValue(), null);
			// An unknown shared-root UUID adds nothing at all, so the returned array is empty.
			if (scred != null) {
                logger.info("share root credential id = "+scred.getId());
				PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
				aSuroot.setName("%suroot.1");
                Preconditions.ensureParametersNotNull(scred.getPassword(), scred.getPassword().getClearValue());
                // A shared-root credential with an empty password is rejected with UCMException
                // rather than producing an empty su password.
                if (scred.getPassword().getClearValue().length() < 1)  {
                    logger.error("Shared root credential password for cred " + scred.getId() + " is empty");
                    throw new UCMException("Shared root credential password for cred " + scred.getId() + " is empty");
                }
				aSuroot.setDefaultValue(scred.getPassword().getClearValue());

				PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
				aShell.setName("shell.1");

				String su_cmd = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_SWITCH_USER);
				// replaceAll replaces every "$userId" and keeps the surrounding text.
				// quoteReplacement stops any $ or \ in the quoted id from being read as group
				// references, so "su $userId" for root gives su 'root'.
				su_cmd = su_cmd.replaceAll("\\$userId", Matcher.quoteReplacement(shellQuote(scred.getTargetResourceUserId())));
				aShell.setDefaultValue(su_cmd);

				atts.add(aSuroot);
				atts.add(aShell);
                logger.info("Share root credential id = "+scred.getId());
			}
		} else {
			logger.info("Shared root disabled, sharedRoot:" + sharedRoot + ",checkout shared root entry option="
					+ ck.ucmIsWithSharedRootAccess());
			// Functional-id path: su targets the checked-out account itself, after the functional
			// id has logged in.
			UCMAttributeTO funcCredUuid = cred.getAttribute("FunctionalId_CredUUID");
			if (funcCredUuid != null) {
				logger.info("Found function credential uuid " + funcCredUuid.getStringValue());
				IUCMCredential funcCred = svc.findCredentialByUUID(cx.getServerSession(),
						funcCredUuid.getStringValue(), null);
				if (funcCred != null) {
					PrincipalApplicationAttribute aSuroot = new PrincipalApplicationAttribute();
					aSuroot.setName("%suroot.1");

                    Preconditions.ensureParametersNotNull(cred.getPassword(), cred.getPassword().getClearValue());
                    // The checked-out credential's own password is what su will ask for, so an
                    // empty value is rejected with UCMException.
                    if (cred.getPassword().getClearValue().length() < 1)  {
                        logger.error("Shared root credential password for cred " + cred.getId() + " is empty");
                        throw new UCMException("Shared root credential password for cred " + cred.getId() + " is empty");
                    }
					aSuroot.setDefaultValue(cred.getPassword().getClearValue());
					atts.add(aSuroot);

					PrincipalApplicationAttribute aShell = new PrincipalApplicationAttribute();
					aShell.setName("shell.1");
					String su_cmd = this.targetResource.getAttributeStringValueWithDefault(ATTR_COMMAND_SWITCH_USER);
					// The su target is cred.getUserId(), quoted the same way as on the shared-root
					// path.
					su_cmd = su_cmd.replaceAll("\\$userId", Matcher.quoteReplacement(shellQuote(cred.getUserId())));
					aShell.setDefaultValue(su_cmd);
					atts.add(aShell);

					logger.info("Func cred id/userid=" + funcCred.getId() + "/" + funcCred.getTargetResourceUserId());
					PrincipalApplicationAttribute aPwd = new PrincipalApplicationAttribute();
					aPwd.setName("%pwd.1");
					// %pwd.1 is added even when the functional credential has no password; it then
					// simply has no default value.
					if (funcCred.getPassword() != null)
						aPwd.setDefaultValue(funcCred.getPassword().getClearValue());
					atts.add(aPwd);

					PrincipalApplicationAttribute aUid = new PrincipalApplicationAttribute();
					aUid.setName("%uid.1");
					// %uid.1 comes last, so on this path the order is %suroot.1, shell.1, %pwd.1,
					// %uid.1.
					aUid.setDefaultValue(funcCred.getTargetResourceUserId());
					atts.add(aUid);
				}
			} else {
				// Logged only when the credential has no functional-id UUID, so the message shows
				// null. An unknown UUID falls through silently and adds nothing.
				logger.warn("Functional credential not found for UUID=" + funcCredUuid);
			}
		}
		return atts.toArray(new IPrincipalApplicationAttribute[atts.size()]);
	}

    /**
     * Logs in with the recon account, expecting the su prompt, and runs a filtered /etc/passwd
     * listing for each configured group. It parses the account names, keeps those known to UCM,
     * and appends each group's result without merging, so an account found through two groups is
     * appended for each. A failed command disconnects and throws CredVerificationException.
     */
    @Override
    public List<UCMUserTO> retrieveTargetResourceCredentials(String reconAccountId, String reconAccountPwd) {

        MethodLogger ml = MethodLogger
                .enter(logger,"SSHUnixTargetResource:retrieveTargetResourceCredentials, reconAccountUserId= "
                        + reconAccountId);
        AMSSHListener listener = new AMSSHListener();
        String shellPrompt = this.targetResource.getAttributeStringValueWithDefault(
                ATTR_PROMPT_SU_SHELL_PROMPT);
        SshSession session = this.connection.sshLogin(listener, reconAccountId, reconAccountPwd,
                this.host, this.port, shellPrompt, false);
        List<UCMUserTO> res = new ArrayList<>();
        for (String groupId : this.targetResource.getAttributeStringMultiValuesWithDefault(
                ATTR_GROUP_FILTER)) {
            logger.debug("retrieve target resource members of group, groupId=" + groupId);
            String awkCmd = awkCmdToListUser(groupId);
            // For group root, awk splits each passwd line on colons and applies the condition
            // built by awkCmdToListUser to it.
            String cmd = "cat /etc/passwd | awk -F: '" + awkCmd + "'";
            try {
                UCMTargetResourceUtil util = new UCMTargetResourceUtil();
                String targetResourceUserIds = this.connection.sshSend(session, cmd);
                logger.debug("msg returned from server: " + targetResourceUserIds);
                // The raw command output is parsed into user ids according to this resource's
                // handler class.
                List<String> userIds = util.parseTargetResourceUserId(targetResourceUserIds,
                        this.targetResource.getHandlerClass());
                logger.debug("Size of userId(s) found in " + this.targetResource.getId() + ": "
                        + userIds.size() + " for group id=["+ groupId + "], list of userId(s)=[" + userIds + "]");
                // Only ids matched against UCM for this resource's UUID are returned, as user
                // transfer objects.
                List<UCMUserTO> users = util.checkUserExistInUcm(this.targetResource.getUUID(), userIds);
                logger.debug("Add user(s) in " + this.targetResource.getId() + " for group id=["+ groupId
                        + "] into collection, size=[" + users.size() + "]");
                res.addAll(users);
            } catch (SshException e) {
                String errorMessage = listener.getMessageBuffer();
                errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
                logger.error("Get target resource user attributes failed. Message: " + errorMessage);
                this.connection.sshDisconnect(session);
                throw new UCMException.CredVerificationException(
                        "Get target resource user attributes failed. Message: " + errorMessage, e);
            }
        }
        // The session is closed after all groups. On failure it has already been disconnected
        // inside the loop.
        this.connection.sshDisconnect(session);
        ml.exit();
        return res;
    }

    // Builds an awk filter selecting /etc/passwd entries whose primary or secondary group is groupId
    private String awkCmdToListUser(String groupId){
        // Group root gives the pattern '^root:', so grep matches only the line that starts with
        // that exact group name.
        String groupPattern = shellQuote("^" + groupId + ":");
        // The backtick substitution yields the third field of that /etc/group line, which is the
        // group's numeric id.
        String primaryGroup = "`grep " + groupPattern + " /etc/group | cut -d: -f3`";
        // The single quotes around the substitution close and reopen the awk program's own quoting
        // in the caller. This lets the shell expand the backticks before awk runs, and $4 is the
        // primary group id field of a passwd line.
        String condition1 = "($4==\"'" + primaryGroup + "'\")";

        // The fourth field of the /etc/group line is the comma-separated member list, wrapped the
        // same way so the shell expands it first.
        String secondaryGroup = "'`grep " + groupPattern + " /etc/group | cut -d: -f4`'";
        StringBuilder condition2 = new StringBuilder();
        String osType = this.targetResource.getAttributeStringValueWithDefault(ATTR_TYPE);
        // Solaris uses index for a literal substring test, and other types use the ~ regex
        // operator. Both wrap the list and $1 in commas, so ",bob," is found in ",alice,bob," but
        // ",bo," is not.
        if(connector.Solaris.name().equals(osType)){
            condition2.append("(index(\",").append(secondaryGroup).append(",\",\",\"$1\",\") != 0)");
        }else{
            condition2.append("(\",").append(secondaryGroup).append(",\"~\",\"$1\",\")");
        }
        StringBuilder awkCmd = new StringBuilder();
        awkCmd.append("(").append(condition1).append("||").append(condition2).append(")");
        // Matching accounts are printed as whole passwd lines, which are then passed to the user
        // id parser.
        awkCmd.append("{ print $0 }");
        return awkCmd.toString();
    }

    // Wraps a value in single quotes so the remote shell treats it as one literal word
    private static String shellQuote(String value) {
        // A null value passes through as null.
        if (value == null) {
            return null;
        }
        // Each embedded quote becomes '\'' (close the quote, escaped quote, reopen), so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
    /**
     * Lists the host's groups. It looks up the recon account from the
     * PrivilegedResetPasswordCredential UUID, logs in directly or through su from the given
     * functional id, and hands the session to the private overload. That overload reads /etc/group
     * and disconnects.
     */
    @Override
    public List<UCMGroupTO> retrieveTargetResourceGroups(String functionalId, String functionalPwd) {

        MethodLogger ml = MethodLogger
                .enter(logger,"SSHUnixTargetResource:retrieveTargetResourceGroupId");
        SshSession session = null;
        AMSSHListener listener = new AMSSHListener();
        String shellPrompt = null;

        IUCMService ucmService = this.ctx.getUCMService();
        // -- 1. get shared account's credential
        String reconAccountUUID = this.targetResource.getAttributeStringValueWithDefault(
                "PrivilegedResetPasswordCredential");
        IUCMCredential reconAccount = ucmService.findCredentialByUUID(this.ctx.getServerSession(),
                                                                      reconAccountUUID,
                                                                     null);

        // A missing UUID or an unknown credential throws UCMException before any connection is
        // opened.
        if (reconAccountUUID == null || reconAccount == null)
            throw new UCMException("Reconciliation account could not be null or empty!");

        String userId =  reconAccount.getUserId();
        String userPwd = reconAccount.getPassword().getClearValue();
        // A null or empty functional id means the recon account logs in directly and must reach
        // the su prompt.
        if (functionalId == null || functionalId.equals("")) {
            shellPrompt = this.targetResource.getAttributeStringValueWithDefault(
                    ATTR_PROMPT_SU_SHELL_PROMPT);
            logger.info("Login without functional Id");
            session = this.connection.sshLogin(listener, userId, userPwd, this.host, this.port,
                    shellPrompt, false);
        }
        else {
            shellPrompt = this.targetResource.getAttributeStringValueWithDefault(
                    ATTR_PROMPT_SU_SHELL_PROMPT);
            logger.info("Login using functional Id");

            // Otherwise the functional id logs in and runs su into the recon account, which must
            // also reach the su prompt.
            session = this.sshLoginWithFunctId(listener, userId, userPwd, shellPrompt,
                    functionalId, functionalPwd, false);

        }

        List<UCMGroupTO> result =  this.retrieveTargetResourceGroups(session, listener,
                                                                     functionalId, functionalPwd);
        ml.exit();
        return result;
    }

    /**
     * Reads /etc/group over the given session, parses the group ids according to the handler class
     * and disconnects on both success and failure. Failures throw CredVerificationException
     * carrying the server output.
     */
    private List<UCMGroupTO> retrieveTargetResourceGroups(SshSession session,
                                                          AMSSHListener listener,
                                                          String functionalId, String functionalPwd) {
        List<UCMGroupTO> res = new ArrayList<>();
        String cmd = "cat /etc/group";
        try {
            String targetResourceGroupIds = this.connection.sshSend(session, cmd);
            UCMTargetResourceUtil util = new UCMTargetResourceUtil();
            // The whole /etc/group output is parsed in one pass. No group filter applies here,
            // unlike the account listing.
            res = util.parseTargetResourceGroupId(targetResourceGroupIds,
                    this.targetResource.getHandlerClass());
            this.connection.sshDisconnect(session);
            return res;
        } catch (SshException e) {
            String errorMessage = listener.getMessageBuffer();
            errorMessage = "Fail executing " + cmd + " .\nResponse from server: " + errorMessage;
            logger.error("Get target resource user attributes failed. Message: " + errorMessage);
            this.connection.sshDisconnect(session);
            throw new UCMException.CredVerificationException(
                    "Get target resource user attributes failed. Message: " + errorMessage, e);
        }
    }

}
