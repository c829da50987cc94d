package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Mainly used to get/set the connector specific attributes
 */
public interface IGenericTargetResource extends IPasswordTargetResourceHandler
{
	/**
	 * Interface fields are implicitly static and final, so this one logger is shared by every
	 * implementation.
	 */
	static final Logger logger = Logger.getLogger(IGenericTargetResource.class);
	
  /** The attribute name of the Type. */
  public static final String ATTR_TYPE = "type";
  /** The attribute name of the Connection Host. */
  public static final String ATTR_HOST = "host";
  /** The attribute name of the Connection Port. */
  public static final String ATTR_PORT = "port";
  /** The attribute name of the Connection Timeout (seconds). */
  public static final String ATTR_TIMEOUT = "timeout";
  /** The attribute name of the Command Prompt Terminator character. */
  public static final String ATTR_COMMANDTERMINATOR = "commandTerminator";
  /** The attribute name of the Shell Prompt. */
  public static final String ATTR_PROMPT_SHELL_PROMPT = "prompt.shellPrompt";
  /** The attribute name of the Su Shell Prompt. */
  public static final String ATTR_PROMPT_SU_SHELL_PROMPT = "prompt.suShellPrompt";
  /** The attribute name of the Login Username Prompt. */
  public static final String ATTR_PROMPT_LOGIN_USERNAME = "prompt.loginUsername";
  /** The attribute name of the Login Password Prompt. */  
  public static final String ATTR_PROMPT_LOGIN_PASSWORD = "prompt.loginPassword";
  /** The attribute name of the Switch Role. */
  public static final String ATTR_COMMAND_SWITCH_ROLE = "command.switchRole";  
  /** The attribute name of the Switch Role Password Prompt. */  
  public static final String ATTR_PROMPT_SWITCH_ROLE_PASSWORD = "prompt.switchRolePassword";
  /** The attribute name of the sshChangePassword Script. */
  public static final String ATTR_SCRIPT_SSH_CHANGE_PASSWORD = "script.sshChangePassword";
  /** The attribute name of the sshResetPassword Script. */
  public static final String ATTR_SCRIPT_SSH_RESET_PASSWORD = "script.sshResetPassword";
  /** The attribute name of the telnetChangePassword Script. */
  public static final String ATTR_SCRIPT_TELNET_CHANGE_PASSWORD = "script.telnetChangePassword";
  /** The attribute name of the telnetResetPassword Script. */
  public static final String ATTR_SCRIPT_TELNET_RESET_PASSWORD = "script.telnetResetPassword";
  
  /** The attribute name of the Device Vendor. */
  public static final String ATTR_DEVICE_VENDOR = "device.vendor";
  /** The attribute name of the Device Type. */
  public static final String ATTR_DEVICE_TYPE = "device.type";
  /** The attribute name of the Device Model. */
  public static final String ATTR_DEVICE_MODEL = "device.model";
  /** The attribute name of the Device Association. */
  public static final String ATTR_DEVICE = "device";
   

/**
 * The constant names are the values offered for DEF_TYPE. Unlike the protocol lists, DEF_TYPE sets
 * no default value.
 */
public static enum connector
  {
	GenericSsh,
	GenericTelnet;
	
	/**
	 * Returns a new array of connector names in alphabetical order, here GenericSsh then
	 * GenericTelnet.
	 */
	public static String[] getNames()
	{
	  // Sized from values().length, so adding a connector needs no other change here.
	  String[] str = new String[values().length];
	  int i = 0;
	  for ( connector obj : values() )
	      str[i++] = obj.name();
	  // Sorting means the choice list order does not depend on declaration order.
	  Arrays.sort( str );
	  return str;
	}
  };
  
