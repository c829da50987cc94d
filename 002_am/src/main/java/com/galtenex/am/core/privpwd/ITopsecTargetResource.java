/*
 * Declares, as interface constants, the settings of a password target resource handler whose type
 * choices come from the connector enum, which holds only Topsec. Each setting has a string key,
 * then an AttributeDefinition with a data type, an encryption flag, a boolean flag and, where set,
 * a default, a choice list or lookup criteria. Prompt defaults are regular-expression strings,
 * while command defaults are plain text such as a command line or a y or n answer.
 * ATTRIBUTE_DEFINITIONS gathers the definitions, plus three inherited through
 * IPasswordTargetResourceHandler, and feeds ATTRIBUTE_DEFINITIONS_MAP. Fields initialize in
 * textual order, so the definitions must stay above the array and the array above the map.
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

public interface ITopsecTargetResource extends IPasswordTargetResourceHandler {
	/**
	 * Interface fields are implicitly public, static and final, so these keys are constants even
	 * though final is not written.
	 */
	public static String ATTR_TYPE = "type";
	public static String ATTR_HOST = "host";
	public static String ATTR_PORT = "port";
	public static String ATTR_TIMEOUT = "timeout";

	/**
	 * Prompt keys share the prompt. prefix, and the reset-password steps nest one level further
	 * under prompt.resetPassword.
	 */
	public static String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";
	public static String ATTR_PROMPT_SU_SHELL_PROMPT = "prompt.suShellPrompt";
	public static String ATTR_PROMPT_ENTER_SU_PWD = "prompt.enterSuPassword";
	public static String ATTR_PROMPT_RESET_PASSWORD_ENTER_USERNAME = "prompt.resetPassword.enterUsername";
	public static String ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD = "prompt.resetPassword.enterPassword";
	public static String ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD = "prompt.resetPassword.enterNewPassword";
	public static String ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD = "prompt.resetPassword.confirmNewPassword";
	public static String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";
	public static String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";
	/*
	 * Prompt to modify
	 * 
	 */
	public static String ATTR_PROMPT_MODIFY_NAME = "prompt.modify.name";
	public static String ATTR_PROMPT_MODIFY_PASSWORD = "prompt.modify.password";
	public static String ATTR_PROMPT_MODIFY_PRIVILEGE = "prompt.modify.privilege";
	public static String ATTR_PROMPT_MODIFY_VSID = "prompt.modify.vsid";
	public static String ATTR_PROMPT_MODIFY_COMMENT = "prompt.modify.comment";

	/**
	 * Command keys share the command. prefix, and the per-field modify keys nest under
	 * command.modify.
	 */
	public static String ATTR_COMMAND_CHANGE_PWD = "command.changePassword";
	public static String ATTR_COMMAND_RESET_PWD = "command.ResetPassword";
	public static String ATTR_COMMAND_SYS_ADMININFO_MODIFY = "command.system.admininfo.modify";
	public static String ATTR_COMMAND_MODIFY_NAME = "command.modify.name";
	public static String ATTR_COMMAND_MODIFY_PASSWORD = "command.modify.password";
	public static String ATTR_COMMAND_MODIFY_PRIVILEGE = "command.modify.privilege";
	public static String ATTR_COMMAND_MODIFY_VSID = "command.modify.vsid";
	public static String ATTR_COMMAND_MODIFY_COMMENT = "command.modify.comment";
	public static String ATTR_COMMAND_SAVE_CONFIG = "command.save.config";

	public static String ATTR_MESSAGE_CHG_PWD_SUCCESS = "result.message.changePasswordSuccessful";
	public static String ATTR_MESSAGE_RESET_PWD_SUCCESS = "result.message.resetPasswordSuccessful";
	public static String ATTR_MESSAGE_SAVE_CONFIG_SUCCESS = "result.message.saveConfigSuccessful";

	public static String ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";

	public static String ATTR_RESET_PASSWORD_FLOW = "reset.password.flow";

	/**
	 * These are the connector type names, and DEF_TYPE takes its choice list from getNames().
	 */
	public enum connector {
		Topsec;

		/**
		 * Copies each constant's name() into an array sized by values().length, then sorts it in
		 * natural String order so the choice list does not follow declaration order; with the
		 * single constant Topsec the result is the one-element array {"Topsec"}.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];
			int i = 0;
			for (connector e : values()) {
				names[i++] = e.name();
			}
			Arrays.sort(names);
			return names;
		}
	}

	/**
	 * The choice list is computed once, when the interface is initialized, and unlike port and
	 * timeout the type has no default value.
	 */
	public static AttributeDefinition DEF_TYPE = new AttributeDefinition(ATTR_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
			false).setChoiceList(connector.getNames());
	public static AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
			true);
	/**
	 * Port defaults to 22 and timeout below to 10; both are INTEGER attributes and take their
	 * defaults as int literals.
	 */
	public static AttributeDefinition DEF_PORT = new AttributeDefinition(ATTR_PORT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
			true).setDefaultValue(22);
	public static AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(ATTR_TIMEOUT, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(10);

	// Prompt
	public static AttributeDefinition DEF_PROMPT_SHELL_PROMPT = 
			new AttributeDefinition(ATTR_PROMPT_SHELL_PROMPT,AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
					.setDefaultValue("$");
	/**
	 * The su shell prompt defaults to # while the ordinary shell prompt above defaults to $, and
	 * both lack the .* wrapping used by the patterns below.
	 */
	public static AttributeDefinition DEF_PROMPT_SU_SHELL_PROMPT = 
			new AttributeDefinition(ATTR_PROMPT_SU_SHELL_PROMPT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,true)
					.setDefaultValue("#");
	/**
	 * Pattern defaults are wrapped in .* on both sides so the core text may appear anywhere; for
	 * example "Enter Password:".matches(".*[P|p]assword.*") is true, with the leading .* taking
	 * "Enter " and the trailing one ":".
	 */
	public static AttributeDefinition DEF_PROMPT_ENTER_SU_PWD = 
			new AttributeDefinition(ATTR_PROMPT_ENTER_SU_PWD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[P|p]assword.*");
	/**
	 * The reset-password prompts go username, password, new password, confirmation, both in
	 * declaration order and in ATTRIBUTE_DEFINITIONS order.
	 */
	public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_USERNAME = 
			new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_USERNAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[I|i]nput manager's name.*");
	/**
	 * This uses the same pattern as DEF_PROMPT_ENTER_SU_PWD and DEF_PROMPT_LOGIN_PASSWORD but sits
	 * under its own key, so each one can be given its own value.
	 */
	public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_PWD = 
			new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_PWD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[P|p]assword.*");
	public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD = 
			new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[N|n]ew.*");
	public static AttributeDefinition DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD = 
			new AttributeDefinition(ATTR_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false)
					.setDefaultValue(".*[R|r]e_enter.*");
	/**
	 * Of the modify prompts, only this one and DEF_PROMPT_MODIFY_VSID have no default pattern.
	 */
	public static AttributeDefinition DEF_PROMPT_MODIFY_NAME = 
			new AttributeDefinition(ATTR_PROMPT_MODIFY_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false);
	/**
	 * Each modify prompt has a DEF_COMMAND_MODIFY_ counterpart with the same suffix: name,
	 * password, privilege, vsid and comment.
	 */
	public static AttributeDefinition DEF_PROMPT_MODIFY_PASSWORD = 
			new AttributeDefinition(ATTR_PROMPT_MODIFY_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false)
					.setDefaultValue(".*[M|m]odify the password.*");
	public static AttributeDefinition DEF_PROMPT_MODIFY_PRIVILEGE = 
			new AttributeDefinition(ATTR_PROMPT_MODIFY_PRIVILEGE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false)
					.setDefaultValue(".*[M|m]odify the privilege.*");
	public static AttributeDefinition DEF_PROMPT_MODIFY_VSID = 
			new AttributeDefinition(ATTR_PROMPT_MODIFY_VSID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false);
	public static AttributeDefinition DEF_PROMPT_MODIFY_COMMENT = 
			new AttributeDefinition(ATTR_PROMPT_MODIFY_COMMENT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false)
					.setDefaultValue(".*[M|m]odify the comment.*");
	public static AttributeDefinition DEF_PROMPT_LOGIN_USERNAME = 
			new AttributeDefinition(ATTR_PROMPT_LOGIN_USERNAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[L|l]ogin.*");
	public static AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD = 
			new AttributeDefinition(ATTR_PROMPT_LOGIN_PASSWORD, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[P|p]assword.*");

	// Command
	public static AttributeDefinition DEF_COMMAND_SYS_ADMININFO_MODIFY = 
			new AttributeDefinition(ATTR_COMMAND_SYS_ADMININFO_MODIFY, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue("system admininfo modify");
	/**
	 * Among the modify answers only DEF_COMMAND_MODIFY_PASSWORD defaults to y; name, privilege,
	 * vsid and comment default to n.
	 */
	public static AttributeDefinition DEF_COMMAND_MODIFY_NAME = 
			new AttributeDefinition(ATTR_COMMAND_MODIFY_NAME, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue("n");
	public static AttributeDefinition DEF_COMMAND_MODIFY_PASSWORD = 
			new AttributeDefinition(ATTR_COMMAND_MODIFY_PASSWORD, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue("y");
	public static AttributeDefinition DEF_COMMAND_MODIFY_PRIVILEGE = 
			new AttributeDefinition(ATTR_COMMAND_MODIFY_PRIVILEGE, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue("n");
	public static AttributeDefinition DEF_COMMAND_MODIFY_VSID = 
			new AttributeDefinition(ATTR_COMMAND_MODIFY_VSID, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue("n");
	public static AttributeDefinition DEF_COMMAND_MODIFY_COMMENT = 
			new AttributeDefinition(ATTR_COMMAND_MODIFY_COMMENT, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue("n");

	// Message
	public static AttributeDefinition DEF_MESSAGE_RESET_PWD_SUCCESS = 
			new AttributeDefinition(ATTR_MESSAGE_RESET_PWD_SUCCESS,	AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[S|s]uccess.*");

	/**
	 * The save-config command has no default, while its success pattern below does.
	 */
	public static AttributeDefinition DEF_COMMAND_SAVE_CONFIG = 
			new AttributeDefinition(ATTR_COMMAND_SAVE_CONFIG, AttributeTO.DataType.STRING,	AttributeTO.EncryptionFlag.NO, false);

	/**
	 * This uses the same .*[S|s]uccess.* default as DEF_MESSAGE_RESET_PWD_SUCCESS, so either one
	 * matches any single-line text containing Success or success.
	 */
	public static AttributeDefinition DEF_MESSAGE_SAVE_CONFIG_SUCCESS = 
			new AttributeDefinition(ATTR_MESSAGE_SAVE_CONFIG_SUCCESS,AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(".*[S|s]uccess.*");

	/**
	 * The key is the literal UpdatePasswordMode rather than an ATTR_ constant, and this definition
	 * heads ATTRIBUTE_DEFINITIONS.
	 */
	public static AttributeDefinition DEF_UPDATE_PASSWORD_MODE = 
			new AttributeDefinition("UpdatePasswordMode", AttributeTO.DataType.INTEGER,AttributeTO.EncryptionFlag.NO, true)
					.setDefaultValue("1");

	/**
	 * This is a BASEOBJECT reference whose candidates are limited to ShellScriptTemplate objects.
	 * They are filtered by an anywhere-mode like match of the short handler class of
	 * IUCMConstant.TargetResource.SSH_TOPSEC_TARGET_RESOURCE against the attribute keyed "attr_"
	 * plus the name of IShellScriptTemplate.DEF_TargetResourceHandler.
	 */
	public static AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE = 
			new AttributeDefinition(ATTR_SHELL_SCRIPT_TEMPLATE, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO,false)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate)
					.setCriteriaChoiceList(Restrictions.like("attr_" + IShellScriptTemplate.DEF_TargetResourceHandler.getName(),
							IUCMConstant.TargetResource.SSH_TOPSEC_TARGET_RESOURCE.getShortHandlerClass(),LikeExpression.MatchMode.anywhere));

	/**
	 * Choices are the UpdatePasswordFlow names, with USING_DEFAULT_PROMPT as the default.
	 */
	public static AttributeDefinition DEF_RESET_PASSWORD_FLOW = 
			new AttributeDefinition(ATTR_RESET_PASSWORD_FLOW, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
					.setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
					.setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());

	/**
	 * The inherited DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL, DEF_TEST_CONNECTION_USER and
	 * DEF_TEST_CONNECTION_PASSWORD are listed here alongside the definitions declared in this
	 * interface.
	 */
	public static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_UPDATE_PASSWORD_MODE,
			
			DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
			DEF_TYPE,
			DEF_HOST, DEF_PORT,
			DEF_TIMEOUT,
			
			// Prompt
			DEF_PROMPT_SHELL_PROMPT,
			DEF_PROMPT_SU_SHELL_PROMPT,
			DEF_PROMPT_ENTER_SU_PWD, 
			DEF_PROMPT_RESET_PASSWORD_ENTER_USERNAME,
			DEF_PROMPT_RESET_PASSWORD_ENTER_PWD,
			DEF_PROMPT_RESET_PASSWORD_ENTER_NEW_PWD,
			DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD, 
			DEF_PROMPT_RESET_PASSWORD_CONFIRM_NEW_PWD,
			// Command
			DEF_COMMAND_SYS_ADMININFO_MODIFY,
			DEF_PROMPT_MODIFY_NAME,
			DEF_PROMPT_MODIFY_PASSWORD,
			DEF_PROMPT_MODIFY_PRIVILEGE,
			DEF_PROMPT_MODIFY_VSID,
			DEF_PROMPT_MODIFY_COMMENT,
			DEF_COMMAND_MODIFY_NAME, 
			DEF_COMMAND_MODIFY_PASSWORD,
			DEF_COMMAND_MODIFY_PRIVILEGE, 
			DEF_COMMAND_MODIFY_VSID,
			DEF_COMMAND_MODIFY_COMMENT, 
			// result
			DEF_MESSAGE_RESET_PWD_SUCCESS,

			DEF_TEST_CONNECTION_USER,DEF_TEST_CONNECTION_PASSWORD,	DEF_PROMPT_LOGIN_USERNAME,
			DEF_PROMPT_LOGIN_PASSWORD,
			DEF_COMMAND_SAVE_CONFIG,
			DEF_MESSAGE_SAVE_CONFIG_SUCCESS,DEF_SHELL_SCRIPT_TEMPLATE,	DEF_RESET_PASSWORD_FLOW, };

	public static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

}
