/*
 * Builds named ApiProxyFactory instances from servlet context init parameters when the web
 * application starts, and shuts them down when it stops. contextInitialized first scans every
 * parameter. It collects the shared agent keystore settings and, for each parameter under the
 * factory prefix, a timeout and a URL list. Registration waits until after the scan, so the
 * keystore settings apply to every factory whatever order the parameters arrive in. Registered
 * factories are remembered in factories, which contextDestroyed walks to shut each one down by
 * name.
 */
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

public class ProxyFactoryServletContextListener implements
		ServletContextListener {

	/**
	 * Filled only after a successful registration, so a factory whose registration threw is not
	 * shut down later.
	 */
	private HashMap<String,ApiProxyFactory> factories = new HashMap<String,ApiProxyFactory>();
	
	public void contextDestroyed(ServletContextEvent arg0) {
		for (Iterator<String> iter=factories.keySet().iterator();iter.hasNext();) {
			String name = iter.next();
			ApiProxyFactory.shutdownFactory(name);
		}
	}

	/**
	 * One factory is registered for each prefixed parameter, after the loop, each with its own
	 * timeout and URLs. With none, no factory is registered.
	 */
	public void contextInitialized(ServletContextEvent arg0) {
		Enumeration params = arg0.getServletContext().getInitParameterNames();
		
		String paramPrefix = "AM5API.ProxyFactory.";
		String agentKeyStoreURL = null;
		String agentKeyStorePassword = null;
		String agentKeyStoreAlias = null;
		
		String factoryName = null;
		ArrayList<String> urls = new ArrayList<String>();
		int timeoutSecs = 30;
		HashMap<String,String[]> factoryUrls = new HashMap<String,String[]>();
		HashMap<String,Integer> factoryTimeouts = new HashMap<String,Integer>();
		
		// Any piece containing '=' counts as a key=value option, so a URL with '=' in it, such as
		// one with a query string, is treated as an option rather than a URL.
		Pattern optionPattern = Pattern.compile(" *(.*) *= *(.*)");
		while (params.hasMoreElements()) {
			String param = (String) params.nextElement();
			if (param.startsWith("agentKeyStoreURL"))
				agentKeyStoreURL = arg0.getServletContext().getInitParameter("agentKeyStoreURL");
			if (param.startsWith("agentKeyStorePassword"))
				agentKeyStorePassword = arg0.getServletContext().getInitParameter("agentKeyStorePassword");
			if (param.startsWith("agentKeyStoreAlias"))
				agentKeyStoreAlias = arg0.getServletContext().getInitParameter("agentKeyStoreAlias");
			if (param.startsWith(paramPrefix)) {
				// The factory name is the rest of the parameter name, e.g.
				// AM5API.ProxyFactory.Main names factory Main.
				factoryName = param.substring(paramPrefix.length());
				// Reset for each factory so URLs and timeout from a previous parameter do not
				// carry over.
				urls = new ArrayList<String>();
				timeoutSecs = 30;
				Properties otherOptions = new Properties();
				// AM5API.ProxyFactory.<name-of-factory> = <timeout in secs>[, key = value options][, urls]
				// e.g. AM5API.ProxyFactory.FactoryName=25,k=v,url
				String urlPart = arg0.getServletContext().getInitParameter(param);
				String[] strs = urlPart.split(" *, *");
				
				try {
					timeoutSecs = Integer.parseInt(strs[0]);
				} catch (NumberFormatException e) {
					// ignore
				}
				
				for (int i=1;i<strs.length;i++) {
					Matcher m = optionPattern.matcher(strs[i]);
					if (m.matches()) {
						otherOptions.setProperty(m.group(1), m.group(2));
					} else {
						urls.add(strs[i]);
					}
				}
				factoryUrls.put(factoryName, urls.toArray(new String[urls.size()]));
				factoryTimeouts.put(factoryName, timeoutSecs);
			}
			
		}
		for (String name : factoryUrls.keySet()) {
			factoryName = name;
			try {
				ApiProxyFactory proxy = ApiProxyFactory.registerFactory(factoryName, 
						factoryUrls.get(factoryName)
						, agentKeyStoreURL
						, agentKeyStorePassword
						, agentKeyStoreAlias
						, factoryTimeouts.get(factoryName), null);
				factories.put(factoryName,proxy);
				arg0.getServletContext().log("Registered ProxyFactory " + factoryName);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				arg0.getServletContext().log("Failed to register ProxyFactory " + factoryName, e);
				// Any failure stops the listener's startup: the exception is rethrown after
				// logging, so factories not yet reached in the map are not registered.
				throw new RuntimeException("Failed to register ProxyFactory " + factoryName, e);
			} catch (Exception e) {
				e.printStackTrace();
				arg0.getServletContext().log("Failed to register ProxyFactory " + factoryName, e);
				throw new RuntimeException("Failed to register ProxyFactory " + factoryName, e);
			}
		}
	}
}
