/*
 * Combines the read-only vendor view with the editable base-object interface.
 */
package com.galtenex.am.core.biometrics;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableBiometricVendor extends IBiometricVendor, IEditableBaseObject {
}
