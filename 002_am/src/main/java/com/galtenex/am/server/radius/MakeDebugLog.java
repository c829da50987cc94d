package com.galtenex.am.server.radius;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.LogImplFactory;

/**
 * Public class MakeDebugLog
 * 
 */
public class MakeDebugLog implements LogImplFactory {
    AMRadiusConfigurator conf;

    /**
     * Constructor MakeDebugLog
     * 
     * @param conf
     */
    public MakeDebugLog(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Method createLogImpl
     * 
     * @return
     * @see com.theorem.radserver3.LogImplFactory#createLogImpl()
     */
    public LogImpl createLogImpl() {
        // A new DebugLog is created on each call; all of them write to the same log4j category.
        return new DebugLog(conf);
    }
}
