/*
 * Defines the configuration schema for a password target resource driven through a command shell:
 * attribute key constants, an AttributeDefinition for each giving data type, encryption flag and
 * default, and the array and map that publish them. DEF_TYPE takes its choices from the nested
 * connector enum, and the macro constants are embedded in the default password-change commands.
 * Implementations add ESSO application wiring and capability flags through the abstract methods.
 * Interface fields initialize in textual order, so the array must follow every definition it lists
 * and the map must follow the array.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;

import java.util.Arrays;
import java.util.Map;

public abstract interface ICiscoTargetResource extends IPasswordTargetResourceHandler
{
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_HOST = "host";
  public static final String ATTR_PORT = "port";
  public static final String ATTR_ACSPORT = "acsport";
  public static final String ATTR_ACS_SSL_TRUST_STORE = "acsSslTrustStore";
  public static final String ATTR_ACS_SSL_TRUST_STORE_PASSWORD = "acsSslTrustStorePassword";
  public static final String ATTR_TIMEOUT = "timeout";
  public static final String ATTR_COMMANDTERMINATOR = "commandTerminator";
  public static final String ATTR_COMMAND_START_ENABLE_MODE = "command.startEnableMode";
  public static final String ATTR_COMMAND_END_ENABLE_MODE = "command.endEnabledMode";
  public static final String ATTR_COMMAND_START_CONFIGURATION_MODE = "command.startConfigurationMode";
  public static final String ATTR_COMMAND_END_CONFIGURATION_MODE = "command.endConfigurationMode";
  public static final String ATTR_COMMAND_CHANGE_PWD = "command.changePassword";
  public static final String ATTR_COMMAND_CHANGE_ENABLE_PWD = "command.changeEnablePassword";
  public static final String ATTR_COMMAND_SAVE_CONFIGURATION = "command.saveConfiguration";
  public static final String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";
  public static final String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";
  public static final String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";
  public static final String ATTR_PROMPT_ENABLE_PASSWORD = "prompt.enablePassword";
  public static final String ATTR_PROMPT_ENABLE_MODE_SHELL_PROMPT = "prompt.suShellPrompt";
  public static final String ATTR_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT = "prompt.configurationModeShellPrompt";
  public static final String ATTR_MESSAGE_CHANGE_PWD_FAILED = "result.message.changePasswordFailed";
  public static final String ATTR_MESSAGE_RESET_PWD_FAILED = "result.message.resetPasswordFailed";
  public static final String MACRO_USER_ID = "$userId";
  public static final String MACRO_NEW_PASSWORD = "$newPassword";
  public static final String ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";
  public static final String ATTR_UPDATE_PASSWORD_FLOW = "update.password.flow";
  public static final String ATTR_PRIVILEGE_LEVEL_THRESHOLD = "PrivilegeLevelThreshold";
  public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";
  /**
   * Choices come from connector.getNames, which sorts them, so the list reads ACS, Array, Cisco.
   * Only this, DEF_HOST, DEF_PORT and DEF_UPDATE_PASSWORD_FLOW are built with true as the last
   * constructor argument.
   */
  public static final AttributeDefinition DEF_TYPE = new AttributeDefinition("type", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(connector.getNames());

  public static final AttributeDefinition DEF_HOST = new AttributeDefinition("host", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
  /**
   * Defaults to 23; DEF_ACSPORT below is a separate setting with its own default of 443.
   */
  public static final AttributeDefinition DEF_PORT = new AttributeDefinition("port", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(Integer.valueOf(23));
  public static final AttributeDefinition DEF_ACSPORT = new AttributeDefinition("acsport", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Integer.valueOf(443));

  public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition("timeout", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Integer.valueOf(10));
  /**
   * The default terminator is a single carriage return character.
   */
  public static final AttributeDefinition DEF_COMMANDTERMINATOR = new AttributeDefinition("commandTerminator", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("\r");
  public static final AttributeDefinition DEF_COMMAND_START_ENABLE_MODE = new AttributeDefinition("command.startEnableMode", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("enable");
  /**
   * The stored key is command.endEnabledMode, not endEnableMode, so any lookup by string must use
   * that exact spelling.
   */
  public static final AttributeDefinition DEF_COMMAND_END_ENABLE_MODE = new AttributeDefinition("command.endEnabledMode", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("exit");
  public static final AttributeDefinition DEF_COMMAND_START_CONFIGURATION_MODE = new AttributeDefinition("command.startConfigurationMode", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("configure terminal");
  public static final AttributeDefinition DEF_COMMAND_END_CONFIGURATION_MODE = new AttributeDefinition("command.endConfigurationMode", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("end");
  /**
   * Concatenation gives the default "username $userId password $newPassword"; the macro tokens
   * stay in the string unreplaced.
   */
  public static final AttributeDefinition DEF_COMMAND_CHANGE_PWD = new AttributeDefinition("command.changePassword", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("username " + MACRO_USER_ID + " password " + MACRO_NEW_PASSWORD);
  /**
   * Gives "enable secret $newPassword"; only the new-password macro appears in this command.
   */
  public static final AttributeDefinition DEF_COMMAND_CHANGE_ENABLE_PWD = new AttributeDefinition("command.changeEnablePassword", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("enable secret " + MACRO_NEW_PASSWORD);
  public static final AttributeDefinition DEF_COMMAND_SAVE_CONFIGURATION = new AttributeDefinition("command.saveConfiguration", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("write memory");
  /**
   * The login and enable-password prompt defaults are wrapped in .* on both sides, while the shell
   * prompt defaults below are the short literals >, # and (config).
   */
  public static final AttributeDefinition DEF_PROMPT_LOGIN_USERNAME = new AttributeDefinition("prompt.loginUsername", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(".*[U|u]sername.*");
  public static final AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD = new AttributeDefinition("prompt.loginPassword", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(".*[P|p]assword.*");
  public static final AttributeDefinition DEF_PROMPT_SHELL_PROMPT = new AttributeDefinition("prompt.shellPrompt", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(">");
  public static final AttributeDefinition DEF_PROMPT_ENABLE_PASSWORD = new AttributeDefinition("prompt.enablePassword", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(".*[P|p]assword.*");
  /**
   * The Java name says enable mode but the stored key is prompt.suShellPrompt.
   */
  public static final AttributeDefinition DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT = new AttributeDefinition("prompt.suShellPrompt", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("#");
  public static final AttributeDefinition DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT = new AttributeDefinition("prompt.configurationModeShellPrompt", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("(config)");
  /**
   * Neither failure-message definition has a default value.
   */
  public static final AttributeDefinition DEF_MESSAGE_CHANGE_PWD_FAILED = new AttributeDefinition("result.message.changePasswordFailed", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_MESSAGE_RESET_PWD_FAILED = new AttributeDefinition("result.message.resetPasswordFailed", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  /**
   * The picker is limited to ShellScriptTemplate objects whose attr_-prefixed
   * target-resource-handler attribute contains the SSH Cisco handler's short class name anywhere
   * in its value.
   */
  public static final AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE = new AttributeDefinition("shell.script.template", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate).setCriteriaChoiceList(Restrictions.like("attr_" + IShellScriptTemplate.DEF_TargetResourceHandler.getName(), IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass(), LikeExpression.MatchMode.anywhere));
  /**
   * Built from the name constant rather than a literal; choices are the UpdatePasswordFlow names
   * and the default is USING_DEFAULT_PROMPT.
   */
  public static final AttributeDefinition DEF_UPDATE_PASSWORD_FLOW = new AttributeDefinition(ATTR_UPDATE_PASSWORD_FLOW, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames()).setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
  public static final AttributeDefinition DEF_ACS_SSL_TRUST_STORE = new AttributeDefinition("acsSslTrustStore", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  /**
   * The only definition declared in this interface with EncryptionFlag.YES.
   */
  public static final AttributeDefinition DEF_ACS_SSL_TRUST_STORE_PASSWORD = new AttributeDefinition("acsSslTrustStorePassword", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);

  /**
   * Integer setting with default 12.
   */
  public static final AttributeDefinition DEF_PRIVILEGE_LEVEL_THRESHOLD = new AttributeDefinition("PrivilegeLevelThreshold", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Integer.valueOf(12));

  /**
   * Integer setting with default 30.
   */
  public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT = new AttributeDefinition("checkout.launchingTimeout", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Integer.valueOf(30));

  public static final String FUNCTIONAL_ID_CREDUUID = "FunctionalId_CredUUID";

  /**
   * DEF_UPDATE_PASSWORD_MODE and DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL are not declared here
   * and come from the parent interface. A definition declared above is published only if it is
   * listed in this array.
   */
  public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_UPDATE_PASSWORD_MODE, DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL, DEF_HOST, DEF_PORT, DEF_ACSPORT, DEF_TIMEOUT, DEF_PROMPT_LOGIN_USERNAME, DEF_PROMPT_LOGIN_PASSWORD, DEF_PROMPT_SHELL_PROMPT, DEF_COMMAND_START_ENABLE_MODE, DEF_COMMAND_END_ENABLE_MODE, DEF_PROMPT_ENABLE_PASSWORD, DEF_PROMPT_ENABLE_MODE_SHELL_PROMPT, DEF_COMMAND_START_CONFIGURATION_MODE, DEF_COMMAND_END_CONFIGURATION_MODE, DEF_PROMPT_CONFIGURATION_MODE_SHELL_PROMPT, DEF_COMMAND_CHANGE_PWD, DEF_COMMAND_CHANGE_ENABLE_PWD, DEF_COMMAND_SAVE_CONFIGURATION, DEF_MESSAGE_CHANGE_PWD_FAILED, DEF_MESSAGE_RESET_PWD_FAILED, DEF_TYPE, DEF_SHELL_SCRIPT_TEMPLATE, DEF_UPDATE_PASSWORD_FLOW, DEF_ACS_SSL_TRUST_STORE, DEF_ACS_SSL_TRUST_STORE_PASSWORD, DEF_PRIVILEGE_LEVEL_THRESHOLD, DEF_CLIENT_LAUNCHING_TIMEOUT };

  /**
   * Computed from the array, so adding an entry there adds it here too; this line must stay below
   * the array, since reading the array before its initializer runs gives null.
   */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

  /**
   * Implementations receive the ESSO application and its template through these two setters.
   */
  public abstract void setESSOApplication(IESSOApplication application);

  public abstract void setESSOApplicationTemplate(ESSOApplicationTemplate template);

  public abstract int getVerifyLoginFrequency();

  /**
   * Capability flags that each implementation answers for itself.
   */
  public abstract boolean isAutoSignOnSupported();

  public abstract boolean isAutoUpdateSupported();

  public abstract String getPrivilegedCredential();

  /**
   * Connector kinds offered as DEF_TYPE choices; the enum names are used verbatim as the choice
   * strings.
   */
  public static enum connector
  {
    Cisco, Array, ACS;

    public static String[] getNames() {
      // Sized to the constant count, three here, and filled in declaration order: Cisco, Array,
      // ACS.
      String[] str = new String[values().length];
      ICiscoTargetResource.connector[] con = values();
      int i = 0;
      for (ICiscoTargetResource.connector obj : con) {
        str[i] = obj.name();
        i++;
      }
      // String order compares character codes, so the uppercase C in ACS sorts before the
      // lowercase r in Array, giving ACS, Array, Cisco.
      Arrays.sort(str);
      return str;
    }
  }
}
