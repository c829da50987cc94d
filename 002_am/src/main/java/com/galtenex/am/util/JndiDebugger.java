/*
 * Walks JNDI names depth-first from each URL in the am.jndidebugger.list.urls system property.
 * debug reads the properties and starts one walk per URL, and logNameClassPair logs each entry and
 * recurses into it with a deeper indent. Failures during a walk are logged at debug level and not
 * rethrown.
 */
package com.galtenex.am.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Logs the JNDI tree below the configured URLs at debug level.
 */
public class JndiDebugger
{
    private static final Logger log = LogManager.getLogger(JndiDebugger.class);
    
    /**
     * Used alone as the boolean switch read by isEnabled and, with a dot, as the prefix of
     * sub-properties such as am.jndidebugger.list.urls.
     */
    public static final String PROP_PREFIX = "am.jndidebugger";

    /** the JNDI URLs to be listed */
    public static final String PROP_LIST_URLS = "list.urls";
    
    /**
     * @return if enabled, based on System Properties.
     */
    public static boolean isEnabled() {
        return PropertiesUtil.getPropertyAsBoolean(System.getProperties(), PROP_PREFIX, false);
    }
    
    public static void debug() {
        // debug checks only the logger level, not isEnabled, and returns before any JNDI work when
        // debug output is off.
        if (!log.isDebugEnabled()) return;
        
        Map<String, String> props = MapUtil.toMap(System.getProperties(), new HashMap<>());
        props = MapUtil.filterByPrefix(props, PROP_PREFIX + '.', true, false);
        
        try {
            InitialContext initCtx = new InitialContext();
            
            List<String> urls = MapUtil.getPropertyAsStringList(props, PROP_LIST_URLS);
            
            if (urls != null) {
                for (String url: urls) {
                    
                    // Each URL has its own try, so a failing URL is logged and the next one is
                    // still listed.
                    try {
                        log.debug("List all initial context " + url + ":");
                        
                        NamingEnumeration<NameClassPair> list = initCtx.list(url);
                        logNameClassPair(initCtx, url, 1, list);
                    }
                    catch (Throwable t) {
                        log.debug("Failed in " + JndiDebugger.class.getSimpleName() + ", msg=" + t.getMessage(), t);
                    }
                }
            }
        }
        catch (Throwable t) {
            log.debug("Failed in " + JndiDebugger.class.getSimpleName() + ", msg=" + t.getMessage(), t);
        }
    }

    /**
     * Indent is four spaces per level, and a trailing slash is dropped so children join with one
     * slash: prefix "java:comp/" and name "env" give "java:comp/env", whose entries are logged
     * with eight spaces.
     */
    private static void logNameClassPair(Context ctx, String prefix, int level, NamingEnumeration<NameClassPair> list) {
        try {
            if (prefix.charAt(prefix.length()-1) == '/') {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            String spaces = "";
            for (int i = 0; i<level; i++) {
                spaces += "    ";
            }
            while (list.hasMore()) {
                NameClassPair i = list.next();
                try {
                    log.debug(spaces + "=> " 
                            + "namespace: " + i.getNameInNamespace() 
                            + ", relative: " + i.isRelative() 
                            + ", class: " + i.getClassName()
                    );
                }
                catch (Throwable t) {
                    // Reached when the pair cannot report a full name, as getNameInNamespace
                    // throws when none was set; its toString is logged instead.
                    log.debug(spaces + "=> " + i);
                }
    
                try {
                    // Every entry is tried as a context; for a leaf, list fails and the failure is
                    // logged before the loop moves on.
                    String url = prefix + '/' + i.getName();
                    NamingEnumeration<NameClassPair> list2 = ctx.list(url);
                    logNameClassPair(ctx, url, level+1, list2);
                }
                catch (Throwable t) {
                    log.debug("Failed in " + JndiDebugger.class.getSimpleName() + ", msg=" + t.getMessage(), t);
                }
            }
        }
        catch (Throwable t) {
            log.debug("Failed in " + JndiDebugger.class.getSimpleName() + ", msg=" + t.getMessage(), t);
        }
    }
}
