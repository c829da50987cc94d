/*
 * Declares the NAF token policy attributes: four window settings of type LONG, each defaulting to
 * 100 and bounded from 0 to 900, plus a bad-login count of type INTEGER. The definitions are
 * gathered into an array and a map built from that array. The initialize and initial-value hooks
 * do nothing.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Describes the properties of TokenPolicy related to the NAF. Such properties
 * are related to the tuning of validation windows.
 */
public class NAFTokenPolicy implements ITokenPolicyHandler ,
        IModuleFeature.IHasInitialValuesForNewlyCreatedObject {
    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(NAFTokenPolicy.class);

    /**
     * The resync windows use capitalized names, while timeWindow and signatureWindow below start
     * in lowercase, so each name string must be used with exactly this spelling.
     */
    public static final AttributeDefinition DEF_ResyncTimeWindow = new AttributeDefinition(
            "ResyncTimeWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO,
            false).setDefaultValue(100L).setFloor(0).setCeiling(900);

    public static final AttributeDefinition DEF_ResyncSignatureWindow = new AttributeDefinition(
            "ResyncSignatureWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO,
            false).setDefaultValue(100L).setFloor(0).setCeiling(900);

    public static final AttributeDefinition DEF_TimeWindow = new AttributeDefinition(
            "timeWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
            .setDefaultValue(100L).setFloor(0).setCeiling(900);

    public static final AttributeDefinition DEF_SignatureWindow = new AttributeDefinition(
            "signatureWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO,
            false).setDefaultValue(100L).setFloor(0).setCeiling(900);

    /**
     * Defaults to 0 with a floor of 0 and no ceiling, unlike the window settings.
     */
    public static final AttributeDefinition DEF_MaxBadLoginCount = new AttributeDefinition(
            "MaxBadLoginCount", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
            .setDefaultValue(0).setFloor(0);

    /**
     * Only definitions listed here reach the map below, so a new attribute must be added to this
     * array.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            DEF_TimeWindow, DEF_SignatureWindow, DEF_ResyncTimeWindow,
            DEF_ResyncSignatureWindow, DEF_MaxBadLoginCount };

    /**
     * Built once when the class loads, from the array above.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
            .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Empty, so initialization sets no values for this policy.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
    }

    /**
     * Empty, so newly created objects get no initial values from this class.
     */
    @Override
    public void setInitialValue(IServerContext cx, Object target) {
    }

}
