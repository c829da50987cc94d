/*
 * Wraps a client-core ModifyOAuthClient instruction for one client id in a bean with chainable
 * setters for name, description, expiry, redirect URIs and typed attributes. Each setter goes
 * through convertModifyOAuthClient, which makes sure the inherited $to holds a client-core
 * ModifyOAuthClient, then forwards the call and returns this. Two static helpers convert arrays
 * between the two forms, mapping null to null.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class ModifyOAuthClient extends AbstractInstruction {
    /**
     * When the instanceof test fails, including when $to is null, the current state is read into a
     * map. A fresh client-core object then replaces $to and is filled from that map. Later calls
     * find the right type and reuse that object.
     */
    public com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient convertModifyOAuthClient() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient("");
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient) $to;
    }

    /**
     * Convert array of ModifyOAuthClient to array of com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient
     */
    public static com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient[] convertModifyOAuthClients(ModifyOAuthClient[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient[] result =
              new com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient[values.length];
        for (int i = 0; i < result.length; i++) {
            // Returns the object each bean holds in $to, not a copy, and a null element causes
            // NullPointerException.
            result[i] = values[i].convertModifyOAuthClient();
        }
        return result;
    }

    /**
     * Wrap array of com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient with ModifyOAuthClient
     */
    public static ModifyOAuthClient[] readModifyOAuthClients(com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient[] values) {
        if (values == null) {
            return null;
        }
        ModifyOAuthClient[] result = new ModifyOAuthClient[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ModifyOAuthClient(values[i]);
        }
        return result;
    }

    public ModifyOAuthClient(com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient to) {
        setFrom(to);
    }

    /**
     * The client id goes into a new client-core object, which the other constructor applies with
     * setFrom.
     */
    public ModifyOAuthClient(String clientId) {
        this(new com.galtenex.am.xmlrpc.clientcore.ModifyOAuthClient(clientId));
    }

    public ModifyOAuthClient setName(String name) {
        convertModifyOAuthClient().setName(name);
        return this;
    }

    public ModifyOAuthClient setDescription(String desc) {
        convertModifyOAuthClient().setDescription(desc);
        return this;
    }

    /**
     * The int is forwarded unchanged, and no range check on the expiry is made here.
     */
    public ModifyOAuthClient setExpiryInSecs(int expiryInSecs) {
        convertModifyOAuthClient().setExpiryInSecs(expiryInSecs);
        return this;
    }

    /**
     * The array is passed on as given, with no null or empty check in this bean.
     */
    public ModifyOAuthClient setRedirectUris(String[] redirectUris) {
        convertModifyOAuthClient().setRedirectUris(redirectUris);
        return this;
    }

    public ModifyOAuthClient setStringAttribute(String name, String value, boolean encrypted) {
        convertModifyOAuthClient().setStringAttribute(name, value, encrypted);
        return this;
    }

    public ModifyOAuthClient setStringArrayAttribute(String name, String[] value, boolean encrypted) {
        convertModifyOAuthClient().setStringArrayAttribute(name, value, encrypted);
        return this;
    }

    public ModifyOAuthClient setIntAttribute(String name, int value, boolean encrypted) {
        convertModifyOAuthClient().setIntAttribute(name, value, encrypted);
        return this;
    }

    public ModifyOAuthClient setTimestampAttribute(String name, Date value, boolean encrypted) {
        convertModifyOAuthClient().setTimestampAttribute(name, value, encrypted);
        return this;
    }

    public ModifyOAuthClient setBooleanAttribute(String name, boolean value, boolean encrypted) {
        convertModifyOAuthClient().setBooleanAttribute(name, value, encrypted);
        return this;
    }

    public ModifyOAuthClient removeAttribute(String name) {
        convertModifyOAuthClient().removeAttribute(name);
        return this;
    }
}
