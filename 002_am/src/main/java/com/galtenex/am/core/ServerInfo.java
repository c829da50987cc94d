/*
 * Immutable record of one server's string id, integer id and IP address, plus a MAC address that
 * the three-argument constructor leaves null.
 */
package com.galtenex.am.core;

public class ServerInfo {

    public final String id;
    public final int idInt;
    public final String ipAddress;
    public final String macAddress;

    public ServerInfo(String id, int idInt, String ipAddress) {
        this(id, idInt, ipAddress, null);
    }

    public ServerInfo(String id, int idInt, String ipAddress, String macAddress) {
        this.id = id;
        this.idInt = idInt;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

}
