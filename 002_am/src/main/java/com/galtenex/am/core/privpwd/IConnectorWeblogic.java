package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;

import java.util.Arrays;
import java.util.Map;

/**
 * Attribute definitions for a Weblogic connector. The defaults (realm, port and the identifier
 * strings) differ from IConnectorWebsphere, although the attribute names are the same.
 */
public interface IConnectorWeblogic
{
	
  // Attribute Names
  /** The attribute name of the Connection Protocol. */
  public static final String ATTR_PROTOCOL = "protocol";
  /** The attribute name of the Connection Host. */
  public static final String ATTR_HOST = "host";
  /** The attribute name of the Connection Port. */
  public static final String ATTR_PORT = "port";
  /** The attribute name of the Connection Timeout (seconds). */
  public static final String ATTR_TIMEOUT = "timeout";
  /** The attribute name of the Connection Realm. */
  public static final String ATTR_REALM = "realm";
  /** The attribute name of the Connection Certificate Error Identifier. */
  public static final String ATTR_CERTIFICATE_ERROR_IDENTIFIER = "certificateErrorIdentifier";
  /** The attribute name of the Login Identifier. */
  public static final String ATTR_LOGIN_IDENTIFIER = "loginIdentifier";
  /** The attribute name of the Login Success Identifier. */
  public static final String ATTR_LOGIN_SUCCESS_IDENTIFIER = "loginSuccessIdentifier";
  /** The attribute name of the Logout Identifier. */
  public static final String ATTR_LOGOUT_IDENTIFIER = "logoutIdentifier";
  /** The attribute name of the Change Password Identifier. */
  public static final String ATTR_CHANGE_PASSWORD_IDENTIFIER = "changePasswordIdentifier";
  /** The attribute name of the Change Password Success Identifier. */
  public static final String ATTR_CHANGE_PASSWORD_SUCCESS_IDENTIFIER = "changePasswordSuccessIdentifier";
  
  /**
   * The lowercase constant names are the values offered in the protocol choice list. Renaming one
   * changes what is stored and offered.
   */
  public static enum protocol { http, https;
	  /**
	   * Returns a new array of constant names in alphabetical order, here http then https.
	   */
	  public static String[] getNames()
	  {
		  // Sized from values().length, so adding a constant needs no other change here.
		  String[] str = new String[values().length];
		  int i = 0;
		  for (protocol obj:values())
			  str[i++] = obj.name();
		  // Sorting means the choice list order does not depend on declaration order.
		  Arrays.sort(str);
		  return str;
	  }
  };
    
  // Attribute Definitions
  /** The attribute definition of the Protocol. */
  public static final AttributeDefinition DEF_PROTOCOL = new AttributeDefinition(ATTR_PROTOCOL, DataType.STRING, EncryptionFlag.NO, false).setChoiceList(protocol.getNames()).setDefaultValue(protocol.http);
  
  /** The attribute definition of the Host name or IP address of the remote host. */
  public static final AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, DataType.STRING, EncryptionFlag.NO, true);
  /** The attribute definition of the IP port of the remote host. */
  public static final AttributeDefinition DEF_PORT = new AttributeDefinition(ATTR_PORT, DataType.INTEGER, EncryptionFlag.NO, true).setDefaultValue(7001);
  /** The attribute definition of the network timeout in seconds. */
  public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(ATTR_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(60);
   /** The attribute definition of the Realm. */
  public static final AttributeDefinition DEF_REALM = new AttributeDefinition(ATTR_REALM, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("myrealm");
  /** The attribute definition of the Certificate Error Identifier. */
  public static final AttributeDefinition DEF_CERTIFICATE_ERROR_IDENTIFIER = new AttributeDefinition(ATTR_CERTIFICATE_ERROR_IDENTIFIER, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("certificate problems");
  /** The attribute definition of the Login Identifier. */
  public static final AttributeDefinition DEF_LOGIN_IDENTIFIER = new AttributeDefinition(ATTR_LOGIN_IDENTIFIER, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("log in");
  /** The attribute definition of the Login Success Identifier. */
  public static final AttributeDefinition DEF_LOGIN_SUCCESS_IDENTIFIER = new AttributeDefinition(ATTR_LOGIN_SUCCESS_IDENTIFIER, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("Home Page");
    /** The attribute definition of the Logout Identifier. */
  public static final AttributeDefinition DEF_LOGOUT_IDENTIFIER = new AttributeDefinition(ATTR_LOGOUT_IDENTIFIER, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("log in");
  /** The attribute definition of the Change Password Identifier. */
  public static final AttributeDefinition DEF_CHANGE_PASSWORD_IDENTIFIER = new AttributeDefinition(ATTR_CHANGE_PASSWORD_IDENTIFIER, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("Confirm New Password");
  /** The attribute definition of the Change Password Success Identifier. */
  public static final AttributeDefinition DEF_CHANGE_PASSWORD_SUCCESS_IDENTIFIER = new AttributeDefinition(ATTR_CHANGE_PASSWORD_SUCCESS_IDENTIFIER, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue("Settings updated successfully");

  

  
  /** The list of attribute definitions. */
  static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
	DEF_PROTOCOL,
    DEF_HOST,
    DEF_PORT,
    DEF_TIMEOUT,
    DEF_REALM,
    DEF_CERTIFICATE_ERROR_IDENTIFIER,
    DEF_LOGIN_IDENTIFIER,
    DEF_LOGIN_SUCCESS_IDENTIFIER,
    DEF_LOGOUT_IDENTIFIER,
    DEF_CHANGE_PASSWORD_IDENTIFIER,
    DEF_CHANGE_PASSWORD_SUCCESS_IDENTIFIER,
  };
  
  /**
   * Built from ATTRIBUTE_DEFINITIONS during initialization. The array is declared above it, so it
   * is already filled; moving this line above the array would leave it null at that point.
   */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
  
}
