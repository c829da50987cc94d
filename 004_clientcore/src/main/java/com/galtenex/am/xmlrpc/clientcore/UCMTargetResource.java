/*
 * Typed view over the key-value storage inherited from UCMBaseObject for a target resource. Each
 * string getter and setter pair reads and writes one fixed key. The resources entry is stored as
 * an array of maps and is converted to and from UCMResource objects on every access.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class UCMTargetResource extends UCMBaseObject {

    public UCMTargetResource() {
    }

    public java.lang.String getType() {
        return getString("type");
    }

    public void setType(java.lang.String type) {
        set("type", type);
    }

    public java.lang.String getSubtype() {
        return getString("subtype");
    }

    /**
     * Stores its argument under the key "subtype", despite the parameter name.
     */
    public void setSubtype(java.lang.String type) {
        set("subtype", type);
    }

    public java.lang.String getServerType() {
        return getString("serverType");
    }

    public void setServerType(java.lang.String serverType) {
        set("serverType", serverType);
    }

    public java.lang.String getDomain() {
        return getString("domain");
    }

    public void setDomain(java.lang.String domain) {
        set("domain", domain);
    }

    public java.lang.String getHost() {
        return getString("host");
    }

    public void setHost(java.lang.String host) {
        set("host", host);
    }

    /**
     * The port is kept as a string, so any numeric parsing is up to the caller.
     */
    public java.lang.String getPort() {
        return getString("port");
    }

    public void setPort(java.lang.String port) {
        set("port", port);
    }

    public java.lang.String getJdbcDriver() {
        return getString("jdbcDriver");
    }

    public void setJdbcDriver(java.lang.String jdbcDriver) {
        set("jdbcDriver", jdbcDriver);
    }

    public java.lang.String getJdbcUrl() {
        return getString("jdbcUrl");
    }

    public void setJdbcUrl(java.lang.String jdbcUrl) {
        set("jdbcUrl", jdbcUrl);
    }

    /**
     * The three Psm header keys start with a capital letter, unlike the other keys here; a reader
     * of the stored map must use that exact spelling.
     */
    public java.lang.String getPsmLoginIdHeader() {
        return getString("PsmLoginIdHeader");
    }

    public void setPsmLoginIdHeader(java.lang.String psmLoginIdHeader) {
        set("PsmLoginIdHeader", psmLoginIdHeader);
    }

    public java.lang.String getPsmLoginPasswordHeader() {
        return getString("PsmLoginPasswordHeader");
    }

    public void setPsmLoginPasswordHeader(java.lang.String psmLoginPasswordHeader) {
        set("PsmLoginPasswordHeader", psmLoginPasswordHeader);
    }

    public java.lang.String getPsmLoginEnvHeader() {
        return getString("PsmLoginEnvHeader");
    }

    public void setPsmLoginEnvHeader(java.lang.String psmLoginEnvHeader) {
        set("PsmLoginEnvHeader", psmLoginEnvHeader);
    }

    /**
     * Returns null when no resources are stored, not an empty array. Otherwise each stored map
     * becomes a new UCMResource, so three maps yield three resources in the same order.
     */
    public UCMResource[] getResources() {
        Map[] mm = getMaps("resources");
        UCMResource[] pp = null;
        if (mm != null) {
            pp = new UCMResource[mm.length];
            for (int i = 0; i < pp.length; i++) {
                pp[i] = new UCMResource();
                pp[i].setFrom(mm[i]);
            }
        }
        return pp;
    }

    /**
     * A null array stores null under the resources key. A null element inside a non-null array
     * throws NullPointerException at toMap.
     */
    public void setResources(UCMResource[] values) {
        Map[] mm = null;
        if (values != null) {
            mm = new Map[values.length];
            for (int i = 0; i < mm.length; i++) {
                mm[i] = values[i].toMap();
            }
        }
        set("resources", mm);
    }
}
