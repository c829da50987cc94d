/*
 * Holds an id and its array of tag strings as entries in the inherited key-value store, and
 * converts to and from the XML-RPC client type of the same name. UCMSearchParams.setTaggedBy uses
 * convertUCMTags to turn an array of these beans into client tags.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class UCMTag extends DataTransferObject {   

    public UCMTag() {
    }
    public UCMTag(com.galtenex.am.xmlrpc.clientcore.UCMTag to) {
        setFrom(to);
    }
    /**
     * The client tag is built once from toMap and cached in $to, and later calls return that
     * cached tag.
     */
    public com.galtenex.am.xmlrpc.clientcore.UCMTag convertUCMTag() {
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.UCMTag)) {
            com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject o;
            Map map_instance = this.toMap();
            this.$to = (o = new com.galtenex.am.xmlrpc.clientcore.UCMTag());
            ((com.galtenex.am.xmlrpc.clientcore.UCMTag) o).setFrom(map_instance);
        }
        return (com.galtenex.am.xmlrpc.clientcore.UCMTag) this.$to;
    }
    /**
     * Null input yields null, and a null element throws NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.UCMTag[] convertUCMTags(UCMTag[] object_instances) {
        if (object_instances == null) return null;
        com.galtenex.am.xmlrpc.clientcore.UCMTag[] result =
                new com.galtenex.am.xmlrpc.clientcore.UCMTag[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = object_instances[__pw_i].convertUCMTag();
        }
        return result;
    }
    /**
     * Copies each client tag into a new bean, and null gives null.
     */
    public static UCMTag[] readUCMTags(com.galtenex.am.xmlrpc.clientcore.UCMTag[] object_instances) {
        if (object_instances == null) return null;
        UCMTag[] result = new UCMTag[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = new UCMTag(object_instances[__pw_i]);
        }
        return result;
    }

    public String getId() {
        return getString("id");
    }
    public void setId(String id) {
        set("id", id);
    }

    /**
     * The tags come back as a String array through getStrings.
     */
    public String[] getTags() {
        return getStrings("tags");
    }
    public void setTags(String[] tags) {
        set("tags", tags);
    }

}
