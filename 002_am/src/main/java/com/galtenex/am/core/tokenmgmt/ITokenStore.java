/*
 * Token store type whose shared default instance, named "DomainStore", is SYSTEM_STORE.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasHandlerClass;

public interface ITokenStore extends IBaseObject, IHasHandlerClass
{
    public static ITokenStore SYSTEM_STORE = new TokenStore("DomainStore");
}
