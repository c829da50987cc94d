package com.galtenex.am.server;

/**
 * Plugin Interface.
 * 
 */
public interface IPlugin {

    /**
     * Get plugin identifier.
     * 
     * @return the plugin identifier
     */
    String getId();

    /**
     * Get plugin version.
     * 
     * @return the plugin version
     */
    String getVersion();

    /**
     * Load plugin into server/getServerContext().
     * 
     * @param pluginContext IPluginContext
     */
    void load(IPluginContext pluginContext);

    /**
     * Unload plugin from server/getServerContext().
     * 
     * @param pluginContext IPluginContext
     */
    void unload(IPluginContext pluginContext);

}
