package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

/**
 * Describes the NAF Service provider object and the attributes it defines.
 */
public class NAFServiceProvider extends BaseObject implements IModuleFeature.IHasAttributeDefinitions {
    private static final long serialVersionUID = 1L;

	/**
	 * The path of the JSSE Keystore file that must be provided.
	 */
	public static final IAttributeDefinition DEF_SSLClientKeyStorePath = new AttributeDefinition(
			"SSLClientKeyStorePath", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
			true);

	/**
	 * Password to the JSSE Keystore file that must be provided.
	 */
	public static final IAttributeDefinition DEF_SSLClientKeyStorePassword = new AttributeDefinition(
			"SSLClientKeyStorePassword", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES,
			true);

	/**
	 * The Alias for the private key in JSSE Keystore.
	 */
	public static final IAttributeDefinition DEF_KeyStoreAlias = new AttributeDefinition(
			"KeyStoreAlias", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
			true);

	/**
	 * Length Of Validity Window Of OTP.
	 */
	public static final IAttributeDefinition DEF_LengthOfValidityWindowOfOTP = new AttributeDefinition(
			"LengthOfValidityWindowOfOTP", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
			false).setDefaultValue(100);

	/**
	 * True if the NAF validates the enduser subject during the prelink process.
	 */
	public static final IAttributeDefinition DEF_PrelinkEndUserValidityChecking = new AttributeDefinition(
			"PrelinkEndUserValidityChecking", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO,
			false).setDefaultValue(true);

	/**
	 * The array order is the order in which the definitions are reported by
	 * getAttributeDefinitions; it differs from the field order, with the validity window listed
	 * before the key store alias.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
	    DEF_SSLClientKeyStorePath,
	    DEF_SSLClientKeyStorePassword,
	    DEF_LengthOfValidityWindowOfOTP,
	    DEF_KeyStoreAlias,
	    DEF_PrelinkEndUserValidityChecking
	};	

    /**
     * Built once from ATTRIBUTE_DEFINITIONS during class initialization, so it must stay declared
     * after the array; a definition added only to the array still appears here, one left out of
     * the array appears nowhere.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
            .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Returns the shared static map, so every instance reports the same definitions.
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
	 * Ties this object to its object class, which is how the attribute set above is selected for
	 * it.
	 */
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.NAFServiceProvider;
	}
}
