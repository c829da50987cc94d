/*
 * Keeps an ordered list of host URLs, hands out the current one, and fails over when callers
 * report errors. getHostUrl reads the shared urlIndex and hostStates and picks the first host that
 * is not down, scanning forward and wrapping. notifyHostUrlError marks a host down and advances
 * urlIndex under this object's lock. A daemon worker started by init re-checks down hosts every
 * ten seconds and returns to the first URL when that host recovers; init must run before any other
 * method.
 */
package com.galtenex.am.xmlrpc.api;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class DefHostUrlFactory implements IHostUrlFactory, Runnable, ConnectionEvent.Producer {

    private URL urls[];
    /**
     * Written under the lock in nextUrlIndex and also by the worker thread; getHostUrl reads it
     * without locking.
     */
    private volatile int urlIndex = 0;
    private int connectionTimeoutMillis;
    private volatile boolean shutdown = false;
    private String name; //factory name
    private Thread worker;
    private long failedTimes[]; //time when host failed check
    /**
     * Holds one state per URL; UNKNOWN counts as usable like UP, so only DOWN excludes a host.
     */
    private volatile byte hostStates[];
    private Throwable[] hostErrors;
    private Properties properties;
    private final static byte STATE_UNKNOWN = 0;
    private final static byte STATE_DOWN = 9;
    private final static byte STATE_UP = 1;

    public void freeHostUrl(String clientUUID, HostUrl hu) {
        //do nothing
    }

    public void notifyHostUrlError(HostUrl hu, Throwable e) {
        nextUrlIndex(hu.getIndex(), e);
    }

    /**
     * clientUUID is unused. Example with three URLs, urlIndex 1 and states UP, DOWN, DOWN: host 1
     * is down, the forward loop finds host 2 down, and the wrap-around loop returns host 0.
     */
    public HostUrl getHostUrl(String clientUUID) throws NoAvailableHostUrlException {
        int cur = urlIndex;
        int i;
        if (hostStates[cur] != STATE_DOWN)
            return new HostUrl(urls[cur],
                    cur);

        for (i = cur + 1; i < urls.length; i++) {
            if (hostStates[i] != STATE_DOWN)
                return new HostUrl(urls[i],
                        i);
        }
        for (i = 0; i < cur; i++) {
            if (hostStates[i] != STATE_DOWN)
                return new HostUrl(urls[i],
                        i);
        }

        // When every host is down, the exception carries only the error recorded for the current
        // index.
        NoAvailableHostUrlException e = new NoAvailableHostUrlException();
        e.addHostUrlError(cur, urls[cur], hostErrors[cur]);
        throw e;
    }


    public void init(String factoryName, String[] urls, int connTimeoutMillis, Properties params) throws MalformedURLException {
        this.connectionTimeoutMillis = connTimeoutMillis;
        properties = params;
        failedTimes = new long[urls.length];
        this.urls = new URL[urls.length];
        this.hostStates = new byte[urls.length];
        this.hostErrors = new Throwable[urls.length];

        for (int i = 0; i < urls.length; i++) {
            this.urls[i] = new URL(urls[i]);
            hostStates[i] = STATE_UNKNOWN; //unknown
            // If the $dev.host.state.down property is set, every host starts down and must pass a
            // worker check before it can be chosen.
            if (properties != null && properties.getProperty("$dev.host.state.down") != null)
                hostStates[i] = STATE_DOWN;
        }
        this.name = factoryName;
        worker = new Thread(this, name + "-worker");
        worker.setDaemon(true);
        worker.start();
    }

    public void shutdown() {
        shutdown = true;
        worker.interrupt();
    }

    /**
     * A host already down only re-fires the event. Otherwise urlIndex steps from its current
     * value, not from badIndex, and wraps: with two URLs and urlIndex 1, reporting host 1 moves it
     * to 2 and then to 0.
     */
    private synchronized int nextUrlIndex(int badIndex, Throwable e) {
        if (hostStates[badIndex] != STATE_DOWN) {
            urlIndex++;
            failedTimes[badIndex] = System.currentTimeMillis();//keep failed url
            hostStates[badIndex] = STATE_DOWN;
            hostErrors[badIndex] = e;
            if (urlIndex > urls.length - 1)
                urlIndex = 0;
        }
        //if badIndex==0 that means this error might be the time that primary just fails
        fire(ConnectionEvent.EV_FAILOVER, urlIndex, urls[urlIndex]);//notify listeners
        return urlIndex;
    }

    private long interval = (long) 1000 * 10;//every 10 seconds

    public void run() {
        while (!shutdown) {
            try {
                Thread.sleep(interval);
                //check all failed url's state
                for (int i = 0; i < urls.length; i++) {
                    if (hostStates[i] == STATE_DOWN)
                        checkHost(i);
                }
            }
            catch (InterruptedException e) {
                // An interrupt from shutdown ends the loop quietly; any other interrupt is printed
                // and checking continues.
                if (!shutdown)
                    e.printStackTrace();
            }
        }
    }

    //check host state
    private void checkHost(int index) {
        XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
        cfg.setServerURL(urls[index]);
        client.setConfig(cfg);
        cfg.setEncoding("UTF-8");

        try {
            Object result;
            if (HealthCheckPoster.isEnabled(properties)) {
                Properties params = new Properties();
                String url = HealthCheckPoster.getHealthCheckUrl(properties);
                // The timeout is passed in whole seconds by integer division, so 2500 ms becomes 2
                // and anything under 1000 becomes 0.
                int code = HealthCheckPoster.doPost(urls[index].toExternalForm(), url, (connectionTimeoutMillis / 1000), params);
                result = code == 200 ? Boolean.TRUE : Boolean.FALSE;
            }
            else {
                // Without the health-check post, the probe calls isServerStarted asynchronously
                // and waits at most connectionTimeoutMillis for the answer.
                TimingOutCallback cb = new TimingOutCallback(connectionTimeoutMillis);
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("isServerStarted", "");
                client.executeAsync("AuthenticationService.isServerStarted", new Object[]{p}, cb);
                result = cb.waitForResponse();
            }

            if (result == Boolean.TRUE) {
                hostStates[index] = STATE_UP;//server recovered
                // Only recovery of the first URL moves urlIndex back and fires a failback; other
                // hosts simply become selectable again.
                if (index == 0) {
                    urlIndex = 0;
                    fire(ConnectionEvent.EV_FAILBACK_TO_PRIMARY, 0, urls[0]);
                }
            }
        } catch (TimingOutCallback.TimeoutException e) {
        } catch (XmlRpcException e) {
            if (e.getCause() instanceof IOException);
        }
        catch (Throwable t) {
            //ignore the exception as this is only recovery check. We can catch all.
        }

    }

    private ArrayList<ConnectionEvent.Listener> listeners = new ArrayList<ConnectionEvent.Listener>();

    public void addListener(ConnectionEvent.Listener l) {
        listeners.add(l);
    }

    /**
     * Listeners are called one by one on the firing thread, so failback events run on the worker
     * thread.
     */
    private void fire(int event, int hIndex, URL hUrl) {
        ConnectionEvent e = new ConnectionEvent(event, hIndex, hUrl.toString());
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).handleEvent(e);
        }
    }
}
