/*
 * Builds a request that queries token groups. The constructor tags the request with its
 * instruction name. Each addColumn method passes one column name to orderedSet_add under the
 * "column" key with no nested instruction, and each where method stores one equality filter with
 * put. Every method returns this, so calls can be chained in any order before the request is sent.
 */
package com.galtenex.am.xmlrpc.clientcore;

@SuppressWarnings({"unchecked", "rawtypes"})
public class QueryTokenGroupInstruction extends AbstractInstruction {
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_Id = "id";
	public static final String COLUMN_Name = "name";
	
	public QueryTokenGroupInstruction() {
		put("instructionName", "QueryTokenGroupInstruction");
	}
	
	public QueryTokenGroupInstruction addColumnUUID() {
		orderedSet_add("column", COLUMN_UUID, null);
		return this;
	}
	
	public QueryTokenGroupInstruction addColumnId() {
		orderedSet_add("column", COLUMN_Id, null);
		return this;
	}
	
	public QueryTokenGroupInstruction addColumnName() {
		orderedSet_add("column", COLUMN_Name, null);
		return this;
	}
	
	// Vendor and segment columns use literal names because no constant is declared for them.
	public QueryTokenGroupInstruction addColumnVendor() {
		orderedSet_add("column", "vendor", null);
		return this;
	}
	
	public QueryTokenGroupInstruction addColumnSegmentUUID() {
		orderedSet_add("column", "segmentUUID", null);
		return this;
	}
	
	public QueryTokenGroupInstruction addColumnSegmentId() {
		orderedSet_add("column", "segmentId", null);
		return this;
	}
	
	//--------------- Filter -------------------------
	
	public QueryTokenGroupInstruction whereUUIDEquals(String UUID_eq) {
		put("UUID_eq", UUID_eq);
		return this;
	}
	
	public QueryTokenGroupInstruction whereIdEquals(String id_eq) {
		put("id_eq", id_eq);
		return this;
	}
}
