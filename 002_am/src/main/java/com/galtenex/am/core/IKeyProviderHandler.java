package com.galtenex.am.core;

/**
 * Key provider handler that also performs encryption through IEncrypt.
 */
public interface IKeyProviderHandler extends IModuleHandler, IModuleFeature.IEncrypt {
    public IKeyProvider getKeyProvider();
    public String[] getSupportedKeyInfoTemplateIds();
    public String[] getSupportedKeySetHandlers();

    /**
     * Releases the resources held by this handler.
     */
    public void stop();
}
