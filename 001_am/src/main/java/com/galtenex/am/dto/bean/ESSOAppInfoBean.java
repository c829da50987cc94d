/*
 * Bean form of a client-core ESSOAppInfoBean that adds a password sharing group's UUID and id to
 * what BaseObjectInfoBean provides. Each accessor goes through convertESSOAppInfoBean. On first
 * need that method builds the client-core object from toMap() and caches it, so every getter and
 * setter acts on that one object.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class ESSOAppInfoBean extends BaseObjectInfoBean {
    public ESSOAppInfoBean() {
    }

    public ESSOAppInfoBean(com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean convertESSOAppInfoBean() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean)) {
            Map m = toMap();

            $to = new com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean();
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean[] convertESSOAppInfoBeans(
        ESSOAppInfoBean[] values) {
        if (values == null) {
            return null;
        }

        // The result keeps the input length and order. For two beans it holds their two cached
        // client-core objects, so later setter calls on either bean show up in the returned array.
        com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean[] oo = new com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertESSOAppInfoBean();
        }

        return oo;
    }

    public static ESSOAppInfoBean[] readESSOAppInfoBeans(
        com.galtenex.am.xmlrpc.clientcore.ESSOAppInfoBean[] values) {
        if (values == null) {
            return null;
        }

        ESSOAppInfoBean[] oo = new ESSOAppInfoBean[values.length];

        // Each client-core element gets its own new wrapper bean.
        for (int i = 0; i < oo.length; i++) {
            oo[i] = new ESSOAppInfoBean(values[i]);
        }

        return oo;
    }

    public String getPasswordSharingGroupUUID() {
        return convertESSOAppInfoBean().getPasswordSharingGroupUUID();
    }

    public void setPasswordSharingGroupUUID(String value) {
        convertESSOAppInfoBean().setPasswordSharingGroupUUID(value);
    }

    public String getPasswordSharingGroupId() {
        return convertESSOAppInfoBean().getPasswordSharingGroupId();
    }

    public void setPasswordSharingGroupId(String value) {
        convertESSOAppInfoBean().setPasswordSharingGroupId(value);
    }
}
