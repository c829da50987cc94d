/*
 * Group search parameters on top of BaseObjectSearchParams. They become a client-core
 * GroupSearchParams built once from toMap(), and the cached $to is reused after that; no array
 * helpers exist here.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * <p>
 * Description: Group search parameters
 * </p>
 */
public final class GroupSearchParams extends BaseObjectSearchParams {
    public GroupSearchParams() {
    }

    public GroupSearchParams(com.galtenex.am.xmlrpc.clientcore.GroupSearchParams to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.GroupSearchParams convertGroupSearchParams() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.GroupSearchParams)) {
            Map m = toMap();

            $to = new com.galtenex.am.xmlrpc.clientcore.GroupSearchParams();
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.GroupSearchParams) $to;
    }
}
