/*
 * Editable base object for a biometric vendor. It reuses the attribute definitions declared on
 * IBiometricVendor and resolves its linked biometric policy through the shared policy cache
 * instead of loading it directly.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Map;

public class BiometricVendor extends BaseObject implements IEditableBiometricVendor {
	private static final long serialVersionUID = 1L;

	public BiometricVendor() {
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.BiometricVendor;
	}

	@Override
	public Map<String,IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public IBiometricPolicy getCachedBiometricPolicy() {
		IBiometricPolicy result = null;
		// Returns null when no policy UUID is set. Otherwise the object the cache returns for that
		// UUID is cast, so it must implement IBiometricPolicy.
		String uuidWebAuthnPolicy = this.getAttributeBaseObjectValueUUID(IBiometricVendor.ATTR_BiometricPolicy);
		if( uuidWebAuthnPolicy!=null ) {
			PolicyRepository cache = PolicyRepository.getInstance();
			result = (IBiometricPolicy) cache.getCachedPolicyByUUID(uuidWebAuthnPolicy);
		}
		return result;
	}
}
