/*
 * Builds a token query for one store. A QueryTokenInstruction is created with a store id, where
 * methods add filters on serial number, vendor, group, batch and group segment, and addColumn
 * calls pick the returned fields. Every method forwards to the XML-RPC client-core
 * QueryTokenInstruction held in $to and returns this. Nested selections for batch, token groups
 * and status history are separate instruction objects, converted to client-core form when passed
 * in, e.g. new QueryTokenInstruction(storeId).whereVendorEquals(v).addColumnBatch(new
 * QueryTokenBatchInstruction().addColumnId()).
 */
package com.galtenex.am.dto.bean;

public final class QueryTokenInstruction extends AbstractInstruction {
    public QueryTokenInstruction(final com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction to) {
        setFrom(to);

    }

    public com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction convertQueryTokenInstruction() {
        // This is the fallback when $to holds no client-core query instruction. The constructor is
        // given an empty string for the store id, and the base object's map is then copied in with
        // setFrom.
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction)) {
            final java.util.Map map = super.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction(
            "");

            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction)$to;
    }

    /**
     * Null gives null, and each element is converted in order. A null element raises
     * NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction[] convertQueryTokenInstructions(final QueryTokenInstruction[] values) {
        if (values == null)
            return null;
        final com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction[] result = new com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertQueryTokenInstruction();
        return result;
    }

    /**
     * Each client-core instruction is wrapped in a new builder at the same index; null stays null.
     */
    public static QueryTokenInstruction[] readQueryTokenInstructions(final com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction[] values) {
        if (values == null)
            return null;
        final QueryTokenInstruction[] result = new QueryTokenInstruction[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new QueryTokenInstruction(values[i]);
        return result;
    }

    /**
     * Column-name strings. The addColumn methods below reach the counterpart directly and do not
     * read these constants.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_SerialNumber = "serialNumber";
    public static final String COLUMN_Vendor = "vendor";
    public static final String COLUMN_Model = "model";
    public static final String COLUMN_Status = "status";
    public static final String COLUMN_Batch = "batch";
    public static final String COLUMN_TokenGroups = "tokenGroups";
    public static final String COLUMN_Attributes = "attributes";
    public static final String COLUMN_Properties = "properties";
    public static final String COLUMN_AssignedUsers = "assignedUsers";
    public static final String COLUMN_StatusHistory = "statusHistory";

    /**
     * The usual entry point: the store id goes straight into a new client-core instruction, which
     * the wrapping constructor then takes in through setFrom.
     */
    public QueryTokenInstruction(final String storeId) {
        this(new com.galtenex.am.xmlrpc.clientcore.QueryTokenInstruction(
             storeId));
    }

    /**
     * Each where method forwards its one value unchanged and returns this, so several filters can
     * be chained on one instruction. None checks its argument in this class.
     */
    public QueryTokenInstruction whereSerialNumberEquals(final String serialNumber_eq) {
        convertQueryTokenInstruction().whereSerialNumberEquals(serialNumber_eq);
        return this;
    }

    public QueryTokenInstruction whereSerialNumberFrom(final String serialNumber_ge) {
        convertQueryTokenInstruction().whereSerialNumberFrom(serialNumber_ge);
        return this;
    }

    public QueryTokenInstruction whereSerialNumberTo(final String serialNumber_le) {
        convertQueryTokenInstruction().whereSerialNumberTo(serialNumber_le);
        return this;
    }

    public QueryTokenInstruction whereVendorEquals(final String vendor_eq) {
        convertQueryTokenInstruction().whereVendorEquals(vendor_eq);
        return this;
    }

    /**
     * Group and batch filters come in UUID and id forms. Each only forwards the given string to
     * the counterpart.
     */
    public QueryTokenInstruction whereGroupUUIDEquals(final String groupUUID_eq) {
        convertQueryTokenInstruction().whereGroupUUIDEquals(groupUUID_eq);
        return this;
    }

    public QueryTokenInstruction whereGroupIdEquals(final String groupId_eq) {
        convertQueryTokenInstruction().whereGroupIdEquals(groupId_eq);
        return this;
    }

    public QueryTokenInstruction whereBatchUUIDEquals(final String batchUUID_eq) {
        convertQueryTokenInstruction().whereBatchUUIDEquals(batchUUID_eq);
        return this;
    }

    public QueryTokenInstruction whereBatchIdEquals(final String batchId_eq) {
        convertQueryTokenInstruction().whereBatchIdEquals(batchId_eq);
        return this;
    }

    public QueryTokenInstruction whereGroupSegmentIdEquals(final String groupSegmentId_eq) {
        convertQueryTokenInstruction().whereGroupSegmentIdEquals(groupSegmentId_eq);
        return this;
    }

    public QueryTokenInstruction whereGroupSegmentStoreIdEquals(final String groupSegmentStoreId_eq) {
        convertQueryTokenInstruction().whereGroupSegmentStoreIdEquals(groupSegmentStoreId_eq);
        return this;
    }

    /**
     * Simple column selections take no argument and just forward, so calling one twice sends the
     * request twice to the counterpart.
     */
    public QueryTokenInstruction addColumnUUID() {
        convertQueryTokenInstruction().addColumnUUID();
        return this;
    }

    public QueryTokenInstruction addColumnSerialNumber() {
        convertQueryTokenInstruction().addColumnSerialNumber();
        return this;
    }

    public QueryTokenInstruction addColumnModel() {
        convertQueryTokenInstruction().addColumnModel();
        return this;
    }

    public QueryTokenInstruction addColumnStatus() {
        convertQueryTokenInstruction().addColumnStatus();
        return this;
    }

    /**
     * The nested builder is converted first, which may create its client-core counterpart. Passing
     * null throws NullPointerException before anything reaches this query.
     */
    public QueryTokenInstruction addColumnBatch(final QueryTokenBatchInstruction instruction) {
        convertQueryTokenInstruction().addColumnBatch(instruction.convertQueryTokenBatchInstruction());
        return this;
    }

    public QueryTokenInstruction addColumnTokenGroups(final QueryTokenGroupInstruction instruction) {
        convertQueryTokenInstruction().addColumnTokenGroups(instruction.convertQueryTokenGroupInstruction());
        return this;
    }

    /**
     * Selects one attribute by name. The name reaches the counterpart unchecked, whereas
     * addColumnAttributes takes no name at all.
     */
    public QueryTokenInstruction addColumnAttribute(final String  name) {
        convertQueryTokenInstruction().addColumnAttribute(name);
        return this;
    }

    public QueryTokenInstruction addColumnAttributes() {
        convertQueryTokenInstruction().addColumnAttributes();
        return this;
    }

    public QueryTokenInstruction addColumnProperties() {
        convertQueryTokenInstruction().addColumnProperties();
        return this;
    }

    public QueryTokenInstruction addColumnAssignedUsers() {
        convertQueryTokenInstruction().addColumnAssignedUsers();
        return this;
    }

    /**
     * Converts the nested status-history builder the same way as the batch and group variants do.
     * A null argument fails with NullPointerException.
     */
    public QueryTokenInstruction addColumnStatusHistory(final QueryTokenStatusHistoryInstruction instruction) {
        convertQueryTokenInstruction().addColumnStatusHistory(instruction.convertQueryTokenStatusHistoryInstruction());
        return this;
    }

}
