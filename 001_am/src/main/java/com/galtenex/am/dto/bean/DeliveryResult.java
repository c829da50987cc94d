/*
 * Bean view of a client-core DeliveryResult whose only property is a Map of fields. That map is
 * read and written through the client-core object that convertDeliveryResult supplies, and static
 * helpers convert arrays in either direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class DeliveryResult extends DataTransferObject {
    public DeliveryResult() {
    }

    public DeliveryResult(com.galtenex.am.xmlrpc.clientcore.DeliveryResult to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.DeliveryResult convertDeliveryResult() {
        // Builds the client-core object from toMap() only when $to does not already hold one, so
        // repeated calls share a single instance.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.DeliveryResult)) {
            Map m = toMap();

            $to = new com.galtenex.am.xmlrpc.clientcore.DeliveryResult();
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.DeliveryResult) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.DeliveryResult[] convertDeliveryResults(DeliveryResult[] values) {
        if (values == null) {
            return null;
        }

        com.galtenex.am.xmlrpc.clientcore.DeliveryResult[] oo = new com.galtenex.am.xmlrpc.clientcore.DeliveryResult[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertDeliveryResult();
        }

        return oo;
    }

    public static DeliveryResult[] readDeliveryResults(com.galtenex.am.xmlrpc.clientcore.DeliveryResult[] values) {
        if (values == null) {
            return null;
        }

        DeliveryResult[] oo = new DeliveryResult[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = new DeliveryResult(values[i]);
        }

        return oo;
    }

    public Map getFields() {
        return convertDeliveryResult().getFields();
    }

    /**
     * The map goes to the cached client-core object, so a later getFields or convertDeliveryResult
     * reflects it.
     */
    public void setFields(Map value) {
        convertDeliveryResult().setFields(value);
    }
}
