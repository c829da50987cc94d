package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;

import java.util.Arrays;
import java.util.Map;

/**
 * Each connector attribute is given as a name constant plus a definition, and the definitions are
 * gathered into an array and a map keyed by name. Interface fields are static and initialized in
 * textual order, so every definition must appear before ATTRIBUTE_DEFINITIONS.
 */
public interface IConnectorIBMSystem {
	
	// Attribute Names
	/** The attribute name of the Connection Protocol. */
	public static final String ATTR_PROTOCOL = "protocol";
	/** The attribute name of the Connection Host. */
	public static final String ATTR_HOST = "host";
	/** The attribute name of the Connection Port. */
	public static final String ATTR_PORT = "port";
	/** The attribute name of the Connection Timeout (seconds). */
	public static final String ATTR_TIMEOUT = "timeout";
	/** The attribute name of the Session UserId. */
	public static final String ATTR_USERID = "UserId";
	/** The attribute name of the Session Password. */
	public static final String ATTR_PASSWORD = "Password";
    /** The attribute name of the IBMSystem Change Script. */
	public static final String ATTR_IBM_SCR_CONFIG_CHGPWD = "IBMScrConfigChgPwd";
	/** The attribute name of the IBMSystem Verify Login Script. */
	public static final String ATTR_IBM_SCR_CONFIG_VERLOGIN = "IBMScrConfigVerLogin";
	/** The attribute name of the PCOMM installation folder. */
	public static final String ATTR_PCOMM_FOLDER = "PCOMMFolder";

	/**
	 * The constant names double as the stored protocol values, so renaming a constant changes the
	 * strings offered in DEF_PROTOCOL's choice list.
	 */
	public static enum protocol {
		TN3270, TN5250;

		/**
		 * Builds a new array of the constant names, sorted alphabetically rather than in
		 * declaration order. Here that gives TN3270 then TN5250.
		 */
		public static String[] getNames() {
			String[] str = new String[values().length];
			protocol[] con = values();
			int i = 0;
			for (protocol obj : con) {
				str[i] = obj.name();
				i++;
			}
			// Sorting is lexicographic by String, so reordering the constants never changes the
			// choice list order.
			Arrays.sort(str);
			return str;
		}
	};

	// Attribute Definitions
	/** The attribute definition of the Connection Protocol. */
	public static final AttributeDefinition DEF_PROTOCOL = new AttributeDefinition(ATTR_PROTOCOL, DataType.STRING, EncryptionFlag.NO, false).setChoiceList(protocol.getNames()).setDefaultValue(protocol.TN5250);
	/** The attribute definition of the Connection Host. */
	public static final AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, DataType.STRING, EncryptionFlag.NO, true);
	/** The attribute definition of the Connection Port. */
	public static final AttributeDefinition DEF_PORT = new AttributeDefinition(ATTR_PORT, DataType.INTEGER, EncryptionFlag.NO, true).setDefaultValue(23);
	/** The attribute definition of the Session UserId. */
	public static final AttributeDefinition DEF_USERID = new AttributeDefinition(ATTR_USERID, DataType.STRING, EncryptionFlag.NO, false);
	/** The attribute definition of the Session Password. */
	public static final AttributeDefinition DEF_PASSWORD = new AttributeDefinition(ATTR_PASSWORD, DataType.STRING, EncryptionFlag.YES, false);
	/** The attribute definition of the IBMSystem Change Password Script. */
	public static final AttributeDefinition DEF_IBM_SCR_CONFIG_CHGPWD = new AttributeDefinition(ATTR_IBM_SCR_CONFIG_CHGPWD, DataType.CLOB, EncryptionFlag.NO, true);
	/** The attribute definition of the IBMSystem Verify Script. */
	public static final AttributeDefinition DEF_IBM_SCR_CONFIG_VERLOGIN = new AttributeDefinition(ATTR_IBM_SCR_CONFIG_VERLOGIN, DataType.CLOB, EncryptionFlag.NO, true);
	/** The attribute definition of the Connection Timeout (seconds). */
	public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(ATTR_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(60);
	/** The attribute definition of the PCOMM installation folder. */
	public static final AttributeDefinition DEF_PCOMM_FOLDER = new AttributeDefinition(ATTR_PCOMM_FOLDER, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("C:\\Program Files (x86)\\IBM\\Personal Communications");

	/** The list of attribute definitions. */
	static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_PROTOCOL,
		DEF_HOST,
		DEF_PORT,
		DEF_USERID,
		DEF_PASSWORD,
		DEF_IBM_SCR_CONFIG_CHGPWD,
		DEF_IBM_SCR_CONFIG_VERLOGIN,
		DEF_TIMEOUT,
		DEF_PCOMM_FOLDER
	};

	/**
	 * Built from ATTRIBUTE_DEFINITIONS during class initialization, so that array must already
	 * hold every definition. An attribute left out of the array is absent from the map as well.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
}
