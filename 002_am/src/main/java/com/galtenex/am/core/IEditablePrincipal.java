package com.galtenex.am.core;

import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOResource;

import java.util.Set;

/**
 * Principal whose ESSO entitlements can be added, removed or changed.
 */
public interface IEditablePrincipal extends IPrincipal {

	/** Principal must be editable */
	public void addESSOEntitlement(ESSOResourceEntitlement essoResource);

	/** @return if the entitlement was removed */
	public boolean removeESSOEntitlement(IESSOResource resource);

	/** @return if the entitlement was changed */
	public boolean changeESSOEntitlement(ESSOResourceEntitlement resource);

	/**
	 * Replace the whole userDisableESSOAppId set with the provided entry
	 */
	public void setUserDisabledESSOAppIds(Set<String> disabledAppIds);

}
