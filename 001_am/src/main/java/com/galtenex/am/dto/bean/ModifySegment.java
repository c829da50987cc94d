/*
 * Wraps a client-core ModifySegment instruction, identified by a parent segment id and its own id,
 * in a bean whose setters can be chained. Each setter calls convertModifySegment to make sure the
 * inherited $to holds a client-core ModifySegment, forwards its arguments there and returns this.
 * Static helpers convert arrays in both directions and return null for null.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class ModifySegment extends AbstractInstruction {
    /**
     * Converts only when needed. A null or differently typed $to is read into a map, replaced by a
     * client-core ModifySegment built with two null ids, and refilled from the map. Afterwards the
     * same instance is returned on every call.
     */
    public com.galtenex.am.xmlrpc.clientcore.ModifySegment convertModifySegment() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ModifySegment)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.ModifySegment(null, null);
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.ModifySegment) $to;
    }

    /**
     * Convert array of ModifySegment to array of com.galtenex.am.xmlrpc.clientcore.ModifySegment
     */
    public static com.galtenex.am.xmlrpc.clientcore.ModifySegment[] convertModifySegments(ModifySegment[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ModifySegment[] result =
              new com.galtenex.am.xmlrpc.clientcore.ModifySegment[values.length];
        for (int i = 0; i < result.length; i++) {
            // The result shares each bean's $to object, so later changes through the bean show up
            // in it. A null element throws NullPointerException.
            result[i] = values[i].convertModifySegment();
        }
        return result;
    }

    /**
     * Wrap array of com.galtenex.am.xmlrpc.clientcore.ModifySegment with ModifySegment
     */
    public static ModifySegment[] readModifySegments(com.galtenex.am.xmlrpc.clientcore.ModifySegment[] values) {
        if (values == null) {
            return null;
        }
        ModifySegment[] result = new ModifySegment[values.length];
        for (int i = 0; i < result.length; i++) {
            // An empty input gives an empty output array.
            result[i] = new ModifySegment(values[i]);
        }
        return result;
    }

    public ModifySegment(com.galtenex.am.xmlrpc.clientcore.ModifySegment to) {
        setFrom(to);
    }

    /**
     * The parent id comes first, then the segment's own id, in the order the client-core
     * constructor takes them.
     */
    public ModifySegment(String parentSegmentId, String id) {
        this(new com.galtenex.am.xmlrpc.clientcore.ModifySegment(parentSegmentId, id));
    }

    public ModifySegment setName(String name) {
        convertModifySegment().setName(name);
        return this;
    }

    public ModifySegment setDescription(String desc) {
        convertModifySegment().setDescription(desc);
        return this;
    }

    public ModifySegment setStringAttribute(String name, String value, boolean encrypted) {
        convertModifySegment().setStringAttribute(name, value, encrypted);
        return this;
    }

    public ModifySegment setStringArrayAttribute(String name, String[] value, boolean encrypted) {
        convertModifySegment().setStringArrayAttribute(name, value, encrypted);
        return this;
    }

    public ModifySegment setIntAttribute(String name, int value, boolean encrypted) {
        convertModifySegment().setIntAttribute(name, value, encrypted);
        return this;
    }

    public ModifySegment setTimestampAttribute(String name, Date value, boolean encrypted) {
        convertModifySegment().setTimestampAttribute(name, value, encrypted);
        return this;
    }

    public ModifySegment setBooleanAttribute(String name, boolean value, boolean encrypted) {
        convertModifySegment().setBooleanAttribute(name, value, encrypted);
        return this;
    }

    public ModifySegment removeAttribute(String name) {
        convertModifySegment().removeAttribute(name);
        return this;
    }
}
