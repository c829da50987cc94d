/*
 * Chooses, creates and initializes an IDbConnectionProvider from merged settings. Later sources
 * override earlier ones: five am.domain.store.* system properties stored under short keys, then
 * system properties filtered by "am.db_provider.", then the caller's map. An explicit
 * provider_class wins. Otherwise a "datasource" entry selects the JNDI provider, and a "url" entry
 * selects the c3p0 pool. The merged map is then passed to initialize, and every failure comes out
 * as DatabaseException.
 */
package com.galtenex.am.util.db;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.MapUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class DbConnectionProviderFactory {

    private static final Logger log = LogManager.getLogger(DbConnectionProviderFactory.class);

    /**
     * All parameters specified by system properties
     */
    public static final String PARAM_PREFIX = "am.db_provider.";

    /**
     * The named class must implement IDbConnectionProvider and have an accessible no-argument
     * constructor, because Class.newInstance is used to create it.
     */
    public static final String CONF_PROVIDER_CLASS = "provider_class";

    public static IDbConnectionProvider newConnectionProvider(Map<String, String> configuration) {

        Map<String, String> providerConf = new HashMap<String, String>();

        // check if main entity database is specified in system properties
        String datasource = System.getProperty("am.domain.store.datasource");
        String url = System.getProperty("am.domain.store.url");
        String driver = System.getProperty("am.domain.store.driver_class");
        String username = System.getProperty("am.domain.store.username");
        String password = System.getProperty("am.domain.store.password");

        // Blank system properties are not stored, so they never count as set. For example,
        // -Dam.domain.store.url=jdbc:x is stored under key "url".
        if (!TypeUtil.stringEmpty(datasource, true))
            providerConf.put(DataSourceConnectionProvider.CONF_datasource, datasource);
        if (!TypeUtil.stringEmpty(url, true))
            providerConf.put(C3P0ConnectionProvider.CONF_URL, url);
        if (!TypeUtil.stringEmpty(driver, true))
            providerConf.put(C3P0ConnectionProvider.CONF_DRIVER_CLASS, driver);
        if (!TypeUtil.stringEmpty(username, true))
            providerConf.put(C3P0ConnectionProvider.CONF_USERNAME, username);
        if (!TypeUtil.stringEmpty(password, true))
            providerConf.put(C3P0ConnectionProvider.CONF_PASSWORD, password);

        // Check if DB Connection Provider is explicitly specified by parameters
        Map<String, String> params = MapUtil.toMap(System.getProperties(), null);
        params = MapUtil.filterByPrefix(params, PARAM_PREFIX, true, false);
        providerConf.putAll(params);

        // dynamic parameters override anything else
        if (configuration != null)
            providerConf.putAll(configuration);

        // Password-like keys show only their length, so a value "secret" prints as "**** (6)".
        if (log.isTraceEnabled()) {
            log.trace("Secondary DB connection provider configuration: ");

            Iterator<Map.Entry<String, String>> iter = providerConf.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                if (entry.getKey().toLowerCase().indexOf("password") < 0) {
                    log.debug("  + " + entry.getKey() + "=" + entry.getValue());
                } else {
                    log.debug("  + " + entry.getKey() + "=" + "**** (" + (entry.getValue() != null ? entry.getValue().length() : "0") + ")");
                }
            }
        }

        IDbConnectionProvider provider = null;
        // The order of these checks sets precedence: provider_class beats datasource, which beats
        // url, even when all three are present.
        if (!TypeUtil.stringEmpty(providerConf.get(CONF_PROVIDER_CLASS), true)) {
            String className = providerConf.get(CONF_PROVIDER_CLASS);
            try {
                Class<?> clazz = Class.forName(className);
                // The type is checked before instantiation, so a wrong class yields a clear
                // message instead of a ClassCastException.
                if (!IDbConnectionProvider.class.isAssignableFrom(clazz)) {
                    log.error("Specified class does not implement " + IDbConnectionProvider.class.getName() + ", class=" + className);
                    throw new SystemException.DatabaseException("Specified class does not implement " + IDbConnectionProvider.class.getName() + ", class=" + className);
                }
                provider = (IDbConnectionProvider) clazz.newInstance();

            } catch (InstantiationException e) {
                log.error("Provider class cannot be initialized, class=" + className + ", msg=" + e.getMessage(), e);
                throw new SystemException.DatabaseException("Provider class cannot be initialized, class=" + className + ", msg=" + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                log.error("Provider class cannot be initialized, class=" + className + ", msg=" + e.getMessage(), e);
                throw new SystemException.DatabaseException("Provider class cannot be initialized, class=" + className + ", msg=" + e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                log.error("Provider class cannot be found, class=" + className + ", msg=" + e.getMessage(), e);
                throw new SystemException.DatabaseException("Provider class cannot be found, class=" + className, e);
            }

        } else if (!TypeUtil.stringEmpty(providerConf.get(DataSourceConnectionProvider.CONF_datasource), true)) {
            provider = new DataSourceConnectionProvider();

        } else if (!TypeUtil.stringEmpty(providerConf.get(C3P0ConnectionProvider.CONF_URL), true)) {
            // The c3p0 provider is chosen only when a url is present; it then also requires the
            // driver class, username and password.
            provider = new C3P0ConnectionProvider();
        }

        // When none of the three keys is set, provider stays null and the call raises
        // NullPointerException, which the catch reports as DatabaseException.
        try {
            provider.initialize(providerConf);
            return provider;

        } catch (Exception e) {
            log.error("Failed to initialize DB connection provider, msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to create DB connection provider, msg=" + e.getMessage(), e);
        }
    }
}
