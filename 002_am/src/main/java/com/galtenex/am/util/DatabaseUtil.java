/*
 * Changes, resets and lists database accounts over JDBC for six database types, chosen by an
 * integer code from 0 to 5. Each password operation builds a JdbcInfo, opens a connection through
 * dbGetConnection and picks a per-type SQL pattern. It then either binds values, through
 * replacePattern and fillingStatement, or formats escaped text, through MessageFormat and the
 * literal helpers. Finally it commits when auto-commit is off, except for Sybase, and closes the
 * connection. Script variants turn a procedure call such as chg(:userid,:newpwd,:res) into a JDBC
 * call escape and read an optional integer result. Driver and login checks, a cached INSERT
 * builder and a ResultSet proxy for a Derby timestamp case complete the class.
 */
package com.galtenex.am.util;

import com.galtenex.am.dto.exception.UCMException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * All members are static. The only shared mutable state is the sqlmap cache used by
 * INSERT_SQL_FOR.
 */
public class DatabaseUtil {
    /**
     * Type codes accepted by every dbType parameter. The password and user operations throw
     * IllegalArgumentException for any other value, after the connection is already open.
     */
    private final static int DBTYPE_MSSQL       = 0;
    private final static int DBTYPE_ORACLE      = 1;
    private final static int DBTYPE_POSTGRESQL  = 2;
    private final static int DBTYPE_SYBASE      = 3;
    private final static int DBTYPE_MYSQL       = 4;
    private final static int DBTYPE_PERVASIVE   = 5;

    /**
     * Mutable holder for one connection target. User and password live only inside jdbcProperties,
     * under the keys "user" and "password" that JDBC drivers read for a login.
     */
    public static class JdbcInfo {
        //- db connection information
        public String jdbcDriver;
        public String jdbcUrl;
        public Properties jdbcProperties;

        /**
         * Package-private. It leaves the driver and URL null, so both must be assigned before any
         * connect call.
         */
        JdbcInfo() {
            this(null, null, null);
        }

        /**
         * The given Properties object is stored as is, so the setters below write into the
         * caller's object. Null is replaced with an empty Properties so those setters always have
         * a map.
         */
        public JdbcInfo(String jdbcDriver, String jdbcUrl, Properties jdbcProperties) {
            this.jdbcDriver = jdbcDriver;
            this.jdbcUrl = jdbcUrl;
            if (jdbcProperties == null)
                jdbcProperties = new Properties();
            this.jdbcProperties = jdbcProperties;
        }

        /**
         * Properties rejects null values, so a null user or password throws NullPointerException.
         */
        public void setUser(String user) {
            jdbcProperties.setProperty("user", user);
        }

        public String getUser() {
            return jdbcProperties.getProperty("user");
        }

        public void setPassword(String password) {
            jdbcProperties.setProperty("password", password);
        }

        public String getPassword() {
            return jdbcProperties.getProperty("password");
        }

        /**
         * Returns this so the overloads below can fill a new JdbcInfo and pass it on in one
         * expression.
         */
        public JdbcInfo setUserAndPassword(String user, String password) {
            setUser(user);
            setPassword(password);
            return this;
        }
    }

    /**
     * Map integer dbType values into string
     * @param dbtype
     * @return
     */
    public static String parseDbType(int dbtype) {
        // Unknown codes give an empty string instead of an exception: 2 gives "PostgreSql" and 9
        // gives "".
        switch (dbtype) {
        case (DBTYPE_MSSQL):        return "MsSql";
        case (DBTYPE_ORACLE):       return "Oracle";
        case (DBTYPE_POSTGRESQL):   return "PostgreSql";
        case (DBTYPE_SYBASE):       return "Sybase";
        case (DBTYPE_MYSQL):        return "MySql";
        case (DBTYPE_PERVASIVE):    return "Pervasive";
        default: return "";
        }
    }

