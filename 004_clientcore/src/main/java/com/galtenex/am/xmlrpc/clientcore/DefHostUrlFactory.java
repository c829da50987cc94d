/*
 * Keeps a list of server URLs and a health state for each, and hands callers the current URL or
 * the next one not marked down. Clients report failures through notifyHostUrlError. nextUrlIndex
 * then marks that host down, records the time and error, moves urlIndex forward with wraparound,
 * and fires a failover event. init starts a daemon worker that wakes every interval ms and probes
 * only hosts marked down. A successful probe marks the host up, and when host 0 recovers it resets
 * urlIndex to 0 and fires a failback event. urls, hostStates, failedTimes and hostErrors are
 * parallel arrays indexed by host position.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;

/**
 * Default HostUrl Factory
 */
public class DefHostUrlFactory implements IHostUrlFactory, Runnable, ConnectionEvent.Producer {
	private String name;
	private volatile boolean shutdown = false;
	/**
	 * Milliseconds the worker sleeps before each health check pass.
	 */
	private long interval = 10000;
	
	private static final byte STATE_UNKNOWN = 0;
	private static final byte STATE_DOWN    = 9;
	private static final byte STATE_UP      = 1;
	
	/**
	 * Maps each state byte to the label printed in the health-check status log.
	 */
	private static final HashMap stateLabels = new HashMap();
	static {
		stateLabels.put(new Byte(STATE_UNKNOWN), "Unknown");
		stateLabels.put(new Byte(STATE_DOWN), "Down");
		stateLabels.put(new Byte(STATE_UP), "Up");
	}
	
	private URL[] urls;
	private SSLSocketFactory sslSocketFactory;
	private int connectionTimeoutMillis;
	private long[] failedTimes;
	private volatile byte[] hostStates;
	/**
	 * getHostUrl copies these into NoAvailableHostUrlException when every host is down.
	 */
	private Throwable[] hostErrors;	//save last error
	private Properties properties;
	
	private ArrayList listeners = new ArrayList();
	private Thread worker;
	

	/**
	 * System.out echo happens only when the property is exactly "true"; otherwise messages go only
	 * to log4j.
	 */
	private boolean _isLogSysOut() {
		return properties != null && "true".equals(properties.getProperty("DefHostUrlFactory.log.system.out"));
	}
	
