/*
 * Declares the configurable attributes of a switch password target, pairing each ATTR_ key with an
 * AttributeDefinition that fixes its data type, encryption flag, a boolean flag and any default or
 * allowed values. Unlike the firewall counterpart, it adds a protocol choice defaulting to Telnet
 * with port 23. It splits the password command into a "local-user $userId" pre-reset step and a
 * "password cipher $newPassword" step, and adds write-config and overwrite prompts whose command
 * defaults are both "y". Static fields initialize in textual order, so the DEF_ fields precede
 * ATTRIBUTE_DEFINITIONS, which mixes in inherited definitions and becomes
 * ATTRIBUTE_DEFINITIONS_MAP.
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
 * Huawei Switch target resource attribute definition.
 */
public interface IHuaweiSwitchTargetResource extends IPasswordTargetResourceHandler {

	/** Attribute type. */
	static final String ATTR_TYPE				= "type";
	/** Attribute host. */
	static final String ATTR_HOST				= "host";
	/** Attribute port. */
	static final String ATTR_PORT				= "port";
	/** Attribute timeout. */
	static final String ATTR_TIMEOUT			= "timeout";
	/** Attribute protocol. */
	static final String ATTR_PROTOCOL			= "protocol";
	/** Attribute prompt.shellPrompt. */
	static final String ATTR_PROMPT_SHELL_PROMPT		= "prompt.shellPrompt";
	/** Attribute prompt.suShellPrompt. */
	static final String ATTR_PROMPT_SU_SHELL_PROMPT		= "prompt.suShellPrompt";
	/** Attribute prompt.enterSuPassword. */
	static final String ATTR_PROMPT_ENTER_SU_PWD		= "prompt.enterSuPassword";
	/** Attribute prompt.loginUsername. */
	static final String ATTR_PROMPT_LOGIN_USERNAME		= "prompt.loginUsername";
	/** Attribute prompt.loginPassword. */
	static final String ATTR_PROMPT_LOGIN_PASSWORD		= "prompt.loginPassword";
	/** Attribute prompt.writeConfig. */
	static final String ATTR_PROMPT_WRITE_CONFIG		= "prompt.writeConfig";
	/** Attribute prompt.unchanged. */
	static final String ATTR_PROMPT_UNCHANGED		    = "prompt.unchanged";
	/** Attribute prompt.overwrite. */
	static final String ATTR_PROMPT_OVERWRITE		    = "prompt.overwrite";
	/** Attribute command.system. */
	static final String ATTR_COMMAND_SYSTEM				= "command.system";
	/** Attribute command.prereset.password. */
	static final String ATTR_COMMAND_PRERESET_PASSWORD	= "command.prereset.password";
	/** Attribute command.reset.password. */
	static final String ATTR_COMMAND_RESET_PASSWORD		= "command.reset.password";
	/** Attribute command.write.config. */
	static final String ATTR_COMMAND_WRITE_CONFIG		= "command.write.config";
	/** Attribute command.overwrite. */
	static final String ATTR_COMMAND_OVERWRITE		    = "command.overwrite";
	/** Attribute command.exit. */
	static final String ATTR_COMMAND_EXIT				= "command.exit";
	/** Attribute command.save. */
	static final String ATTR_COMMAND_SAVE				= "command.save";
	/** Attribute message.succeedLoginAsSuperuser. */
	static final String ATTR_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER			= "message.succeedLoginAsSuperuser";
	/** Attribute message.succeedSystem. */
	static final String ATTR_MESSAGE_SUCCEED_COMMAND_SYSTEM			= "message.succeedSystem";
	/** Attribute message.succeedOverWrite. */
	static final String ATTR_MESSAGE_SUCCEED_OVERWRITE			    = "message.succeedOverWrite";

