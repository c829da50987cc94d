/*
 * Command-line tool that boots embedded Derby with its network server under a given home directory
 * and runs a SQL script against the database amdb, creating it if absent. main checks the required
 * --derby-home and --sql-file and sets the Derby system properties. It then loads the embedded
 * driver, waits in waitForStart until the network server answers a ping, and passes the script to
 * runScript. runScript splits the script into statements at trailing semicolons and runs them one
 * by one on a single connection.
 */
package com.galtenex.am.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Run SQL script using Derby Embedded database
 */
public class DerbySchemaCreator {

	@SuppressWarnings({ "unchecked", "deprecation" })
	public static void main(String[] args) throws Exception {
		// parse args
		Map<String, String> argMap = MapUtil.parseToMap(args, "=", false, false, false);
		String derbyHome = argMap.get("--derby-home");
		String sqlFile = argMap.get("--sql-file");
		// A missing --derby-home exits with status 1; a missing --sql-file exits with 2.
		if(derbyHome == null) {
			System.err.println("Error: --derby-home is not specified");
			printOptions();
			System.exit(1);
		}
		if(sqlFile == null) {
			System.err.println("Error: --sql-file is not specified");
			printOptions();
			System.exit(2);
		}
		// Defaults apply when --user or --password is absent; --verbose needs no value.
		String user = MapUtil.getProperty(argMap, "--user", "user1");
		String password = MapUtil.getProperty(argMap, "--password", "password");
		boolean debug = argMap.containsKey("--verbose");
		
		// derby properties
		System.setProperty("derby.system.home", derbyHome);
		// Derby reads these properties when it boots, which happens when the embedded driver is
		// loaded below, so they must be set first.
		System.setProperty("derby.drda.startNetworkServer", "true");
		
		// boot derby network server
		System.out.println("Starting Embedded Derby");
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		// wait until the server is ready.
		waitForStart();
		
		// process script
		FileReader script = new FileReader(sqlFile);
		try {
			System.out.println("Running script");
			// create=true makes Derby create amdb under the derby home if it does not exist yet.
			runScript(script, "jdbc:derby:amdb;create=true", user, password, debug);
		} finally {
			script.close();
		}
	}
	
	/**
	 * Statements may span lines. Each non-comment line is trimmed and appended with a trailing
	 * space, and a line ending in ; drops the semicolon and runs the collected text. Example: the
	 * lines create table t ( and id int); run once as create table t ( id int ). Text after the
	 * last semicolon is not run.
	 */
	private static void runScript(Reader script, String url, String user, String password, boolean debug) throws Exception {
		BufferedReader buff = new BufferedReader(script);
		Connection conn = DriverManager.getConnection(url, user, password);
		try {
			Statement st = conn.createStatement();
			StringBuffer sql = new StringBuffer();
			String line = buff.readLine();
			while (line != null) {
				String trimmedSql = line.trim();
				if (trimmedSql.length()==0 || trimmedSql.startsWith("--") || trimmedSql.startsWith("//") || trimmedSql.startsWith("/*")) {
					// skip comment line
					line = buff.readLine();
				} else {
					boolean execute = false;
					if (trimmedSql.endsWith(";")) {
						trimmedSql = trimmedSql.substring(0, trimmedSql.length()-1);
						execute = true;
					}
					sql.append(trimmedSql+" ");
					if(execute) {
						String sqlLine = sql.toString();
						sql = new StringBuffer();
						try {
							st.execute(sqlLine);
							if(debug) {
								System.out.println(" OK: " + sqlLine);
							}
						} catch (SQLException e) {
							System.err.println("ERR: " + sqlLine + "\n" + "     msg=" + e.getMessage());
							// The first failing statement is printed with its message and ends the
							// rest of the script.
							throw e;
						}
					}
					// go to next line
					line = buff.readLine();
				}
			}
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/**
	 * Pings the network server up to five times, sleeping 1, 2, 3, 4 and then 5 seconds before
	 * each try, at most 15 seconds in all. If no ping succeeds, the last failure is rethrown.
	 */
	private static void waitForStart() throws Exception {
		NetworkServerControl server = null;
		server = new NetworkServerControl();
		Exception lastException = null;
		for(int i=1; i<=5; i++) {
			try {
				Thread.sleep(i*1 * 1000);
				server.ping();
				lastException = null;
				break;
			} catch (Exception e) {
				// failed to ping, try again
				lastException = e;
				System.out.println("Failed to ping, try #" + i + " " + e.toString());
			}
		}
		if(lastException != null) {
			System.err.println("Giving up trying to connect to Network Server!" + "\n" + "msg=" + lastException.getMessage());
			throw lastException;
		}
	}
	
	private static void printOptions() {
		System.out.println("Syntax: DerbySchemaCreator --derby-home=derby-home --sql-file=script-to-run [option]...");
		System.out.println("Available options:");
		System.out.println(String.format("    %1$-30s %2$s", "--user", "user used to connect to the database, default: user1"));
		System.out.println(String.format("    %1$-30s %2$s", "--password", "password used to connect to the database, default: password"));
		System.out.println(String.format("    %1$-30s %2$s", "--verbose", "print more information"));
	}

}
