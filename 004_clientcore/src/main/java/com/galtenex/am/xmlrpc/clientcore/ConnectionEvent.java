/*
 * Describes a connection switch: an event code (failover or failback to primary), the host index
 * and the host URL. Producers register Listener instances and call handleEvent on them. The
 * protected constructor limits creation to subclasses and this package.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class ConnectionEvent {
    public static final int EV_FAILOVER = 1;

    public static final int EV_FAILBACK_TO_PRIMARY = 2;

    public int getEvent() {
        return this.event;
    }

    public int getHostIndex() {
        return this.hostIndex;
    }

    public String getHostUrl() {
        return this.hostUrl;
    }

    protected ConnectionEvent(int event, int hostIndex, String hostUrl) {
        this.event = event;
        this.hostIndex = hostIndex;
        this.hostUrl = hostUrl;
    }

    private int event;

    private int hostIndex;

    private String hostUrl;

    public interface Listener {
        void handleEvent(ConnectionEvent ev);
    }
    
    public interface Producer {
        void addListener(Listener listener);
    }
}
