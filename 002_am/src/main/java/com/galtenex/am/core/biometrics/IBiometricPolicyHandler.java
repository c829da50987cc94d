/*
 * Marks a module handler for biometric policies that also publishes attribute definitions.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;

public interface IBiometricPolicyHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions {
	
}
