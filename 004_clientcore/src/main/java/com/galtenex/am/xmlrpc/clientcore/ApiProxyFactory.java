/*
 * Keeps a process-wide registry of named client factories that create ApiProxy instances, each
 * factory holding a connection timeout and an IHostUrlFactory that owns the server URLs. The
 * static registerFactory overloads build a factory once per name and store it in the shared map.
 * Construction runs initApiProxyFactory, which picks the host URL factory, reads the timeout
 * offsets, parses the URLs, optionally builds an SSL socket factory and then initialises the host
 * URL factory. createProxy needs a registered factory that has not been shut down, and shutdown
 * both releases the host URL factory and removes the factory from the registry.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/** <p> 用于生成 {@link ApiProxy} 实例. </p> <p> 这个类在创建代理时获取一个服务端主机path, see {@link IHostUrlFactory}. </p> */
public class ApiProxyFactory {
    private String name;
    private int connectionTimeoutMillis;
    /**
     * Seconds added to the connection timeout when configure sets the reply timeout; defaults to 1
     * and may be overridden by a property in the range 1 to 30.
     */
    private int XmlRpcClientConfig_replyTimeoutSecsDiff = 1;
    private int XmlRpcClientConfig_connectionTimeoutSecsDiff = 1;
    /**
     * Becomes null after shutdown, and createProxy and addListener depend on that marker to refuse
     * further use.
     */
    IHostUrlFactory hostUrlFactory;
    /** 用于获取http主机URL的属性, see {@link IHostUrlFactory} */
    final static String PROP_HOST_URL_FACTORY = "ProxyFactory.HOST_URL_FACTORY";
    
    /** Server url to use for health checking. */
    public final static String PROP_HEALTH_CHECK_URL = "HEALTH_CHECK_URL";
    public final static String PROP_LOG_LEVEL = "LOG_LEVEL";
    
    
    /**
     * Matching is exact and case-sensitive, so "info" or null ends in the RuntimeException rather
     * than a level.
     */
    static Level getLogLevel(String levelName) {
        if ("INFO".equals(levelName)                )
            return Level.INFO;
        else if ("WARN".equals(levelName)) 
            return Level.WARN;
        else if ("ERROR".equals(levelName))
            return Level.ERROR;
        else if ("FATAL".equals(levelName))
            return Level.FATAL;
        else if ("TRACE".equals(levelName))
            return Level.TRACE;
        else if ("DEBUG".equals(levelName))
            return Level.DEBUG;
        else {
            throw new RuntimeException("Invalid log level: "+levelName);
        }
    }

    /** Returns the name of this factory. */
    public String getName() { return this.name; }
    
    public IHostUrlFactory getHostUrlFactory() { return this.hostUrlFactory; }
    
    /** Returns the url of the XML-RPC server at the given index, or null if the index is out of range, see {@link IHostUrlFactory}*/
    public com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl getHostUrl(int hostUrlIndex) throws MalformedURLException { 
        // An index at or past the end gives null instead of an exception, so a caller can stop at
        // the first null.
        return hostUrlIndex < urls.length ? new IHostUrlFactory.HostUrl(urls[hostUrlIndex], hostUrlIndex) : null; 
    }
    
    private URL[] urls;

    private SSLSocketFactory sslSocketFactory;

    private ApiProxyFactory(String factoryName, String[] hostUrls, int connectionTimeoutMillis, Properties props) throws MalformedURLException {
        initApiProxyFactory(factoryName, hostUrls, /* No SSL socket factory needed */ null, null, null, connectionTimeoutMillis, props);
    }
    
    private ApiProxyFactory(String factoryName, int connectionTimeoutMillis, String[] hostUrls, String keystore, String keystorePassword, String keyAlias, Properties props) throws MalformedURLException {
        initApiProxyFactory(factoryName, hostUrls, keystore, keystorePassword, keyAlias, connectionTimeoutMillis, props);
    }

