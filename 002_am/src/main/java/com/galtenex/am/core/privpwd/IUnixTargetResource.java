/*
 * Declares the configuration attributes of a Unix password target resource. Each attribute has a
 * name constant and an AttributeDefinition that fixes its data type, encryption flag and, where
 * set, a default or a choice list. All definitions, plus several inherited from
 * IPasswordTargetResourceHandler, are gathered into one array, and a map is built from that array.
 * The nested connector enum supplies the choice list for the type attribute and holds a
 * per-platform command.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;

import java.util.Arrays;
import java.util.Map;

import static com.galtenex.am.dto.bean.AttributeTO.DataType.BASEOBJECT;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.BOOLEAN;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.INTEGER;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.MULTISTRING;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.STRING;
import static com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag.NO;

public interface IUnixTargetResource extends IPasswordTargetResourceHandler {

    // define attribute names
    String ATTR_TYPE = "type";
    String ATTR_HOST = "host";
    String ATTR_PORT = "port";
    String ATTR_TIMEOUT = "timeout";
    String ATTR_ENABLE_REGEX = "enableRegex";
    String ATTR_CHARSET = "charset";
    String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";
    String ATTR_PROMPT_SU_SHELL_PROMPT = "prompt.suShellPrompt";
    String ATTR_PROMPT_ENTER_SU_PWD = "prompt.enterSuPassword";
    String ATTR_PROMPT_ENTER_CURRENT_PWD = "prompt.enterCurrentPassword";
    String ATTR_PROMPT_ENTER_NEW_PWD = "prompt.enterNewPassword";
    String ATTR_PROMPT_CONFIRM_NEW_PWD = "prompt.confirmNewPassword";
    String ATTR_PROMPT_ROLE_ENTER_PWD = "prompt.role.enterPassword";
    String ATTR_PROMPT_ROLE_SHELL_PROMPT = "prompt.role.shellPrompt";
    String ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD = "prompt.resetPassword.enterPassword";
    String ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD = "prompt.resetPassword.enterNewPassword";
    String ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD = "prompt.resetPassword.confirmNewPassword";
    String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";
    String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";
    String ATTR_COMMAND_SWITCH_USER = "command.su.login";
    String ATTR_COMMAND_SWITCH_ROLE = "command.switchRole";
    String ATTR_COMMAND_CHANGE_PWD_USER = "command.su.changePassword";
    String ATTR_COMMAND_RESET_PWD = "command.ResetPassword";
    String ATTR_MESSAGE_CHG_PWD_SUCCESS = "result.message.changePasswordSuccessful";
    String ATTR_MESSAGE_RESET_PWD_SUCCESS = "result.message.resetPasswordSuccessful";
    String ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";
    String ATTR_CHANGE_PASSWORD_FLOW = "change.password.flow";
    String ATTR_RESET_PASSWORD_FLOW = "reset.password.flow";
    String ATTR_GROUP_FILTER = "GroupFilter";
    String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";

    String ATTR_XCLIENT_WINDOWMANAGER_FULLPATH = "xClient.windowManager.fullPath";

    // define constants
    String FunctionalId_CredUUID = "FunctionalId_CredUUID";
    String PRIVILEGED_RESET_PWD_PASSWORD = "PRIVILEGED_RESET_PWD_PASSWORD";
    /**
     * This literal text is part of the defaults of the switch-user, change-password and
     * reset-password commands and of the AIX connector command, so changing it changes all of
     * them; for example "su " + MACRO_USER_ID gives "su $userId".
     */
    String MACRO_USER_ID = "$userId";
    /**
     * Used only by the switch-role default, which becomes "su $roleName".
     */
    String MACRO_ROLE_ID = "$roleName";

    // attribute definitions
    public static AttributeDefinition DEF_TYPE = new AttributeDefinition(ATTR_TYPE, STRING, NO, true)
            .setChoiceList(connector.getNames());
    public static AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, STRING, NO, true);
    /**
     * Defaults to 22, an integer, with no choice list.
     */
    public static AttributeDefinition DEF_PORT
            = new AttributeDefinition(ATTR_PORT, INTEGER, NO, true)
            .setDefaultValue(22);
    /**
     * Default of 10; the unit is not stated in this code.
     */
    public static AttributeDefinition DEF_TIMEOUT
            = new AttributeDefinition(ATTR_TIMEOUT, INTEGER, NO, false)
            .setDefaultValue(10);
    public static AttributeDefinition DEF_ENABLE_REGEX
            = new AttributeDefinition(ATTR_ENABLE_REGEX, BOOLEAN, NO, false)
            .setDefaultValue(true);
    /**
     * Offers five charset names but sets no default, unlike most attributes here.
     */
    public static AttributeDefinition DEF_CHARSET = new AttributeDefinition(ATTR_CHARSET, STRING, NO, false)
            .setChoiceList(new String[]{
                "UTF-8",
                "Big5",
                "GB2312",
                "EUC-JP",
                "Shift_JIS"});
    /**
     * The "$" default pairs with the change-password success pattern below, which looks for a
     * trailing "$".
     */
    public static AttributeDefinition DEF_PROMPT_SHELL_PROMPT
            = new AttributeDefinition(ATTR_PROMPT_SHELL_PROMPT, STRING, NO, true)
            .setDefaultValue("$");
    /**
     * The "#" default pairs with the reset-password success pattern below, which looks for a
     * trailing "#".
     */
    public static AttributeDefinition DEF_PROMPT_SU_SHELL_PROMPT
            = new AttributeDefinition(ATTR_PROMPT_SU_SHELL_PROMPT, STRING, NO, true)
            .setDefaultValue("#");
    /**
     * The default is wrapped in ".*" on both sides, so a whole prompt line such as "Password: "
     * fits it. The same text is reused for the role, reset and login password prompts.
     */
    public static AttributeDefinition DEF_PROMPT_ENTER_SU_PWD
            = new AttributeDefinition(ATTR_PROMPT_ENTER_SU_PWD, STRING, NO, false)
            .setDefaultValue(".*[P|p]assword.*");
    /**
     * Unlike the ".*"-wrapped defaults, this one is a bare group of alternatives, such as "Old" or
     * "current", with nothing around it.
     */
    public static AttributeDefinition DEF_PROMPT_ENTER_CURRENT_PWD
            = new AttributeDefinition(ATTR_PROMPT_ENTER_CURRENT_PWD, STRING, NO, false)
            .setDefaultValue("([E|e]xist|[O|o]ld|[C|c]urrent)");
    public static AttributeDefinition DEF_PROMPT_ENTER_NEW_PWD
            = new AttributeDefinition(ATTR_PROMPT_ENTER_NEW_PWD, STRING, NO, false)
            .setDefaultValue(".*[N|n]ew.*");
    public static AttributeDefinition DEF_PROMPT_CONFIRM_NEW_PWD
            = new AttributeDefinition(ATTR_PROMPT_CONFIRM_NEW_PWD, STRING, NO, false)
            .setDefaultValue("([P|p]assword|[R|r]etype)");
    public static AttributeDefinition DEF_PROMPT_ROLE_ENTER_PWD
            = new AttributeDefinition(ATTR_PROMPT_ROLE_ENTER_PWD, STRING, NO, false)
            .setDefaultValue(".*[P|p]assword.*");
    public static AttributeDefinition DEF_PROMPT_ROLE_SHELL_PROMPT
            = new AttributeDefinition(ATTR_PROMPT_ROLE_SHELL_PROMPT, STRING, NO, false)
            .setDefaultValue("#");
    public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_PWD
            = new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD, STRING, NO, false)
            .setDefaultValue(".*[P|p]assword.*");
    public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD
            = new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD, STRING, NO, false)
            .setDefaultValue(".*[N|n]ew.*");
    public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD 
            = new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD, STRING, NO, false)
            .setDefaultValue("([P|p]assword|[R|r]etype)");
    /**
     * Default becomes "su $userId" once the macro text is concatenated in.
     */
    public static AttributeDefinition DEF_COMMAND_SWITCH_USER
            = new AttributeDefinition(ATTR_COMMAND_SWITCH_USER, STRING, NO, false)
            .setDefaultValue("su " + MACRO_USER_ID);
    public static AttributeDefinition DEF_COMMAND_SWITCH_ROLE
            = new AttributeDefinition(ATTR_COMMAND_SWITCH_ROLE, STRING, NO, false)
            .setDefaultValue("su " + MACRO_ROLE_ID);
    /**
     * The change and reset command defaults are the same text, "passwd $userId", but they stay
     * separate attributes so each can be set on its own.
     */
    public static AttributeDefinition DEF_COMMAND_CHANGE_PWD_USER
            = new AttributeDefinition(ATTR_COMMAND_CHANGE_PWD_USER, STRING, NO, false)
            .setDefaultValue("passwd " + MACRO_USER_ID);
    public static AttributeDefinition DEF_COMMAND_RESET_PWD
            = new AttributeDefinition(ATTR_COMMAND_RESET_PWD, STRING, NO, false)
            .setDefaultValue("passwd " + MACRO_USER_ID);
    /**
     * The Java literal "\\$$" is the pattern \$$, read as a regular expression. It is an escaped
     * dollar sign followed by the end anchor, so it fits output ending in "$", the default shell
     * prompt.
     */
    public static AttributeDefinition DEF_MESSAGE_CHG_PWD_SUCCESS
            = new AttributeDefinition(ATTR_MESSAGE_CHG_PWD_SUCCESS, STRING, NO, false)
            .setDefaultValue("\\$$");
    /**
     * Same form as above with "#", so it fits output ending in the default su prompt "#".
     */
    public static AttributeDefinition DEF_MESSAGE_RESET_PWD_SUCCESS
            = new AttributeDefinition(ATTR_MESSAGE_RESET_PWD_SUCCESS, STRING, NO, false)
            .setDefaultValue("\\#$");
