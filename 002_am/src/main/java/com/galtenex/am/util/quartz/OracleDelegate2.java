package com.galtenex.am.util.quartz;

import org.quartz.impl.jdbcjobstore.oracle.OracleDelegate;

/**
 * Quartz JDBC job store delegate for Oracle databases, named by DbUtil.getQuartzDialect as the
 * driverDelegateClass. It uses Quartz's Oracle delegate unchanged.
 */
public class OracleDelegate2 extends OracleDelegate {
}
