package com.galtenex.am.xmlrpc.clientcore;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * <p>
 * Servlet context listener for initializing {@link ApiProxyFactory}. The context init parameters with
 * names starting with &quot;AM5API.ApiProxyFactory.&quot; will interpreted as a factory name and its url(s) used for registering
 * a factory from that name using
 * {@link ApiProxyFactory#registerFactory(String, String[], int, java.util.Properties)}.
 * </p>
 * <p>
 * A typical entry in the deployment descriptor (web.xml) for an XML-RPC client would be:
 * </p>
 * 
 * <pre>
 * &lt;context-param&gt;
 * &lt;param-name&gt;AM5API.ApiProxyFactory.MyXMLRPCClient&lt;/param-name&gt;
 * &lt;param-value&gt;30,http://host/api&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * &lt;context-param&gt;
 * &lt;param-name&gt;AM5API.ApiProxyFactory.MyXMLRPCClientHost&lt;/param-name&gt;
 * &lt;param-value&gt;600,http://host&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * 
 * &lt;listener&gt;
 * &lt;listener-class&gt;com.galtenex.am.xmlrpc.clientcore.ApiProxyFactoryServletContextListener&lt;/listener-class&gt;
 * &lt;/listener&gt;
 * </pre>
 * 
 */
public class ApiProxyFactoryServletContextListener implements ServletContextListener {
    /** Keeping track of names of ProxyFactory's I registered in {@link #contextInitialized(ServletContextEvent)}. */
    private HashMap factories = new HashMap(); 

    /** Shuts down the factories registered by this listener. */
    public void contextDestroyed(ServletContextEvent event) {
        // Only names this listener registered are shut down; factories registered elsewhere are
        // left alone.
        for (Iterator it = factories.keySet().iterator(); it.hasNext();) {
            String n = (String)it.next();
            ApiProxyFactory.shutdownFactory(n);
        }
    }

    public void contextInitialized(ServletContextEvent event) {
        Enumeration init_pnams = event.getServletContext().getInitParameterNames();
        String PREFIX = "AM5API.ApiProxyFactory.";
        
        // Matches "key=value" entries; spaces around '=' may be kept in the key or value because
        // the groups are greedy.
        Pattern PROPERTY_PATTERN = Pattern.compile(" *(.*) *= *(.*)");
        while (init_pnams.hasMoreElements()) {
            String pnam = (String)init_pnams.nextElement();            
            if (pnam.startsWith(PREFIX)) {
                String fnam = pnam.substring(PREFIX.length());
                Properties props = new Properties();
                String[] ss = event.getServletContext().getInitParameter(pnam).split(" *, *");
                int timeoutSecs = 30;
                try {
                    // A non-numeric first item keeps the 30 s default, and that item is not used
                    // as a url.
                    timeoutSecs = Integer.parseInt(ss[0]);
                }
                catch(NumberFormatException nfe) {
                    //IGNORE;
                }
                ArrayList urls = new ArrayList();
                for(int i=1; i<ss.length; i++) {
                    Matcher mat = PROPERTY_PATTERN.matcher(ss[i]);
                    if(mat.matches())
                        props.setProperty(mat.group(1), mat.group(2));
                    else
                        urls.add(ss[i]);
                }
                try {
                    // Since registration is first-wins, a name already registered elsewhere
                    // returns that factory with its own settings.
                    ApiProxyFactory pf = ApiProxyFactory.registerFactory(fnam, (String[])urls.toArray(new String[urls.size()]), timeoutSecs, props);
                    this.factories.put(fnam, pf);
                    event.getServletContext().log("Registered ApiProxyFactory "+fnam);
                }
                catch (MalformedURLException mue) {
                    mue.printStackTrace();
                    event.getServletContext().log("Failed to register ApiProxyFactory "+fnam, mue);
                    // A malformed url stops context initialization; factories registered before it
                    // remain tracked for contextDestroyed.
                    throw new RuntimeException("Failed to register ApiProxyFactory "+fnam, mue);
                }
            }
        }
    }
}
