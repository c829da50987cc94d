package com.galtenex.am.util;

import net.sf.ehcache.event.CacheEventListenerAdapter;

/**
 * Base for Ehcache event listeners: every notification is a no-op, so a subclass overrides only
 * the ones it reacts to.
 */
public abstract class AbstractEhCacheEventListener extends CacheEventListenerAdapter {
}
