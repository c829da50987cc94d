/*
 * Wraps a client-core GroupInfoBean, adds no properties of its own to PrincipalInfoBean, and
 * converts on first need or by whole arrays.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * <p>
 * Description: General information about the group
 * </p>
 */
public final class GroupInfoBean extends PrincipalInfoBean {
    public GroupInfoBean() {
    }

    public GroupInfoBean(com.galtenex.am.xmlrpc.clientcore.GroupInfoBean to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.GroupInfoBean convertGroupInfoBean() {
        // The bean's toMap() snapshot is copied into a new client-core GroupInfoBean only when $to
        // is not yet one; otherwise the cached object is returned as it is.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.GroupInfoBean)) {
            Map m = toMap();

            $to = new com.galtenex.am.xmlrpc.clientcore.GroupInfoBean();
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.GroupInfoBean) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.GroupInfoBean[] convertGroupInfoBeans(
        GroupInfoBean[] values) {
        if (values == null) {
            return null;
        }

        // The output array matches the input length; for example, three beans give three
        // client-core objects in the same order.
        com.galtenex.am.xmlrpc.clientcore.GroupInfoBean[] oo = new com.galtenex.am.xmlrpc.clientcore.GroupInfoBean[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertGroupInfoBean();
        }

        return oo;
    }

    public static GroupInfoBean[] readGroupInfoBeans(
        com.galtenex.am.xmlrpc.clientcore.GroupInfoBean[] values) {
        if (values == null) {
            return null;
        }

        GroupInfoBean[] oo = new GroupInfoBean[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = new GroupInfoBean(values[i]);
        }

        return oo;
    }
}