public static AttributeDefinition DEF_PROMPT_LOGIN_USERNAME
            = new AttributeDefinition(ATTR_PROMPT_LOGIN_USERNAME, STRING, NO, false)
            .setDefaultValue(".*[L|l]ogin.*");
    public static AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD
            = new AttributeDefinition(ATTR_PROMPT_LOGIN_PASSWORD, STRING, NO, false)
            .setDefaultValue(".*[P|p]assword.*");
    /**
     * Its value is an object reference rather than text. The choices are limited to
     * ShellScriptTemplate objects whose "attr_"-prefixed handler attribute contains, anywhere, the
     * short handler class name of the telnet Unix target resource.
     */
    public static AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE
            = new AttributeDefinition(ATTR_SHELL_SCRIPT_TEMPLATE, BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
            .setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate)
            .setCriteriaChoiceList(
                    Restrictions.like(
                    "attr_" + IShellScriptTemplate.DEF_TargetResourceHandler.getName(),
                    IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                    LikeExpression.MatchMode.anywhere));
    /**
     * Both flow attributes take their choices from UpdatePasswordFlow names. Their default is the
     * name() of USING_DEFAULT_PROMPT.
     */
    public static AttributeDefinition DEF_CHANGE_PASSWORD_FLOW
            = new AttributeDefinition(ATTR_CHANGE_PASSWORD_FLOW, STRING, NO, true)
            .setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
            .setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
    public static AttributeDefinition DEF_RESET_PASSWORD_FLOW
            = new AttributeDefinition(ATTR_RESET_PASSWORD_FLOW, STRING, NO, true)
            .setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
            .setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
