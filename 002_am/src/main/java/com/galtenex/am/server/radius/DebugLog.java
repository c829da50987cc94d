package com.galtenex.am.server.radius;

import com.theorem.radserver3.LogImpl;

import org.apache.log4j.Logger;

/**
 * Sends RADIUS debug output to log4j at debug level; open and close have nothing to do.
 */
public class DebugLog extends LogImpl {
    private static Logger logger = Logger.getLogger(DebugLog.class);
    AMRadiusConfigurator conf;

    /**
     * Constructor
     */
    public DebugLog(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Open Debug Log
     *
     * @see com.theorem.radserver3.LogImpl#open()
     */
    public void open() {
    }

    /**
     * Close Debug Log
     *
     * @see com.theorem.radserver3.LogImpl#close()
     */
    public void close() {
    }

    /**
     * Write to debug log
     *
     * @param logMsg
     * @see com.theorem.radserver3.LogImpl#write(java.lang.String)
     */
    @Override
    public synchronized void write(String logMsg) {
        // The check avoids passing messages on when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(logMsg);
        }
    }

    /**
     * @see com.theorem.radserver3.LogImpl#write(String, String)
     */
    public synchronized void write(String name, String logMsg) {
        // The name is prefixed as "name: message" and routed through the single-argument write.
        write(name + ": " + logMsg);
    }
}
