/*
 * Wraps an EHCache bootstrap loader so that the cache manager's load call only records the cache,
 * and the real bootstrap runs later when amLoad is called for the AM load stage tagged on the
 * wrapper.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.server.IPluginContext;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AmBootstrapCacheLoader implements BootstrapCacheLoader {
    private static final Logger log = LogManager.getLogger(AmBootstrapCacheLoader.class);
    
    private final BootstrapCacheLoader loader;
    private final IPluginContext.LoadStage stage;
    /**
     * Stays null until EHCache calls load, and amLoad does nothing before that.
     */
    private Ehcache cache;

    public AmBootstrapCacheLoader(BootstrapCacheLoader loader, IPluginContext.LoadStage stage) {
        this.loader = loader;
        this.stage = stage;
    }

    public boolean isAsynchronous() {
        // Reports the wrapped loader's mode, so EHCache sees the same synchronous or asynchronous
        // setting.
        return loader.isAsynchronous();
    }

    // only remembers the cache; the actual loading is deferred to amLoad()
    public void load(Ehcache cache) throws CacheException {
        this.cache = cache;
    }

    public void amLoad() {
        if (cache != null) {
            log.debug("Run bootstrap loader for cache="+cache.getName());
            loader.load(cache);
        }
    }

    public IPluginContext.LoadStage getStage() {
        return stage;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
