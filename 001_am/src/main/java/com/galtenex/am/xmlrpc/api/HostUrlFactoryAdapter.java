/*
 * Lets an IHostUrlFactory from this package be used where the clientcore IHostUrlFactory is
 * required, by forwarding each call and converting HostUrl objects both ways through their URL and
 * index. Listener registration is forwarded only when the wrapped factory also produces connection
 * events; otherwise it is silently ignored.
 */
package com.galtenex.am.xmlrpc.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class HostUrlFactoryAdapter implements
		com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory, ConnectionEvent.Producer {
	private IHostUrlFactory legacyFactory;

	public HostUrlFactoryAdapter (Object factory) {
		// The argument must be an instance of this package's IHostUrlFactory, or the cast throws
		// ClassCastException.
		legacyFactory = (IHostUrlFactory) factory;
	}

	/**
	 * The legacy factory takes the urls as strings and has no use for the SSL socket factory.
	 */
	public void init(String label, URL[] urls, SSLSocketFactory sslSocketFactory, int connTimeoutMillis, Properties props)
			throws MalformedURLException {
		// Each URL is passed on in its toExternalForm string form, in the same order, so the
		// indexes keep matching.
		String[] links = new String[urls.length];
		for (int i = 0; i < urls.length; i++)
			links[i] = urls[i].toExternalForm();
		legacyFactory.init(label, links, connTimeoutMillis, props);
	}

	public void shutdown() {
		legacyFactory.shutdown();
	}

	public com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl getHostUrl(
			String connectionUUID) throws com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.NoAvailableHostUrlException {
		IHostUrlFactory.HostUrl legacyHostUrl = legacyFactory.getHostUrl(connectionUUID); 
		return new com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl(
				legacyHostUrl.getUrl(), legacyHostUrl.getIndex()
		);
	}

	public void freeHostUrl(
			String connectionUUID,
			com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl hostUrl) {
		// A new legacy HostUrl is built with the same URL and index, so the legacy factory must
		// recognize hosts by those values rather than by object identity.
		IHostUrlFactory.HostUrl legacyHostUrl = 
				new IHostUrlFactory.HostUrl(hostUrl.getUrl(), hostUrl.getIndex());
		legacyFactory.freeHostUrl(connectionUUID, legacyHostUrl);
	}

	public void notifyHostUrlError(
			com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl hostUrl,
			Throwable e) {
		IHostUrlFactory.HostUrl legacyHostUrl = 
				new IHostUrlFactory.HostUrl(hostUrl.getUrl(), hostUrl.getIndex());
		legacyFactory.notifyHostUrlError(legacyHostUrl, e);
	}

	public void addListener(ConnectionEvent.Listener listener) {
		// A wrapped factory that is not a Producer drops the listener, and no events will arrive.
		if (legacyFactory instanceof ConnectionEvent.Producer) {
			((ConnectionEvent.Producer) legacyFactory).addListener(listener);
		}
	}

}
