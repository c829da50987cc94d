/*
 * Bean form of a client-core ESSOEntitlementTO that pairs an entitled resource and an entitled
 * principal, each given by id, class and UUID, plus a Map of attributes. Every getter and setter
 * calls convertESSOEntitlementTO. On first use it turns the bean's toMap() output into a new
 * client-core object stored in $to, and after that it returns the cached object. Static helpers
 * convert whole arrays in both directions and pass null through.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class ESSOEntitlementTO extends DataTransferObject {
    public ESSOEntitlementTO() {
    }

    public ESSOEntitlementTO(com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO convertESSOEntitlementTO() {
        // instanceof is false for null as well, so an unset $to also leads to building a fresh
        // object from toMap().
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO)) {
            Map m = toMap();

            $to = new com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO();
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO[] convertESSOEntitlementTOs(
        ESSOEntitlementTO[] values) {
        if (values == null) {
            return null;
        }

        com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO[] oo = new com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO[values.length];

        // Elements are converted in order, and an empty array gives an empty array. A null element
        // throws NullPointerException when its convert method is called.
        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertESSOEntitlementTO();
        }

        return oo;
    }

    public static ESSOEntitlementTO[] readESSOEntitlementTOs(
        com.galtenex.am.xmlrpc.clientcore.ESSOEntitlementTO[] values) {
        if (values == null) {
            return null;
        }

        ESSOEntitlementTO[] oo = new ESSOEntitlementTO[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = new ESSOEntitlementTO(values[i]);
        }

        return oo;
    }

    public String getEntitledResourceId() {
        return convertESSOEntitlementTO().getEntitledResourceId();
    }

    public void setEntitledResourceId(String value) {
        convertESSOEntitlementTO().setEntitledResourceId(value);
    }

    public String getEntitledResourceName() {
        return convertESSOEntitlementTO().getEntitledResourceName();
    }

    public void setEntitledResourceName(String value) {
        convertESSOEntitlementTO().setEntitledResourceName(value);
    }

    public String getEntitledResourceClass() {
        return convertESSOEntitlementTO().getEntitledResourceClass();
    }

    public void setEntitledResourceClass(String value) {
        convertESSOEntitlementTO().setEntitledResourceClass(value);
    }

    public String getEntitledResourceUUID() {
        return convertESSOEntitlementTO().getEntitledResourceUUID();
    }

    public void setEntitledResourceUUID(String value) {
        convertESSOEntitlementTO().setEntitledResourceUUID(value);
    }

    public String getEntitledPrincipalId() {
        return convertESSOEntitlementTO().getEntitledPrincipalId();
    }

    public void setEntitledPrincipalId(String value) {
        convertESSOEntitlementTO().setEntitledPrincipalId(value);
    }

    public String getEntitledPrincipalClass() {
        return convertESSOEntitlementTO().getEntitledPrincipalClass();
    }

    public void setEntitledPrincipalClass(String value) {
        convertESSOEntitlementTO().setEntitledPrincipalClass(value);
    }

    public String getEntitledPrincipalUUID() {
        return convertESSOEntitlementTO().getEntitledPrincipalUUID();
    }

    public void setEntitledPrincipalUUID(String value) {
        convertESSOEntitlementTO().setEntitledPrincipalUUID(value);
    }

    /**
     * The Map is returned as the client-core object gives it; this method makes no copy of its
     * own.
     */
    public Map getAttributes() {
        return convertESSOEntitlementTO().getAttributes();
    }

    /**
     * Like every setter here, this puts the value on the cached client-core object, so a later
     * convertESSOEntitlementTOs call passes it on.
     */
    public void setAttributes(Map value) {
        convertESSOEntitlementTO().setAttributes(value);
    }
}
