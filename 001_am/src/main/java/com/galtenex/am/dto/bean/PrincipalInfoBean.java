/*
 * Adapts principal info between this bean layer and its XML-RPC client-core counterpart, which is
 * held in the inherited $to field. convertPrincipalInfoBean builds that counterpart the first time
 * it is needed, from a map of the base bean's values. Every rights, entitlement and
 * application-privilege accessor then reads or writes through that counterpart, wrapping or
 * unwrapping element arrays with the element types' static helpers. Two static helpers convert
 * whole arrays in either direction, element by element.
 */
package com.galtenex.am.dto.bean;

public class PrincipalInfoBean extends BaseObjectInfoBean {
    public PrincipalInfoBean() {
        super();
    }

    /**
     * Fills this wrapper from an existing client-core bean through the inherited setFrom, so no
     * map copy is needed for it.
     */
    public PrincipalInfoBean(final com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean to) {
        setFrom(to);

    }

    public com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean convertPrincipalInfoBean() {
        // The instanceof test is also false when $to is null or holds another client-core type,
        // and in both cases a new counterpart is built. Once $to is a client-core
        // PrincipalInfoBean, later calls return that same object unchanged.
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean)) {
            // The values are captured before $to is reassigned, and then copied into the new
            // counterpart with setFrom.
            final java.util.Map map = super.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean();

            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean)$to;
    }

    /**
     * A null array gives null. Otherwise the result has the same length and order: three beans
     * give three client-core beans at indexes 0 to 2, and an empty array gives an empty one. A
     * null element throws NullPointerException, because convertPrincipalInfoBean is called on it.
     */
    public static com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean[] convertPrincipalInfoBeans(final PrincipalInfoBean[] values) {
        if (values == null)
            return null;
        final com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean[] result = new com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertPrincipalInfoBean();
        return result;
    }

    /**
     * Reverses convertPrincipalInfoBeans: null stays null, and each client-core element is wrapped
     * in a new PrincipalInfoBean at the same index.
     */
    public static PrincipalInfoBean[] readPrincipalInfoBeans(final com.galtenex.am.xmlrpc.clientcore.PrincipalInfoBean[] values) {
        if (values == null)
            return null;
        final PrincipalInfoBean[] result = new PrincipalInfoBean[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new PrincipalInfoBean(values[i]);
        return result;
    }

    /**
     * Each getter takes the array from the converted counterpart and wraps it with the element
     * type's read helper. Each setter unwraps the given array with the matching convert helper
     * before storing it. Both go through convertPrincipalInfoBean, so either can trigger its
     * one-time map copy.
     */
    public RightInfoBean[] getOwnRights() {
        return RightInfoBean.readRightInfoBeans(convertPrincipalInfoBean().getOwnRights());
    }

    public void setOwnRights(final RightInfoBean[] value) {
        convertPrincipalInfoBean().setOwnRights(RightInfoBean.convertRightInfoBeans(value));
    }

    public RightInfoBean[] getInheritedRights() {
        return RightInfoBean.readRightInfoBeans(convertPrincipalInfoBean().getInheritedRights());
    }

    public void setInheritedRights(final RightInfoBean[] value) {
        convertPrincipalInfoBean().setInheritedRights(RightInfoBean.convertRightInfoBeans(value));
    }

    public ESSOEntitlementTO[] getEssoEntitlements() {
        return ESSOEntitlementTO.readESSOEntitlementTOs(convertPrincipalInfoBean().getEssoEntitlements());
    }

    public void setEssoEntitlements(final ESSOEntitlementTO[] value) {
        convertPrincipalInfoBean().setEssoEntitlements(ESSOEntitlementTO.convertESSOEntitlementTOs(value));
    }

    public ApplicationPrivilegeInfoBean[] getOwnApplicationPrivileges() {
        return ApplicationPrivilegeInfoBean.readApplicationPrivilegeInfoBeans(convertPrincipalInfoBean().getOwnApplicationPrivileges());
    }

    public void setOwnApplicationPrivileges(final ApplicationPrivilegeInfoBean[] value) {
        convertPrincipalInfoBean().setOwnApplicationPrivileges(ApplicationPrivilegeInfoBean.convertApplicationPrivilegeInfoBeans(value));
    }

    public ApplicationPrivilegeInfoBean[] getInheritedApplicationPrivileges() {
        return ApplicationPrivilegeInfoBean.readApplicationPrivilegeInfoBeans(convertPrincipalInfoBean().getInheritedApplicationPrivileges());
    }

    public void setInheritedApplicationPrivileges(final ApplicationPrivilegeInfoBean[] value) {
        convertPrincipalInfoBean().setInheritedApplicationPrivileges(ApplicationPrivilegeInfoBean.convertApplicationPrivilegeInfoBeans(value));
    }
}
