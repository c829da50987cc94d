/*
 * Builds a c3p0 pooled JDBC data source from a string map and serves connections from it.
 * initialize must run before getConnection or getDbType. It reads the URL, driver class, user and
 * password under short keys and rejects any that are blank. It then hands every "c3p0."-prefixed
 * entry to the pool and sets the four explicit values after them. Once the pool is ready, it
 * borrows one connection through DbUtil.getDBType to detect the vendor. close destroys the pool,
 * and the close helpers rethrow any failure as DatabaseException.
 */
package com.galtenex.am.util.db;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.MapUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class C3P0ConnectionProvider implements IDbConnectionProvider {

    private static final Logger log = LogManager.getLogger(C3P0ConnectionProvider.class);

    /**
     * Entries selected by this prefix are handed to the pool as Properties before the explicit
     * connection settings are applied.
     */
    public static final String CONF_PREFIX_c3p0 = "c3p0.";

    /**
     * The substring drops "am.domain.store" (15 characters) plus its dot, so this key is
     * "driver_class". The same cut makes the next three keys "url", "username" and "password", the
     * short keys the factory writes.
     */
    public static final String CONF_DRIVER_CLASS =
            "am.domain.store.driver_class".substring("am.domain.store".length() + 1);

    public static final String CONF_URL =
            "am.domain.store.url".substring("am.domain.store".length() + 1);
    public static final String CONF_USERNAME =
            "am.domain.store.username".substring("am.domain.store".length() + 1);
    public static final String CONF_PASSWORD =
            "am.domain.store.password".substring("am.domain.store".length() + 1);

    private String url;
    private String driverClass;
    private String username;
    /**
     * Held only while initialize runs. The finally block there clears it on success and on
     * failure.
     */
    private Password password;

    /**
     * Null until initialize creates it, so close and getConnection depend on initialize having
     * run.
     */
    private ComboPooledDataSource cpds;
    private DbType dbType;

    @Override
    public void close() {
        try {
            // A failure here is only logged, so shutting down the provider never throws.
            DataSources.destroy(this.cpds);
        } catch (SQLException e) {
            log.warn("Exception occured when destroying pooled datasource, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public void closeConnection(Connection conn) {
        // A null connection is accepted and ignored. Any close failure is logged and rethrown as
        // DatabaseException.
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            log.error("Failed to close connection, msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to close connection, msg=" + e.getMessage(), e);
        }
    }

    public void closeResultSet(ResultSet conn) {
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            log.error("Failed to close ResultSet, msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to close ResultSet, msg=" + e.getMessage(), e);
        }
    }

    public void closeStatement(PreparedStatement conn) {
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            log.error("Failed to close Statement, msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to close Statement, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public Connection getConnection() {
        try {
            // Each call borrows from the pool. Closing the connection through closeConnection
            // hands it back to c3p0.
            return this.cpds.getConnection();
        } catch (SQLException e) {
            log.error("Failed to get connection, msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to get connection, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public DbType getDbType() {
        // Null before initialize, and also when DbUtil.getDBType does not recognise the product
        // name.
        return this.dbType;
    }

    @Override
    public IDbConnectionProvider initialize(Map<String, String> configuration) {

        this.url = configuration.get(CONF_URL);
        this.driverClass = configuration.get(CONF_DRIVER_CLASS);
        this.username = configuration.get(CONF_USERNAME);
        this.password = new Password(configuration.get(CONF_PASSWORD));

        // All four checks run before the pool exists, so a rejected configuration leaves nothing
        // to destroy.
        if (TypeUtil.stringEmpty(this.url, true))
            throw new IllegalArgumentException("JDBC URL must be specified");

        if (TypeUtil.stringEmpty(this.driverClass, true))
            throw new IllegalArgumentException("JDBC driver class must be specified");

        if (TypeUtil.stringEmpty(this.username, true))
            throw new IllegalArgumentException("JDBC username must be specified");

        if (TypeUtil.stringEmpty(this.password.getClearValue(), true))
            throw new IllegalArgumentException("JDBC password must be specified");

        Map<String, String> c3p0Props = MapUtil.filterByPrefix(configuration, CONF_PREFIX_c3p0, true, false);

        log.debug("Setting/Overriding C3P0 configuration for url=" + this.url + ": ");
        Iterator<Map.Entry<String, String>> iter = c3p0Props.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Any key containing "password" in any case is masked. A value of "x" logs
            // "**********", and an empty value logs null.
            if (entry.getKey().toLowerCase().indexOf("password") < 0) {
                log.debug("  + " + entry.getKey() + "=" + entry.getValue());
            } else {
                log.debug("  + " + entry.getKey() + "="
                        + (entry.getValue() != null && entry.getValue().length() > 0 ? "**********" : null));
            }
        }

        this.cpds = new ComboPooledDataSource();
        try {
            // The prefixed properties are set first so that the driver, URL, user and password set
            // next take precedence over them.
            this.cpds.setProperties(MapUtil.toProperties(c3p0Props, null));
            this.cpds.setDriverClass(this.driverClass);
            this.cpds.setJdbcUrl(this.url);
            this.cpds.setUser(this.username);

            if (this.password.getClearValue() != null) {
                // The stored value counts as encrypted only when the decrypted result differs from
                // it. When both are equal, the value is passed on as given.
                Password decryptedPassword = new Password(BaseEncryptor.decryptPassphrase(this.password.getClearValue()));
                if (!this.password.equals(decryptedPassword)) {
                    log.info("password was encrypted, decrypted password will be used to start DB Connection Provider");
                    this.cpds.setPassword(decryptedPassword.getClearValue());
                    decryptedPassword = null;
                } else {
                    this.cpds.setPassword(this.password.getClearValue());
                }
            }

            log.info("Effective C3P0 configuration for url=" + this.url + ": ");
            log.info("  + " + CONF_DRIVER_CLASS + "=" + this.cpds.getDriverClass());
            log.info("  + " + CONF_URL + "=" + this.cpds.getJdbcUrl());
            log.info("  + " + CONF_USERNAME + "=" + this.cpds.getUser());
            log.info("  + " + CONF_PASSWORD + "=" + (this.cpds.getPassword() != null && this.cpds.getPassword().length() > 0 ? "**********" : null));

            log.info("C3P0 datasource is ready, cpds=" + this.cpds);

            // getDBType borrows a connection through this provider, so cpds must already be
            // configured. It returns null instead of throwing when detection fails.
            this.dbType = DbUtil.getDBType(this);
            log.info("Database is detected as " + this.dbType);

            return this;

        } catch (Exception e) {
            log.error("Failed to configure C3P0 datasource: url=" + this.url + ", msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to configure C3P0 datasource: url=" + this.url + ", msg=" + e.getMessage(), e);
        } finally {
            // The provider drops its own reference to the password on every path, so after
            // initialize only the pool holds it.
            this.password = null;
        }
    }
}
