/*
 * Adapts a principal transfer object to its XML-RPC client-core counterpart, which
 * convertPrincipalTO creates lazily in $to from a map of the base values. The rights accessors
 * pass through that counterpart and convert RightBean arrays in both directions. The user store id
 * is instead kept under the key "userStoreId" through the base class's own get and set by key.
 */
package com.galtenex.am.dto.bean;

public class PrincipalTO extends BaseObjectTO {
    public PrincipalTO() {
        super();
    }

    public PrincipalTO(final com.galtenex.am.xmlrpc.clientcore.PrincipalTO to) {
        setFrom(to);

    }

    public com.galtenex.am.xmlrpc.clientcore.PrincipalTO convertPrincipalTO() {
        // A counterpart is made only when $to is not already a client-core PrincipalTO, including
        // when it is null. Otherwise the existing one is returned.
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.PrincipalTO)) {
            final java.util.Map map = super.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.PrincipalTO();

            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.PrincipalTO)$to;
    }

    /**
     * Null maps to null, and each element converts at the same index, so an empty array gives an
     * empty result. A null element raises NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.PrincipalTO[] convertPrincipalTOs(final PrincipalTO[] values) {
        if (values == null)
            return null;
        final com.galtenex.am.xmlrpc.clientcore.PrincipalTO[] result = new com.galtenex.am.xmlrpc.clientcore.PrincipalTO[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertPrincipalTO();
        return result;
    }

    /**
     * Each client-core element is wrapped in a new PrincipalTO at the same index; null stays null.
     */
    public static PrincipalTO[] readPrincipalTOs(final com.galtenex.am.xmlrpc.clientcore.PrincipalTO[] values) {
        if (values == null)
            return null;
        final PrincipalTO[] result = new PrincipalTO[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new PrincipalTO(values[i]);
        return result;
    }

    /**
     * Unlike the rights accessors, this does not call convertPrincipalTO, so reading or writing
     * the store id never creates the counterpart.
     */
    public String getUserStoreId() {
        return this.getString("userStoreId");
    }

    public void setUserStoreId(final String value) {
        this.set("userStoreId", value);
    }

    public RightBean[] getOwnRights() {
        return RightBean.readRightBeans(convertPrincipalTO().getOwnRights());
    }

    public void setOwnRights(final RightBean[] value) {
        convertPrincipalTO().setOwnRights(RightBean.convertRightBeans(value));
    }

    public RightBean[] getInheritedRights() {
        return RightBean.readRightBeans(convertPrincipalTO().getInheritedRights());
    }

    public void setInheritedRights(final RightBean[] value) {
        convertPrincipalTO().setInheritedRights(RightBean.convertRightBeans(value));
    }
}
