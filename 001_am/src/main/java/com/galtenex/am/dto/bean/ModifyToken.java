/*
 * Wraps a client-core ModifyToken instruction, identified by store id, vendor and serial number,
 * in a bean with chainable setters for typed attributes and a clearStatusHistory call. Each method
 * goes through convertModifyToken, which makes sure the inherited $to holds a client-core
 * ModifyToken, then forwards the call and returns this. Static helpers convert arrays in both
 * directions, passing null through.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class ModifyToken extends AbstractInstruction {
    /**
     * If $to is null or of another type, its state is read into a map, and a client-core
     * ModifyToken built with three null arguments is filled from that map. Once that is done the
     * test passes, and later calls share that instance.
     */
    public com.galtenex.am.xmlrpc.clientcore.ModifyToken convertModifyToken() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ModifyToken)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.ModifyToken(null, null, null);
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.ModifyToken) $to;
    }

    /**
     * Convert array of ModifyToken to array of com.galtenex.am.xmlrpc.clientcore.ModifyToken
     */
    public static com.galtenex.am.xmlrpc.clientcore.ModifyToken[] convertModifyTokens(ModifyToken[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ModifyToken[] result =
              new com.galtenex.am.xmlrpc.clientcore.ModifyToken[values.length];
        for (int i = 0; i < result.length; i++) {
            // Yields the object held in each bean's $to, not a copy, and a null element throws
            // NullPointerException.
            result[i] = values[i].convertModifyToken();
        }
        return result;
    }

    /**
     * Wrap array of com.galtenex.am.xmlrpc.clientcore.ModifyToken with ModifyToken
     */
    public static ModifyToken[] readModifyTokens(com.galtenex.am.xmlrpc.clientcore.ModifyToken[] values) {
        if (values == null) {
            return null;
        }
        ModifyToken[] result = new ModifyToken[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ModifyToken(values[i]);
        }
        return result;
    }

    public ModifyToken(com.galtenex.am.xmlrpc.clientcore.ModifyToken to) {
        setFrom(to);
    }

    public ModifyToken(String storeId, String vendor, String serialNumber) {
        this(new com.galtenex.am.xmlrpc.clientcore.ModifyToken(storeId, vendor, serialNumber));
    }

    public ModifyToken setStringAttribute(String name, String value, boolean encrypted) {
        convertModifyToken().setStringAttribute(name, value, encrypted);
        return this;
    }

    public ModifyToken setStringArrayAttribute(String name, String[] value, boolean encrypted) {
        convertModifyToken().setStringArrayAttribute(name, value, encrypted);
        return this;
    }

    public ModifyToken setIntAttribute(String name, int value, boolean encrypted) {
        convertModifyToken().setIntAttribute(name, value, encrypted);
        return this;
    }

    public ModifyToken setTimestampAttribute(String name, Date value, boolean encrypted) {
        convertModifyToken().setTimestampAttribute(name, value, encrypted);
        return this;
    }

    public ModifyToken setBooleanAttribute(String name, boolean value, boolean encrypted) {
        convertModifyToken().setBooleanAttribute(name, value, encrypted);
        return this;
    }

    public ModifyToken removeAttribute(String name) {
        convertModifyToken().removeAttribute(name);
        return this;
    }

    /**
     * Only forwards the request, converting $to first if needed, just as the setters do.
     */
    public ModifyToken clearStatusHistory() {
        convertModifyToken().clearStatusHistory();
        return this;
    }
}
