/*
 * Wraps a privilege around an XML-RPC client-core Privilege held in $to. The privilege carries
 * owner and role UUID strings plus start and end dates. Every property accessor delegates straight
 * to the object returned by convertPrivilege, which builds it once from a map of the base object's
 * values whenever $to holds no client-core Privilege. The static helpers convert arrays of this
 * final class in both directions.
 */
package com.galtenex.am.dto.bean;

public final class Privilege extends DataTransferObject {
    public Privilege() {
        super();
    }

    public Privilege(final com.galtenex.am.xmlrpc.clientcore.Privilege to) {
        setFrom(to);

    }

    public com.galtenex.am.xmlrpc.clientcore.Privilege convertPrivilege() {
        // A null $to, or one of another type, leads to a fresh client-core Privilege filled from
        // the base map. After that, the same instance is reused.
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.Privilege)) {
            final java.util.Map map = super.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.Privilege();

            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.Privilege)$to;
    }

    /**
     * Null in gives null out. For a non-null array, result[i] is values[i] converted, so lengths
     * match and an empty array yields an empty result.
     */
    public static com.galtenex.am.xmlrpc.clientcore.Privilege[] convertPrivileges(final Privilege[] values) {
        if (values == null)
            return null;
        final com.galtenex.am.xmlrpc.clientcore.Privilege[] result = new com.galtenex.am.xmlrpc.clientcore.Privilege[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertPrivilege();
        return result;
    }

    public static Privilege[] readPrivileges(final com.galtenex.am.xmlrpc.clientcore.Privilege[] values) {
        if (values == null)
            return null;
        final Privilege[] result = new Privilege[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new Privilege(values[i]);
        return result;
    }

    /**
     * Nothing is stored locally: values live only in the converted counterpart. After the first
     * conversion $to keeps pointing at it, so a getter after a setter reads back through the same
     * object.
     */
    public String getOwnerUUID() {
        return convertPrivilege().getOwnerUUID();
    }

    public void setOwnerUUID(final String value) {
        convertPrivilege().setOwnerUUID(value);
    }

    public String getRoleUUID() {
        return convertPrivilege().getRoleUUID();
    }

    public void setRoleUUID(final String value) {
        convertPrivilege().setRoleUUID(value);
    }

    /**
     * Dates are returned and accepted exactly as the counterpart handles them; nothing here
     * converts them.
     */
    public java.util.Date getStartTime() {
        return convertPrivilege().getStartTime();
    }

    public void setStartTime(final java.util.Date value) {
        convertPrivilege().setStartTime(value);
    }

    public java.util.Date getEndTime() {
        return convertPrivilege().getEndTime();
    }

    public void setEndTime(final java.util.Date value) {
        convertPrivilege().setEndTime(value);
    }
}
