/*
 * Read-only, serializable view pairing one application resource with a collection of ESSO
 * entitlements.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.IsSerializable;

import java.util.Collection;

public interface IApplicationEntitlement extends IReadOnly, IsSerializable{
  public IESSOResource getApplication();
  public Collection<IESSOEntitlement> getESSOEntitlements();
}
