/*
 * Lists the database vendors that DbUtil.getDBType can recognise from the JDBC product name.
 */
package com.galtenex.am.util.db;

public enum DbType {
    DB2, Derby, MySQL, Oracle, SQLServer
}
