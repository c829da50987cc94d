/*
 * Policy subtype whose only addition is reporting the BiometricPolicy object class, the class a
 * vendor's BiometricPolicy attribute may point to.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.EnumConstant;

public class BiometricPolicy extends Policy implements IBiometricPolicy {
	private static final long serialVersionUID = 1L;

	public BiometricPolicy() {
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.BiometricPolicy;
	}
}
