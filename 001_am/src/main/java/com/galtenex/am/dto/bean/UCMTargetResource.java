/*
 * Describes a target resource as entries in the inherited key-value store: identity, type and
 * subtype, server type, network location, JDBC connection settings and three header names. It
 * converts to the XML-RPC client type of the same name by copying toMap into a new object cached
 * in $to. It converts back through setFrom in the constructor. Two static methods do the same for
 * arrays.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class UCMTargetResource extends DataTransferObject {   

    public UCMTargetResource() {
    }
    public UCMTargetResource(com.galtenex.am.xmlrpc.clientcore.UCMTargetResource to) {
        setFrom(to);
    }
    /**
     * Builds a new client object only when $to is not already one, so repeated calls return the
     * same instance.
     */
    public com.galtenex.am.xmlrpc.clientcore.UCMTargetResource convertUCMTargetResource() {
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.UCMTargetResource)) {
            com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject o;
            Map map_instance = this.toMap();
            this.$to = (o = new com.galtenex.am.xmlrpc.clientcore.UCMTargetResource());
            ((com.galtenex.am.xmlrpc.clientcore.UCMTargetResource) o).setFrom(map_instance);
        }
        return (com.galtenex.am.xmlrpc.clientcore.UCMTargetResource) this.$to;
    }
    /**
     * The output has the same length as the input. Null in gives null, and a null element throws
     * NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.UCMTargetResource[]
            convertUCMTargetResources(UCMTargetResource[] object_instances) {
        if (object_instances == null) return null;
        com.galtenex.am.xmlrpc.clientcore.UCMTargetResource[] result =
                new com.galtenex.am.xmlrpc.clientcore.UCMTargetResource[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = object_instances[__pw_i].convertUCMTargetResource();
        }
        return result;
    }
    /**
     * Copies each client object into a new bean, and null in gives null.
     */
    public static UCMTargetResource[]
            readUCMTargetResources(com.galtenex.am.xmlrpc.clientcore.UCMTargetResource[] object_instances) {
        if (object_instances == null) return null;
        UCMTargetResource[] result = new UCMTargetResource[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = new UCMTargetResource(object_instances[__pw_i]);
        }
        return result;
    }

    public String getUUID() {
        return getString("uuid");
    }
    public void setUUID(String uuid) {
        set("uuid", uuid);
    }

    public String getId() {
        return getString("id");
    }
    public void setId(String id) {
        set("id", id);
    }

    public String getName() {
        return getString("name");
    }
    public void setName(String name) {
        set("name", name);
    }

    public String getDescription() {
        return getString("description");
    }
    public void setDescription(String desc) {
        set("description", desc);
    }

    public String getType() {
        return getString("type");
    }
    public void setType(String type) {
        set("type", type);
    }

    public String getSubtype() {
        return getString("subtype");
    }
    /**
     * Both type setters name their parameter "type", but this one writes the "subtype" key.
     */
    public void setSubtype(String type) {
        set("subtype", type);
    }

    public String getServerType() {
        return getString("serverType");
    }
    public void setServerType(String serverType) {
        set("serverType", serverType);
    }

    public String getDomain() {
        return getString("domain");
    }
    public void setDomain(String domain) {
        set("domain", domain);
    }

    public String getHost() {
        return getString("host");
    }
    public void setHost(String host) {
        set("host", host);
    }

    /**
     * The port is stored as a String here, so nothing checks that it is a number or within range.
     */
    public String getPort() {
        return getString("port");
    }
    public void setPort(String port) {
        set("port", port);
    }

    /**
     * The driver and URL are separate entries stored as given, and nothing checks that they fit
     * together.
     */
    public String getJdbcDriver() {
        return getString("jdbcDriver");
    }
    public void setJdbcDriver(String jdbcDriver) {
        set("jdbcDriver", jdbcDriver);
    }

    public String getJdbcUrl() {
        return getString("jdbcUrl");
    }
    public void setJdbcUrl(String jdbcUrl) {
        set("jdbcUrl", jdbcUrl);
    }

    /**
     * These three keys begin with an upper-case letter, unlike the other keys, and lookups must
     * use that exact spelling.
     */
    public String getPsmLoginIdHeader(){
    	return getString("PsmLoginIdHeader");
    }
    public void setPsmLoginIdHeader(String psmLoginIdHeader){
    	set("PsmLoginIdHeader",psmLoginIdHeader);
    }
    
    public String getPsmLoginPasswordHeader(){
    	return getString("PsmLoginPasswordHeader");
    }
    public void setPsmLoginPasswordHeader(String psmLoginPasswordHeader){
    	set("PsmLoginPasswordHeader",psmLoginPasswordHeader);
    }
    
    public String getPsmLoginEnvHeader(){
    	return getString("PsmLoginEnvHeader");
    }
    public void setPsmLoginEnvHeader(String psmLoginEnvHeader){
    	set("PsmLoginEnvHeader",psmLoginEnvHeader);
    }

}
