/*
 * Describes the attribute schema of a token policy for a hardware security module and reads three
 * of its values. Its twelve definitions set names, data types, encryption flags and defaults, and
 * for most integer counters and windows a floor of 0. The definition getters return the array and
 * a name map built from it. initialize stores the policy object that the three getters read, so it
 * must be called before them.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Safenet HSM token policy.
 *
 */
public class TokenPolicyHandler_SafenetHsm
			implements ITokenPolicyHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IHasInitialValuesForNewlyCreatedObject
{
	private static Logger logger = Logger.getLogger( TokenPolicyHandler_SafenetHsm.class); 

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
		this.policy = (ITokenPolicy)baseObj;
	}
	
	private ITokenPolicy policy;
	
	/**
	 * Returns the static map that every instance shares.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return ATTRIBUTE_DEFINITIONS;
	}
	
	@Override
	public void setInitialValue( IServerContext cx, Object target )
	{

		try
		{
			BaseObject bo = 	(BaseObject)target;
		}
		catch (Exception e)
		{
			logger.error("Failed to set TokenPolicyHandler_SafenetHsm initial parameters, reason: " + e.getMessage() , e);
		}
		
	}
	
	/**
	 * Reads by the definition's name, so renaming the definition changes which stored attribute is
	 * read; the definition sets 0 as the default slot.
	 */
	public int getHsmSlotId()
	{
		return policy.getAttributeIntegerValueWithDefault( DEF_HSM_SLOT_ID.getName());
	}
	
	public String getHsmStorageKeyName()
	{
		return policy.getAttributeStringValueWithDefault( DEF_HSM_STORAGE_KEY_NAME.getName() );
	}
	
	/**
	 * The pass attribute is the only definition in this class flagged for encryption.
	 */
	public String getHsmStorageKeyPass()
	{
		return policy.getAttributeStringValueWithDefault( DEF_HSM_STORAGE_KEY_PASS.getName() );
	}
	
	
	public static final IAttributeDefinition DEF_HSM_SLOT_ID 	= new AttributeDefinition(
			"slotId", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue(0);
	
	public static final IAttributeDefinition DEF_HSM_STORAGE_KEY_NAME 	= new AttributeDefinition(
			"storageKeyName", 
			AttributeTO.DataType.STRING, 
			AttributeTO.EncryptionFlag.NO, 
			true).setDefaultValue("brtswkey");
	
	public static final IAttributeDefinition DEF_HSM_STORAGE_KEY_PASS 	= new AttributeDefinition(
			"storageKeyPass", 
			AttributeTO.DataType.STRING, 
			AttributeTO.EncryptionFlag.YES, 
			true).setDefaultValue("1111");
	
	/**
	 * These definitions are typed as AttributeDefinition rather than the interface; setFloor(0)
	 * gives each counter and window a minimum of 0, and the chained call then sets the default.
	 */
	public static final AttributeDefinition DEF_MaxError = new AttributeDefinition(
			"maxError", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setFloor(0).setDefaultValue(3);

	public static final AttributeDefinition DEF_OtpWindow = new AttributeDefinition(
			"otpWindow", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setFloor(0).setDefaultValue(600);

	public static final AttributeDefinition DEF_SignatureWindow = new AttributeDefinition(
			"signatureWindow", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setFloor(0).setDefaultValue(1200);
	
	public static final AttributeDefinition DEF_SyncWindow = new AttributeDefinition(
			"SyncWindow", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setFloor(0).setDefaultValue(5);

	/**
	 * Unlike the other integer definitions here, gmtDiff has no floor set.
	 */
	public static final AttributeDefinition DEF_GMTDiff = new AttributeDefinition(
			"gmtDiff", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setDefaultValue(0);
	
	public static final AttributeDefinition DEF_TokenExpires = new AttributeDefinition(
			"tokenExpires", 
			AttributeTO.DataType.BOOLEAN, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setDefaultValue(false);
	
	public static final AttributeDefinition DEF_UnblockAutHours = new AttributeDefinition(
			"unblockAutHours", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setFloor(0).setDefaultValue(0);
	
	public static final AttributeDefinition DEF_UnblockAutMinutes = new AttributeDefinition(
			"unblockAutMinutes", 
			AttributeTO.DataType.INTEGER, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setFloor(0).setDefaultValue(0);

	public static final AttributeDefinition DEF_UnblockAutDay = new AttributeDefinition(
			"unblockAutDay", 
			AttributeTO.DataType.BOOLEAN, 
			AttributeTO.EncryptionFlag.NO, 
  			true).setDefaultValue(false);

	
	/**
	 * getAttributeDefinitions returns the definitions in this order.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_HSM_SLOT_ID,
		DEF_HSM_STORAGE_KEY_NAME,
		DEF_HSM_STORAGE_KEY_PASS,
		DEF_MaxError,
		DEF_OtpWindow,
		DEF_SignatureWindow,
		DEF_SyncWindow,
		DEF_GMTDiff,
		DEF_TokenExpires,
		DEF_UnblockAutHours,
		DEF_UnblockAutMinutes,
		DEF_UnblockAutDay
	};

	/**
	 * Built from ATTRIBUTE_DEFINITIONS, which must stay declared above this line because static
	 * fields initialize in textual order.
	 */
	final static public Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
}