	/** Attribute shell script template. */
	static final String ATTR_SHELL_SCRIPT_TEMPLATE	= "shell.script.template";
	/** Attribute change password flow. */
	static final String ATTR_CHANGE_PASSWORD_FLOW		= "change.password.flow";
	/** Attribute reset password flow. */
	static final String ATTR_RESET_PASSWORD_FLOW		= "reset.password.flow";
	/** Attribute update password flow. */
	static final String ATTR_UPDATE_PASSWORD_FLOW		= "update.password.flow";
	
	/**
	 * Nested enum, implicitly public and static, listing the accepted values of the type
	 * attribute. DEF_PROTOCOL is initialized before DEF_TYPE, but this enum loads only when
	 * DEF_TYPE's initializer first calls getNames during the interface's static initialization.
	 * Because the choice list is taken from the constants at that moment, any constant added here
	 * appears among DEF_TYPE's choices.
	 */
	enum connector {
		/**
		 * Single constant, so the type choice list holds exactly one entry. Its identifier is that
		 * entry's text verbatim, and renaming it changes what the type attribute offers as its
		 * choice.
		 */
		HuaweiSwitch;
		/**
		 * Returns the constant names as a newly allocated, alphabetically sorted array; with one
		 * constant the result has length 1. DEF_TYPE passes it straight to setChoiceList, so the
		 * sorted order is the order in which the choices are handed to the definition.
		 */
		public static String[] getNames() {
			// Sizing by values().length makes the array exactly as long as the number of constants
			// the loop below will visit, so every slot receives a name.
			String[] names = new String[values().length];
			// Next slot to fill. After the loop it equals names.length, which guarantees that no
			// trailing nulls reach Arrays.sort.
			int index = 0;
			// Visits constants in declaration order. With the current single constant the body
			// runs once and writes slot 0.
			for(connector constant : values()) {
				// name() is final on enums and returns the exact declared identifier, so
				// overriding toString cannot alter the choice text.
				names[index] = constant.name();
				// Advanced after each store. With a second constant, the first iteration would
				// write slot 0 and the second slot 1, leaving index at 2.
				index++;
			}
			// Sorts by natural String order, comparing UTF-16 code units, so uppercase letters
			// come before lowercase ones; for example, names "B" and "a" would order as "B", "a".
			// With the single constant the sort leaves the array unchanged, but it keeps the list
			// ordered if more constants are added.
			Arrays.sort(names);
			// A fresh array per call, so a caller that sorts, trims or overwrites it cannot change
			// what later callers of getNames receive.
			return names;
		}
	}
	