	private void _logSysOut(Object message, Throwable t) {
		if (_isLogSysOut()) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			System.out.println(df.format(new Date())+" ["+Thread.currentThread().getName()+"] (DefHostUrlFactory) "+message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}
	
	private void logInfo(Object message) {
		_logger.info(message);
		_logSysOut("INFO " + message, null);
	}
	private void logDebug(Object message) {
		_logger.debug(message);
		_logSysOut("DEBUG " + message, null);
	}
	private void logDebug(Object message, Throwable t) {
		_logger.debug(message, t);
		_logSysOut("DEBUG " + message, t);
	}

	private void logWarn(Object message) {
		_logger.warn(message);
		_logSysOut("WARN " + message, null);
	}
	
	private void logWarn(Object message, Throwable t) {
		_logger.warn(message, t);
		_logSysOut("WARN " + message, t);
	}

	private void logError(Object message, Throwable t) {
		_logger.error(message, t);
		_logSysOut("ERROR " + message, t);
	}
	
	private static Logger _logger = Logger.getLogger(DefHostUrlFactory.class);

	/**
     *  A thread safe implementation
     */
	public void freeHostUrl(String clientUUID, IHostUrlFactory.HostUrl hu) {
	}
	
	/**
	 * The failure is attributed to the index carried by the HostUrl, not to the current urlIndex.
	 */
	public void notifyHostUrlError(IHostUrlFactory.HostUrl hu, Throwable e)  {
		nextUrlIndex(hu.getIndex(), e);
	}

    /**
     *  A thread safe implementation
     */
	public IHostUrlFactory.HostUrl getHostUrl(String clientUUID) throws NoAvailableHostUrlException {
		// urlIndex is read once, so a concurrent failover cannot change the start point mid-scan;
		// UNKNOWN hosts count as usable.
		int cur = urlIndex;
		
		if (hostStates[cur] != STATE_DOWN ) {
			return new HostUrl(urls[cur], cur);
		}
		else {
			// With 3 hosts, cur=1 and host 1 down, this checks host 2, then 0, and throws on
			// returning to 1 if both are down.
			for (int i = cur+1;; i++) {
				if (i >= urls.length) {
					i = 0;
				}
				if (i == cur) {
					// checked all hosts, but all are unhealthy 
					NoAvailableHostUrlException e = new NoAvailableHostUrlException();
					e.addHostsUrlErrors(urls, hostErrors, failedTimes);
					throw e;
				}
				else {
					if (hostStates[i] != STATE_DOWN) {
						return new HostUrl(urls[i], i);
					}
				}
			}
		}
	}
	
	/**
	 * Shared between request threads and the worker, and written in nextUrlIndex and checkHost.
	 */
	private volatile int urlIndex = 0;

	/**
	 * Initializes the host list and starts the background health check worker.
	 */
	public void init(String name, URL[] urls, SSLSocketFactory sslSocketFactory, int connectionTimeoutMillis, 
			Properties properties) throws MalformedURLException {
		this.connectionTimeoutMillis = connectionTimeoutMillis;
		this.properties = properties;
		
		this.sslSocketFactory = sslSocketFactory;
		
		failedTimes = new long[urls.length];

		this.urls = urls;
		this.hostStates = new byte[urls.length];
		this.hostErrors = new Throwable[urls.length];
		for (int i = 0; i < urls.length; i++) {
			this.urls[i] = urls[i];
			hostStates[i] = STATE_UNKNOWN;
			// If "$dev.host.state.down" is present at all, every host starts down and getHostUrl
			// throws until the worker brings one up.
			if (this.properties != null && this.properties.getProperty("$dev.host.state.down") != null) {
				hostStates[i] = STATE_DOWN;
			}
		}
		this.name = name;
		// Daemon worker, so it does not keep the JVM alive; it calls back into run().
		worker = new Thread(this, name+"-worker");
		worker.setDaemon(true);
		worker.start();
		
		logInfo("Root logger: "+Logger.getRootLogger().getName());
		Enumeration appenders = Logger.getRootLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Appender app = (Appender) appenders.nextElement();
			logInfo("Appender: "+app.getName()+" "+app.getFilter());
		}
	}
	
	/**
	 * The interrupt wakes the worker from its sleep so the loop sees the flag without waiting out
	 * the interval.
	 */
	public void shutdown() {
		shutdown = true;
		worker.interrupt();
	}
    
	private synchronized int nextUrlIndex(int badIndex, Throwable e) {
		// Only the first report for a host moves urlIndex. With 3 hosts, urlIndex 2 and host 2
		// failing, urlIndex becomes 3 and wraps to 0.
		if (hostStates[badIndex] != STATE_DOWN) {	// Avoid multiple thread calling to set the host down.
			urlIndex++;
			failedTimes[badIndex] = System.currentTimeMillis();
			hostStates[badIndex] = STATE_DOWN;
			hostErrors[badIndex] = e;
			if (urlIndex > urls.length - 1) urlIndex = 0;
		}
		// Fires even when the host was already down, so listeners may get repeated failover events
		// for the same index.
		fire(ConnectionEvent.EV_FAILOVER, urlIndex, urls[urlIndex]);
		return urlIndex;
	}

