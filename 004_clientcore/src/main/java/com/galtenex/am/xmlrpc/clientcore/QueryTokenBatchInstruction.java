/*
 * Builds an instruction whose instructionName entry is set by the constructor. Each addColumn
 * method passes one column name to orderedSet_add under the column key and returns this, so calls
 * chain, e.g. addColumnUUID().addColumnName().
 */
package com.galtenex.am.xmlrpc.clientcore;

public class QueryTokenBatchInstruction extends AbstractInstruction {
    public QueryTokenBatchInstruction() {
        super();
        put("instructionName","QueryTokenBatchInstruction");
    }
	
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_Name = "name";
	public static final String COLUMN_Id = "id";

	public QueryTokenBatchInstruction addColumnUUID() {
        orderedSet_add("column", COLUMN_UUID,null);
        return this;
    }

	public QueryTokenBatchInstruction addColumnId() {
        orderedSet_add("column", COLUMN_Id,null);
        return this;
    }

	public QueryTokenBatchInstruction addColumnName() {
        orderedSet_add("column", COLUMN_Name,null);
        return this;
    }

}