    /**
     * The order matters: the URLs and SSL socket factory must exist before hostUrlFactory.init
     * receives them, and any failure here throws from the constructor, so the factory never
     * reaches the registry.
     */
    private void initApiProxyFactory(String factoryName, String[] hostUrls, String keystore, String keystorePassword, String keyAlias, int connectionTimeoutMillis, Properties props) throws MalformedURLException {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        this.name = factoryName;
        hostUrlFactory = new DefHostUrlFactory();
        if (props!=null) {
            String v = props.getProperty(PROP_HOST_URL_FACTORY);
            if (v!=null) {
                // A legacy IHostUrlFactory implementation is wrapped in an adapter; others are used directly.
                try {
                    HostUrlFactoryWrapper hw = new HostUrlFactoryWrapper();
                    // The named class needs a public no-argument constructor; any reflection or
                    // cast failure is printed and rethrown as a RuntimeException.
                    Object huf = Class.forName(v).newInstance();
                    if (hw.isLegacyHostUrlFactory(huf)) { //we have old interface, need to wrap!
                        this.hostUrlFactory = hw.wrap(huf); 
                    }
                    else { //It implements IHostUrlFactory directly
                        this.hostUrlFactory = (IHostUrlFactory)huf;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
            
            // The property is in seconds and must parse to 1 to 30, for example "5" gives 5 while
            // "0" or "45" throws; when absent the current default of 1 is kept.
            this.XmlRpcClientConfig_replyTimeoutSecsDiff = getInt(props, "XmlRpcClientConfig.replyTimeoutSecs.difference", 1, 30, XmlRpcClientConfig_replyTimeoutSecsDiff);//User sets in sec.
            this.XmlRpcClientConfig_connectionTimeoutSecsDiff = getInt(props, "XmlRpcClientConfig.connectionTimeoutSecs.difference", 1, 30, XmlRpcClientConfig_connectionTimeoutSecsDiff);
        }
        // Positions in links keep the order of hostUrls, and a malformed entry throws
        // MalformedURLException out of registration.
        URL[] links = new URL[hostUrls.length];
        for (int i = 0; i < hostUrls.length; i++) {
            links[i] = new URL(hostUrls[i]);
        }
        try { 
            // An SSL socket factory is built only when all three of keystore, password and alias
            // are given; otherwise sslSocketFactory stays null and null is what init receives.
            if (keystorePassword != null && keystore != null && keyAlias != null) {
                SSLSocketFactoryGenerator socketFactoryGenerator = new SSLSocketFactoryGenerator(keyAlias, keystore, keystorePassword);
                sslSocketFactory = socketFactoryGenerator.getSSLSocketFactory();
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to create SSL socket factory for factoryName="+factoryName + ", keystorePath="+keystore, e);
        }
        this.hostUrlFactory.init(factoryName, links, sslSocketFactory, connectionTimeoutMillis, props);
        // The logger class is looked up once and cached in the static field for later factories.
        Logger l = Logger.getLogger(loadedApiProxyFactoryClass == null ? (loadedApiProxyFactoryClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory")) : loadedApiProxyFactoryClass);
        l.info("Init successfully: factoryName="+factoryName+" connectionTimeout="+(connectionTimeoutMillis/1000)+"s"+"\n\t(XmlRpcClientConfig replyTimeout+"+XmlRpcClientConfig_replyTimeoutSecsDiff+"s connectionTimeout+"+XmlRpcClientConfig_connectionTimeoutSecsDiff+"s)");
    }
    
    /** Sets replyTimeout & connectionTimeout on the given client config. */
    public void configure(XmlRpcClientConfigImpl cfg) {
        // Set reply timeout and connection timeout to longer time than connection timeout.
        cfg.setReplyTimeout(getConnectionTimeoutMillis()+1000*(XmlRpcClientConfig_replyTimeoutSecsDiff));        
        // With a registration of 30 seconds and both offsets at 1, connectionTimeoutMillis is
        // 30000, so the reply timeout and connection timeout each become 31000 ms, one second
        // longer than the factory timeout.
        cfg.setConnectionTimeout(getConnectionTimeoutMillis()+1000*(XmlRpcClientConfig_connectionTimeoutSecsDiff));//Both in millis
    }
    
    /**
     * An absent key returns defaultValue, but that default still goes through the min and max
     * check; a non-numeric value is rethrown with the key in the message.
     */
    private static int getInt(Properties props, String key, int min, int max, int defaultValue) {
        String n = props.getProperty(key);
        if (n != null) {
            try {
                defaultValue = Integer.parseInt(n);
            }
            catch (NumberFormatException nfe) {
                throw new NumberFormatException("Invalid integer for key="+key+": "+n);
            }
        }
        if (defaultValue < min || defaultValue > max) {
            throw new RuntimeException(key+" value should be between "+min+" and "+max);
        }
        return defaultValue;
    }

    SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    
    private HostUrlSSLSetting[] getHostUrlSSLSetting(String[] hostUrls) throws MalformedURLException {  
        HostUrlSSLSetting[] hostUrlSSLSettings = new HostUrlSSLSetting[hostUrls.length];
        if (hostUrls != null) {
            for (int i = 0; i < hostUrls.length; i++) {
                hostUrlSSLSettings[i] = new HostUrlSSLSetting(hostUrls[i], null, null, null, null, null, false);
            }
        }
        return hostUrlSSLSettings;
    }    
    
    
    /**
     * Raw map from factory name to ApiProxyFactory; the synchronized static methods read and
     * change it under the class lock.
     */
    private static HashMap factories = new HashMap();

    private static ApiProxyFactory getFactoryByName(String name) {
        return (ApiProxyFactory)factories.get(name);
    }
    
    private static void checkLog4jConfig(Properties props) {
        Logger root = Logger.getRootLogger();
        // Console logging is set up only when the root logger has no appenders, so an existing
        // log4j configuration is left as it is.
        if (!root.getAllAppenders().hasMoreElements()) {
            // No appender found, install one at INFO level
            root.setLevel(Level.INFO);
            root.addAppender(new ConsoleAppender(new PatternLayout("%-5p [%t]: %m%n")));
            Logger xmlLogger = root.getLoggerRepository().getLogger("com.galtenex.am.xmlrpc");
            xmlLogger.setLevel(Level.INFO);
            // An unknown LOG_LEVEL name makes getLogLevel throw, which aborts the registration
            // that called this method.
            if(props!=null && props.getProperty(PROP_LOG_LEVEL)!=null){
                xmlLogger.setLevel(getLogLevel(props.getProperty(PROP_LOG_LEVEL)));
            }
            // With additivity off, messages from the xmlrpc logger go only to its own appender and
            // are not printed a second time by the root console appender.
            xmlLogger.setAdditivity(false);
            xmlLogger.addAppender(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5p - (%F:%L) %m%n")));
        }
    }

    /**
     * A second call with a name already registered returns the existing factory and ignores the
     * new URLs, keystore, timeout and properties; the timeout is given in seconds, so 30 becomes
     * 30000 ms.
     */
    public static synchronized ApiProxyFactory registerFactory(String factoryName, String[] hostUrls, String keyStore, String keystorePassword, String keyAlias, int connectionTimeoutSecs, Properties props) throws MalformedURLException {
        checkLog4jConfig(props);
        ApiProxyFactory pf = getFactoryByName(factoryName);
        if ( pf == null ) {
            pf = new ApiProxyFactory(factoryName, connectionTimeoutSecs*1000, hostUrls, keyStore, keystorePassword, keyAlias, props);
            factories.put(factoryName, pf);
        } 
        return pf;
    }
    
    public static synchronized ApiProxyFactory registerFactory(String factoryName, String[] hostUrls, int connectionTimeoutSecs) throws MalformedURLException {
        return registerFactory(factoryName, hostUrls, connectionTimeoutSecs, null);
    }
    
    public static synchronized ApiProxyFactory registerFactory(String factoryName, String[] hostUrls, int connectionTimeoutSecs, Properties props) throws MalformedURLException {
        checkLog4jConfig(props);
        ApiProxyFactory pf = getFactoryByName(factoryName);
        if ( pf == null ) {
            // The SSL-capable constructor is reused with null keystore arguments, which leaves the
            // SSL socket factory unset.
            pf = new ApiProxyFactory(factoryName, connectionTimeoutSecs*1000, hostUrls, /* No SSL*/ null, null, null, props);
            factories.put(factoryName, pf);
        } 
        return pf;
    }

    public static void setLogLevel(Level l) {
        Logger root = Logger.getRootLogger();
        Logger xmlLogger = root.getLoggerRepository().getLogger("com.galtenex.am.xmlrpc");
        xmlLogger.setLevel(l);        
    }
        
    public static synchronized ApiProxyFactory getInstance(String name) {
        return (ApiProxyFactory)factories.get(name);
    }
    
    /**
     * Returns false when no factory is registered under the name, without doing anything.
     */
    public static synchronized boolean shutdownFactory(String factoryName) {
        ApiProxyFactory pf = (ApiProxyFactory)factories.get(factoryName);
        if (pf!=null) {
            pf.shutdown();
            return true;
        }
        return false;
    }
    
    /**
     * Releases the host URL factory before removing this factory from the registry, and from then
     * on createProxy throws on this instance.
     */
    public void shutdown() {
        this.hostUrlFactory.shutdown();
        this.hostUrlFactory = null;
        deregister(this);
    }
    
    /**
     * Removes the entry only if the name still maps to this exact instance, so a different factory
     * registered under the same name stays.
     */
    private synchronized static boolean deregister(ApiProxyFactory pf) {
        ApiProxyFactory pf2 = (ApiProxyFactory)factories.get(pf.name);
        if (pf == pf2) {
            factories.remove(pf.name);
            return true;
        }
        return false;
    }
    
    /**
     * Creates a new proxy using a configured instance of this class. Requires a previous call to {@link #registerFactory(String, String[], int)} with 
     * the name of the factory.
     * @param factoryName name used to register the factory
     * @return a newly created proxy
     */
    public static ApiProxy createProxy(String factoryName) {
        // Unlike getInstance, an unregistered name fails here with IllegalArgumentException rather
        // than returning null.
        ApiProxyFactory f = (ApiProxyFactory)factories.get(factoryName);
        if (f == null) {
            throw new IllegalArgumentException("Factory with name, "+factoryName+", is not registered");
        }
        return f.createProxy();
    }
    
    /** Creates a new instance of a proxy. */
    public ApiProxy createProxy() {
        if (hostUrlFactory == null)
            throw new RuntimeException("ProxyFactory is already shutdown");
        return new ApiProxy(this);
    }    
    
    /** Adds a connection event listener, if the host url factory produces connection events. */
    public void addListener(ConnectionEvent.Listener l) {
        // Only host URL factories that implement ConnectionEvent.Producer accept listeners; other
        // ones, or a factory already shut down, end in the RuntimeException.
        if (hostUrlFactory instanceof ConnectionEvent.Producer) {
            ((ConnectionEvent.Producer)hostUrlFactory).addListener(l);
            return;
        }
        throw new RuntimeException("ConnectionEvents not supported");
    }
    
    public static void addListener(String factoryName, ConnectionEvent.Listener l) {
        // The name must be registered, because the lookup result is used directly.
        getInstance(factoryName).addListener(l);
    }
    
    /** @return ApiProxy connection timeout in milli seconds */
    public int getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }
    
    
    // Cached classes loaded by name through loadClass.
    static Class loadedApiProxyFactoryClass;
    static Class loadedObjectClass;
    static Class loadClass(String className) {
        Class e;
        // A missing class is turned into NoClassDefFoundError with the ClassNotFoundException kept
        // as its cause.
        try { e = Class.forName(className); } catch (final ClassNotFoundException e2) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e2); }
        return e;
    }
    
    /** 
     * Wraps a legacy IHostUrlFactory implementation in an adapter so that it can be used as {@link IHostUrlFactory}.
     */
    static class HostUrlFactoryWrapper {
        Class legacyIHostUrlFactory; //Old IHostUrlFactory - null when it is not on the classpath
        Class adapter; //Class used to wrap an object implementing the old interface
        
        /**
         * When the legacy interface is not on the classpath, legacyIHostUrlFactory stays null and
         * isLegacyHostUrlFactory returns false for every object.
         */
        HostUrlFactoryWrapper() {
        	try{
        		legacyIHostUrlFactory=Class.forName("com.galtenex.am.xmlrpc.api.IHostUrlFactory");
	            adapter=Class.forName("com.galtenex.am.xmlrpc.api.HostUrlFactoryAdapter");
        	}catch(ClassNotFoundException ignore){
        		// legacy classes not available
        	}
        }
        
        boolean isLegacyHostUrlFactory(Object h) {
            return legacyIHostUrlFactory!=null && legacyIHostUrlFactory.isAssignableFrom(h.getClass());
        }
        
        IHostUrlFactory wrap(Object h) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
            // The adapter class is instantiated reflectively through its (Object) constructor
            Constructor c = adapter.getConstructor(loadedObjectClass == null ? (loadedObjectClass = loadClass("java.lang.Object")) : loadedObjectClass);
            Object o = c.newInstance(h);
            IHostUrlFactory huf = (IHostUrlFactory)o;
            System.out.println("HostUrlFactoryWrapper: wrapped "+h+" implementing "+legacyIHostUrlFactory.getName());
            return huf; 
        }
    }
}
