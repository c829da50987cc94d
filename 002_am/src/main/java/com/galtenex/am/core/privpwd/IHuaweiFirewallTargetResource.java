/*
 * Declares the configurable attributes of a firewall password target as constants. Each ATTR_ key
 * is paired with an AttributeDefinition holding its data type, its encryption flag, a boolean flag
 * and, where set, a default or a list of allowed values. Prompt and message defaults are written
 * in regular-expression syntax, and the reset command default carries the same tokens as
 * MACRO_USER_ID and MACRO_NEW_PASSWORD. Static fields initialize in textual order, so each DEF_
 * field must precede ATTRIBUTE_DEFINITIONS. That array also lists definitions inherited from the
 * super-interface and is then converted into ATTRIBUTE_DEFINITIONS_MAP.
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

/**
 * Huawei Firewall target resource attribute definition.
 */
public interface IHuaweiFirewallTargetResource extends IPasswordTargetResourceHandler {

	/** Attribute type. */
	static final String ATTR_TYPE				= "type";
	/** Attribute host. */
	static final String ATTR_HOST				= "host";
	/** Attribute port. */
	static final String ATTR_PORT				= "port";
	/** Attribute timeout. */
	static final String ATTR_TIMEOUT			= "timeout";
	/** Attribute prompt.shellPrompt. */
	static final String ATTR_PROMPT_SHELL_PROMPT		= "prompt.shellPrompt";
	/** Attribute prompt.suShellPrompt. */
	static final String ATTR_PROMPT_SU_SHELL_PROMPT	= "prompt.suShellPrompt";
	/** Attribute prompt.enterSuPassword. */
	static final String ATTR_PROMPT_ENTER_SU_PWD		= "prompt.enterSuPassword";
	/** Attribute prompt.loginUsername. */
	static final String ATTR_PROMPT_LOGIN_USERNAME		= "prompt.loginUsername";
	/** Attribute prompt.loginPassword. */
	static final String ATTR_PROMPT_LOGIN_PASSWORD		= "prompt.loginPassword";
	/** Attribute command.system. */
	static final String ATTR_COMMAND_SYSTEM		= "command.system";
	/** Attribute command.reset.password. */
	static final String ATTR_COMMAND_RESET_PASSWORD		= "command.reset.password";
	/** Attribute command.exit. */
	static final String ATTR_COMMAND_EXIT		= "command.exit";
	/** Attribute command.save. */
	static final String ATTR_COMMAND_SAVE		= "command.save";
	/** Attribute message.succeedLoginAsSuperuser. */
	static final String ATTR_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER			= "message.succeedLoginAsSuperuser";
	/** Attribute message.succeedSystem. */
	static final String ATTR_MESSAGE_SUCCEED_COMMAND_SYSTEM			= "message.succeedSystem";

	/** Attribute shell script template. */
	static final String ATTR_SHELL_SCRIPT_TEMPLATE	= "shell.script.template";
	/** Attribute reset password flow. */
	static final String ATTR_RESET_PASSWORD_FLOW		= "reset.password.flow";
	
	/**
	 * Nested enum, implicitly static inside the interface, whose constant names form the choice
	 * list of DEF_TYPE. It is initialized the first time DEF_TYPE's initializer calls getNames,
	 * which happens during the interface's own static initialization. Adding a constant here
	 * therefore widens the values the type attribute offers without any change to the definition
	 * itself.
	 */
	enum connector {
		/**
		 * The only constant, so getNames returns a one-element array. Its declared identifier is
		 * the exact choice text offered by DEF_TYPE, so renaming it changes that text.
		 */
		HuaweiFirewall;
		/**
		 * Builds the choice list by copying each constant's name into a new array and sorting it.
		 * Callers therefore receive names in alphabetical order regardless of declaration order,
		 * and each call allocates and returns its own array.
		 */
		public static String[] getNames() {
			// values() yields one entry per constant, so the array has exactly as many slots as
			// the loop below fills and no slot is left null.
			String[] names = new String[values().length];
			// Running write position. It starts at 0 and advances once per constant, ending equal
			// to names.length.
			int index = 0;
			// values() iterates in declaration order; the sort that follows removes any dependence
			// on that order.
			for(connector constant : values()) {
				// name() returns the identifier exactly as declared, unaffected by any toString
				// override, which keeps the choice text stable.
				names[index] = constant.name();
				// Incremented after the store, so the first constant lands in slot 0 and the last
				// in slot length minus one.
				index++;
			}
			// Sorts in natural String order, which compares UTF-16 code units, so uppercase
			// letters sort before lowercase ones. With a single constant the array is already
			// ordered and stays unchanged.
			Arrays.sort(names);
			// The array is created inside this call, so a caller that modifies it does not affect
			// later calls or the enum.
			return names;
		}
	}
	
