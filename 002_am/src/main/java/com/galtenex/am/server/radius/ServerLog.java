package com.galtenex.am.server.radius;

import com.theorem.radserver3.LogImpl;

import org.apache.log4j.Logger;

/**
 * Sends RADIUS server log output to log4j at info level; open and close have nothing to do.
 */
public class ServerLog extends LogImpl {
    static Logger logger = Logger.getLogger(ServerLog.class);
    AMRadiusConfigurator conf;

    /**
     * Constructor
     */
    public ServerLog(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Open Server Log
     */
    public void open() {
    }

    /**
     * Close Server Log
     */
    public void close() {
    }

    /**
     * Write to server log
     * 
     * @param logMsg
     */
    @Override
    public synchronized void write(String logMsg) {
        logger.info(logMsg);
    }

    /**
     * Write to server log
     * 
     * @param name
     * @param logMsg
     */
    public synchronized void write(String name, String logMsg) {
        // The name is prefixed as "name: message" and routed through the single-argument write.
        write(name + ": " + logMsg);
    }
}
