package com.galtenex.am.server.radius;

import com.theorem.radserver3.ProxyImpl;
import com.theorem.radserver3.ProxyImplFactory;

/**
 * Public class MakeProxy
 * 
 */
public class MakeProxy implements ProxyImplFactory {
    private AMRadiusConfigurator conf;

    /**
     * Constructor MakeProxy
     * 
     * @param conf
     */
    public MakeProxy(AMRadiusConfigurator conf) {
        this.conf = conf;
    }

    /**
     * Method createProxyImpl
     * 
     * @return
     * @see com.theorem.radserver3.ProxyImplFactory#createProxyImpl()
     */
    public ProxyImpl createProxyImpl() {
        // A fresh Proxy is created per call, so its log fields are set separately for each one.
        return new Proxy(this.conf);
    }
}
