/*
 * Wraps a clientcore ApiProxyFactory so that the api package exposes its own HostUrl,
 * ConnectionEvent and ProxyImpl types instead of the clientcore ones. Registration, lookup and
 * shutdown by name go to the clientcore factory's static registry. Instance methods act on the
 * wrapped factory. Proxies it creates come back as ProxyImpl, and connection-event listeners are
 * attached to the factory's host URL factory, through an adapter when needed.
 */
package com.galtenex.am.xmlrpc.api;

import java.util.Properties;

class ProxyFactoryImpl {
    static final String PROP_HOST_URL_FACTORY = "ProxyFactory.HOST_URL_FACTORY";

    private com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory factory;

    public IHostUrlFactory.HostUrl getHostUrl(int hostIndex)
            throws java.net.MalformedURLException
    {
        // The clientcore HostUrl is copied into the api type by URL and index, so callers never
        // see clientcore classes.
        com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl hu = factory.getHostUrl(hostIndex);
        return new IHostUrlFactory.HostUrl(hu.getUrl(), hu.getIndex());
    }
    private ProxyFactoryImpl(com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory pf)
    {
        factory = pf;
    }

    /**
     * Overload for callers without extra properties; it registers with null props.
     */
    static synchronized ProxyFactoryImpl registerFactory(String factoryName, String[] hostUrlArray, int timeoutSeconds)
        throws java.net.MalformedURLException
    {
        return registerFactory(factoryName, hostUrlArray, timeoutSeconds, null);
    }

    static synchronized ProxyFactoryImpl registerFactory(String factoryName, String[] hostUrlArray, int timeoutSeconds, Properties props)
        throws java.net.MalformedURLException
    {
        // Registration and URL checking happen in clientcore, which may throw
        // MalformedURLException; each call returns a new wrapper.
        com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory pf = com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory.registerFactory(factoryName, hostUrlArray, timeoutSeconds, props);
        return new ProxyFactoryImpl(pf);
    }

    static synchronized ProxyFactoryImpl getInstance(String factoryName)
    {
        com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory x = com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory.getInstance(factoryName);
        // Null means no factory is registered under that name, and each successful call builds a
        // fresh wrapper, so two wrappers of one factory are not the same object.
        return x != null ? new ProxyFactoryImpl(x) : null;
    }

    static synchronized boolean shutdownFactory(String factoryName)
    {
        return com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory.shutdownFactory(factoryName);
    }

    public void shutdown() {
        factory.shutdown();
    }

    public static ProxyImpl createProxy(String factoryName)
    {
        // Creates a proxy from the named registered factory without building a factory wrapper
        // first.
        com.galtenex.am.xmlrpc.clientcore.ApiProxy apiProxy = com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory.createProxy(factoryName);
        return new ProxyImpl(apiProxy);
    }

    public ProxyImpl createProxy()
    {
        return new ProxyImpl(factory.createProxy());
    }

    public int getConnectionTimeoutMillis() { return factory.getConnectionTimeoutMillis(); }

    public void addListener(ConnectionEvent.Listener l)
    {
        // How a listener is attached depends on which event interface the host URL factory
        // implements.
        com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory hf = factory.getHostUrlFactory();

        if (hf instanceof com.galtenex.am.xmlrpc.clientcore.ConnectionEvent.Producer)
        {
            // Clientcore producers deliver clientcore events, so the api listener is wrapped to
            // receive translated ones.
            ConnEvtListenerAdapter x = new ConnEvtListenerAdapter(l);
            ((com.galtenex.am.xmlrpc.clientcore.ConnectionEvent.Producer)hf).addListener(x);
        }
        else if (hf instanceof ConnectionEvent.Producer)
        {
            ((ConnectionEvent.Producer)hf).addListener(l);
        }
        else
        {
            // Fails at once when the host URL factory produces neither kind of event, instead of
            // ignoring the listener.
            throw new RuntimeException("ConnectionEvents not supported");
        }
    }

    /**
     * Translates each clientcore ConnectionEvent into an api ConnectionEvent and hands it to the
     * wrapped listener.
     */
    static class ConnEvtListenerAdapter implements com.galtenex.am.xmlrpc.clientcore.ConnectionEvent.Listener
    {
        private ConnectionEvent.Listener listener;
        ConnEvtListenerAdapter(ConnectionEvent.Listener l)
        {
            listener = l;
        }
        public void handleEvent(com.galtenex.am.xmlrpc.clientcore.ConnectionEvent e)
        {
            // Only the event code, host index and host URL are copied.
            listener.handleEvent(new com.galtenex.am.xmlrpc.api.ConnectionEvent(
                        e.getEvent(), e.getHostIndex(), e.getHostUrl()));
        }
    }
}
