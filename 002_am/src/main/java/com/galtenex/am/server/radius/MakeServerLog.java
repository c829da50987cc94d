package com.galtenex.am.server.radius;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.LogImplFactory;

/**
 * Public class MakeServerLog
 * 
 */
public class MakeServerLog implements LogImplFactory {
    AMRadiusConfigurator conf;

    /**
     * Constructor MakeServerLog
     * 
     * @param conf
     */
    public MakeServerLog(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Method createLogImpl
     * 
     * @return
     * @see com.theorem.radserver3.LogImplFactory#createLogImpl()
     */
    public LogImpl createLogImpl() {
        // Each call makes a new ServerLog, all writing to one log4j category.
        return new ServerLog(conf);
    }
}
