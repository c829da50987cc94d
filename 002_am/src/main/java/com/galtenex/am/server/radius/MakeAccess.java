/*
 * Factory the RADIUS server calls for access handlers; each createAccessImpl call builds a new
 * AMRadiusAccessImpl that shares the single configurator given at construction.
 */
package com.galtenex.am.server.radius;

import com.theorem.radserver3.AccessImpl;
import com.theorem.radserver3.AccessImplFactory;

/**
 * Public class MakeAccess
 * 
 */
public class MakeAccess implements AccessImplFactory {
    private AMRadiusConfigurator conf;

    /**
     * Constructor MakeAccess
     * 
     * @param conf
     */
    public MakeAccess(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * @see com.theorem.radserver3.AccessImplFactory#createAccessImpl()
     */
    public AccessImpl createAccessImpl() {
        return new AMRadiusAccessImpl(conf);
    }
}