	/**
	 * Background health check task
	 */
	public void run() {
		// Sleep comes first, so the first probe runs one interval after init; UNKNOWN and UP hosts
		// are never probed.
		while (!shutdown) {
			try {
				Thread.sleep(interval);
				logDebug("Host health check after sleeping ms="+interval);
				for (int i = 0; i < urls.length; i++) {
					if (hostStates[i] == STATE_DOWN) {	// Re-check unhealthy host
						checkHost(i);
					}
				}
				StringBuffer status = new StringBuffer("Health check status: ");
				for (int i = 0; i < urls.length; i++) {
					status.append("\n #").append(i).append(' ').append(urls[i]).append(" status=")
						.append(stateLabels.get(new Byte(hostStates[i])));
				}
				logDebug(status);
			}
			catch (InterruptedException e) {
				// An interrupt caused by shutdown is silent; any other interrupt is printed and
				// the loop continues.
				if (!shutdown) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A new client is built for each probe. A failed probe only logs, so the host stays down until
	 * a later pass succeeds.
	 */
	private void checkHost(final int index) {
		XmlRpcClient client = new XmlRpcClient();
		XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
		cfg.setServerURL(urls[index]);
		// Apply the named proxy factory's client settings
		ApiProxyFactory.getInstance(name).configure(cfg);
		client.setConfig(cfg);

		if (sslSocketFactory != null) {
			// A supplied socket factory is used for every host. Without one, URLs containing
			// "https" still get the Sun transport with a null factory.
			client.setTransportFactory(createSSLTransportFactory(client, urls[index], sslSocketFactory, index));
		} else {
			if (urls[index].toExternalForm().indexOf("https")!=-1) {
				client.setTransportFactory(createSSLTransportFactory(client, urls[index], null, index));
			}
		}

		cfg.setEncoding("UTF-8");
		logDebug("Checking marked unhealthy host#"+index+' '+urls[index]);
		
		try {
			Object res = null;
			if (AM1713.isEnabled(properties)) {
				Properties formParams = new Properties();
				String healthCheckUrl = AM1713.getHealthCheckUrl(properties);
				// The timeout is given in whole seconds, so 2500 ms becomes 2; only status 200
				// counts as healthy.
				int r = AM1713.doPost(urls[index].toExternalForm(), healthCheckUrl, connectionTimeoutMillis/1000, formParams);
				res = (r==200) ? Boolean.TRUE:Boolean.FALSE;
			}
			else {
				// waitForResponse throws TimeoutException if no reply arrives within
				// connectionTimeoutMillis.
				TimingOutCallback callback = new TimingOutCallback(connectionTimeoutMillis);
				
				HashMap serverParams = new HashMap();
				serverParams.put("isServerStarted", "");

				client.executeAsync("AuthenticationService.isServerStarted", new Object[] {serverParams}, callback);
				res = callback.waitForResponse();
			}
			
			// The identity check against Boolean.TRUE means only that exact instance marks the
			// host up.
			if (res == Boolean.TRUE) {
				hostStates[index] = STATE_UP;
				// Other recovered hosts become eligible in getHostUrl but do not move urlIndex.
				if (index == 0) {
					urlIndex = 0;	// Switch to the first host if first host is available
					fire(ConnectionEvent.EV_FAILBACK_TO_PRIMARY, 0, urls[index]); // switch to host #0
					logInfo("Switch back to primary host");
				}
			}
		}
		catch (TimingOutCallback.TimeoutException e) {
			logHostCheckFailed(index, e);
		}
		catch (XmlRpcException e) {
			logHostCheckFailed(index, e);
			if (e.getCause() instanceof IOException) {
				//urls[index] is unhealthy
			}
		}
		catch (Throwable t) {
			logHostCheckFailed(index, t);
		}
	}

	private void logHostCheckFailed(int index, Throwable t) {
		logDebug("Host check failed #"+index+". "+urls[index], t);
	}
	
	public void addListener(ConnectionEvent.Listener l) {
		listeners.add(l);
	}
	
	/**
	 * Listeners run in turn on the calling thread, either a request thread or the worker.
	 */
	private void fire(int event, int hIndex, URL hUrl) {
		ConnectionEvent e = new ConnectionEvent(event, hIndex, hUrl.toString());
		for(int i=0; i<listeners.size(); i++) {
			ConnectionEvent.Listener l = (ConnectionEvent.Listener)listeners.get(i);
			l.handleEvent(e);
		}
	}

	/**
	 * Wraps the given socket factory, which may be null, in a Sun HTTP transport factory bound to
	 * the client.
	 */
	static XmlRpcSun15HttpTransportFactory createSSLTransportFactory(XmlRpcClient client,
			URL url, SSLSocketFactory sslSocketFactory, int index) {
		XmlRpcSun15HttpTransportFactory transportFactory = new XmlRpcSun15HttpTransportFactory(client);
		transportFactory.setSSLSocketFactory(sslSocketFactory);
		return transportFactory;
	}

}
