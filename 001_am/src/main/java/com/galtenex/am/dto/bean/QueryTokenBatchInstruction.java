/*
 * Builds the batch part of a token query by forwarding column selections to an XML-RPC client-core
 * QueryTokenBatchInstruction kept in $to. The no-arg constructor starts from a newly made
 * client-core instruction. Each addColumn method returns this so calls can be chained, for example
 * new QueryTokenBatchInstruction().addColumnUUID().addColumnName().
 * QueryTokenInstruction.addColumnBatch then takes the finished builder and passes on its converted
 * form.
 */
package com.galtenex.am.dto.bean;

public final class QueryTokenBatchInstruction extends AbstractInstruction {
    public QueryTokenBatchInstruction(final com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction to) {
        setFrom(to);

    }

    public com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction convertQueryTokenBatchInstruction() {
        // If $to is not a client-core batch instruction, one is created and filled from the base
        // object's map, so the add methods always have a target.
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction)) {
            final java.util.Map map = super.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction();

            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction)$to;
    }

    /**
     * Null gives null. Otherwise each element is converted at the same index, and a null element
     * fails with NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction[] convertQueryTokenBatchInstructions(final QueryTokenBatchInstruction[] values) {
        if (values == null)
            return null;
        final com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction[] result = new com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertQueryTokenBatchInstruction();
        return result;
    }

    /**
     * Wraps each client-core instruction in a new builder; a null array stays null.
     */
    public static QueryTokenBatchInstruction[] readQueryTokenBatchInstructions(final com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction[] values) {
        if (values == null)
            return null;
        final QueryTokenBatchInstruction[] result = new QueryTokenBatchInstruction[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new QueryTokenBatchInstruction(values[i]);
        return result;
    }

    /**
     * Column names as plain strings. The add methods below call the counterpart directly and do
     * not use these constants.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_Name = "name";
    public static final String COLUMN_Id = "id";

    public QueryTokenBatchInstruction() {
        this(new com.galtenex.am.xmlrpc.clientcore.QueryTokenBatchInstruction());
    }

    /**
     * Each add call forwards to the converted instruction and returns this, so the same builder
     * collects every chosen column.
     */
    public QueryTokenBatchInstruction addColumnUUID() {
        convertQueryTokenBatchInstruction().addColumnUUID();
        return this;
    }

    public QueryTokenBatchInstruction addColumnId() {
        convertQueryTokenBatchInstruction().addColumnId();
        return this;
    }

    public QueryTokenBatchInstruction addColumnName() {
        convertQueryTokenBatchInstruction().addColumnName();
        return this;
    }

}
