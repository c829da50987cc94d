/*
 * Declares the attributes of a SecurID token policy and creates its per-policy storage key.
 * ATTRIBUTE_DEFINITIONS lists the three definitions, and ATTRIBUTE_DEFINITIONS_MAP indexes them by
 * name. setInitialValue fills StorageDeriveKey1 with 16 secure random bytes, then reads them back
 * to check the length. RSATokenHandler reads all three attributes when importing, verifying and
 * restoring tokens.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature.IHasInitialValuesForNewlyCreatedObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hold the attribute definition for RSA Token policy
 */

public class RSATokenPolicy implements ITokenPolicyHandler, IHasInitialValuesForNewlyCreatedObject {
	
	/**
	 * Binary attribute with EncryptionFlag YES; RSATokenHandler rejects any value that is not
	 * exactly 16 bytes.
	 */
	public static final AttributeDefinition DEF_StorageDeriveKey1 = 
		new AttributeDefinition("StorageDeriveKey1", DataType.BINARY, EncryptionFlag.YES, false);

	/**
	 * RSATokenHandler passes the stored text to ObjectStatus.valueOf, so it must be one of these
	 * enum names; it defaults to Activated.
	 */
	static final AttributeDefinition DEF_InitialTokenStatus =
        new AttributeDefinition("InitialTokenStatus", DataType.STRING,	EncryptionFlag.NO, false)
        .setDefaultValue(ObjectStatus.Activated.name())
        .setChoiceList(new Enum[]{
        		ObjectStatus.Activated, 
        		ObjectStatus.In_Transit, 
        		ObjectStatus.Frozen, 
        		ObjectStatus.Suspended});
	
	/**
	 * Defaults to false and is read by RSATokenHandler.verifyOTP for each passcode check.
	 */
	static final AttributeDefinition DEF_pinEnabled =
		new AttributeDefinition("PinEnabled", DataType.BOOLEAN,	EncryptionFlag.NO, false)
		.setDefaultValue(Boolean.FALSE);
	
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = 
		new IAttributeDefinition[] { DEF_InitialTokenStatus, DEF_StorageDeriveKey1, DEF_pinEnabled };
	
	/**
	 * Built from the array during class initialization, which works because the array is declared
	 * earlier in the class.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = 
		AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		logger.debug("RSATokenPolicy " + baseObj.getId() + " initialized");
	}

	private static final Logger logger = Logger.getLogger(RSATokenPolicy.class);
	/**
	 * Generate a new 16 bytes key for the given token policy
	 */
	@Override
	public void setInitialValue(IServerContext cx, Object info) {
		BaseObject tokenPolicy = (BaseObject) info;
		logger.info("Initialize random 16 byte key for rsa token policy " );
		// The 16-byte length matches the length that RSATokenHandler checks.
		byte[] encryptionKeyInBytes = CryptoUtil.getSecureRandomBytes(16);
		tokenPolicy.setAttribute(DEF_StorageDeriveKey1.getName(), encryptionKeyInBytes,
				DataType.BINARY);
		// Reads the stored value back, so a value that is not kept as 16 bytes fails at policy
		// creation instead of at first use.
		byte[] encrytionKey = tokenPolicy.getAttributeBinaryValue(DEF_StorageDeriveKey1.getName());
		if(encrytionKey != null && encrytionKey.length == 16) {
			return;
		} else {
			throw new JavaRuntimeException("Encryption key must be 16 bytes");
		}
	}

}
