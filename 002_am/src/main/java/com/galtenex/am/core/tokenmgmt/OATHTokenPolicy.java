/*
 * Defines the attributes of an OATH token policy: the importer class, the token encryption key,
 * the resync and verification windows, the bad-login limit, the challenge length and the default
 * HOTP and TOTP HMAC suites. Each definition has a type and, where set, a default, a floor, a
 * ceiling or a list of allowed choices. All the definitions are collected in one array and in a
 * map keyed by name. When a new policy object is created, setInitialValue preselects the key with
 * id TEK1 as the encryption key.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class provides OATH token policy definition.
 */
public class OATHTokenPolicy
implements ITokenPolicyHandler, IModuleFeature.IHasInitialValuesForNewlyCreatedObject
{
	private static final Logger logger = Logger.getLogger(OATHTokenPolicy.class);

	/**
	 * OATHTokenHandler.readTokenSeeds loads this value with Class.forName, so it holds a fully
	 * qualified class name; DefaultOATHTokenImporter is the only choice offered.
	 */
	public static final AttributeDefinition DEF_TokenImporter =
        new AttributeDefinition("TokenImporter", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(DefaultOATHTokenImporter.class.getName())
        .setChoiceList(new String[] {
                DefaultOATHTokenImporter.class.getName()
        });

	/**
	 * Refers to a KeyInfo object rather than a plain value, and the choice list only offers keys
	 * whose Purpose is TokenEncryption.
	 */
	public static final AttributeDefinition DEF_EncryptionKey = new AttributeDefinition("EncryptionKey", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
	  .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
	  .setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.TokenEncryption.name()))
	  ;

    /**
     * Bounded to 5 through 2000 with a default of 300; both resync windows allow far larger values
     * than the normal windows, which are capped at 200.
     */
    public static final AttributeDefinition DEF_ResyncEventWindow =
        new AttributeDefinition("ResyncEventWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(300L)
        .setCeiling(2000)
        .setFloor(5)
        ;

    public static final AttributeDefinition DEF_ResyncTimeWindow =
        new AttributeDefinition("ResyncTimeWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
        .setCeiling(2000)
        .setDefaultValue(200L)
        .setFloor(5)
        ;

	/**
	 * The event, time and signature windows share the same range, 2 to 200, and the same default
	 * of 10.
	 */
	public static final AttributeDefinition DEF_EventWindow =
        new AttributeDefinition("eventWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(10L)
        .setCeiling(200)
        .setFloor(2)
        ;

  /**
   * Neither suite definition sets a default value; the allowed choices are the four HMAC algorithm
   * names listed.
   */
  public static final AttributeDefinition DEF_DEFAULT_HOTP_SUITE =
        new AttributeDefinition("defaultHOTPSuite", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
        .setChoiceList(new String[] {
				"HmacSHA1",
                "HmacSHA256",
                "HmacSHA384",
                "HmacSHA512"
        })
        ;

    public static final AttributeDefinition DEF_TimeWindow =
        new AttributeDefinition("timeWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(10L)
        .setCeiling(200)
        .setFloor(2)
        ;

    public static final AttributeDefinition DEF_DEFAULT_TOTP_SUITE =
        new AttributeDefinition("defaultTOTPSuite", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
        .setChoiceList(new String[] {
        		"HmacSHA1",
                "HmacSHA256",
                "HmacSHA384",
                "HmacSHA512"
        })
        ;

    public static final AttributeDefinition DEF_SignatureWindow =
        new AttributeDefinition("signatureWindow", AttributeTO.DataType.LONG, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(10L)
        .setCeiling(200)
        .setFloor(2)
        ;

    /**
     * A floor of 0 is allowed; the default is 3 and the ceiling is 100.
     */
    public static final AttributeDefinition DEF_MaxBadLoginCount =
        new AttributeDefinition("MaxBadLoginCount", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
        .setDefaultValue(3)
        .setCeiling(100)
        .setFloor(0)
        ;

    /**
     * Unlike the other numeric attributes, this one has a default of 6 but no floor or ceiling.
     */
    public static final AttributeDefinition DEF_ChallengeFormatLength = new AttributeDefinition("challengeFormatLength", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
    .setDefaultValue(6)
    ;

  /**
   * Only the definitions listed here end up in ATTRIBUTE_DEFINITIONS_MAP, so any new definition
   * must also be added to this array.
   */
  public static final IAttributeDefinition [] ATTRIBUTE_DEFINITIONS = {
          DEF_EncryptionKey,
          DEF_TokenImporter,
     DEF_ResyncEventWindow,DEF_ResyncTimeWindow,
     DEF_EventWindow,DEF_TimeWindow,
     DEF_SignatureWindow,
     DEF_MaxBadLoginCount,
     DEF_ChallengeFormatLength,
     DEF_DEFAULT_HOTP_SUITE, DEF_DEFAULT_TOTP_SUITE,
  };

  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
        .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
	}

	/**
	 * Looks up TEK1 in the key repository and stores that key object as the EncryptionKey
	 * attribute; target must be a BaseObject. If no key has the id TEK1, the error is logged, the
	 * exception does not propagate and the attribute stays unset for manual selection.
	 */
	@Override
	public void setInitialValue(IServerContext cx, Object target)
	{

	    // select one special TEK key as default
	    try
	    {
	        final com.galtenex.am.core.impl.KeyInfo TEK1 = KeyRepository
	                .getInstance().findKeyById("TEK1");
	        final BaseObject object = (BaseObject) target;
	        object
	                .setAttribute(DEF_EncryptionKey.getName(), TEK1);
	    }
	    catch (QueryException.ObjectNotFound e)
	    {
	        logger.error("Failed to set TEK1 as default token encryption key, please select encryption key manually",
	                e);
	    }
	}

}