    public static void dbVerifyDriver(DatabaseUtil.JdbcInfo db) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        dbVerifyDriver(db.jdbcDriver);
    }

    public static void dbVerifyDriver(String jdbcDriver)
        throws ClassNotFoundException, InstantiationException,
               IllegalAccessException {
        // The class is loaded and instantiated only to prove it exists and has an accessible
        // no-argument constructor; the instance is discarded.
        Class<?> clz = Class.forName(jdbcDriver);
        clz.newInstance();

    }
    
    /**
     * Asks DriverManager for a driver that accepts the URL first. Only if none does is the named
     * class loaded, instantiated and registered. The connection always comes from DriverManager
     * with jdbcProperties, so the login is whatever those properties hold.
     */
    public static Connection dbGetConnection(DatabaseUtil.JdbcInfo db) throws SQLException {
        Driver d;
        try {
            d = DriverManager.getDriver(db.jdbcUrl);
        } catch (SQLException se) {
            try {
                Class<?> clz = Class.forName(db.jdbcDriver);
                d = (Driver)clz.newInstance();
                DriverManager.registerDriver(d);
            } catch (Exception e) {
                // Any failure loading or registering the class is dropped, and the SQLException
                // from getDriver is rethrown instead.
                throw se;
            }
        }
        return DriverManager.getConnection(db.jdbcUrl, db.jdbcProperties);
    }

    /**
     * Bypasses DriverManager and calls the named driver directly. By the JDBC contract,
     * Driver.connect returns null rather than throwing when the driver does not accept the URL, so
     * callers must check for null. Any reflective failure becomes an SQLException carrying only
     * its message.
     */
    public static Connection dbTestConnection(DatabaseUtil.JdbcInfo db)
            throws SQLException {
        Driver d=null;
        try {
            logger.info("DatabaseUtil:dbTestConnection. Driver : " + db.jdbcDriver);
            Class<?> clz = Class.forName(db.jdbcDriver);
            d = (Driver) clz.newInstance();
        } catch (Exception e) {
            logger.error("Test connection failed. Reason : " + e.getMessage());
            throw new SQLException(e.getMessage());
        }
        return d.connect(db.jdbcUrl, db.jdbcProperties);
    }

    /**
     * A null connection means the driver rejected the URL and is reported as invalid parameters.
     * Login errors raised by the driver propagate from connect unchanged.
     */
    public static void dbVerifyLogin(DatabaseUtil.JdbcInfo db) throws SQLException {
        // Just make a Connection and close it

        Connection c = dbTestConnection(db);
        if (c != null) {
            c.close();
            logger.info("connection closed");
        } else {
            logger.error("Invalid JDBC parameters.");
            throw new SQLException("Invalid JDBC parameters.");
        }
    }

    /**
     * The credentials are written into db's properties before the check, so they stay set on the
     * caller's JdbcInfo afterwards.
     */
    public static void dbVerifyLogin(DatabaseUtil.JdbcInfo db, String user, String password) throws SQLException {
        dbVerifyLogin(db.setUserAndPassword(user, password));
    }

   /**
    * Builds the target from separate values. The credentials are written into jdbcProperties,
    * which may be the caller's own object.
    */
   public static void dbVerifyLogin(String jdbcDriver, String jdbcUrl, String user,
                                     String password, Properties jdbcProperties) throws SQLException {
       DatabaseUtil.JdbcInfo db = new DatabaseUtil.JdbcInfo(jdbcDriver, jdbcUrl, jdbcProperties);
       dbVerifyLogin(db.setUserAndPassword(user, password));
   }

   /**
    * Connects as user with oldPassword, so it changes the password of the very account it logs in
    * as.
    */
   public static void dbChangePassword(int dbType,
                                        String jdbcDriver, String jdbcUrl,
                                        String user,
                                        String oldPassword, String newPassword, int queryTimeout, Properties jdbcProperties)
           throws SQLException {

       DatabaseUtil.JdbcInfo db = new DatabaseUtil.JdbcInfo(jdbcDriver, jdbcUrl, jdbcProperties);
       dbChangePassword(dbType, db.setUserAndPassword(user, oldPassword), newPassword, queryTimeout);
   }

    /**
     * Logs in with db's own credentials and changes that account's password to newPassword. The
     * outer finally closes the connection on every path, including the IllegalArgumentException
     * for an unknown type.
     */
    public static void dbChangePassword(int dbType,
                                        DatabaseUtil.JdbcInfo db,
                                        String newPassword, int queryTimeout)
            throws SQLException {
        PreparedStatement st;

        Connection c = dbGetConnection(db);
                
        try {

            // PostgreSQL runs in an explicit transaction, so the commit step at the end is what
            // applies the change.
            if (DBTYPE_POSTGRESQL == dbType) {
                c.setAutoCommit(false);
                logger.info("dbType : PostgreSQL. set auto commit false");
            }

            String sqlPattern = "";
            if (DBTYPE_MSSQL == dbType) {
                sqlPattern = SQL_MSSQL_CHANGE_PASSWORD;
            } else if (DBTYPE_ORACLE == dbType) {
                sqlPattern = SQL_ORACLE_CHANGE_PASSWORD;
            } else if (DBTYPE_POSTGRESQL == dbType) {
                sqlPattern = SQL_POSTGRESQL_CHANGE_PASSWORD;
            } else if (DBTYPE_SYBASE == dbType) {
                sqlPattern = SQL_SYBASE_CHANGE_PASSWORD;
            } else if (DBTYPE_MYSQL == dbType) {
                sqlPattern = SQL_MYSQL_CHANGE_PASSWORD;
            } else if (DBTYPE_PERVASIVE == dbType) {
                sqlPattern = SQL_PERVASIVE_CHANGE_PASSWORD;
            } else {
                logger.error("Invalid database type, dbType=" + dbType);
                throw new IllegalArgumentException("Invalid database type, dbType=" + dbType);
            }

            // There are three ways to run the statement. MySQL updates every host row of the user.
            // Oracle and PostgreSQL get formatted text. MSSQL and Sybase bind parameters.
            // Pervasive gets formatted text with only the new password.
            if (DBTYPE_MYSQL == dbType) {
                changeMysqlUserPassword(sqlPattern, newPassword, dbType, db, c, queryTimeout);
            } else if ((DBTYPE_ORACLE == dbType || DBTYPE_POSTGRESQL == dbType)) {
                // ALTER USER in Oracle and PostgreSQL takes no bind parameters, so values are
                // inlined and escaped for each pattern's quoting. MessageFormat turns each '' in
                // the PostgreSQL pattern into one quote. For example, Oracle user scott with new
                // password tiger gives alter user "SCOTT" identified by "tiger".
                Statement s = c.createStatement();
                s.setQueryTimeout(queryTimeout);
                logger.info("set sql query timeout to " + queryTimeout + " seconds during dbChangePassword, DB Type = " + dbType);
                MessageFormat mf = new MessageFormat(sqlPattern);
                String sql = mf.format(new Object[] {userNameLiteral(dbType, db.getUser()),
                        passwordLiteral(dbType, db.getPassword()), passwordLiteral(dbType, newPassword)});
                try {
                    logger.info("Executing statement for user : " + db.getUser());
                    s.executeUpdate(sql);
                } finally {
                    s.close();
                }
            } else if (DBTYPE_PERVASIVE == dbType) {
                // The Pervasive change pattern holds only {0}, filled with the escaped new
                // password. For example, a"b gives SET PASSWORD = "a""b".
                Statement s = c.createStatement();
                MessageFormat mf = new MessageFormat(sqlPattern);
                String sql = mf.format(new Object[] {passwordLiteral(dbType, newPassword)});
                try {
                    logger.info("Executing statement for user : " + db.getUser());
                    s.executeUpdate(sql);
                } finally {
                    s.close();
                }
            } else {
                // For MSSQL and Sybase, {1} and {2} become ? in that order. Parameter 1 gets the
                // old password and parameter 2 the new one: exec sp_password ?, ?.
                String sql = replacePattern(sqlPattern);
                logger.info("SQL STATEMENT : " + sql);
                st = c.prepareStatement(sql);
                st.setQueryTimeout(queryTimeout);
                logger.info("set sql query timeout to " + queryTimeout + " seconds during dbChangePassword, DB Type = " + dbType);
                fillingStatement(false,st,sqlPattern,db.getUser(),db.getPassword(), newPassword, null);
                try {
                    logger.info("Executing statement for user : " + db.getUser());
                    st.executeUpdate();
                } finally {
                    if (st != null) {
                        st.close();
                    }
                }
            }
            // Commits only when auto-commit is off, which the PostgreSQL branch forces. Sybase is
            // never committed here. With auto-commit on, each statement has already been committed
            // by the driver.
            if (DBTYPE_SYBASE != dbType && !c.getAutoCommit()) {
                    c.commit();
                    logger.info("dbType : Sybase. Commit changing");
            }
        } finally {
            c.close();
        }
    }

    /**
     * dbResetPassword
     *
     *
     * @param dbType
     * @param jdbcDriver
     * @param jdbcUrl
     * @param jdbcPrivUser
     * @param jdbcPrivPassword
     * @param userId
     * @param newPassword
     *
     * @throws SQLException
     *
     */
   public static void dbResetPassword(int dbType,
                                       String jdbcDriver, String jdbcUrl,
                                       String jdbcPrivUser, String jdbcPrivPassword,
                                       String userId, String newPassword, int queryTimeout, Properties jdbcProperties) throws SQLException {
       DatabaseUtil.JdbcInfo db = new DatabaseUtil.JdbcInfo(jdbcDriver, jdbcUrl, jdbcProperties);
       // Connects as the privileged account and also passes its password as privilegedPassword,
       // because the Sybase reset pattern places it in the statement.
       dbResetPassword(dbType, db.setUserAndPassword(jdbcPrivUser, jdbcPrivPassword), userId, newPassword, jdbcPrivPassword, queryTimeout);
   }

    /**
     * dbResetPassword
     *
     *
     * @param dbType
     * @param db
     * @param userId
     * @param newPassword
     *
     * @throws SQLException
     *
     */
    public static void dbResetPassword(int dbType,
                                        DatabaseUtil.JdbcInfo db,
                                        String userId,
                                        String newPassword, String privilegedPassword, int queryTimeout)
                 throws SQLException {
        PreparedStatement st;

        // Logs in with db's credentials, the privileged account, and sets userId's password to
        // newPassword. Connection closing, the PostgreSQL transaction and the commit rule match
        // dbChangePassword.
        Connection c = dbGetConnection(db);
                
        try {

            if (DBTYPE_POSTGRESQL == dbType) {
                c.setAutoCommit(false);
                logger.info("dbType : PostgreSQL. set auto commit false");
            }

            String sqlPattern = "";
            if (DBTYPE_MSSQL == dbType) {
                sqlPattern = SQL_MSSQL_RESET_PASSWORD;
            } else if (DBTYPE_ORACLE == dbType) {
                sqlPattern = SQL_ORACLE_RESET_PASSWORD;
            } else if (DBTYPE_POSTGRESQL == dbType) {
                sqlPattern = SQL_POSTGRESQL_RESET_PASSWORD;
            } else if (DBTYPE_SYBASE == dbType) {
                sqlPattern = SQL_SYBASE_RESET_PASSWORD;
            } else if (DBTYPE_MYSQL == dbType) {
                sqlPattern = SQL_MYSQL_CHANGE_PASSWORD;
            } else if (DBTYPE_PERVASIVE == dbType) {
                sqlPattern = SQL_PERVASIVE_RESET_PASSWORD;
            } else {
                logger.error("Invalid database type, dbType=" + dbType);
                throw new IllegalArgumentException("Invalid database type, dbType=" + dbType);
            }

            if (DBTYPE_MYSQL == dbType) {
                // Point the connection info at the target user so its hosts are looked up and updated
                db.setUserAndPassword(userId, "");
                // db is the caller's object, so after a MySQL reset its properties hold userId and
                // an empty password. The MySQL pattern reads only slots 0, 3 and 2, so the empty
                // password is never bound.
                changeMysqlUserPassword(sqlPattern, newPassword, dbType, db, c, queryTimeout);
            } else if ((DBTYPE_ORACLE == dbType || DBTYPE_POSTGRESQL == dbType)) {
                Statement s = c.createStatement();
                s.setQueryTimeout(queryTimeout);
                logger.info("set sql query timeout to " + queryTimeout + " seconds during dbResetPassword, DB Type = " + dbType);
                MessageFormat mf = new MessageFormat(sqlPattern);
                // Index 0 is the target user and index 1 the new password. For example, PostgreSQL
                // user app with password p'w gives ALTER USER "app" WITH PASSWORD E'p''w'.
                String sql = mf.format(new Object[] {userNameLiteral(dbType, userId),
                        passwordLiteral(dbType, newPassword), passwordLiteral(dbType, privilegedPassword)});
                try {
                    logger.info("Executing statement for user : " + userId);
                    s.executeUpdate(sql);
                } finally {
                    s.close();
                }
            } else if (DBTYPE_PERVASIVE == dbType) {
                Statement s = c.createStatement();
                MessageFormat mf = new MessageFormat(sqlPattern);
                // Both values go through passwordLiteral, which for Pervasive doubles double
                // quotes to fit the quoted pattern: ALTER USER "bob" WITH PASSWORD "...".
                String sql = mf.format(new Object[] {passwordLiteral(dbType, userId), passwordLiteral(dbType, newPassword)});
                try {
                    logger.info("Executing statement for user : " + db.getUser());
                    s.executeUpdate(sql);
                } finally {
                    s.close();
                }
            } else {
                String sql = replacePattern(sqlPattern);
                logger.info("SQL STATEMENT : " + sql);
                st = c.prepareStatement(sql);
                st.setQueryTimeout(queryTimeout);
                logger.info("set sql query timeout to " + queryTimeout + " seconds during dbResetPassword, DB Type = " + dbType);
                // In reset mode slot 1 carries newPassword and slot 2 the privileged password.
                // MSSQL therefore binds the new password, then userId. Sybase binds the privileged
                // password, the new password, then userId.
                fillingStatement(true,st,sqlPattern,userId,newPassword, privilegedPassword, null);
                try {
                    logger.info("Executing statement for user : " + userId);
                    st.executeUpdate();
                } finally {
                    if (st != null) {
                        st.close();
                    }
                }
            }
            if (DBTYPE_SYBASE != dbType && !c.getAutoCommit()) {
                    c.commit();
                    logger.info("dbType : Sybase. Commit changing");
            }

        } finally {
            c.close();
        }
    }

    /**
     * Return a list of hosts for a given user
     * @param dbType
     * @param db
     * @param dbConn
     * @return
     * @throws SQLException
     */
    private static ArrayList<String> listUserHosts(int dbType, DatabaseUtil.JdbcInfo db, Connection dbConn, int queryTimeout)
            throws SQLException {
        // Only MySQL has a host query; for any other type the method returns null, which
        // changeMysqlUserPassword treats like no hosts. For example, user app with rows % and
        // localhost gives [%, localhost].
        ArrayList<String> res = null;
        PreparedStatement s;
        ResultSet result;
        String sqlPattern = null;
        if (DBTYPE_MYSQL == dbType) {
            sqlPattern = "select host from mysql.user where user=?";
        }
        if (sqlPattern != null && !sqlPattern.equals("") ) {
            s = dbConn.prepareStatement(sqlPattern);
            s.setQueryTimeout(queryTimeout);
            logger.info("set sql query timeout to " + queryTimeout + " seconds during listUserHosts, DB Type = " + dbType + ", sqlPattern = " + sqlPattern);
            try {
                // Looks up the user currently stored in db, which dbResetPassword first switches
                // to the target user.
                s.setString(1, db.getUser());
                result = s.executeQuery();
                // When the user has no rows this returns an empty list, not null. The caller treats
                // an empty list as an error.
                if (result != null) {
                    res = new ArrayList<String>();
                }
                while (result.next()) {
                    res.add(result.getString(1));
                }
            } finally {
                s.close();
            }
        }
        return res;
    }

    /**
     * Change password for all hosts of a MySQL user.
     */
    private static void changeMysqlUserPassword(String sqlPattern, String newPassword, int dbType, DatabaseUtil.JdbcInfo db, Connection dbConn, int queryTimeout)
            throws SQLException {
        // MySQL keys accounts by user and host, so the hosts are listed first. Then one SET
        // PASSWORD runs per host on a single prepared statement. With hosts [%, localhost] it runs
        // twice, binding user, host and new password in that order.
        ArrayList<String> hosts = listUserHosts(dbType, db, dbConn, queryTimeout);
        PreparedStatement st;

        if (hosts != null && !hosts.isEmpty()) {
            if (sqlPattern != null && !sqlPattern.equals("") ) {
                String sql = replacePattern(sqlPattern);
                logger.info("SQL STATEMENT : " + sql);
                st = dbConn.prepareStatement(sql);
                st.setQueryTimeout(queryTimeout);
                logger.info("set sql query timeout to " + queryTimeout + " during seconds changeMysqlUserPassword," +
                        " dbType = " + dbType + ", sqlPattern = " + sqlPattern + ", host = " + hosts);
                try {
                    for (String host : hosts) {
                        logger.info("Change password for : " + host);
                        fillingStatement(false, st, sqlPattern, db.getUser(), db.getPassword(), newPassword, host);
                        logger.info("Executing statement");
                        // A failure stops the loop, so hosts after the failing one keep their old
                        // password.
                        st.executeUpdate();
                    }
                } finally {
                    if (st != null) {
                        st.close();
                    }
                }
            }
        } else {
            logger.error("Fail to update MySql user password. Cannot find any hosts for user " + db.getUser());
            throw new SQLException("Cannot find any hosts for user " + db.getUser());
        }
    }
    
    /**
     * Workaround for Apache Derby: an IllegalArgumentException thrown by getTimestamp
     * is answered with timestamp zero instead.
     */
    public static class ResultSetWrapper implements InvocationHandler {

        /**
         * The real result set that every call is forwarded to. getOriginalResultSet exposes it to
         * callers holding the proxy.
         */
        private ResultSet originalResultSet;

        ResultSetWrapper(ResultSet originalResultSet) {
            this.originalResultSet = originalResultSet;
        }

        /**
         * Every ResultSet call is passed on. Only an IllegalArgumentException from getTimestamp on
         * a Derby result set is turned into a value. Any other failure is rethrown as the
         * exception the result set threw.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Method.invoke wraps whatever the target throws in InvocationTargetException, so
                // the real exception is unwrapped below before it is inspected or rethrown.
                return method.invoke(originalResultSet, args);
            } catch (InvocationTargetException ite) {
                Throwable iteTarget = ite.getTargetException();
                if (iteTarget instanceof IllegalArgumentException &&
                        method.getName().equals("getTimestamp") &&
                        isApacheDerby(originalResultSet)) {
                    // Fall back to timestamp zero
                    return new Timestamp(0);
                } else {
                    throw iteTarget;
                }
            } catch (Throwable t) {
                throw t;
            }
        }

        public ResultSet getOriginalResultSet() {
            return originalResultSet;
        }
    }

    // Helper method for ResultSetWrapper
    public static boolean isApacheDerby(ResultSet rs) {
        // Checks the class name of the concrete result set, so no Derby class is needed to compile
        // or run this. Any class whose name starts with that package prefix counts.
        return rs.getClass().getName().startsWith("org.apache.derby");
    }

    // Helper method for ResultSetWrapper
    public static ResultSet rewrapResultSet(ResultSet originalResultSet) {
        // The proxy implements only java.sql.ResultSet, so it cannot be cast to a driver class or
        // to another interface. Object methods such as equals and toString also pass through
        // invoke to the original.
        return (ResultSet) Proxy.newProxyInstance(
                DatabaseUtil.class.getClassLoader(),
                new Class[]{java.sql.ResultSet.class},
                new ResultSetWrapper(originalResultSet));
    }

    // Helper method for ResultSetWrapper.
    public static ResultSet fixResultSetForApacheDerbyBug(ResultSet rs) {
        // Wraps any result set, Derby or not. The Derby check runs inside invoke only after a call
        // fails, so other drivers get plain forwarding.
        return rewrapResultSet(rs);
    }
    
    static Logger logger = Logger.getLogger(DatabaseUtil.class);

    /**
     * Change patterns use {0} for the user name, {1} for the current password, {2} for the new
     * password and {3} for the MySQL host. The Pervasive pattern is the exception: its only slot,
     * {0}, is the new password.
     */
    private static final String SQL_MSSQL_CHANGE_PASSWORD ="exec sp_password {1}, {2}";
    private static final String SQL_ORACLE_CHANGE_PASSWORD = "alter user \"{0}\" identified by \"{2}\"";
    private static final String SQL_POSTGRESQL_CHANGE_PASSWORD = "ALTER USER {0} WITH PASSWORD E''{2}''";
    private static final String SQL_SYBASE_CHANGE_PASSWORD = "exec sp_password {1}, {2}";
    private static final String SQL_MYSQL_CHANGE_PASSWORD = "SET PASSWORD FOR {0}@{3} = PASSWORD({2})";
    private static final String SQL_PERVASIVE_CHANGE_PASSWORD = "SET PASSWORD = \"{0}\"";

    /**
     * Reset patterns use {0} for the target user, {1} for the new password and {2} for the
     * privileged password. MySQL resets reuse SQL_MYSQL_CHANGE_PASSWORD.
     */
    private static final String SQL_MSSQL_RESET_PASSWORD ="exec sp_password NULL, {1}, {0}";
    private static final String SQL_ORACLE_RESET_PASSWORD = "alter user \"{0}\" identified by \"{1}\"";
    private static final String SQL_POSTGRESQL_RESET_PASSWORD = "ALTER USER {0} WITH PASSWORD E''{1}''";
    private static final String SQL_SYBASE_RESET_PASSWORD = "exec sp_password {2}, {1}, {0}";
    private static final String SQL_PERVASIVE_RESET_PASSWORD = "ALTER USER \"{0}\" WITH PASSWORD \"{1}\"";

    /**
     * Cache for INSERT_SQL_FOR. Every access is synchronized on the map because HashMap is not
     * thread-safe.
     */
    private static final HashMap<String, String> sqlmap = new HashMap<String, String>();

    //SQL pattern to get list of users and their attributes
    private static final String SQL_POSTGRESQL_GET_USER = "select rolname, rolsuper, rolinherit, rolcreaterole, rolcreatedb, rolcatupdate, rolcanlogin from pg_roles";
    /**
     * Queries for dbGetUser; column 1 is always the login name. PostgreSQL and MSSQL add boolean
     * attribute columns whose names become the role list, while Oracle and Sybase roles come from
     * a second query per user.
     */
    private static final String SQL_ORACLE_GET_USER = "select username from all_users";
    private static final String SQL_MSSQL_GET_USER = "select b.name, b.sysadmin, b.securityadmin, b.serveradmin, b.setupadmin, b.processadmin, b.diskadmin, b.dbcreator, b.bulkadmin, '1' as 'public' from sys.server_principals a, sys.syslogins b where a.name = b.name and a.type = 's' and b.name not like '##%'";
    private static final String SQL_SYBASE_GET_USER = "select name from master.dbo.syslogins";
    private static final String SQL_MYSQL_GET_USER = "select distinct user from mysql.user";
    private static final String SQL_PERVASIVE_GET_USER = "select Xu$Name from X$User";

    /**
     * Return the insert statement to use for a given table and set of columns.
     * We cache simple insert statements.
     * @param tableName
     * @param colNames
     * @return
     */
  public static final String INSERT_SQL_FOR(String tableName, String[] colNames) {
    // Key on table and columns hash code
    String k = tableName+colNames.hashCode();
    // Arrays keep Object's identity hashCode, so the key follows the array instance. The same
    // array reuses the cached string, while a new array with equal names builds and caches another
    // entry.
    String s=null;
    synchronized(sqlmap) {
      s = sqlmap.get(k);
    }

    // Lookup and store are separate locked steps, so two threads may both build and store the
    // string.
    if (s==null) {
    StringBuffer sql = new StringBuffer("INSERT INTO ");
    sql.append(tableName);
    sql.append("(");
    for (int i=0;i<colNames.length;i++) {
      if (i>0) sql.append(", ");
      sql.append(colNames[i]);
    }
    sql.append(") VALUES (");
    for (int i=0;i<colNames.length;i++) {
      if (i>0) sql.append(", ");
      sql.append("?");
    }
      // For example, table T with columns a and b gives INSERT INTO T(a, b) VALUES (?, ?) with a
      // trailing space. An empty array gives INSERT INTO T() VALUES () .
      sql.append(") ");
      s = sql.toString();
      synchronized(sqlmap) {
          sqlmap.put(k,s);
      }
    }
    return s;
  }

    private static String replacePattern(String sqlPattern) {
        // For example, SET PASSWORD FOR {0}@{3} = PASSWORD({2}) becomes SET PASSWORD FOR ?@? =
        // PASSWORD(?). fillingStatement reads the same pattern to decide which value each ? gets.
        return sqlPattern.replaceAll("\\{[0123]\\}", "?");
    }

    /**
     * Escapes a value for the quoting of each text-built pattern. Oracle values sit inside double
     * quotes with no escape form, so a value holding one, or NUL, is refused. PostgreSQL doubles
     * backslashes and single quotes for an E'...' string, so a'b\c becomes a''b\\c. Every other
     * type doubles double quotes, and null stays null.
     */
    private static String passwordLiteral(int dbType, String value) throws SQLException {
        if (value == null) {
            return null;
        }
        if (DBTYPE_ORACLE == dbType) {
            if (value.indexOf('"') >= 0 || value.indexOf('\0') >= 0) {
                throw new SQLException("Oracle user names and passwords cannot contain double quotes");
            }
            return value;
        } else if (DBTYPE_POSTGRESQL == dbType) {
            return value.replace("\\", "\\\\").replace("'", "''");
        }
        return value.replace("\"", "\"\"");
    }

    private static String userNameLiteral(int dbType, String name) throws SQLException {
        // For every type except PostgreSQL, a user name is escaped the same way as a password.
        // Oracle's pattern quotes the name, so it is upper-cased first, the case Oracle stores an
        // unquoted name in and logs a name on with.
        if (DBTYPE_ORACLE == dbType && name != null) {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale; a Turkish
            // locale, for instance, maps i to a dotted capital.
            return passwordLiteral(dbType, name.toUpperCase(Locale.ENGLISH));
        }
        if (DBTYPE_POSTGRESQL != dbType || name == null) {
            return passwordLiteral(dbType, name);
        }
        // A PostgreSQL name is always double-quoted with its inner quotes doubled, so its case is
        // kept and a reserved word still works. An empty name becomes "".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Binds values by walking the digits of the pattern from left to right. Each digit names a
     * slot: 0 user, 1 password, 2 newPassword, 3 host. The n-th digit fills parameter n, matching
     * the ? order from replacePattern, so every digit in the pattern must be a placeholder.
     */
    private static void fillingStatement(boolean isReset, PreparedStatement st, String sqlPattern, String user, String password, String newPassword, String host) throws SQLException {
        // Clearing first lets changeMysqlUserPassword refill one statement for each host.
        st.clearParameters();
        // Splitting on single digits leaves the text between them, and each piece's length moves
        // pos to the next digit. split drops trailing empty pieces, so the count relies on text
        // following the last digit, which every brace pattern has.
        String[] tmp = sqlPattern.split("\\d");
        char ch;
        int pos = 0;
        // Trace for exec sp_password {1}, {2}: the pieces are "exec sp_password {", "}, {" and
        // "}". pos 18 holds 1, so parameter 1 gets the password. Then 19 + 4 = 23 holds 2, so
        // parameter 2 gets newPassword.
        for (int i = 0, j = 1; i < (tmp.length - 1); i++, j++) {
            pos += tmp[i].length();
            ch = sqlPattern.charAt(pos);
            // A non-digit here means the walk fell out of step with the pattern; it is reported as
            // UCMException.
            if (!Character.isDigit(ch)) {
                logger.error("Parsing filling statement error");
                throw new UCMException("Parsing filling statement error");
            }
            switch (ch) {
                case '0':
                    st.setString(j, user);
                    logger.info("Set user : " + user);
                    break;
                // Only the log text differs by mode: in a reset, slot 1 carries the new password
                // and slot 2 the privileged one.
                case '1':
                    st.setString(j, password);
                    if (isReset) {
                        logger.info("Set new password");
                    } else {
                        logger.info("Set password");
                    }
                    break;
                case '2':
                    st.setString(j, newPassword);
                    if (isReset) {
                        logger.info("Set privilege password");
                    } else {
                        logger.info("Set new password");
                    }
                    break;
                case '3':
                    st.setString(j, host);
                    logger.info("Set host : " + host);
                    break;
                default:
                    logger.error("Invalid identifier in SQL Pattern");
                    throw new UCMException("Invalid identifier in SQL Pattern");
            }
            // Skips the digit itself so that the next piece's length lands on the next digit.
            pos ++;
        }
    }

  /**
   * Method dbGetUser
   * @param dbType
   * @param jdbcDriver
   * @param jdbcUrl
   * @param user
   * @param password
   * @return
   * @throws SQLException
   */
  public static List<String> dbGetUser(int dbType,
                                       String jdbcDriver, String jdbcUrl, String user, String password, int queryTimeout)
          throws SQLException {

    // Returns one string per login: the name, a space, then its roles joined by ", ". For MySQL
    // and Pervasive the role part is empty, as in "root ". The connection uses only the given
    // credentials.
    List<String> users = new ArrayList<String>();

    DatabaseUtil.JdbcInfo db = new DatabaseUtil.JdbcInfo(jdbcDriver, jdbcUrl, null);
    db.setUserAndPassword(user, password);

    Connection c = dbGetConnection(db);
    try {
        if (DBTYPE_POSTGRESQL == dbType) {
                c.setAutoCommit(false);
                logger.info("dbType : PostgreSQL. set auto commit false");
        }
        Statement s = c.createStatement();
        // A driver that cannot set a timeout is only logged, and the listing still runs.
        try {
            s.setQueryTimeout(queryTimeout);
            logger.info("set sql query timeout to " + queryTimeout + " seconds during dbGetUser, DB Type = " + dbType);
        } catch (Exception e) {
            logger.warn(e);
        }

        String sqlPattern = "";
        if (DBTYPE_POSTGRESQL == dbType) {
            sqlPattern = SQL_POSTGRESQL_GET_USER;
        } else if (DBTYPE_ORACLE == dbType) {
            sqlPattern = SQL_ORACLE_GET_USER;
        } else if (DBTYPE_MSSQL == dbType) {
            sqlPattern = SQL_MSSQL_GET_USER;
        } else if (DBTYPE_SYBASE == dbType) {
            sqlPattern = SQL_SYBASE_GET_USER;
        } else if (DBTYPE_MYSQL == dbType) {
            sqlPattern = SQL_MYSQL_GET_USER;
        } else if (DBTYPE_PERVASIVE == dbType) {
            sqlPattern = SQL_PERVASIVE_GET_USER;
        } else {
            logger.error("Invalid database type, dbType=" + dbType);
            throw new IllegalArgumentException("Invalid database type, dbType=" + dbType);
        }
        try {
            ResultSet result = s.executeQuery(sqlPattern);
            ResultSetMetaData resultMetaData = result.getMetaData();

            while (result.next()){

                // Column 1 is cast to String, so the driver must return the name as a string.
                String id = (String)result.getObject(1);
                String role = "";
                boolean roleExist = false;
                int numOfColumn;
                // The PostgreSQL query has 7 columns and the MSSQL one 10. The Oracle and Sybase
                // branches do not read this count.
                if (DBTYPE_POSTGRESQL == dbType) {
                    numOfColumn = 7;
                } else {
                    numOfColumn = 10;
                }

                // if dbType is postgresql or mssql  then get attribute name
                if ((DBTYPE_POSTGRESQL == dbType) || (DBTYPE_MSSQL == dbType)) {
                    for(int i=2; i<=numOfColumn; i++){
                        if (result.getBoolean(i)){
                            if (roleExist) {
                                role = role + ", ";
                            }
                            role = role + resultMetaData.getColumnName(i);
                            roleExist = true;
                        }
                    }
                } else if ((DBTYPE_ORACLE == dbType) || (DBTYPE_SYBASE == dbType)) {
                    if (DBTYPE_ORACLE == dbType) {
                        // Oracle and Sybase run one extra query per user row to collect role
                        // names. Reassigning sqlPattern leaves the outer query untouched, since it
                        // has already run.
                        sqlPattern = "select granted_role from dba_role_privs where grantee = ?";
                    } else {
                        sqlPattern = "select c.name from master.dbo.sysloginroles a, master.dbo.syslogins b, master.dbo.syssrvroles c where a.suid = b.suid and a.srid = c.srid and b.name = ?";
                    }
                    PreparedStatement s1 = c.prepareStatement(sqlPattern);
                    s1.setQueryTimeout(queryTimeout);
                    logger.info("set sql query timeout to " + queryTimeout + " seconds during dbGetUser, DB Type = " + dbType);
                    try {
                        s1.setString(1, id);
                        ResultSet resultRole = s1.executeQuery();
                        while (resultRole.next()){
                            if (roleExist) {
                                role = role + ", ";
                            }
                            role = role + resultRole.getObject(1);
                            roleExist = true;
                        }
                    } finally {
                        s1.close();
                    }
                }
                users.add(id + " " + role);
            }
        } finally {
            s.close();
        }
        // Same commit rule as the password operations; it ends the transaction opened for
        // PostgreSQL.
        if (DBTYPE_SYBASE != dbType && !c.getAutoCommit()) {
                c.commit();
                logger.info("dbType : Sybase. Commit changing");
        }
    } finally {
        c.close();
    }

    return users;
}

    /**
     * Runs a caller-supplied procedure call as a JDBC call escape. No user or password is set
     * here, so the login comes only from jdbcProperties, and :privpwd binds an empty string.
     * Returns true when there is no :res (res stays 1) or when the procedure sets :res above zero.
     */
    public static boolean dbChangePassword(String jdbcDriver, String jdbcUrl,
                                            String script, String userId, String newPwd, int queryTimeout, Properties jdbcProperties)
             throws SQLException {
         DatabaseUtil.JdbcInfo db = new DatabaseUtil.JdbcInfo(jdbcDriver, jdbcUrl, jdbcProperties);
         Connection c = dbGetConnection(db);
         boolean hasOutput = false;
         int res = 1;
         try {
             // For example, chg(:userid,:newpwd,:res) becomes {call chg(?,?,?)}. Parameters 1 and
             // 2 get userId and newPwd, and parameter 3 is an INTEGER output.
             String statement = "{call " + prepareScript(script) + "}";
             logger.debug("Statement: " + statement);

             CallableStatement callableStatement = c.prepareCall(statement);
             List<String> outputs = prepareParameters(script, "", userId, newPwd, callableStatement);
             hasOutput = !outputs.isEmpty();
             callableStatement.execute();
             if (!c.getAutoCommit()) {
                 c.commit();
             }
             // When the script has a :res output, its value decides the result.
             if (hasOutput) {
                 res = callableStatement.getInt(Integer.parseInt(outputs.get(0)));
             }
         } catch (Throwable e) {
             c.close();
             throw e;
         }
         boolean z = res > 0;
         c.close();
         return z;
     }

    public static boolean dbResetPassword(String jdbcDriver, String jdbcUrl,
                                           String script,
                                            String privUser, String privPwd,
                                           String userId, String newPwd, int queryTimeout, Properties jdbcProperties) throws SQLException {
        // Same flow as the script change, but logged in as privUser with privPwd, and :privpwd is
        // bound to privPwd. The finally closes the connection on every path.
        DatabaseUtil.JdbcInfo db = new DatabaseUtil.JdbcInfo(jdbcDriver, jdbcUrl, jdbcProperties);
        db.setUserAndPassword(privUser, privPwd);
        Connection c = dbGetConnection(db);
        boolean hasOutput = false;
        int res = 1;
        try {
            String statement = "{call " + prepareScript(script) + "}";
            logger.debug("Statement: " + statement);
            CallableStatement callableStatement = c.prepareCall(statement);
            List<String> outputs = prepareParameters(script, privPwd, userId, newPwd, callableStatement);
            hasOutput = !outputs.isEmpty();
            callableStatement.execute();
            if (!c.getAutoCommit()) {
                c.commit();
            }
            if (hasOutput) {
                res = callableStatement.getInt(Integer.parseInt(outputs.get(0)));
            }
            System.out.println("Result:" + res);
            return res > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Replaces each name between the first ( and the first ) with ?. Names are lower-cased before
     * replaceFirst searches the original script as a regex, so they must be written in lower case
     * with no spaces around the commas. The first match anywhere in the script is the one
     * replaced.
     */
    private static String prepareScript(String script){
            String res = script;
        String parameters = script.substring(script.indexOf("(") + 1, script.indexOf(")"));
        String[] arr = parameters.split(",");
        if (arr != null) {
            for (int nI = 0; nI < arr.length; nI++) {
                String param = arr[nI].toLowerCase();
                res = res.replaceFirst(param, "?");
            }
        }
        return res;
    }

    /**
     * Binds by position: the n-th comma-separated name is JDBC parameter n, matched exactly after
     * lower-casing. A name with surrounding spaces therefore matches nothing and stays unbound.
     * Returns the 1-based positions of :res outputs as strings, and callers read only the first.
     */
    private static List<String> prepareParameters(String script, String privPwd, String userId, String newPwd,
                                                  CallableStatement callableStatement) throws SQLException {

        List<String> res = new ArrayList<String>();

        String parameters = script.substring(script.indexOf("(") + 1, script.indexOf(")"));
        String[] arr = parameters.split(",");
        if (arr != null) {
            for (int nI = 0; nI < arr.length; nI++) {
                String param = arr[nI].toLowerCase();
                if (param.equals(":userid")) {
                    callableStatement.setString(nI + 1, userId);
                } else if (param.equals(":newpwd")) {
                    callableStatement.setString(nI + 1, newPwd);
                } else if (param.equals(":privpwd")) {
                    callableStatement.setString(nI + 1, privPwd);
                } else if (param.equals(":res")) {
                    callableStatement.registerOutParameter(nI + 1, Types.INTEGER);
                    res.add(String.valueOf(nI + 1));
                }
            }
        }
        return res;
    }
}
