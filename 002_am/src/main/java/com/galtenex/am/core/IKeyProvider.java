/*
 * A key provider object with a handler class. It also holds the default provider id that the
 * KeyProviderId definitions use.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.KeyProviderTO;

public interface IKeyProvider extends IBaseObject, IHasHandlerClass {

    public static final String DEFAULT_KEY_PROVIDER_ID = "SystemKeyProvider";

    public KeyProviderTO toKeyProviderTO();
}
