/*
 * Declares mutators for a cryptographic key record: its key and provider ids, type, purpose,
 * algorithm, mode and padding. It also covers four encoded byte slots with their encoding format,
 * JCE provider, random algorithm, length, salting, check value and wrapping key.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.KeyInfo;

public interface IEditableKeyInfo extends IEditableBaseObject, IKeyInfo {

	public void setKeyId(String keyId);

	public void setKeyProviderId(String keyProviderId);

	public void setKeyType(KeyInfo.KeyType keyType);

	public void setPurpose(KeyInfo.Purpose mode);

	public void setAlgorithm(KeyInfo.Algorithm algorithm);

	public void setMode(KeyInfo.Mode mode);

	public void setPadding(KeyInfo.Padding padding);

	public void setEncoded(byte[] bytes);

	public void setEncoded2(byte[] bytes);

	public void setEncoded3(byte[] bytes);

	public void setEncoded4(byte[] bytes);

	public void setEncodingFormat(KeyInfo.EncodingFormat encodingFormat);

	public void setJceProvider(String jceProvider);

	public void setSecureRandomAlgorithm(String secureRandomAlgorithm);

	public void setKeyLength(int bitLength);

	public void setSaltingScheme(KeyInfo.SaltingScheme scheme);

	public void setKeyCheckValue(String keyCheckValue);

	public void setEncoderWrapperKey(IKeyInfo encoderWrapperKey);

	/**
	 * The parameter is a plain Object, so this interface does not fix the JCE key type.
	 */
	public void associateJceKey(Object jceKey);
}