/**
 * Holds several strings, and its default is a one-element array containing "root".
 */
public static AttributeDefinition DEF_GROUP_FILTER
            = new AttributeDefinition(ATTR_GROUP_FILTER, MULTISTRING, NO, false)
            .setDefaultValue(new String[]{"root"});
    public static AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT
            = new AttributeDefinition(ATTR_CLIENT_LAUNCHING_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
            .setDefaultValue(30);
    /**
     * Has no default and no choice list, so it stays unset unless configured.
     */
    public static AttributeDefinition DEF_XCLIENT_WINDOWMANAGER_FULLPATH
            = new AttributeDefinition(ATTR_XCLIENT_WINDOWMANAGER_FULLPATH, STRING, NO, false);

    /**
     * The order of this array is the order in which the attributes are listed.
     * DEF_UPDATE_PASSWORD_MODE, DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL and the two
     * test-connection definitions are not declared here and come from the superinterface. A new
     * definition is left out of this array, and out of the map built from it, unless it is added
     * here.
     */
    public static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS
            = new IAttributeDefinition[]{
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
                DEF_PROMPT_LOGIN_USERNAME,
                DEF_PROMPT_LOGIN_PASSWORD,
                DEF_SHELL_SCRIPT_TEMPLATE,
                DEF_CHANGE_PASSWORD_FLOW,
                DEF_RESET_PASSWORD_FLOW,
                DEF_GROUP_FILTER,
                DEF_CLIENT_LAUNCHING_TIMEOUT,
                DEF_XCLIENT_WINDOWMANAGER_FULLPATH,};
    /**
     * Must stay below the array, because interface fields are initialized in textual order and a
     * use before the array's initializer is rejected as a forward reference.
     */
    public static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Its constant names are the choices for DEF_TYPE. Referring to the enum above its declaration
     * is allowed because the enum is a separate nested class.
     */
    enum connector {

        Linux(null),
        Solaris(null),
        HP_UX(null),
        SCO(null),
        /**
         * Only AIX carries a command, "pwdadm -c $userId". For every other constant
         * getCmdOffChgPwd returns null, so a caller must handle null.
         */
        AIX("pwdadm -c $userId");

        private String cmdOffChgPwd;

        connector(String cmdOffChgPwd) {
            this.cmdOffChgPwd = cmdOffChgPwd;
        }

        public String getCmdOffChgPwd() {
            return cmdOffChgPwd;
        }

        /**
         * Copies values() into a new array each call, so callers cannot change the enum's own
         * order.
         */
        public static String[] getNames() {
            String[] names = new String[values().length];
            int i = 0;
            for (connector constant : values()) {
                names[i++] = constant.name();
            }
            // Sorting uses natural String order, where uppercase letters come before lowercase
            // ones, giving AIX, HP_UX, Linux, SCO, Solaris. "SCO" comes before "Solaris" because
            // 'C' comes before 'o'.
            Arrays.sort(names);
            return names;
        }
    };
}
