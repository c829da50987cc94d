/*
 * Immutable notice that the active host changed, carrying the event code, the host's position in
 * the URL list and its URL string; Producer lets Listener implementations subscribe to such
 * notices.
 */
package com.galtenex.am.xmlrpc.api;

public class ConnectionEvent {
    public static final int EV_FAILOVER = 1; // when old url fails
    public static final int EV_FAILBACK_TO_PRIMARY = 2; // when primary url is back to normal
    private int event;
    private int hostIndex;
    private String hostUrl;

    public int getEvent() {
        return event;
    }

    public int getHostIndex() {
        return hostIndex;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    /**
     * Package-private, so only code in this package can create events.
     */
    ConnectionEvent(int event, int index, String url) {
        this.event = event;
        this.hostIndex = index;
        this.hostUrl = url;
    }

    public interface Listener {
        public void handleEvent(ConnectionEvent event);
    }

    interface Producer {
        public void addListener(Listener l);
    }
}
