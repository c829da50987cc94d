/*
 * Editable lookup module with setters for its user store and lookup method, the two values
 * ILookupModule reads back.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LookupMethod;

public interface IEditableLookupModule extends IEditableBaseObject, ILookupModule {

	public void setUserStore(IUserStore userStore);

	public void setLookupMethod(LookupMethod lookupMethod);

}