	/** Attribute definition type. */
	static final AttributeDefinition DEF_TYPE = new AttributeDefinition(
			ATTR_TYPE, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setChoiceList(connector.getNames())
			;
	/** Attribute definition host. */
	static final AttributeDefinition DEF_HOST = new AttributeDefinition(
			ATTR_HOST, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true);
	/** Attribute definition port. */
	static final AttributeDefinition DEF_PORT = new AttributeDefinition(
			ATTR_PORT, 
			AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(22);
	/** Attribute definition timeout. */
	static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(
			ATTR_TIMEOUT, 
			AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, 
			false).setDefaultValue(10);
	/** Attribute definition prompt.shellPrompt. */
	static final AttributeDefinition DEF_PROMPT_SHELL_PROMPT = new AttributeDefinition(
			ATTR_PROMPT_SHELL_PROMPT, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(">");
	/** Attribute definition prompt.suShellPrompt. */
	static final AttributeDefinition DEF_PROMPT_SU_SHELL_PROMPT = new AttributeDefinition(
			ATTR_PROMPT_SU_SHELL_PROMPT, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue("]");
	/** Attribute definition prompt.enterSuPassword. */
	static final AttributeDefinition DEF_PROMPT_ENTER_SU_PWD = new AttributeDefinition(
			ATTR_PROMPT_ENTER_SU_PWD, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[P|p]assword.*");
	/** Attribute definition prompt.loginUsername. */
	static final AttributeDefinition DEF_PROMPT_LOGIN_USERNAME = new AttributeDefinition(
			ATTR_PROMPT_LOGIN_USERNAME, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[L|l]ogin.*");
	/** Attribute definition prompt.loginPassword. */
	static final AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD = new AttributeDefinition(
			ATTR_PROMPT_LOGIN_PASSWORD, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[P|p]assword.*");
	/** Attribute definition command.system. */
	static final AttributeDefinition DEF_COMMAND_SYSTEM = new AttributeDefinition(
			ATTR_COMMAND_SYSTEM, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("system");
	/** Attribute definition command.reset.password. */
	static final AttributeDefinition DEF_COMMAND_RESET_PASSWORD = new AttributeDefinition(
			ATTR_COMMAND_RESET_PASSWORD, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("local-user $userId password cipher $newPassword");
	/** Attribute definition command.exit. */
	static final AttributeDefinition DEF_COMMAND_EXIT = new AttributeDefinition(
			ATTR_COMMAND_EXIT, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("quit");
	/** Attribute definition command.save. */
	static final AttributeDefinition DEF_COMMAND_SAVE = new AttributeDefinition(
			ATTR_COMMAND_SAVE, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("save");
	/** Attribute definition message.succeedLoginAsSuperuser. */
	static final AttributeDefinition DEF_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER = new AttributeDefinition(
			ATTR_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[P|p]rivilege note.*");
	/** Attribute definition message.succeedSystem. */
	static final AttributeDefinition DEF_MESSAGE_SUCCEED_COMMAND_SYSTEM = new AttributeDefinition(
			ATTR_MESSAGE_SUCCEED_COMMAND_SYSTEM, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[C|c]trl.*");
	
	/** Attribute definition UpdatePassword mode. */
	static final AttributeDefinition DEF_UPDATE_PASSWORD_MODE = new AttributeDefinition("UpdatePasswordMode", 
			AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, 
			true)
			.setDefaultValue("1");
	
	/** Attribute definition shell script template. */
	static final AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE = new AttributeDefinition(
			ATTR_SHELL_SCRIPT_TEMPLATE, 
			AttributeTO.DataType.BASEOBJECT,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate)
			.setCriteriaChoiceList(
					Restrictions.like("attr_" + IShellScriptTemplate.DEF_TargetResourceHandler.getName(), 
							IUCMConstant.TargetResource.SSH_HUAWEI_FIREWALL_TARGET_RESOURCE.getShortHandlerClass(), 
							LikeExpression.MatchMode.anywhere)
					)
			;
	
	/** Attribute definition reset password flow. */
	static final AttributeDefinition DEF_RESET_PASSWORD_FLOW = new AttributeDefinition(
			ATTR_RESET_PASSWORD_FLOW, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true)
			.setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
			.setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
	
	
	/** Attribute definition array. */
	static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_UPDATE_PASSWORD_MODE,
		DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
		DEF_TYPE,
		DEF_HOST,
		DEF_PORT,
		DEF_TIMEOUT,
		DEF_PROMPT_SHELL_PROMPT,
		DEF_PROMPT_SU_SHELL_PROMPT,
		DEF_PROMPT_ENTER_SU_PWD,
		DEF_PROMPT_LOGIN_USERNAME,
		DEF_PROMPT_LOGIN_PASSWORD,
		DEF_COMMAND_SYSTEM,
		DEF_COMMAND_RESET_PASSWORD,
		DEF_COMMAND_EXIT,
		DEF_COMMAND_SAVE,
		DEF_TEST_CONNECTION_USER,
		DEF_TEST_CONNECTION_PASSWORD,
		DEF_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER,
		DEF_MESSAGE_SUCCEED_COMMAND_SYSTEM,
		DEF_SHELL_SCRIPT_TEMPLATE,
		DEF_RESET_PASSWORD_FLOW
	};
	
	/** Attribute definition array converted to a map. */
	static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP 
		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/** Macro user id. */
	static final String MACRO_USER_ID = "$userId";
	
	/** Macro new password. */
	static final String MACRO_NEW_PASSWORD = "$newPassword";

}
