/*
 * Starts and stops an embedded Derby engine together with its network server. load sets the
 * property that makes Derby start the network server, loads the embedded driver to boot it, and
 * waits until the server answers a ping. unload waits two seconds and then shuts down the whole
 * Derby system. getId and getVersion return fixed strings.
 */
package com.galtenex.am.util;

import com.galtenex.am.dto.exception.SystemException;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Logger;

/**
 * To start a Derby server or to stop a Derby server
 *
 */
public class DerbyServer {
	static Logger logger = Logger.getLogger(DerbyServer.class);
	
	public String getId() {
		return "DerbyServerPlugin";
	}
	
	public String getVersion() {
		return "5.0.1";
	}
	
	public void load() {
		System.out.println("loading DerbyServer");
		try {
			logger.debug("Booting Derby and Starting Network Server");
			System.setProperty("derby.drda.startNetworkServer", "true");
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
			
			// wait until the server is ready.
			waitForStart();
			logger.info("Derby started successfully");
		} catch (Exception e) {
			// Any boot or ping failure is rethrown as the unchecked DatabaseException, with the
			// original as its cause.
			throw new SystemException.DatabaseException("Exception occured when loading Derby server, msg=" + e.getMessage(), e);
		}
	}

	public void unload() {
		try {
			try {
				logger.debug("Sleep first to give chance of other threads to close connection");
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			logger.debug("Invoking shutdown on Derby Server");
			// A URL with no database name and shutdown=true stops the whole Derby system. Derby
			// reports success by throwing SQLException, so control goes to the catch below and the
			// success log line is not reached.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
			logger.info("Derby server shutdown successfully");
		} catch (SQLException se) {
			// ignored
		}
	}
	
	/**
	 * Same loop as the schema creator's: five pings with 1 to 5 seconds of sleep before each,
	 * rethrowing the last failure.
	 */
	private static void waitForStart() throws Exception{
		
		NetworkServerControl server = null;
		server = new NetworkServerControl();
		
		logger.debug("Checking Derby Network Server booting status");

		Exception lastException = null;
		for(int i=1; i<=5; i++) {
		  try {
		     Thread.currentThread().sleep(i * 1 * 1000);
		     server.ping();
		     lastException = null;
		     break;
		  } catch (Exception e) {
			  lastException = e;
		     logger.debug("Failed to ping, try #" + i + " " + e.toString());
		  }
		}
		if(lastException != null) {
			logger.fatal("Giving up trying to connect to Network Server!", lastException);
			throw lastException;
		}
	}
}
