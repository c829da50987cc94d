/*
 * Describes a shell script template linked to a device: connection protocol, change and reset
 * scripts, prompt patterns for login, password and shell, an optional switch-user step, and a
 * timeout, all as attribute definitions with defaults. Fourteen of them are gathered into
 * ATTRIBUTE_DEFINITIONS and the lookup map, while the two test-connection definitions are declared
 * but not listed. Implementations receive the server context and owning target resource through
 * initialize, and run the change or reset script for a target, credential and new password.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

public interface IShellScriptTemplate extends IBaseObject {
	/**
	 * Implicitly static, so one logger named after this interface is shared by all
	 * implementations.
	 */
	static final Logger logger = Logger.getLogger(IShellScriptTemplate.class);
	public static final String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";
	public static final String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";
	public static final String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";
	public static final String ATTR_TIMEOUT = "timeout";
	public static final String ATTR_DEVICE = "device";
	/**
	 * These hold the same key strings as the test-connection constants in
	 * IPasswordTargetResourceHandler, so both refer to the same attribute names.
	 */
	public static final String ATTR_TEST_CONNECTION_USER = "testConnectionUser";
	public static final String ATTR_TEST_CONNECTION_PASSWORD = "testConnectionPassword";
	
	public static final String ATTR_CHG_PWD_ISPROMPT_SUPERUSER = "chPwdIsPromptSU";
	public static final String ATTR_RST_PWD_ISPROMPT_SUPERUSER = "rstPwdIsPromptSU";
	public static final String ATTR_COMMAND_SWITCH_USER = "command.su.login" ;
	public static final String ATTR_PROMPT_ENTER_SU_PWD = "prompt.enterSuPassword";
	public static final String ATTR_PROMPT_SU_SHELL_PROMPT = "prompt.suShellPrompt";
	public static enum ConnectionProtocol {
		SSH,
		TELNET;
		
		/**
		 * Builds the names in declaration order, giving {"SSH", "TELNET"}; adding a constant
		 * extends the choice list of DEF_ConnectionProtocol automatically.
		 */
		public static String[] getNames() {
			String[] names = new String[ConnectionProtocol.values().length];
			int i = 0;
			for (ConnectionProtocol protocol : ConnectionProtocol.values()) {
				names[i++] = protocol.name();
			}
			return names;
		}
	}
	
	/**
	 * The default is the SSH enum constant itself, while the choice list holds name strings.
	 */
	public static final AttributeDefinition DEF_ConnectionProtocol = 
			new AttributeDefinition("connection.protocol", DataType.STRING, EncryptionFlag.NO, true)
			.setChoiceList(ConnectionProtocol.getNames())
			.setDefaultValue(ConnectionProtocol.SSH);
	public static final AttributeDefinition DEF_DEVICE = 
			new AttributeDefinition(ATTR_DEVICE, DataType.BASEOBJECT, EncryptionFlag.NO, true)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.Device);
	public static final AttributeDefinition DEF_ScriptChangePassword =
			new AttributeDefinition("script.change.password", DataType.CLOB, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_ScriptResetPassword =
			new AttributeDefinition("script.reset.password", DataType.CLOB, EncryptionFlag.NO, false);
	/**
	 * Holds multiple strings, and INetworkDeviceTargetResource filters templates by a LIKE on this
	 * attribute; the handler-class choice list is an empty array.
	 */
	public static final AttributeDefinition DEF_TargetResourceHandler = 
			new AttributeDefinition("target.resource.handler", DataType.MULTISTRING, EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordTargetResource)
			.setHandlerClassChoiceList(new Class<?>[0]);
	public static final AttributeDefinition DEF_PROMPT_LOGIN_USERNAME = 
			new AttributeDefinition(ATTR_PROMPT_LOGIN_USERNAME, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("([U|u]sername|[L|l]ogin)");
	/**
	 * The default regex matches any line containing "Password" or "password", for example
	 * "Password:".
	 */
	public static final AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD = 
			new AttributeDefinition(ATTR_PROMPT_LOGIN_PASSWORD, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue(".*[P|p]assword.*");
	/**
	 * The default regex matches a line containing >, $ or #, for example "user@host:~$ ".
	 */
	public static final AttributeDefinition DEF_PROMPT_SHELL_PROMPT = 
			new AttributeDefinition(ATTR_PROMPT_SHELL_PROMPT, DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue(".*(\\>|\\$|\\#).*");
	public static final AttributeDefinition DEF_TIMEOUT = 
			new AttributeDefinition(ATTR_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(10);
	public static final AttributeDefinition DEF_TEST_CONNECTION_USER =
			new AttributeDefinition(ATTR_TEST_CONNECTION_USER, DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_TEST_CONNECTION_PASSWORD =
			new AttributeDefinition(ATTR_TEST_CONNECTION_PASSWORD, DataType.STRING, EncryptionFlag.YES, false);
	
	/**
	 * Defaults differ: true for change-password and false for reset-password.
	 */
	public static final AttributeDefinition DEF_CHG_PWD_ISPROMPT_SUPERUSER = 
			new AttributeDefinition(ATTR_CHG_PWD_ISPROMPT_SUPERUSER, DataType.BOOLEAN, EncryptionFlag.NO, false)
					.setDefaultValue(true);
	public static final AttributeDefinition DEF_RST_PWD_ISPROMPT_SUPERUSER = 
			new AttributeDefinition(ATTR_RST_PWD_ISPROMPT_SUPERUSER, DataType.BOOLEAN, EncryptionFlag.NO , false)
					.setDefaultValue(false);
	/**
	 * The default command keeps $userId as literal text in the definition.
	 */
	public static final AttributeDefinition DEF_COMMAND_SWITCH_USER =
			new AttributeDefinition(ATTR_COMMAND_SWITCH_USER, DataType.STRING, EncryptionFlag.NO, false)
					.setDefaultValue("su $userId");
	public static final AttributeDefinition DEF_PROMPT_ENTER_SU_PWD =
			new AttributeDefinition(ATTR_PROMPT_ENTER_SU_PWD, DataType.STRING, EncryptionFlag.NO, false)
					.setDefaultValue(".*[P|p]assword.*");
	/**
	 * The default is "#", a bare character rather than the .*-wrapped patterns used for the other
	 * prompts.
	 */
	public static final AttributeDefinition DEF_PROMPT_SU_SHELL_PROMPT =
			new AttributeDefinition(ATTR_PROMPT_SU_SHELL_PROMPT,DataType.STRING, EncryptionFlag.NO, true)
					.setDefaultValue("#");
	/**
	 * Fourteen entries; DEF_TEST_CONNECTION_USER and DEF_TEST_CONNECTION_PASSWORD are absent, so
	 * they are not passed to arrayAsDefinitionMap.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_ConnectionProtocol,
		DEF_DEVICE,
		DEF_ScriptChangePassword, 
		DEF_ScriptResetPassword,
		DEF_TargetResourceHandler,
		DEF_PROMPT_LOGIN_USERNAME, 
		DEF_PROMPT_LOGIN_PASSWORD, 
		DEF_PROMPT_SHELL_PROMPT, 
		DEF_TIMEOUT,
		DEF_CHG_PWD_ISPROMPT_SUPERUSER,
		DEF_RST_PWD_ISPROMPT_SUPERUSER,
		DEF_COMMAND_SWITCH_USER,
		DEF_PROMPT_ENTER_SU_PWD,
		DEF_PROMPT_SU_SHELL_PROMPT
	};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	public void initialize(IServerContext serverContext, IPasswordTargetResource passwordTargetResource);
	/**
	 * The target is typed Object, so the interface fixes no type for what the script runs against.
	 */
	public void executeChangePassword(Object target, IUCMCredential credential, Password newPassword);
	public void executeResetPassword(Object target, IUCMCredential credential, Password newPassword);
}
