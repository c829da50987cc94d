/*
 * Finds plugin jars in the server's plugin directory, creates plugin instances from them, and
 * drives their loading and unloading. `scanPluginDir` copies each new or changed jar to a shadow
 * file under the work directory and gives each jar its own class loader. It records a
 * `PluginContext` per plugin, or a placeholder for a jar without one, in a map sorted by load
 * order. `loadPlugins` then loads the contexts in that order and registers plugin services for
 * `executePluginService`. As a scheduled task, `taskRun` unloads plugins from changed jars,
 * rescans the directory and loads whatever is new, while `stop` unloads in reverse order.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class PluginManager implements IScheduledTask {
	
	static Logger logger = Logger.getLogger(PluginManager.class);
	
	private final IServerContext serverContext;
	/**
	 * Maps each context to its jar file name. Sorting by load order makes iteration follow the
	 * loading sequence, and the values tell the scan which jars were already processed.
	 */
	private final SortedMap<PluginContext, String> pluginInstanceMap;
	/**
	 * Class names that already have an instance, so a class seen again in another jar or on a
	 * rescan is not instantiated twice. Entries are removed on unload.
	 */
	private final List<String> pluginClassList;
	/**
	 * Plugin instances that also implement `IPluginService`, keyed by plugin id.
	 */
	private final SortedMap<String, IPluginService> pluginServices;
	
	PluginManager(IServerContext serverContext) {
		this.serverContext = serverContext;
		pluginInstanceMap =  Collections.synchronizedSortedMap( new TreeMap<PluginContext, String>() );
		pluginClassList =  Collections.synchronizedList(new ArrayList<String>() );
		pluginServices = Collections.synchronizedSortedMap(new TreeMap<String, IPluginService>() );
	}

	public void start() {
		scanPluginDir(null);
	}
	
	/**
	 * Plugins with non-negative load order are unloaded first. The second pass takes the remaining
	 * negative-order ones, so those go last.
	 */
	public void stop() {
		unloadPlugins(false);
		unloadPlugins(true);
	}
	
	/**
	 * Returns true when at least one jar was processed. `changedJarFileList` names jars already in
	 * the map that must be read again; with null, only jars not yet in the map are taken.
	 */
	private boolean scanPluginDir(final List<String> changedJarFileList) {
		String pluginDir  = serverContext.getPluginDir();
		File pluginDirAsFile = new File(pluginDir);
		if (!pluginDirAsFile.isDirectory())
			return false;
		URL pluginDirAsURL = null;
		try {
			pluginDirAsURL = pluginDirAsFile.toURL();
		} catch (MalformedURLException ex) {
			throw new BaseRuntimeException(ex);
		}

		// get all the files in the plugin folder matching jar
		File[] pluginFiles = pluginDirAsFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (!f.isFile())
					return false;
				if (!f.getName().endsWith(".jar"))
					return false;

				// if jar plugin is already loaded, then only include it if
				// new version found, which is signalled by changedJarFileList
				// being supplied with the name of the file to reload
				if ( ! pluginInstanceMap.containsValue(f.getName()) ) {
					return true;
				} else if ( changedJarFileList != null && changedJarFileList.contains(f.getName()) ) {
					return true;
				}
				return false;
			}
		});

		// No qualifying jar means there is nothing new to load.
		if(pluginFiles.length == 0)
			return false;
		
		logger.info("Found plugin modules to be loaded, count=" + pluginFiles.length);
		
		// Phase 1: For each plugin module, create a shadow copy in workdir and get its URL for use with class loader
		
		String shadowDir = serverContext.getWorkDir() + "/.plugin-cache";
		File shadowDirAsFile = new File(shadowDir);
		if ( ! shadowDirAsFile.exists()) {
			shadowDirAsFile.mkdirs();
		}
		File[] shadowFiles = new File[pluginFiles.length];
		URL[] urls = new URL[pluginFiles.length];
		
		for (int i=0; pluginFiles!=null && i<pluginFiles.length; i++) {
			try {
				File pluginFile = pluginFiles[i];
				URL pluginFileUrl = pluginFile.toURL();
				String pluginFileName = pluginFile.getName();
				logger.info("Processing plugin file, pluginFilePath=" + pluginFileName);
				
				File shadowFile = new File(shadowDir, pluginFileName);
				logger.debug("Copying shadow file, shadowFilePath=" + shadowFile);
				try {
					InputStream in = null;
					OutputStream out = null;
					try {
						in = pluginFileUrl.openStream();
						out = new FileOutputStream(shadowFile);
						FileUtil.copyStream(in, out, 1024);
					} finally {
						if (out != null) out.close();
						if (in != null) in.close();
					}
					
					// `detectHotswap` treats a jar newer than its shadow as changed. Raising the
					// copy's time to the jar's keeps a jar with a future timestamp from being
					// reported on every run.
					if (shadowFile.lastModified() < pluginFile.lastModified()) {
						logger.warn("Plugin jar file modified time is in future (?!), please check, currentSystemTime=" + TypeUtil.dateToString(shadowFile.lastModified()) + ", pluginFileName=" + pluginFileName + ", pluginFileLastModified=" + TypeUtil.dateToString(pluginFile.lastModified()));
						logger.info("Setting shadow file modified time to be the same as plugin jar to avoid repeated hotswap.");
						shadowFile.setLastModified(pluginFile.lastModified());
					}
					shadowFile.deleteOnExit();
				} catch (IOException ex) {
					logger.warn("Failed to create shadow copy of plugin, will use the plugin jar itself. Please check permission on the work folder, shadowFilePath=" + shadowFile);
					// Falling back to the jar itself keeps the plugin loadable. Both timestamps
					// are then those of one file, so `detectHotswap` never sees this jar as newer
					// than its shadow.
					shadowFile = pluginFile;
				}
				shadowFiles[i] = shadowFile;
				URL shadowFileUrl = shadowFile.toURL();
				urls[i] = shadowFileUrl;
			} catch (MalformedURLException e) {
				throw new BaseRuntimeException(e);
			}		
		}
		
		// Phase 2: Load and instantiate plugins contained in each plugin module
		
		for (int j=0; j<pluginFiles.length; j++) {
			File pluginFile = pluginFiles[j];
			File shadowFile = shadowFiles[j];
			URL shadowFileUrl = urls[j];
			String pluginFileName = pluginFile.getName();

			JarFile jar = null;
			int pluginAdded = 0;
			try {
				jar = new JarFile(shadowFile);
				// each jar file has it's own class loader
				URLClassLoader pluginLoader = new URLClassLoader(new URL[]{shadowFileUrl, pluginDirAsURL}, this.getClass().getClassLoader());
				List<String> pluginClassNames = new ArrayList<String>();
				
				// A manifest `AM-Plugin-Class` value, split on comma, semicolon or space, limits
				// the scan to the listed classes.
				String mfPluginClasses = jar.getManifest() != null ? jar.getManifest().getMainAttributes().getValue("AM-Plugin-Class") : null;
				if ( !TypeUtil.stringEmpty(mfPluginClasses, true) ) {
					logger.info("Plugin class names are specified in the JAR manifest: " + mfPluginClasses);
					pluginClassNames = TypeUtil.stringSplit(mfPluginClasses, ",; ");
				}
				
				// A JAR file may contain one or more plugin. A plugin instance is created for each plugin class found.
				if (pluginClassNames.isEmpty()) {
					logger.info("Since plugin class names are not specified in the JAR manifest, check each class for " + IPlugin.class.getName() + " implementation");
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().toString();
						if (name.endsWith(".class")) {
							// An entry `com/acme/Foo.class` becomes `com.acme.Foo`. Every class is
							// tried, and non-plugin classes are skipped further down.
							String className = name.substring(0, name.lastIndexOf('.')).replace('/', '.');
							pluginClassNames.add(className);
						}
					}
				}
				
				for (String className : pluginClassNames) {
					
					if (logger.isTraceEnabled())
						logger.trace("- Processing class [" + className + "]");
					Exception e = null;
					try {
						
						// At this point, try loading the class ... it should not be found. If it is found, then it was loaded
						// from the system classloader and not the plugin class loader ... in such case plugin refresh behaviour
						// will be unexpected.
						Class<?> test = null;
						try {
							// Because the parent loader is asked first, a class visible to it here
							// would be served by it, so a new jar version would not replace that
							// class.
							test = this.getClass().getClassLoader().loadClass(className);
						} catch (ClassNotFoundException cnfe) {
						} catch (Exception exp) {
							logger.warn("Unexpected exception while testing plugin class loader", exp);
						} finally {
							if (test != null) {
								logger.warn("Plugin class was loaded from system classLoader and not from pluginClassLoader, plugin refresh/hotswap may not work.");
								URL url = this.getClass().getClassLoader().getResource(className.replace('.', '/') + ".class");
								if (url != null)
									logger.info("Plugin class resourceURL=" + url);
							}
						}
						
						// Load the class and instantiate only if is plugin and not already instantiated
						Class<?> c = pluginLoader.loadClass(className);

						// check if an instance of this class is already instantiated
						if (this.pluginClassList.contains(className)) {
							logger.info("There is existing pluginInstance of the name running, skipping class instantiation, className=" + className);
						} else if (IPlugin.class.isAssignableFrom(c)) {
							logger.info("Instantiating plugin, pluginFile=" + pluginFileName + ", className=" + className);
							IPlugin p = (IPlugin) c.newInstance();
							String spId = p.getId();
							String spVersion = p.getVersion();
							// The context constructor reads the plugin's properties, so the load
							// order is known before the context enters the sorted map.
							PluginContext pluginContext = new PluginContext(serverContext, pluginFile, shadowFile, p, className);
							logger.info("Plugin context created, id=" + spId + ", version=" + spVersion + ", loadOrder=" + pluginContext.getLoadOrder()  + ", instance=" + p + ", className=" + className);
							pluginInstanceMap.put(pluginContext, pluginFileName);
							pluginClassList.add(className);
							pluginAdded++;
						}
					} catch (Exception ex) {
						e = ex;
					} finally {
						// A failing class leaves a placeholder for this jar, so the jar's name is
						// in the map and a later scan skips it.
						if (e != null) {
							logger.error("Exception while loading plugin, pluginFile=" + shadowFile + ", className=" + className, e);
							PluginContext pluginContext = new PluginContext(serverContext, pluginFile, shadowFile, null, null);
							pluginInstanceMap.put(pluginContext, pluginFileName);
						}
					}
				}
			}catch (IOException ex) {
				logger.error("Unexpected IO exception while loading plugin from " + pluginFileName, ex);
				PluginContext pluginContext = new PluginContext(serverContext, pluginFile, shadowFile, null, null);
				pluginInstanceMap.put(pluginContext, pluginFileName);
			} finally {
				// close the jar file
				if (jar != null)
					try {
						jar.close();
					} catch (IOException ioe) {}
				// add an entry only if this file didn't have any valid plugin in it.
				// an invalid entry is added, so that next time this file is encountered,
				// it is not tried for loading again.
				if (pluginAdded == 0) {
					logger.error("No plugin found or loaded from the far file, pluginFileName=" + pluginFileName);
					PluginContext pluginContext = new PluginContext(serverContext, pluginFile, shadowFile, null, null);
					pluginInstanceMap.put(pluginContext, pluginFileName);
				}
				
			}
		}
		
		return true;
	}
	
	public IServerContext getServerContext() {
		return null;
	}

	/**
	 * A non-null stage limits the pass to contexts whose load order belongs to it. Because the map
	 * is sorted, the first context outside the stage ends the pass. Already loaded contexts,
	 * placeholders, disabled plugins and plugins not meant for this server are passed over, and
	 * the last three are tried again on a later call.
	 */
	public void loadPlugins(IPluginContext.LoadStage loadStage) {
		try{
			long nowAsLong = System.currentTimeMillis();
		   	for (Map.Entry<PluginContext, String> entry : pluginInstanceMap.entrySet()) {
	    		PluginContext pc = entry.getKey();
	    		// if stage is supplied, then break from processing if loadOrder value if not valid for this stage
	    		if (loadStage != null && ! loadStage.betweenThisAndNextStage(pc.getLoadOrder())) {
	    			break;
		    	}
	    		IPlugin p = pc.getPluginInstance();
	    		if (p != null && ! pc.isLoaded()) {
	    			String spId = p.getId();
	    			if ( ! pc.isEnabled()) {
	    				// don't print the message if last attempt time is later than properties
	    				// lastModified ... it means that this message is printed before and the
	    				// file has not been updated since
	    				if (pc.getLastLoadAttempt() < pc.getRawPropertiesFileLastModified())
	    					logger.info("Plugin is not enabled, spId=" + spId);
	    			} else if ( ! pc.canRunOnThisServer()) {
	    				logger.info("Plugin is configured not to run on this server, spId=" + spId + ", runOn=" + pc.getRunOn() + ", serverId=" + this.serverContext.getServerId());
	    			} else {
		    			logger.info("Loading plugin instance, spId=" + spId + ", version=" + p.getVersion() + ", instance=" + p + ", loadOrder=" + pc.getLoadOrder());
		    			p.load(pc);
		    			// Marked loaded only after `load` returns. An exception from `load`
		    			// reaches the outer catch and ends the whole pass.
		    			pc.setLoaded(true);
		    			logger.debug("Plugin loaded, spId=" + spId + ", version=" + p.getVersion() + ", instance=" + p + ", loadOrder=" + pc.getLoadOrder());
		    			//Add the plugin to the PluginService List
		    			loadPluginService(p);
		    			if (pc.isAutoDelete()) {
		    				logger.info("Plugin is configured to autoDelete after loaded, spId=" + spId);
		    				logger.info("Deleting plugin module, pluginFile=" + pc.getPluginFile());
		    				// Only the source jar in the plugin directory is deleted. The plugin
		    				// has already been loaded from its shadow copy.
		    				pc.getPluginFile().delete();
		    			}
	    			}
	    			// Set for every attempt, including disabled or skipped plugins, so the
	    			// disabled message is not repeated unless the recorded properties timestamp is
	    			// later than the last attempt.
	    			pc.setLastLoadAttempt(nowAsLong);
	    		}
	    	}
	    } catch(Throwable t) {
	    	logger.error("Unexpected exception occured in loadPlugins",t);
	    	throw new BaseRuntimeException(t);
	    }
	}
	
	/**
	 * Registering under an id that is already present replaces the earlier service.
	 */
	public void  loadPluginService(IPlugin p) {
		if(p instanceof IPluginService) {
			pluginServices.put(p.getId(), (IPluginService) p);
			logger.info("Loaded as Plugin Service spId="+p.getId());
		}
	}
	
	/**
	 * Contexts are collected in reverse map order, so plugins unload from highest load order to
	 * lowest. Each collected context leaves the map and class list even if it was never loaded,
	 * and unload errors are logged without stopping the others.
	 */
	void unloadPlugins(boolean unloadNegativeAlso) {
		try{
			List<PluginContext> list = new ArrayList<PluginContext>();
	    	logger.info("ServerPluginManager is unloading plugin instances, count=" + pluginInstanceMap.size());
			for (PluginContext pc : pluginInstanceMap.keySet()) {
				if ((pc.getLoadOrder() >= 0) || unloadNegativeAlso) {
					list.add(0, pc);
				}
	    	}
			logger.info("ServerPluginManager is unloading plugin instances, count=" + list.size());
			// now we have only required plugin contexts
			for (PluginContext pc : list) {
				pluginInstanceMap.remove(pc);
				pluginClassList.remove(pc.getPluginClassName());
				IPlugin p = pc.getPluginInstance();
				if (p != null) {
					String spId = p.getId();
					if (pc.isLoaded()) {
						logger.info("Unloading plugin instance, spId=" + spId + ", instance=" + p);
						try {
				    		p.unload(pc);
						} catch (Throwable e) {
							logger.error("Failed to unload plugin instance for id=" + spId, e);
						}
						logger.debug("Plugin instance unloaded, spId=" + spId);
					}
				}
	    	}
			if (list.size() > 0) {
				logger.info("Unloaded " + list.size() + " plugins");
			}
		} catch(Exception e) {
			logger.error("Failed to unload plugins", e);
			throw new BaseRuntimeException(e);
		}
	}
	
	/**
	 * Appends the file name of each changed jar to `jarFileNameList` for the rescan that follows.
	 * Only contexts with `reloadOnPropertyChange` set are checked, and a jar counts as changed
	 * when it is gone or newer than its shadow, e.g. jar time 2000 against shadow time 1500.
	 * Changed contexts leave the map and class list so `scanPluginDir` accepts their jar and
	 * classes again, and loaded ones are unloaded.
	 */
	boolean detectHotswap(List<String> jarFileNameList) {
		List<PluginContext> jarChangeList = new ArrayList<PluginContext>();
		List<PluginContext> propertiesChangeList = new ArrayList<PluginContext>();
		
		for (PluginContext pc : pluginInstanceMap.keySet()) {
			if (pc.isReloadOnPropertyChange()) {
				if (! pc.getPluginFile().exists() || pc.getPluginFile().lastModified() > pc.getShadowFile().lastModified()) {
					jarChangeList.add(pc);
					jarFileNameList.add(pc.getPluginFile().getName());
					logger.info("Detected plugin jar file changed/removed" + ", pluginClassName=" + pc.getPluginClassName() + ", pluginFile=" + pc.getPluginFile().getName() + ", previousLastModified=" + TypeUtil.dateToString(pc.getShadowFile().lastModified()) + ", lastModified=" + TypeUtil.dateToString(pc.getPluginFile().lastModified()));
					continue;
				}
			}
		} // for PluginContext/jar file
		
		if (jarChangeList.isEmpty() && propertiesChangeList.isEmpty()) {
			return false;
		}
		
		logger.info("ServerPluginManager is initiating plugin refresh for the changed plugin file");
		
		for (int i=0; i<jarChangeList.size(); i++) {
			PluginContext pc = jarChangeList.get(i);
			pluginInstanceMap.remove(pc);
			pluginClassList.remove(pc.getPluginClassName());
			IPlugin p = pc.getPluginInstance();
			if (p != null && pc.isLoaded()) {
				String pluginId = p.getId();
				logger.info("Unloading previous plugin instance, pluginId=" + pluginId + ", version=" + p.getVersion() + ", instance=" + p);
				try {
					p.unload(pc);
				} catch (Throwable t) {
					logger.error("Exception occured when unloading plugin id=" + pluginId, t);
				}
				logger.debug("Plugin instance unloaded, pluginId=" + pluginId);
			}
		}
		
		// Contexts listed here stay in the map but are unloaded, marked not loaded and have their
		// properties read again, so the next `loadPlugins` call loads them with the new settings.
		for (int i=0; i<propertiesChangeList.size(); i++) {
			PluginContext pc = propertiesChangeList.get(i);
			IPlugin p = pc.getPluginInstance();
			if (p != null) {
				String pluginId = p.getId();
				if (pc.isLoaded()) {
					logger.info("Unloading previous plugin instance, pluginId=" + pluginId + ", version=" + p.getVersion() + ", instance=" + p);
					try {
						p.unload(pc);
					} catch (Throwable t) {
						logger.error("Exception occured when unloading plugin id=" + pluginId, t);
					}
					logger.info("Plugin instance unloaded, pluginId=" + pluginId);
					pc.setLoaded(false);
				}
				logger.info("Reloading plugin properties, pluginId=" + pluginId);
				pc.reloadProperties();
			}
		}
		
		return true;
	}

	/**
	 * Looks up the service by plugin id. An unknown id yields null and leads to the exception.
	 */
	public final Object executePluginService(String id, ISession session, Object[] args) throws BaseException {
		IPluginService p = pluginServices.get(id);
		if (p instanceof IPluginService)
			return ( p.execute(serverContext, session, args) );
		else 
			throw new SystemException.JavaRuntimeException("Not a Plugin Service: id=" + id + " " + p);
	}
	
	@Override
	public String taskGetId() {
		return "PluginManagerTask";
	}

	/**
	 * Detection runs before the scan so changed jar names are passed on. Loading runs only when a
	 * new jar was found or a swap happened.
	 */
	@Override
	public void taskRun(IExecutionContext context) {
		List<String> hotSwappedJarFileNameList = new ArrayList<String>();
		boolean hotSwapped = detectHotswap(hotSwappedJarFileNameList);
		if (hotSwapped)
			logger.info("Rescan plugin folder for any updated plugin module");
		boolean newPluginJarFound = scanPluginDir(hotSwappedJarFileNameList);
		if (newPluginJarFound || hotSwapped) {
			this.loadPlugins(null);
		}
		if (hotSwapped)
			logger.info("Completed plugin refresh");
	}
	
	private String createEventMessage(IExecutionContext context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Plugin Manager task id: " + this.taskGetId());
		return sb.toString();
	}
}
