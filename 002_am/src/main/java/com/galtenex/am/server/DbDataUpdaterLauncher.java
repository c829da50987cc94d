package com.galtenex.am.server;

import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.infra.Var;
import com.galtenex.am.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * DbDataUpdaterLauncher looks at the data version of the database and manually updates the
 * database if necessary. <br/>
 * It operates in the following manner: <ul>
 * <li> We keep a TreeMap from desired version number to a sequential list of implemented @link{IDataUpdater} classes
 * <li> We query the database for the last version number that we updated (we save that in the Var table
 *      with var key as "DataVersion")
 * <li> If data version stored in the Var table is behind the current version, we want to update the database
 * <li> From the data updaters list, we go through each version up to the current version and run the updaters in order
 * </ul>
 *
 */
public class DbDataUpdaterLauncher {
    /**
     * The logger
     */
    private static final Logger log = LogManager.getLogger(DbDataUpdaterLauncher.class);

    /**
     * The parameter key to specify desired data version against which the data should be compared.
     * The updaters would be run only if the desired version is newer than the current version.
     * This is a dangerous flag so you should make sure you know what this does to the database
     * before using.<br/>
     * The key is case sensitive. The data version must be convertible to
     * integer. If it is not provided then 2010 is used.
     */
    public static final String PARAM_REQUIED_DATA_VERSION = "required_data_version";

    /**
     * The name of the var key to store the data version
     */
    public static final String VAR_DATA_VERSION = "DataVersion";

    /**
     * Ordered list of all available data updaters
     * The updaters are added in increasing data_version order. However,
     * multiple updaters could be present for a single version number.
     */
    private static final TreeMap<Integer, List<Class<? extends IDataUpdater>>> DATA_UPDATERS =
                       new TreeMap<Integer, List<Class<? extends IDataUpdater>>>();

    static {
        // Updaters for one version run in list order; add new versions as new map keys, since the
        // launcher applies every key above the stored version in ascending order.
        List<Class<? extends IDataUpdater>> d2010 = new ArrayList<Class<? extends IDataUpdater>>();
        d2010.add(DataUpdater2010_UCMDbType.class);
        DATA_UPDATERS.put(2010, d2010);//For UCM 2010 - Upgrade DBType to String
    }

    private final IServerContext serverContext;
    private final PersistenceManager persistenceManager;
    private final int requiredDataVersion;
    /**
     * Constructor
     * @param serverContext
     */
    public DbDataUpdaterLauncher(IServerContext serverContext) {
        this.serverContext = serverContext;
        this.persistenceManager = (PersistenceManager)serverContext.getPersistenceManager();

        // The required data version is read from the "am.schema." system properties
        Map<String, String> props = MapUtil.toMap(System.getProperties(), null);
        props = MapUtil.filterByPrefix(props, "am.schema.", true, false);
        // Read from the system property "am.schema.required_data_version", with the prefix
        // removed, and defaults to 2010.
        requiredDataVersion = MapUtil.getPropertyAsInt(props, PARAM_REQUIED_DATA_VERSION, 2010);
    }

    /**
     * Validates an older data pattern with the latest version and applies
     * any required updates automatically
     * This should be called when persistence service is available
     * @throws UpdateException.OtherReasons if an update failed
     */
    public void validateAndUpdate() {
        int dataVersion = querySchemaDataVersion();
        log.info("Data version is " + dataVersion + ", requires " + requiredDataVersion);
        boolean isDataUpgradeRequired = dataVersion < requiredDataVersion;
        if (isDataUpgradeRequired) {
            log.info("Data update is required");
            // tailMap(dataVersion + 1) takes only versions above the stored one. With a stored
            // 2009 and a required 2010, key 2010 runs. Keys above requiredDataVersion also run,
            // because the map is not capped at the required version.
            for (Map.Entry<Integer, List<Class<? extends IDataUpdater>>> entry : DATA_UPDATERS.tailMap(dataVersion + 1).entrySet()){
                int newVersion = entry.getKey();

                //update the data
                log.info("Updating data for version " + newVersion);

                for(Class<? extends IDataUpdater> updaterClass : entry.getValue()) {
                    try {
                        IDataUpdater updater = updaterClass.newInstance();
                        log.info("Executing data updater: " + updaterClass.getName());
                        updater.update(serverContext, persistenceManager);
                    } catch(Exception e) {
                        log.error("Failed to run updater: " + updaterClass.getName() + " for version " + newVersion, e);
                        // Stops the whole upgrade at the first failure; the version is left at the
                        // last completed step, so a later start retries from there.
                        throw new UpdateException.OtherReasons(
                            "Failed to run updater: " + updaterClass.getName() + " for version " + newVersion, e);
                    }
                }
                // The version is recorded after all updaters for that key succeed, so a crash
                // midway causes the whole version to run again.
                updateVersion(newVersion);
            }
        }
    }


    /**
     * Update the data version in the Var table to the given version.
     * @param newVersion which will be the new data version stored
     */
    private void updateVersion(int newVersion) {
        HibernatePersistenceProvider.SessionWrapper session = persistenceManager.getSessionWrapper(false, null);
        try {
            // Lets see if a row with this key already exist, if so update it or create new one.
            Var var = (Var)session.getSession().get(Var.class, VAR_DATA_VERSION);
            if (var == null) {
                // Creates the row the first time, when the database has never stored a version.
                var = new Var(VAR_DATA_VERSION, String.valueOf(newVersion), -1L);
                session.getSession().save(var);
            } else {
                var.setValue(String.valueOf(newVersion));
            }
            session.commit();
            log.info("Data version is updated to version: " + newVersion);
        } catch(Exception e) {
            log.error("Failed to update data version to " + newVersion);
            throw new UpdateException.OtherReasons("Failed to update data version to " + newVersion, e);
        } finally {
            session.close();
        }
    }


    /**
     * Query the data version of the AM database schema
     * @return the data version of the AM database schema
     * @throws QueryException if unable to query for the data version of the given schema or other exception
     */
    private int querySchemaDataVersion() {
        HibernatePersistenceProvider.SessionWrapper session = persistenceManager.getSessionWrapper(true, null);
        try {
            // The query embeds a constant, not input, and expects at most one Var row with this
            // name.
            String value = (String)session.getSession().createQuery("select value from Var where name='" + VAR_DATA_VERSION + "'").uniqueResult();
            try {
                // A missing or blank value means no updater has ever run, so 2009 is treated as
                // the baseline, one below the first updater version.
                if (value == null || value.trim().length() == 0)
                    return 2009;	// Oldest one so far - this is where we started
                return Integer.parseInt(value);
            } catch(NumberFormatException e) {
                // An unparsable data version is treated as the oldest one
                return 2009;
            }
        }
        catch(Exception e) {
            log.error("Failed to retrieve data version");
            throw new QueryException("Failed to retrieve data version", e);
        } finally {
            session.close();
        }
    }
}
