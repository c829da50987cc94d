/*
 * Carries a token group's id and name along with two count maps, one for assigned and one for
 * unassigned tokens. All four values are read and written through convertTokenCountByStatusBean.
 * That method converts this bean from toMap() to a clientcore instance on first use and then keeps
 * returning the cached instance in $to. Array helpers map between bean and clientcore arrays and
 * pass null through as null.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class TokenCountByStatusBean extends AbstractTransferObject {

    public TokenCountByStatusBean() {
        super();
    }

    public TokenCountByStatusBean(com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean clientTokenCountByStatusBean) {
        this.setFrom(clientTokenCountByStatusBean);
    }
    
    /**
     * Given an TokenCountByStatusBean object converts it into a clientcore TokenCountByStatusBean object.
     */
    public com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean convertTokenCountByStatusBean() {
        // Only the first call converts. After that, every accessor below reads and writes the same
        // clientcore object rather than a new copy.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean();
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean) $to);
    }

    /**
     * Given an array of TokenCountByStatusBeans converts them into a clientcore TokenCountByStatusBean
     * object array.
     */
    public static com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean[] convertTokenCountByStatusBeans(TokenCountByStatusBean[] softTokenCountByStatusBeans)  {
        if (softTokenCountByStatusBeans == null) {
            return(null);
        }
        com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean[] tokenCountByStatusBeans = new com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean[softTokenCountByStatusBeans.length];
        for (int i = 0; i < tokenCountByStatusBeans.length; i++)  {
            // A null element throws NullPointerException, and a zero-length input gives a
            // zero-length output.
            tokenCountByStatusBeans[i] = softTokenCountByStatusBeans[i].convertTokenCountByStatusBean();
        }
        return (tokenCountByStatusBeans);
    }

    /**
     * Given an array of clientcore TokenCountByStatusBean objects converts it into a TokenCountByStatusBean [].
     */
    public static TokenCountByStatusBean[] readTokenCountByStatusBeans(com.galtenex.am.xmlrpc.clientcore.TokenCountByStatusBean[] clientTokenCountByStatusBeans) {
        if (clientTokenCountByStatusBeans == null) {
            return null;
        }

        TokenCountByStatusBean[] returnTokenCountByStatusBeans = new TokenCountByStatusBean[clientTokenCountByStatusBeans.length];
        for (int i = 0; i < returnTokenCountByStatusBeans.length; i++) {
            // Each element gets a fresh bean constructed from its clientcore object.
            returnTokenCountByStatusBeans[i] = new TokenCountByStatusBean(clientTokenCountByStatusBeans[i]);
        }
        return returnTokenCountByStatusBeans;
    }

    public String getTokenGroupId() {
        return this.convertTokenCountByStatusBean().getTokenGroupId();
    }
     public void setTokenGroupId(String value) {
        this.convertTokenCountByStatusBean().setTokenGroupId(value);
    }
    public String getTokenGroupName() {
        return this.convertTokenCountByStatusBean().getTokenGroupName();
    }
     public void setTokenGroupName(String value) {
        this.convertTokenCountByStatusBean().setTokenGroupName(value);
    }
    /**
     * Returns the Map exactly as the wrapped object returns it. This class makes no copy, so any
     * change the caller makes goes to that same map.
     */
    public Map getAssignedTokenStatusCount() {
        return this.convertTokenCountByStatusBean().getAssignedTokenStatusCount();
    }
     public void setAssignedTokenStatusCount(Map value) {
        this.convertTokenCountByStatusBean().setAssignedTokenStatusCount(value);
    }
    public Map getUnassignedTokenStatusCount() {
        return this.convertTokenCountByStatusBean().getUnassignedTokenStatusCount();
    }
     public void setUnassignedTokenStatusCount(Map value) {
        this.convertTokenCountByStatusBean().setUnassignedTokenStatusCount(value);
    }

}
