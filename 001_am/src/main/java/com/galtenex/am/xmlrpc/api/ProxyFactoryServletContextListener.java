/*
 * Registers one named proxy factory for each servlet init parameter whose name begins with
 * "AM5API.ProxyFactory." when the web application starts, and shuts them down when it stops. The
 * rest of the parameter name becomes the factory name. The value is a comma-separated list: a
 * timeout in seconds first, then host URLs mixed with "name = value" properties. Names registered
 * at startup are kept so that contextDestroyed can shut each one down.
 */
package com.galtenex.am.xmlrpc.api;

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

public class ProxyFactoryServletContextListener implements ServletContextListener
{
    /**
     * Maps factory name to the registered factory; only its keys are read at shutdown.
     */
    private HashMap factories = new HashMap();

    public void contextDestroyed(ServletContextEvent arg0)
    {
        for (Iterator nn = factories.keySet().iterator(); nn.hasNext();)
        {
            String n = (String)nn.next();
            API.ProxyFactory.shutdownFactory(n);
        }
    }

    public void contextInitialized(ServletContextEvent arg0)
    {
        Enumeration pnams = arg0.getServletContext().getInitParameterNames();
        String prefix = "AM5API.ProxyFactory.";
        // The lazy first group and the spaces around "=" trim the name, so " a = b" yields key "a"
        // and value "b".
        Pattern pat = Pattern.compile(" *(.*?) *= *(.*)");

        while (pnams.hasMoreElements())
        {
            String pnam = (String)pnams.nextElement();
            if (pnam.startsWith(prefix))
            {
                String fnam = pnam.substring(prefix.length());

                Properties props = new Properties();
                String[] ss = arg0.getServletContext().getInitParameter(pnam).split(" *, *");
                int timeoutSecs = 30;
                try {
                    // If the first entry is not an integer the timeout stays at 30, and that entry
                    // is not used as a URL.
                    timeoutSecs = Integer.parseInt(ss[0]);
                }
                catch (NumberFormatException x)
                {
                }

                ArrayList urls = new ArrayList();

                for (int i = 1; i < ss.length; i++)
                {
                    Matcher mat = pat.matcher(ss[i]);
                    if (mat.matches()) // optional "name = value" property within the comma-separated list
                    {
                        props.setProperty(mat.group(1), mat.group(2));
                    }
                    else
                    {
                        urls.add(ss[i]);
                    }
                }

                try {
                    API.ProxyFactory pf = API.ProxyFactory.registerFactory(fnam,
                            (String[])urls.toArray(new String[urls.size()]), timeoutSecs, props);
                    factories.put(fnam, pf);
                    arg0.getServletContext().log("Registered ProxyFactory " + fnam);
                }
                catch (MalformedURLException x) {
                    x.printStackTrace();
                    arg0.getServletContext().log("Failed to register ProxyFactory " + fnam , x);
                    // Rethrowing stops the application from starting; factories registered before
                    // the failure stay in the map.
                    throw new RuntimeException("Failed to register ProxyFactory " + fnam, x);
                }
            }
        }
    }
}
