/*
 * Defines the configurable attributes of a token policy and fills in a default encryption key when
 * a policy object is created. The encryption key is a reference to a KeyInfo object, and its
 * choice list is limited to keys whose purpose is TokenEncryption. The other attributes are
 * integer windows and counters, most with a floor of 0, and boolean flags, each with a default
 * value. The definitions are exposed both as an ordered array and as a map with String keys built
 * from that array. setInitialValue looks up the key with id "TEK1" and stores it as the new
 * object's EncryptionKey.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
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

public class BRTokenPolicy implements ITokenPolicyHandler, IModuleFeature.IHasInitialValuesForNewlyCreatedObject {
	private static Logger logger = Logger.getLogger(BRTokenPolicy.class);
	/**
	 * Unlike the other definitions, this one sets no default value, so new objects get their key
	 * only from setInitialValue.
	 */
	public static final AttributeDefinition DEF_EncryptionKey = new AttributeDefinition("EncryptionKey", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo).setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.TokenEncryption.name()));

	public static final AttributeDefinition DEF_MaxError = new AttributeDefinition("maxError", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(3);
	public static final AttributeDefinition DEF_OtpWindow = new AttributeDefinition("otpWindow", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(600);
	public static final AttributeDefinition DEF_SignatureWindow = new AttributeDefinition("signatureWindow", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(1200);
	public static final AttributeDefinition DEF_SyncWindow = new AttributeDefinition("SyncWindow", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(5);
	/**
	 * gmtDiff has no floor, so negative values are accepted here, unlike the other integer
	 * attributes.
	 */
	public static final AttributeDefinition DEF_GMTDiff = new AttributeDefinition("gmtDiff", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(0);
	public static final AttributeDefinition DEF_TokenExpires = new AttributeDefinition("tokenExpires", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(false);
	/**
	 * The unblock hours and minutes both default to 0, as does every other integer attribute with
	 * a floor here.
	 */
	public static final AttributeDefinition DEF_UnblockAutHours = new AttributeDefinition("unblockAutHours", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(0);
	public static final AttributeDefinition DEF_UnblockAutMinutes = new AttributeDefinition("unblockAutMinutes", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(0).setDefaultValue(0);
	public static final AttributeDefinition DEF_UnblockAutDay = new AttributeDefinition("unblockAutDay", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(false);

	public void initialize(IServerContext ctx, com.galtenex.am.core.IBaseObject baseObj) {

	}

	/**
	 * The map on the next line is built from this array, so a new definition must be added here to
	 * appear in both.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{DEF_EncryptionKey, DEF_MaxError, DEF_OtpWindow, DEF_SignatureWindow,
			DEF_SyncWindow, DEF_GMTDiff, DEF_TokenExpires, DEF_UnblockAutHours, DEF_UnblockAutMinutes, DEF_UnblockAutDay};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * target must be a BaseObject or the cast throws ClassCastException. Only a missing key is
	 * caught: it is logged, and the object is left without an encryption key.
	 */
	public void setInitialValue(IServerContext ctx, Object target) {
		try {
			// The default key is always the one stored under id "TEK1"; no other key is tried if
			// it is absent.
			com.galtenex.am.core.impl.KeyInfo TEK1 = KeyRepository.getInstance().findKeyById("TEK1");
			BaseObject object = (BaseObject) target;
			object.setAttribute(DEF_EncryptionKey.getName(), TEK1);
		} catch (QueryException.ObjectNotFound objectNotFound) {
			logger.error("Failed to set TEK1 as default token encryption key, please select encryption key manually",objectNotFound);
		}
	}
}
