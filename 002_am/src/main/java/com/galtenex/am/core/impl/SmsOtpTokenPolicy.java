package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.pwdbasic.BasicPasswordAlgorithm;
import com.galtenex.am.core.tokenmgmt.ITokenPolicyHandler;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Token policy handler for SMS one-time passwords: the attribute definitions of an SMS OTP token
 * policy and typed access to its settings. The settings are read from the cached policy on each
 * call, so changes to the policy take effect at once.
 */
public class SmsOtpTokenPolicy implements ITokenPolicyHandler {

	private static final Logger logger = Logger.getLogger(SmsOtpTokenPolicy.class);

	/**
	 * The character sets SmsOtpTokenHandler can generate from.
	 */
	private static final String[] CHAR_SETS = { "Numeric", "LowercaseAlphabetic", "UppercaseAlphabetic",
			"MixedcaseAlphabetic", "UppercaseAlphanumeric", "MixedcaseAlphanumeric", "LowercaseAlphanumeric" };

	public static final AttributeDefinition DEF_OTPLength = new AttributeDefinition("SMSOTPLength",
			DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(8).setFloor(1);

	public static final AttributeDefinition DEF_OTPCharSet = new AttributeDefinition("SMSOTPCharSet",
			DataType.STRING, EncryptionFlag.NO, false).setChoiceList(CHAR_SETS).setDefaultValue("Numeric");

	/**
	 * A PAC is issued with each new token when the length is above zero.
	 */
	public static final AttributeDefinition DEF_PACLength = new AttributeDefinition("SMSPAClength",
			DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(4).setFloor(0);

	public static final AttributeDefinition DEF_PACCharSet = new AttributeDefinition("SMSPACCharSet",
			DataType.STRING, EncryptionFlag.NO, false).setChoiceList(CHAR_SETS).setDefaultValue("Numeric");

	/**
	 * Seconds an OTP stays valid after it is generated.
	 */
	public static final AttributeDefinition DEF_ExpirySecond = new AttributeDefinition("SMSExpirySecond",
			DataType.LONG, EncryptionFlag.NO, false).setDefaultValue(15L * 60);

	/**
	 * When true, an OTP stays valid until the end of the day its expiry falls on.
	 */
	public static final AttributeDefinition DEF_ExtendExpiryToEndOfDay = new AttributeDefinition(
			"SMSExtendExpiryToEndOfDay", DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);

	/**
	 * When true, the generated OTP is returned to the client.
	 */
	public static final AttributeDefinition DEF_ReturnOTP = new AttributeDefinition("SMSReturnOTP",
			DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);

	/**
	 * Failed verifications that lock the token; 0 never locks.
	 */
	public static final AttributeDefinition DEF_MaximumBadLoginCount = new AttributeDefinition(
			"SMSMaximumBadLoginCount", DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(3).setFloor(0);

	/**
	 * When false, an OTP verifies once only.
	 */
	public static final AttributeDefinition DEF_OTPReusable = new AttributeDefinition("SMSOTPReusable",
			DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);

	/**
	 * The scheme the OTP is hashed with for storage.
	 */
	public static final AttributeDefinition DEF_HashScheme = new AttributeDefinition("SMSHashScheme",
			DataType.STRING, EncryptionFlag.NO, false).setChoiceList(BasicPasswordAlgorithm.Scheme.getAllValues())
			.setDefaultValue(BasicPasswordAlgorithm.Scheme.SSHA256U.getEnumValue());

	/**
	 * A new definition must also be listed here, or ATTRIBUTE_DEFINITIONS_MAP will not include it.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_OTPLength, DEF_OTPCharSet,
			DEF_PACLength, DEF_PACCharSet, DEF_ExpirySecond, DEF_ExtendExpiryToEndOfDay, DEF_ReturnOTP,
			DEF_MaximumBadLoginCount, DEF_OTPReusable, DEF_HashScheme };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	private String policyId;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// Only the ID is kept; every getter fetches the policy again through getPolicy.
		this.policyId = baseObj.getId();
		logger.debug("SmsOtpTokenPolicy " + policyId + " initialized");
	}

	private IPolicy getPolicy() {
		// Each getter does its own lookup, so two getters called in one operation can see
		// different versions if the policy changes between them.
		IPolicy policy = PolicyRepository.getInstance().getCachedPolicy(policyId, EnumConstant.ObjectClass.TokenPolicy);
		if (policy == null) {
			// Thrown unchecked when no cached policy has this ID.
			throw new IllegalStateException("Token policy not found, id=" + policyId);
		}
		return policy;
	}

	public int getOTPLength() {
		return getPolicy().getAttributeIntegerValueWithDefault(DEF_OTPLength.getName());
	}

	public String getOTPCharSet() {
		return getPolicy().getAttributeStringValueWithDefault(DEF_OTPCharSet.getName());
	}

	public int getPACLength() {
		return getPolicy().getAttributeIntegerValueWithDefault(DEF_PACLength.getName());
	}

	public String getPACCharSet() {
		return getPolicy().getAttributeStringValueWithDefault(DEF_PACCharSet.getName());
	}

	public boolean isPACEnabled() {
		// A PAC length of 0 means no PAC is issued.
		return getPACLength() > 0;
	}

	public long getExpiryInSeconds() {
		return getPolicy().getAttributeLongValueWithDefault(DEF_ExpirySecond.getName());
	}

	public boolean returnOTPInResponse() {
		return getPolicy().getAttributeBooleanValueWithDefault(DEF_ReturnOTP.getName());
	}

	public boolean isOTPReusable() {
		return getPolicy().getAttributeBooleanValueWithDefault(DEF_OTPReusable.getName());
	}

	/**
	 * The name of a BasicPasswordAlgorithm.Scheme.
	 */
	public String getHashScheme() {
		// Defaults to SSHA256U.
		return getPolicy().getAttributeStringValueWithDefault(DEF_HashScheme.getName());
	}
}
