/*
 * Builds the token-group part of a token query. Column selections and UUID or id filters are
 * forwarded to an XML-RPC client-core QueryTokenGroupInstruction held in $to and reached through
 * convertQueryTokenGroupInstruction. Every builder method returns this, so a caller can write new
 * QueryTokenGroupInstruction().addColumnName().whereIdEquals(id) in one expression.
 * QueryTokenInstruction.addColumnTokenGroups accepts the result and hands over its converted
 * counterpart.
 */
package com.galtenex.am.dto.bean;

public final class QueryTokenGroupInstruction extends AbstractInstruction {
    public QueryTokenGroupInstruction(final com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction to) {
        setFrom(to);

    }

    public com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction convertQueryTokenGroupInstruction() {
        // Creates a client-core instruction only when $to is null or of another type, copying the
        // base object's map into it. Later calls reuse that instruction.
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction)) {
            final java.util.Map map = super.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction();

            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction)$to;
    }

    /**
     * Null stays null, and element i of the result is the converted element i. An empty input
     * gives an empty output; a null element throws NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction[] convertQueryTokenGroupInstructions(final QueryTokenGroupInstruction[] values) {
        if (values == null)
            return null;
        final com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction[] result = new com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertQueryTokenGroupInstruction();
        return result;
    }

    /**
     * Wraps each client-core instruction in a new builder at the same index; null stays null.
     */
    public static QueryTokenGroupInstruction[] readQueryTokenGroupInstructions(final com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction[] values) {
        if (values == null)
            return null;
        final QueryTokenGroupInstruction[] result = new QueryTokenGroupInstruction[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new QueryTokenGroupInstruction(values[i]);
        return result;
    }

    /**
     * Plain column-name strings; the addColumn methods below do not read them.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_Name = "name";
    public static final String COLUMN_Id = "id";

    /**
     * Delegates to the wrapping constructor with a newly made client-core instruction, so every
     * fresh builder has its own target from the start.
     */
    public QueryTokenGroupInstruction() {
        this(new com.galtenex.am.xmlrpc.clientcore.QueryTokenGroupInstruction());
    }

    public QueryTokenGroupInstruction addColumnUUID() {
        convertQueryTokenGroupInstruction().addColumnUUID();
        return this;
    }

    public QueryTokenGroupInstruction addColumnId() {
        convertQueryTokenGroupInstruction().addColumnId();
        return this;
    }

    public QueryTokenGroupInstruction addColumnName() {
        convertQueryTokenGroupInstruction().addColumnName();
        return this;
    }

    /**
     * Vendor and segment columns are available on groups but not on batches. Like the others, each
     * call here forwards and returns this for chaining.
     */
    public QueryTokenGroupInstruction addColumnVendor() {
        convertQueryTokenGroupInstruction().addColumnVendor();
        return this;
    }

    public QueryTokenGroupInstruction addColumnSegmentUUID() {
        convertQueryTokenGroupInstruction().addColumnSegmentUUID();
        return this;
    }

    public QueryTokenGroupInstruction addColumnSegmentId() {
        convertQueryTokenGroupInstruction().addColumnSegmentId();
        return this;
    }

    /**
     * The filter value is forwarded without any check in this class.
     */
    public QueryTokenGroupInstruction whereUUIDEquals(final String uuid) {
        convertQueryTokenGroupInstruction().whereUUIDEquals(uuid);
        return this;
    }

    public QueryTokenGroupInstruction whereIdEquals(final String id) {
        convertQueryTokenGroupInstruction().whereIdEquals(id);
        return this;
    }

}
