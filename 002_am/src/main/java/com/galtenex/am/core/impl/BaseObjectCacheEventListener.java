/*
 * Evicts cached objects when an event reports a change to one of the object classes the listener
 * was built with. An event is handled only if its class is in that set and it has a non-empty
 * target UUID. The listener then tries to remove up to two cache keys: the UUID itself and "<class
 * name> <id>". Exceptions thrown while removing are logged as warnings and not rethrown.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;

import java.util.HashSet;
import java.util.Set;

import net.sf.ehcache.Cache;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Event listener that removes cached objects of the given classes from the
 * cache when an event reports a modification on them.
 */
public class BaseObjectCacheEventListener implements IEventListener {

	private static final Logger log = LogManager.getLogger(BaseObjectCacheEventListener.class);

	private final String name;
	private final Cache cache;
	/**
	 * Duplicate classes passed to the constructor collapse into one entry, and an empty argument
	 * list makes the listener ignore every event.
	 */
	private final Set<ObjectClass> classes = new HashSet<>();

	public BaseObjectCacheEventListener(Cache cache, ObjectClass... classes) {
		this.cache = cache;
		// The cache is dereferenced here, so a null cache fails at construction; the name only
		// prefixes log messages.
		this.name = this.cache.getName();
		for(ObjectClass objectClass : classes)
			this.classes.add(objectClass);
	}

	public void eventReported(IEvent event) {

		String targetUUID = event.getTargetUUID();
		// An event with an empty UUID is ignored entirely, even when it carries an id, so the
		// objClass/id key is not evicted in that case.
		if(this.classes.contains(event.getTargetClass()) && !TypeUtil.stringEmpty(targetUUID, true)) {
			try {
				// It is possible that the uuid based cache is already removed,
				// use objClass/id to try to remove it.                  
				if(this.cache.isElementInMemory(targetUUID) && this.cache.remove(targetUUID)) {
					if(log.isDebugEnabled()) {
						log.debug(name + ": Modification on " + event.getTargetClass() + ":" + event.getTargetId()
								+ " (" + targetUUID
								+ ") is detected, remove object from cache based on uuid to reload it on next call");
					}
				}
				
                String id = event.getTargetId();
                ObjectClass objectClass = event.getTargetClass();
                if(id != null && id.length() > 0) {
                    // For example, class AuditPolicy with id "42" gives the key "AuditPolicy 42".
                    // This key is tried whether or not the UUID removal succeeded.
                    String cacheId = objectClass.name() + " " + id;
                    if(this.cache.isElementInMemory(cacheId) && this.cache.remove(cacheId)) {
                        if(log.isDebugEnabled()) {
                            log.debug(name + ": Modification on " + event.getTargetClass() + ":" + event.getTargetId()
                                    + " (" + targetUUID
                                    + ") is detected, remove object from cache based on objClass/id to reload it on next call");
                        }
                    }
                }
			}
			catch(Exception e) {
				log.warn(name + ": Exception when event listener trying to remove cached object, targetUUID="
						+ targetUUID + ", targetClass=" + event.getTargetClass() + ", id=" + event.getTargetId()
						+ ", msg=" + e.getMessage(), e);
			}   
		}
	}
}