	/** Attribute definition protocol. */
	static final AttributeDefinition DEF_PROTOCOL = new AttributeDefinition(
			ATTR_PROTOCOL, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true
			)
			.setChoiceList(IUCMConstant.TargetResourceProtocol.getNames())
			.setDefaultValue(IUCMConstant.TargetResourceProtocol.Telnet.name());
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
			true).setDefaultValue(23);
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
			.setDefaultValue("([L|l]ogin|[U|u]sername)");
	/** Attribute definition prompt.loginPassword. */
	static final AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD = new AttributeDefinition(
			ATTR_PROMPT_LOGIN_PASSWORD, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[P|p]assword.*");
	/** Attribute definition prompt.writeConfig. */
	static final AttributeDefinition DEF_PROMPT_WRITE_CONFIG = new AttributeDefinition(
			ATTR_PROMPT_WRITE_CONFIG, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[S|s]ure.*");
	
	/** Attribute definition prompt.unchanged. */
	static final AttributeDefinition DEF_PROMPT_UNCHANGED = new AttributeDefinition(
			ATTR_PROMPT_UNCHANGED, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[U|u]nchanged.*");
	
	/** Attribute definition prompt.overwrite. */
	static final AttributeDefinition DEF_PROMPT_OVERWRITE = new AttributeDefinition(
			ATTR_PROMPT_OVERWRITE, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[O|o]verwrite.*");
	
	/** Attribute definition command.system. */
	static final AttributeDefinition DEF_COMMAND_SYSTEM = new AttributeDefinition(
			ATTR_COMMAND_SYSTEM, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("system");
	/** Attribute definition command.prereset.password. */
	static final AttributeDefinition DEF_COMMAND_PRERESET_PASSWORD = new AttributeDefinition(
			ATTR_COMMAND_PRERESET_PASSWORD, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("local-user $userId");
	/** Attribute definition command.reset.password. */
	static final AttributeDefinition DEF_COMMAND_RESET_PASSWORD = new AttributeDefinition(
			ATTR_COMMAND_RESET_PASSWORD, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("password cipher $newPassword");
	/** Attribute definition command.write.config. */
	static final AttributeDefinition DEF_COMMAND_WRITE_CONFIG = new AttributeDefinition(
			ATTR_COMMAND_WRITE_CONFIG, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("y");
	
	/** Attribute definition command.overwrite. */
	static final AttributeDefinition DEF_COMMAND_OVERWRITE = new AttributeDefinition(
			ATTR_COMMAND_OVERWRITE, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue("y");
			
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
	
	/** Attribute definition message.succeedOverWrite. */
	static final AttributeDefinition DEF_MESSAGE_SUCCEED_OVERWRITE = new AttributeDefinition(
			ATTR_MESSAGE_SUCCEED_OVERWRITE, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			false)
			.setDefaultValue(".*[V|v]alidating.*");
	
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
					Restrictions.conjunction().add(
							Restrictions.like("attr_" + IShellScriptTemplate.DEF_TargetResourceHandler.getName(), 
									IUCMConstant.TargetResource.TELNET_HUAWEI_SWITCH_TARGET_RESOURCE.getShortHandlerClass(),
									LikeExpression.MatchMode.anywhere)
					))
			;
	/** Attribute definition change password flow. */
	static final AttributeDefinition DEF_CHANGE_PASSWORD_FLOW = new AttributeDefinition(
			ATTR_CHANGE_PASSWORD_FLOW, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true)
			.setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
			.setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
	/** Attribute definition reset password flow. */
	static final AttributeDefinition DEF_RESET_PASSWORD_FLOW = new AttributeDefinition(
			ATTR_RESET_PASSWORD_FLOW, 
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, 
			true)
			.setChoiceList(IUCMConstant.UpdatePasswordFlow.getNames())
			.setDefaultValue(IUCMConstant.UpdatePasswordFlow.USING_DEFAULT_PROMPT.name());
			
	/** Attribute definition update password flow. */
	static final AttributeDefinition DEF_UPDATE_PASSWORD_FLOW = new AttributeDefinition(
			ATTR_UPDATE_PASSWORD_FLOW, 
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
		DEF_PROMPT_WRITE_CONFIG,
		DEF_PROMPT_OVERWRITE,
		DEF_COMMAND_SYSTEM,
		DEF_COMMAND_PRERESET_PASSWORD,
		DEF_COMMAND_RESET_PASSWORD,
		DEF_COMMAND_WRITE_CONFIG,
		DEF_PROMPT_UNCHANGED,
		DEF_COMMAND_OVERWRITE,
		DEF_COMMAND_EXIT,
		DEF_COMMAND_SAVE,
		DEF_TEST_CONNECTION_USER,
		DEF_TEST_CONNECTION_PASSWORD,
		DEF_MESSAGE_SUCCEED_LOGIN_AS_SUPERUSER,
		DEF_MESSAGE_SUCCEED_COMMAND_SYSTEM,
		DEF_MESSAGE_SUCCEED_OVERWRITE,
		DEF_SHELL_SCRIPT_TEMPLATE,
		DEF_CHANGE_PASSWORD_FLOW,
		DEF_RESET_PASSWORD_FLOW,
		DEF_PROTOCOL
	};
	/** Attribute definition array converted to a map. */
	static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP 
		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/** Macro user id. */
	static final String MACRO_USER_ID = "$userId";
	
	/** Macro new password. */
	static final String MACRO_NEW_PASSWORD = "$newPassword";
}
