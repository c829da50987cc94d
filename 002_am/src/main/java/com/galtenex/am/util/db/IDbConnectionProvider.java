/*
 * Contract for a JDBC connection source: initialize it with a string map, borrow with
 * getConnection, hand back through closeConnection, and call close to release the provider.
 */
package com.galtenex.am.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public interface IDbConnectionProvider {

    public IDbConnectionProvider initialize(Map<String, String> configuration);

    public void close();

    public void closeConnection(Connection conn);

    public Connection getConnection();

    public DbType getDbType();

    public void closeResultSet(ResultSet prs);

    public void closeStatement(PreparedStatement ps);
}
