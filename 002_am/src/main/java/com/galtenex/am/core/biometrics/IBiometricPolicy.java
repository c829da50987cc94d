package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;

/**
 * A Biometric Policy that can be referenced by a Biometric Vendor.
 *  
 */
public interface IBiometricPolicy extends IPolicy, IEditableBaseObject, IsSerializable {
}
