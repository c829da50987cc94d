/*
 * Static helpers that read JDBC metadata and bind statement parameters. The three vendor-detection
 * methods each borrow one connection from a provider and test the product name for substrings in a
 * fixed order: DB2, Derby, MySQL, Oracle, SQL Server. They hand the connection back in finally,
 * and if detection throws they log it and return null. printMetaData logs product, driver and
 * isolation details. setParam picks a PreparedStatement setter from the runtime type of the value.
 */
package com.galtenex.am.util.db;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.quartz.OracleDelegate2;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DbUtil {

    private static final Logger log = LogManager.getLogger(DbUtil.class);

    /**
     * Translates the java.sql.Connection isolation constants. A value such as 3, which matches
     * none of them, returns "Unknown isolation level: 3".
     */
    public static String getIsolationLevelString(int level) {
        switch (level) {
        case Connection.TRANSACTION_NONE:
            return "NONE";
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            return "READ_UNCOMMITTED";
        case Connection.TRANSACTION_READ_COMMITTED:
            return "READ_COMMITTED";
        case Connection.TRANSACTION_REPEATABLE_READ:
            return "REPEATABLE_READ";
        case Connection.TRANSACTION_SERIALIZABLE:
            return "SERIALIZABLE";
        }

        return "Unknown isolation level: " + level;
    }

    /**
     * Mixed-case storage is checked first and keeps the name as given. Otherwise "users" becomes
     * "USERS" when the database stores upper case, and "Users" becomes "users" when it stores
     * lower case.
     */
    public static String getProperCaseTableName(DatabaseMetaData dbMeta, String tableName) throws SQLException {

        if (dbMeta.storesMixedCaseIdentifiers())
            return tableName;

        if (dbMeta.storesUpperCaseIdentifiers())
            return tableName.toUpperCase();

        if (dbMeta.storesLowerCaseIdentifiers())
            return tableName.toLowerCase();

        return tableName;
    }

    /**
     * The caller owns this connection; it is not closed here. Metadata failures are rethrown as
     * DatabaseException.
     */
    public static void printMetaData(Connection conn) {
        try {

            DatabaseMetaData meta = conn.getMetaData();

            log.info("Database product name: " + meta.getDatabaseProductName() + " : " + meta.getDatabaseProductVersion() + " : " + meta.getDatabaseMajorVersion());
            log.info("JDBC Driver: " + meta.getDriverName() + " : " + meta.getDriverVersion());
            log.info("JDBC version: " + meta.getJDBCMajorVersion() + "." + meta.getJDBCMinorVersion());

            log.info("Default isolation level: " + getIsolationLevelString(meta.getDefaultTransactionIsolation()));

        } catch (Exception e) {
            throw new SystemException.DatabaseException("Failed to get database metadata", e);
        }
    }

    public static void printMetaData(IDbConnectionProvider provider) {
        // A failure to borrow propagates, because it happens before the try. Once a connection is
        // held, it is always handed back.
        Connection conn = provider.getConnection();

        try {
            printMetaData(conn);

        } catch (Throwable e) {
            log.warn("Printing Database Metadata fails", e);

        } finally {
            try {
                provider.closeConnection(conn);
            } catch (Throwable t) {
                // Close failures are logged only at debug level, so printing metadata never throws
                // for them.
                log.debug("Exception when closing database connection for metadata printing: " + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    public static String getHibernateDialect(IDbConnectionProvider provider) {
        Connection conn = provider.getConnection();

        try {
            DatabaseMetaData meta = conn.getMetaData();

            log.info("Database product name: " + meta.getDatabaseProductName() + " : " + meta.getDatabaseProductVersion() + " : " + meta.getDatabaseMajorVersion());
            log.info("JDBC Driver: " + meta.getDriverName() + " : " + meta.getDriverVersion());
            log.info("JDBC version: " + meta.getJDBCMajorVersion() + "." + meta.getJDBCMinorVersion());

            String name = meta.getDatabaseProductName();
            String dialect = null;
            // The first matching substring wins. A null product name throws NullPointerException,
            // which the catch turns into a null result.
            if (name.indexOf("DB2") >= 0) {
                dialect = "org.hibernate.dialect.DB2Dialect";
            } else if (name.indexOf("Derby") >= 0) {
                dialect = "org.hibernate.dialect.DerbyDialect";
            } else if (name.indexOf("MySQL") >= 0) {
                dialect = "org.hibernate.dialect.MySQL5InnoDBDialect";
            } else if (name.indexOf("Oracle") >= 0) {
                // For Oracle the result depends on the major version: 9 gives Oracle9iDialect,
                // anything above 9 gives Oracle10gDialect, and 8 or below leaves the dialect null.
                if (meta.getDatabaseMajorVersion() == 9) {
                    dialect = "org.hibernate.dialect.Oracle9iDialect";
                } else if (meta.getDatabaseMajorVersion() > 9) {
                    dialect = "org.hibernate.dialect.Oracle10gDialect";
                }
            } else if (name.indexOf("SQL Server") >= 0) {
                dialect = "org.hibernate.dialect.SQLServerDialect";
            }

            if (dialect == null) {
                log.warn("Database product detection fails, product name: " + meta.getDatabaseProductName());
            } else {
                log.info("Suggested hibernate dialect: " + dialect);
            }

            return dialect;

        } catch (Throwable e) {
            log.warn("Database vendor detection fails", e);
            return null;

        } finally {
            provider.closeConnection(conn);
        }
    }

    public static DbType getDBType(IDbConnectionProvider provider) {
        Connection conn = provider.getConnection();

        DbType dbType;

        try {
            DatabaseMetaData meta = conn.getMetaData();

            String name = meta.getDatabaseProductName();
            if (name.indexOf("DB2") >= 0) {
                dbType = DbType.DB2;
            } else if (name.indexOf("Derby") >= 0) {
                dbType = DbType.Derby;
            } else if (name.indexOf("MySQL") >= 0) {
                dbType = DbType.MySQL;
            } else if (name.indexOf("Oracle") >= 0) {
                dbType = DbType.Oracle;
            } else if (name.indexOf("SQL Server") >= 0) {
                dbType = DbType.SQLServer;
            } else {
                // An unrecognised product becomes null, which the providers store as their DbType.
                dbType = null;
            }

            return dbType;

        } catch (Throwable e) {
            log.warn("Database vendor detection fails", e);
            return null;

        } finally {
            provider.closeConnection(conn);
        }
    }

    public static String getQuartzDialect(IDbConnectionProvider provider) {
        Connection conn = provider.getConnection();

        try {
            DatabaseMetaData meta = conn.getMetaData();

            log.info("Database product name: " + meta.getDatabaseProductName() + " : " + meta.getDatabaseProductVersion() + " : " + meta.getDatabaseMajorVersion());
            log.info("JDBC Driver: " + meta.getDriverName() + " : " + meta.getDriverVersion());
            log.info("JDBC version: " + meta.getJDBCMajorVersion() + "." + meta.getJDBCMinorVersion());

            String name = meta.getDatabaseProductName();
            String dialect = null;
            if (name.indexOf("DB2") >= 0) {
                dialect = "org.quartz.impl.jdbcjobstore.DB2v8Delegate";
            } else if (name.indexOf("Derby") >= 0) {
                dialect = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
            } else if (name.indexOf("MySQL") >= 0) {
                dialect = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
            } else if (name.indexOf("Oracle") >= 0) {
                // Oracle uses the delegate class from the project's quartz package instead of a
                // Quartz built-in.
                dialect = OracleDelegate2.class.getName();
            } else if (name.indexOf("SQL Server") >= 0) {
                dialect = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
            }

            // Unlike the Hibernate variant, an unrecognised product falls back to StdJDBCDelegate,
            // so null is returned only when an exception occurs.
            if (dialect == null) {
                log.warn("Database product detection fails, product name: " + meta.getDatabaseProductName() + ". Use org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
                dialect = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
            } else {
                log.info("Suggested Quartz dialect: " + dialect);
            }

            return dialect;

        } catch (Throwable e) {
            log.warn("Database vendor detection fails", e);
            return null;

        } finally {
            provider.closeConnection(conn);
        }
    }

    /**
     * Returns the same statement so calls can be chained. A null value is bound with sqlType, and
     * any failure is wrapped in DatabaseException.
     */
    public static PreparedStatement setParam(PreparedStatement ps, int index, Object value, int sqlType, DbType dbType, Calendar timeZoneCalendar) {
        try {
            if (value == null) {
                ps.setNull(index, sqlType);
            } else if (value instanceof String) {
                ps.setString(index, (String) value);
            } else if (value instanceof Integer) {
                ps.setInt(index, ((Integer) value));
            } else if (value instanceof Long) {
                ps.setLong(index, ((Long) value));
            } else if (value instanceof Date) {
                // This branch also catches java.sql.Timestamp and java.sql.Date, since both extend
                // java.util.Date. The calendar's time zone is used to build the stored timestamp.
                ps.setTimestamp(index, new Timestamp(((Date) value).getTime()), timeZoneCalendar);
            } else if (value instanceof Enum) {
                // Enums are stored by name(), so renaming a constant changes the text that is
                // written.
                ps.setString(index, ((Enum<?>) value).name());
            } else if (value instanceof Boolean) {
                ps.setObject(index, (Boolean) value);
            }

            return ps;

        } catch (Throwable t) {
            throw new SystemException.DatabaseException("Failed to set parameter to prepared statement", t);
        }
    }
}
