package com.galtenex.am.dto.bean;

/**
 * KeyProviderTO contains KeyProvider and Purpose
 */
public class KeyProviderTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Make a new KeyProviderTO
	 */
	public KeyProviderTO() {
	}

	/**
	 * Make a new KeyProviderTO
	 * @param b BaseObjectTO
	 */
	public KeyProviderTO(BaseObjectTO b) {
		super(b);
	}

	/**
	 * Set ActiveKeyId
	 * @param purpose Purpose 
	 * @param KeyId Key Id
	 */
	public void setActiveKey(KeyInfo.Purpose purpose, String KeyId) {
		// The attribute name depends on the purpose; see ATTR_NAME_ActiveKeyIdFor.
		setAttributeValue(ATTR_NAME_ActiveKeyIdFor(purpose), KeyId);
	}
	
	/**
	 * ATTR_NAME_ActiveKeyIdFor 
	 * @param purpose Purpose
	 * @return ActiveKeyIdFor 
	 */
	public static final String ATTR_NAME_ActiveKeyIdFor(KeyInfo.Purpose purpose) {
		if (purpose.equals(KeyInfo.Purpose.AttributeEncryption)) {
			return "ActiveKeyForAttributeEncryption";
		}
		if (purpose.equals(KeyInfo.Purpose.SessionEncryption)) {
			return "ActiveKeyForSessionEncryption";
		}
		return purpose.name();
	}

}
