/*
 * Looks up a javax.sql.DataSource by JNDI name and serves connections from it. initialize reads
 * the name under the "datasource" key and builds an InitialContext from the entries prefixed
 * "jndi.", falling back to the default context when there are none. It then looks up the name and
 * detects the vendor through DbUtil.getDBType, which borrows a connection via getConnection, so
 * the lookup has to succeed first. close does nothing and leaves the looked-up data source open.
 */
package com.galtenex.am.util.db;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DataSourceConnectionProvider implements IDbConnectionProvider {

    private static final Logger log = LogManager.getLogger(DataSourceConnectionProvider.class);

    /**
     * This key holds the JNDI name. The factory also checks it to choose this provider.
     */
    public static final String CONF_datasource = "datasource";
    /**
     * The dot is added when filtering, so "jndi.java.naming.provider.url" is selected.
     */
    public static final String CONF_PREFIX_jndi = "jndi";

    private DataSource ds;
    private DbType dbType;

    public DataSourceConnectionProvider() {
    }

    @Override
    public void close() {
    }

    @Override
    public void closeConnection(Connection conn) {
        try {
            if (conn != null)
                conn.close();
        } catch (SQLException e) {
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
    public IDbConnectionProvider initialize(Map<String, String> configuration) {

        String jndiName = configuration.get(CONF_datasource);
        if (TypeUtil.stringEmpty(jndiName, true))
            throw new IllegalArgumentException("JNDI datasource name is not specified");

        Map<String, String> jndiConf = MapUtil.filterByPrefix(configuration, CONF_PREFIX_jndi + ".", true, false);
        Properties jndiProps = MapUtil.toProperties(jndiConf, null);

        InitialContext ctx;
        try {
            // With no jndi entries, the no-argument constructor picks up the JVM's default naming
            // environment.
            if (jndiProps.size() == 0) {
                ctx = new InitialContext();
            } else {
                ctx = new InitialContext(jndiProps);
            }
            // A bound object that is not a DataSource raises ClassCastException, which the catch
            // below reports as DatabaseException.
            this.ds = (DataSource) ctx.lookup(jndiName);

        } catch (Exception e) {
            log.error("Cannot find datasource: " + jndiName + ", msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Cannot find datasource: " + jndiName + ", msg=" + e.getMessage(), e);
        }

        // A lookup that returns null would otherwise surface only later, as a NullPointerException
        // inside getConnection.
        if (this.ds == null) {
            log.error("Cannot find datasource: " + jndiName);
            throw new SystemException.DatabaseException("Cannot find datasource: " + jndiName);
        }

        log.info("JNDI datasource, " + jndiName + ", is found");

        // ds must be set before this call, because detection borrows a connection through
        // getConnection.
        this.dbType = DbUtil.getDBType(this);
        log.info("Database is detected as " + this.dbType);

        return this;
    }

    @Override
    public Connection getConnection() {

        try {
            return this.ds.getConnection();
        } catch (SQLException e) {
            log.error("Failed to get connection, msg=" + e.getMessage(), e);
            throw new SystemException.DatabaseException("Failed to get connection, msg=" + e.getMessage(), e);
        }
    }

    @Override
    public DbType getDbType() {
        return this.dbType;
    }

    /**
     * Returns the looked-up data source, which is null before initialize.
     */
    public DataSource getDS() {
        return this.ds;
    }
}
