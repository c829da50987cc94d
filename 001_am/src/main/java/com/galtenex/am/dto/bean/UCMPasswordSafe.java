/*
 * Carries a password safe's uuid, id, name and description as named entries in the inherited
 * key-value store. It converts to and from the XML-RPC client type of the same name. Conversion
 * out goes through toMap and is cached in $to, and conversion in goes through setFrom in the
 * constructor. The static methods repeat both conversions for arrays.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class UCMPasswordSafe extends DataTransferObject {   

    public UCMPasswordSafe() {
    }
    public UCMPasswordSafe(com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe to) {
        setFrom(to);
    }
    /**
     * Builds the client object only if $to is not already one, so repeated calls return the same
     * instance.
     */
    public com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe convertUCMPasswordSafe() {
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe)) {
            com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject o;
            Map map_instance = this.toMap();
            this.$to = (o = new com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe());
            ((com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe) o).setFrom(map_instance);
        }
        return (com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe) this.$to;
    }
    /**
     * A null array maps to null. Each element is converted in turn, and a null element throws
     * NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe[]
            convertUCMPasswordSafes(UCMPasswordSafe[] object_instances) {
        if (object_instances == null) return null;
        com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe[] result =
                new com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = object_instances[__pw_i].convertUCMPasswordSafe();
        }
        return result;
    }
    /**
     * Each client object is copied into a fresh bean, and a null array maps to null.
     */
    public static UCMPasswordSafe[]
            readUCMPasswordSafes(com.galtenex.am.xmlrpc.clientcore.UCMPasswordSafe[] object_instances) {
        if (object_instances == null) return null;
        UCMPasswordSafe[] result = new UCMPasswordSafe[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = new UCMPasswordSafe(object_instances[__pw_i]);
        }
        return result;
    }

    /**
     * The key is the lower-case "uuid" although the accessor spells UUID in capitals.
     */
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
    /**
     * The parameter is named desc, but the value is stored under the full key "description".
     */
    public void setDescription(String desc) {
        set("description", desc);
    }

}
