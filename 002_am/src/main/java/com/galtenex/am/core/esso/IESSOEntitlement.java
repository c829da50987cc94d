/*
 * Declares a link between an entitled resource and principal, plus a password-sharing resource and
 * principal, convertible to and comparable with a transfer object.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.dto.bean.ESSOResourceEntitlementTO;

public interface IESSOEntitlement
{
	public IESSOResource getEntitledResource();
	public IPrincipal getEntitledPrincipal();
	public IESSOResource getPasswordSharingResource();
	public IPrincipal getPasswordSharingPrincipal();
	public ESSOResourceEntitlementTO  toResourceEntitlementTO();
	public boolean equalsTO(ESSOResourceEntitlementTO entitlements);
}
