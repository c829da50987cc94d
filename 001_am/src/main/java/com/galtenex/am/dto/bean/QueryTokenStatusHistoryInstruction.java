/*
 * Builds a query instruction for token status history by wrapping a client-core instruction object
 * of the same simple name. The storeId constructor records the instruction name and store id as
 * entries. Each filter or column method first gets the client-core object through
 * convertQueryTokenStatusHistoryInstruction, forwards the call to it, and returns this so calls
 * can be chained. That convert method builds the object once from toMap and keeps it in $to, so
 * every later call in a chain acts on the same object. The static array helpers map whole arrays
 * in either direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class QueryTokenStatusHistoryInstruction extends AbstractInstruction {
    
    /**
     * Wraps an existing client-core instruction through the inherited setFrom(to); what that
     * copies or keeps is decided in the superclass.
     */
    public QueryTokenStatusHistoryInstruction(com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction to) {
        setFrom(to);
    }
    
    /**
     * Returns the cached client-core instruction and builds one only when $to does not already
     * hold that type. For example, new
     * QueryTokenStatusHistoryInstruction("s1").whereVendorEquals("v") converts once, and a later
     * addColumnTime() reuses that same object.
     */
    public final com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction convertQueryTokenStatusHistoryInstruction() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction)) {
            // The map is captured at the first conversion; the client-core constructor gets null
            // here and receives its values only through setFrom(m).
            Map m = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction(null);
            $to.setFrom(m);
        }
        return (com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction)$to;
    }
    
    /**
     * A null array gives null; otherwise each element is converted in order. A null element throws
     * NullPointerException at values[i].
     */
    public static com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction[] convertQueryTokenStatusHistoryInstructions(QueryTokenStatusHistoryInstruction[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction[] result = new com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertQueryTokenStatusHistoryInstruction();
        }
        return result;
    }
    
    /**
     * A null array gives null; otherwise each element gets a new wrapper from the client-core
     * constructor above, keeping the same length and order.
     */
    public static QueryTokenStatusHistoryInstruction[] readQueryTokenStatusHistoryInstructions(com.galtenex.am.xmlrpc.clientcore.QueryTokenStatusHistoryInstruction[] values) {
        if (values == null) {
            return null;
        }
        QueryTokenStatusHistoryInstruction[] result = new QueryTokenStatusHistoryInstruction[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new QueryTokenStatusHistoryInstruction(values[i]);
        }
        return result;
    }
    
    /**
     * Starts a fresh instruction with the fixed instructionName entry and the given storeId, which
     * may be null; put is inherited from AbstractInstruction.
     */
    public QueryTokenStatusHistoryInstruction(String storeId) {
        super();
        
        put("instructionName", "QueryTokenStatusHistoryInstruction");
        
        put("storeId", storeId);
    }
    
    /**
     * Forwards one filter to the cached client-core instruction and returns this. Every where
     * method below follows the same pattern, so whereVendorEquals(v).whereBatchIdEquals(b) applies
     * both filters to one object.
     */
    public QueryTokenStatusHistoryInstruction whereSerialNumberEquals(String serialNumber_eq) {
        convertQueryTokenStatusHistoryInstruction().whereSerialNumberEquals(serialNumber_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereSerialNumberFrom(String serialNumber_ge) {
        convertQueryTokenStatusHistoryInstruction().whereSerialNumberFrom(serialNumber_ge);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereSerialNumberTo(String serialNumber_le) {
        convertQueryTokenStatusHistoryInstruction().whereSerialNumberTo(serialNumber_le);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereVendorEquals(String vendor_eq) {
        convertQueryTokenStatusHistoryInstruction().whereVendorEquals(vendor_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereGroupUUIDEquals(String groupUUID_eq) {
        convertQueryTokenStatusHistoryInstruction().whereGroupUUIDEquals(groupUUID_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereGroupIdEquals(String groupId_eq) {
        convertQueryTokenStatusHistoryInstruction().whereGroupIdEquals(groupId_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereBatchUUIDEquals(String batchUUID_eq) {
        convertQueryTokenStatusHistoryInstruction().whereBatchUUIDEquals(batchUUID_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereBatchIdEquals(String batchId_eq) {
        convertQueryTokenStatusHistoryInstruction().whereBatchIdEquals(batchId_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereGroupSegmentIdEquals(String groupSegmentId_eq) {
        convertQueryTokenStatusHistoryInstruction().whereGroupSegmentIdEquals(groupSegmentId_eq);
        return this;
    }
    
    public QueryTokenStatusHistoryInstruction whereGroupSegmentStoreIdEquals(String groupSegmentStoreId_eq) {
        convertQueryTokenStatusHistoryInstruction().whereGroupSegmentStoreIdEquals(groupSegmentStoreId_eq);
        return this;
    }
    
    /**
     * Column name constants sit beside the addColumn methods; the add methods do not read them, so
     * they only serve callers that refer to columns by name.
     */
    public static final String COLUMN_UUID = "uuid";
    
    /**
     * Like the where methods, each addColumn call goes to the cached client-core object and
     * returns this for chaining.
     */
    public QueryTokenStatusHistoryInstruction addColumnUUID() {
        convertQueryTokenStatusHistoryInstruction().addColumnUUID();
        return this;
    }
    
    public static final String COLUMN_Time = "time";
    
    public QueryTokenStatusHistoryInstruction addColumnTime() {
        convertQueryTokenStatusHistoryInstruction().addColumnTime();
        return this;
    }
    
    public static final String COLUMN_PreviousStatus = "previousStatus";
    
    public QueryTokenStatusHistoryInstruction addColumnPreviousStatus() {
        convertQueryTokenStatusHistoryInstruction().addColumnPreviousStatus();
        return this;
    }
    
    public static final String COLUMN_Status = "status";
    
    public QueryTokenStatusHistoryInstruction addColumnStatus() {
        convertQueryTokenStatusHistoryInstruction().addColumnStatus();
        return this;
    }
    
    public static final String COLUMN_Remark = "remark";
    
    public QueryTokenStatusHistoryInstruction addColumnRemark() {
        convertQueryTokenStatusHistoryInstruction().addColumnRemark();
        return this;
    }
}
