/*
 * Holds what the manager needs for one plugin: the plugin instance, its source jar and shadow
 * copy, and settings read from an `<id>.properties` file in the plugin directory. The constructor
 * reads that file once if it exists, and `reloadProperties` can read it again later to refresh
 * load order, the enabled flag, the `runOn` target, `autoDelete` and `reloadOnPropertyChange`. The
 * manager sets the loaded flag and the last load attempt time from outside. Contexts sort by load
 * order and then by class name, and that order decides the sequence in which plugins are loaded.
 */
package com.galtenex.am.server;

import com.galtenex.am.util.MapUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PluginContext implements IPluginContext, Comparable<PluginContext> {
	
	private static final Logger log = LogManager.getLogger(PluginContext.class);
	/**
	 * Load order used when the properties file has no `loadOnStartup` value or cannot be read.
	 */
	private static final int DEFAULT_LOAD_ORDER = 10;
	
	private final IServerContext serverContext;
	private final String pluginClassName;
	private final String pluginId;
	private final IPlugin instance;
	private final File pluginFile;
	private final File shadowFile;
	private final File rawPropertiesFile;
	/**
	 * Stays zero until a properties read completes. The manager compares it with the last load
	 * attempt to decide whether to log the disabled message again.
	 */
	private long rawPropertiesFileLastModified = 0;
	/**
	 * Stays null when there is no instance or no properties file, so `getProperties` may return
	 * null.
	 */
	private Map<String, String> pluginProperties = null;
	private boolean loaded = false;
	private long lastLoadAttempt = 0;
	private int loadOrder = DEFAULT_LOAD_ORDER;
	private boolean enabled = true;
	private String runOn;
	private boolean autoDelete = false;
	private boolean reloadOnPropertyChange = false;
	
	/**
	 * A null instance makes a placeholder context with no id, no properties file and default
	 * settings. The manager uses such entries to remember jars that yielded no plugin.
	 */
	PluginContext(IServerContext sc, File pluginFile, File shadowFile, IPlugin instance, String pluginClassName) {
		this.serverContext = sc;
		this.pluginFile = pluginFile;
		this.shadowFile = shadowFile;
		this.instance = instance;
		this.pluginClassName = pluginClassName;
		if (instance == null) {
			this.pluginId = null;
			this.rawPropertiesFile = null;
		} else {
			this.pluginId = instance.getId();
			// For id "foo" the file is `<pluginDir>/foo.properties`.
			this.rawPropertiesFile = new File(getPluginDir(), this.pluginId + ".properties");
			if ( ! this.rawPropertiesFile.isFile()) {
				log.info("Plugin properties not found, propertiesFile=" + this.rawPropertiesFile);
			} else {
				this.reloadProperties();
			}
		} 
	}
	
	void reloadProperties() {
		InputStream in = null;
		try {
			// Cleared first, so a failed read leaves the timestamp at zero rather than keeping the
			// value from an earlier successful read.
			this.rawPropertiesFileLastModified = 0;
			in = this.rawPropertiesFile.toURL().openStream();
			Properties rawProperties = new Properties();
			rawProperties.load(in);
			// For id "foo" the prefix is "plugin.foo.". The settings below are then looked up by
			// short keys such as `enabled` and `runOn`.
			String prefix = "plugin." + this.pluginId + '.';
			log.debug("Loading plugin properties, propertiesFile=" + this.rawPropertiesFile + ", prefix to truncate=" + prefix);
			pluginProperties = MapUtil.wrapMap(MapUtil.toMap(rawProperties, null), prefix, true, true);
			// Each setting falls back to a default when absent: load order 10, reload off,
			// enabled, `runOn` "*", `autoDelete` off.
			this.loadOrder = MapUtil.getPropertyAsInt(pluginProperties, "loadOnStartup", DEFAULT_LOAD_ORDER);
			this.reloadOnPropertyChange = MapUtil.getPropertyAsBoolean(pluginProperties, "reloadOnPropertyChange", false);
			this.enabled = MapUtil.getPropertyAsBoolean(pluginProperties, "enabled", true);
			this.runOn = MapUtil.getProperty(pluginProperties, "runOn", "*");
			this.autoDelete = MapUtil.getPropertyAsBoolean(pluginProperties, "autoDelete", false);
			// Recorded only after every setting has been read without error.
			this.rawPropertiesFileLastModified = this.rawPropertiesFile.lastModified();
		} catch (Exception e) {
			log.error("Error while loading server plugin properties, spId=" + this.pluginId + ", propertiesPath=" + this.rawPropertiesFile.getName(), e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ex) {
					log.info("Error while closing properties input stream", ex);
				}
		}
	}

	public IServerContext getServerContext() {
		return serverContext;
	}

	public IPlugin getPluginInstance() {
		return instance;
	}
	
	public String getPluginClassName() {
		return this.pluginClassName;
	}

	public String getPluginDir() {
		return this.getServerContext().getPluginDir();
	}
	
	public Map<String, String> getProperties() {
		return this.pluginProperties;
	}
	
	/**
	 * For taskId "sync" this yields "task.sync.".
	 */
	public String getPropertiesPrefixForTask(String taskId) {
		return "task." + taskId + '.';
	}
	
	public long getRawPropertiesFileLastModified() {
		return this.rawPropertiesFileLastModified;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public String getRunOn() {
		return this.runOn;
	}
	
	/**
	 * The server context decides whether the `runOn` value matches this server.
	 */
	public boolean canRunOnThisServer() {
		return this.serverContext.canRunOnThisServer(this.runOn);
	}
	
	public boolean isAutoDelete() {
		return this.autoDelete;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public long getLastLoadAttempt() {
		return lastLoadAttempt;
	}

	public void setLastLoadAttempt(long lastLoadAttempt) {
		this.lastLoadAttempt = lastLoadAttempt;
	}

	File getPluginFile() {
		return pluginFile;
	}

	File getShadowFile() {
		return shadowFile;
	}
	
	public int getLoadOrder() {
		return this.loadOrder;
	}
	
	/**
	 * Sorts by load order, lowest first. Example: orders 5 and 10 give -5, so the first context
	 * loads earlier. At equal order, named classes sort by name, and a context without a class
	 * name sorts after the other.
	 */
	public int compareTo(PluginContext that) {
		int result = this.loadOrder - that.loadOrder;
		if (result == 0) {
			if (this.pluginClassName == null) result = 1;
			else if (that.pluginClassName == null) result = -1;
			else result = this.pluginClassName.compareTo(that.pluginClassName);
		}
		return result;
	}

	boolean isReloadOnPropertyChange() {
		return reloadOnPropertyChange;
	}

	
}
