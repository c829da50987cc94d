/*
 * Lists six database kinds, each tied to a numeric code, a display name, a JDBC driver class name
 * and a connection URL template whose angle-bracket placeholders a caller fills in. Static helpers
 * scan values() in declaration order. They build parallel arrays of names and drivers, map a
 * display name back to its driver or code, and test a code against one constant. Lookups by name
 * are exact, case-sensitive matches on the display name.
 */
package com.galtenex.am.dto.bean;

public enum UCMJdbcConnectorEnum {
	
	/**
	 * The codes 0 to 5 follow declaration order, but every lookup reads the stored code rather
	 * than ordinal(). Reordering constants changes the order of the getDbTypes and getDbDrivers
	 * arrays but not any code.
	 */
	MSSQL(0, "Mssql", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://<SERVER_NAME>:<PORT>"),
	ORACLE(1, "Oracle", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:oci:@<SID>"),
	POSGRESQL(2, "Postgresql", "org.postgresql.Driver", "jdbc:postgresql://<HOST>:<PORT>/<DB>"),
	SYBASE(3, "Sybase", "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sybase://<HOST>:<PORT>/<DB>"),
	MYSQL(4, "Mysql", "com.mysql.jdbc.Driver", "jdbc:mysql://<HOST>:<PORT>/<DB>"),
	PERVASIVE(5, "Pervasive", "com.pervasive.jdbc.v2.Driver", "jdbc:pervasive://<HOST>:<PORT>/<DB>");
	
	private final int dbTypeCode;
	private final String dbType;
	private final String dbDriver;
	private final String dbUrlFormat;
	
	private UCMJdbcConnectorEnum(int dbTypeCode, String dbType, String dbDriver, String dbUrlFormat) {
		this.dbTypeCode = dbTypeCode;
		this.dbType = dbType;
		this.dbDriver = dbDriver;
		this.dbUrlFormat = dbUrlFormat;
	}

	public int getDbTypeCode() {
		return dbTypeCode;
	}
	
	public String getDbType() {
		return dbType;
	}

	public String getDbDriver() {
		return dbDriver;
	}
	
	public String getDbUrlFormat() {
		return dbUrlFormat;
	}

	/**
	 * Returns display names in declaration order, so index i here lines up with index i of
	 * getDbDrivers, and a new constant extends both arrays the same way.
	 */
	public static String[] getDbTypes() {
		String[] res = new String[values().length];
		int nI = 0;
		for (UCMJdbcConnectorEnum data : UCMJdbcConnectorEnum.values()) {
			res[nI] = String.valueOf(data.getDbType());
			nI++;
		}
		return res;
	}
	
	public static String[] getDbDrivers() {
		String[] res = new String[values().length];
		int nI = 0;
		for (UCMJdbcConnectorEnum data : UCMJdbcConnectorEnum.values()) {
			res[nI] = String.valueOf(data.getDbDriver());
			nI++;
		}
		return res;
	}
	
	/**
	 * Returns the driver of the first constant whose display name equals dbType exactly: "Mysql"
	 * gives com.mysql.jdbc.Driver, while "MySQL" gives the empty string. A null dbType throws
	 * NullPointerException from equals.
	 */
	public static String getDbDriverByDbType(String dbType) {
        String res = "";
        for (UCMJdbcConnectorEnum data : UCMJdbcConnectorEnum.values()) {
            if (dbType.equals(data.getDbType())) {
                res = data.getDbDriver();
                break;
            }
        }
        return res;
    }
	
	/**
	 * Same scan as getDbDriverByDbType, but a miss gives -1, a code no constant uses, so each
	 * isXXX test below returns false for it.
	 */
	public static int getDbTypeCodeByDbType(String dbType) {
        int res = -1;
        for (UCMJdbcConnectorEnum data : UCMJdbcConnectorEnum.values()) {
            if (dbType.equals(data.getDbType())) {
                res = data.getDbTypeCode();
                break;
            }
        }
        return res;
    }
	
	/**
	 * Each isXXX test compares against the constant's stored code, not its ordinal, so it keeps
	 * working if constants are reordered.
	 */
	public static boolean isMSSQL(int code) {
        return (code == MSSQL.getDbTypeCode());
    }
	
	public static boolean isORACLE(int code) {
        return (code == ORACLE.getDbTypeCode());
    }
	
	public static boolean isPOSTGRESQL(int code) {
        return (code == POSGRESQL.getDbTypeCode());
    }
	
	public static boolean isSYBASE(int code) {
        return (code == SYBASE.getDbTypeCode());
    }
	
	public static boolean isMYSQL(int code) {
        return (code == MYSQL.getDbTypeCode());
    }
	
	public static boolean isPERVASIVE(int code) {
        return (code == PERVASIVE.getDbTypeCode());
    }

}