  //Attribute Definitions
  /** The attribute definition of the Generic Connector Type. */
  public static final AttributeDefinition DEF_TYPE = new AttributeDefinition(ATTR_TYPE, DataType.STRING, EncryptionFlag.NO, false).setChoiceList(connector.getNames());
  /** The attribute definition of the Host name or IP address of the remote host. */
  public static final AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, DataType.STRING, EncryptionFlag.NO, true);
  /** The attribute definition of the IP port of the remote host. */
  public static final AttributeDefinition DEF_PORT = new AttributeDefinition(ATTR_PORT, DataType.INTEGER, EncryptionFlag.NO, true);
  /** The attribute definition of the network timeout in seconds. */
  public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(ATTR_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(10);
  /** The attribute definition of the Command Terminator. */
  public static final AttributeDefinition DEF_COMMANDTERMINATOR = new AttributeDefinition(ATTR_COMMANDTERMINATOR, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue(null);  
  /** The attribute definition of the Shell Prompt. */
   public static final AttributeDefinition DEF_PROMPT_SHELL_PROMPT = new AttributeDefinition(ATTR_PROMPT_SHELL_PROMPT, DataType.STRING, EncryptionFlag.NO, true);
   /** The attribute definition of the Su Shell Prompt. */
  public static final AttributeDefinition DEF_PROMPT_SU_SHELL_PROMPT = new AttributeDefinition(ATTR_PROMPT_SU_SHELL_PROMPT, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("#");
  /** The attribute definition of the Login Username Prompt. */
   public static final AttributeDefinition DEF_PROMPT_LOGIN_USERNAME = new AttributeDefinition(ATTR_PROMPT_LOGIN_USERNAME, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue(".*[L|l]ogin.*");
  /** The attribute definition of the Switch Role. */
  public static final AttributeDefinition DEF_COMMAND_SWITCH_ROLE = new AttributeDefinition(ATTR_COMMAND_SWITCH_ROLE, DataType.STRING, EncryptionFlag.NO, false);    
  /** The attribute definition of the Switch Role Password Prompt. */
   public static final AttributeDefinition DEF_PROMPT_SWITCH_ROLE_PASSWORD = new AttributeDefinition(ATTR_PROMPT_SWITCH_ROLE_PASSWORD, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue(".*[P|p]assword.*");
  /** The attribute definition of the sshChangePassword Script. */
  public static final AttributeDefinition DEF_SCRIPT_SSH_CHANGE_PASSWORD = new AttributeDefinition(ATTR_SCRIPT_SSH_CHANGE_PASSWORD, DataType.CLOB, EncryptionFlag.NO, false);
  /** The attribute definition of the sshResetPassword Script. */
  public static final AttributeDefinition DEF_SCRIPT_SSH_RESET_PASSWORD = new AttributeDefinition(ATTR_SCRIPT_SSH_RESET_PASSWORD, DataType.CLOB, EncryptionFlag.NO, false);
  /** The attribute definition of the telnetChangePassword Script. */
  public static final AttributeDefinition DEF_SCRIPT_TELNET_CHANGE_PASSWORD = new AttributeDefinition(ATTR_SCRIPT_TELNET_CHANGE_PASSWORD, DataType.CLOB, EncryptionFlag.NO, false);
  /** The attribute definition of the telnetResetPassword Script. */
  public static final AttributeDefinition DEF_SCRIPT_TELNET_RESET_PASSWORD = new AttributeDefinition(ATTR_SCRIPT_TELNET_RESET_PASSWORD, DataType.CLOB, EncryptionFlag.NO, false);
  /** The attribute definition of the Login Password Prompt. */
  public static final AttributeDefinition DEF_PROMPT_LOGIN_PASSWORD = new AttributeDefinition(ATTR_PROMPT_LOGIN_PASSWORD, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue(".*[P|p]assword.*");
  /** The attribute definition of the Device Vendor. */
  public static final AttributeDefinition DEF_DEVICE_VENDOR = new AttributeDefinition(ATTR_DEVICE_VENDOR, DataType.STRING, EncryptionFlag.NO, false);
  /** The attribute definition of the Device Type. */
  public static final AttributeDefinition DEF_DEVICE_TYPE = new AttributeDefinition(ATTR_DEVICE_TYPE, DataType.STRING, EncryptionFlag.NO, false);
  /** The attribute definition of the Device Model. */
  public static final AttributeDefinition DEF_DEVICE_MODEL = new AttributeDefinition(ATTR_DEVICE_MODEL, DataType.STRING, EncryptionFlag.NO, false);

  /** The attribute definition of the Device Association. */
  public static final AttributeDefinition DEF_DEVICE = new AttributeDefinition(ATTR_DEVICE, DataType.BASEOBJECT, EncryptionFlag.NO, true).setObjectClassChoiceList(EnumConstant.ObjectClass.Device);
  
  /** The list of attribute definitions. */
  static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
	DEF_TYPE,
	DEF_UPDATE_PASSWORD_MODE,
	DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
    DEF_HOST,
    DEF_PORT,
    DEF_TIMEOUT,
    DEF_COMMANDTERMINATOR,
    DEF_PROMPT_SHELL_PROMPT,
    DEF_PROMPT_SU_SHELL_PROMPT,
	DEF_PROMPT_LOGIN_USERNAME,
	DEF_PROMPT_LOGIN_PASSWORD,
	DEF_COMMAND_SWITCH_ROLE,
	DEF_PROMPT_SWITCH_ROLE_PASSWORD,
	DEF_SCRIPT_SSH_CHANGE_PASSWORD,
	DEF_SCRIPT_SSH_RESET_PASSWORD,
	DEF_SCRIPT_TELNET_CHANGE_PASSWORD,
	DEF_SCRIPT_TELNET_RESET_PASSWORD,
	DEF_DEVICE_VENDOR,
	DEF_DEVICE_TYPE,
	DEF_DEVICE_MODEL,
	DEF_DEVICE,
  };
  
  /**
   * Built from ATTRIBUTE_DEFINITIONS, which also lists DEF_UPDATE_PASSWORD_MODE and
   * DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL. Those are not declared here, so they come from
   * IPasswordTargetResourceHandler. Any definition left out of the array is absent from this map.
   */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
  
}
