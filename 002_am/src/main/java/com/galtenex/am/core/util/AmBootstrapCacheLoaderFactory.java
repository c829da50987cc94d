/*
 * Creates AM bootstrap loaders from EHCache cache configuration. Each call instantiates the real
 * factory named in the properties, wraps its loader in an AmBootstrapCacheLoader tagged with a
 * load stage, and queues the wrapper in a shared static list. The server later calls load with its
 * current stage, which runs and drops each queued loader whose stage falls in that window;
 * clearAll empties the queue.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IPluginContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.bootstrap.BootstrapCacheLoaderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The purpose of this factory is to provide capability to bootstrap during different stages of AM bootstrap. For example,
 * during plugin (e.g. token plugin) initialization, the specific bootstrap cache loader can be run.
 */
public class AmBootstrapCacheLoaderFactory extends BootstrapCacheLoaderFactory {
    private static final Logger log = LogManager.getLogger(AmBootstrapCacheLoaderFactory.class);
    
    /**
     * param to specify the actual BootstrapCacheLoaderFactory class name.
     */
    public static final String PARAM_FACTORY_CLASS = "am.factoryClass";
    
    /**
     * param to specify at which stage of AM bootstrap to run this loader. see IPluginContext.LoadStage. If not specified, the default is
     * IPluginContext.LoadStage.AfterServerStarted.
     */
    public static final String PARAM_BOOTSTRAP_STAGE = "am.stage";
    
    /**
     * Shared by all factory instances; holds, in creation order, the wrappers whose bootstrap has
     * not yet run.
     */
    private static final List<AmBootstrapCacheLoader> amBootstrapCacheLoaders = 
        Collections.synchronizedList(new ArrayList<AmBootstrapCacheLoader>());

    public BootstrapCacheLoader createBootstrapCacheLoader(Properties properties) {
        String stageString = properties.getProperty(PARAM_BOOTSTRAP_STAGE);
        IPluginContext.LoadStage stage = 
            IPluginContext.LoadStage.valueOf(stageString, IPluginContext.LoadStage.AfterServerStarted);
        String factoryClassName = properties.getProperty(PARAM_FACTORY_CLASS);
        BootstrapCacheLoaderFactory rmiBSFactory;
        try {
            // A missing am.factoryClass makes Class.forName throw NullPointerException, which,
            // like a bad class name or a failing constructor, is rethrown as JavaRuntimeException;
            // the named class needs a public no-arg constructor.
            Class<BootstrapCacheLoaderFactory> clazz = (Class<BootstrapCacheLoaderFactory>) Class.forName(factoryClassName);
            rmiBSFactory = clazz.newInstance();
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException("Failed to create bootstrap cache loader", e);
        }
        // The same properties, including the am.* keys, are handed to the real factory.
        BootstrapCacheLoader loader = rmiBSFactory.createBootstrapCacheLoader(properties);
        AmBootstrapCacheLoader amLoader = new AmBootstrapCacheLoader(loader, stage);
        if (log.isTraceEnabled()) {
            log.trace("Adding a bootstrap cache loader, stage=" + stage + ", loader=" + loader + ", amLoader=" + amLoader);
        }
        addLoader(amLoader);
        return amLoader;
    }

    private static synchronized void addLoader(AmBootstrapCacheLoader amLoader) {
        amBootstrapCacheLoaders.add(amLoader);
    }
    
    /**
     * Synchronized on the class together with addLoader, so no loader is queued through addLoader
     * while the list is being walked.
     */
    public static synchronized void load(IPluginContext.LoadStage serverLoadStage) {
        Iterator<AmBootstrapCacheLoader> iterator = amBootstrapCacheLoaders.listIterator();
        boolean isLogged = false;
        while (iterator.hasNext()) {
            AmBootstrapCacheLoader i = iterator.next();
            // A loader runs when betweenThisAndNextStage accepts its stage's loadOrder; the start
            // message is logged at most once per call, and only if some loader matches.
            if (serverLoadStage.betweenThisAndNextStage(i.getStage().loadOrder)) {
                if (!isLogged) {
                    log.info("Bootstrap caches for stage: " + serverLoadStage + ". The bootstrap may take a long time depending on the cache peer discovery method and whether the peers are online");
                    isLogged = true;
                }
                i.amLoad();
                // Removing after running means each loader bootstraps at most once, while loaders
                // for other stages stay queued for later calls.
                iterator.remove();
            }
        }
    }
    
    public static synchronized void clearAll() {
        amBootstrapCacheLoaders.clear();
    }
}
