/*
 * Builds a token query against one store. The constructor sets the instruction name and the
 * storeId. The where methods add filters by calling put with a key made of the field name and an
 * operator suffix, and the addColumn methods pass column names to orderedSet_add under the
 * "column" key. Three of the columns carry a nested instruction object instead of null, which lets
 * the caller shape the batch, token group and status history sub-queries. Every method returns
 * this for chaining.
 */
package com.galtenex.am.xmlrpc.clientcore;

@SuppressWarnings({"unchecked","rawtypes"})
public class QueryTokenInstruction extends AbstractInstruction {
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

	public QueryTokenInstruction(String storeId) {
		put("instructionName", "QueryTokenInstruction");
		put("storeId", storeId);
	}

	// filter
	public QueryTokenInstruction whereSerialNumberEquals(String serialNumber_eq) {
		put("serialNumber_eq", serialNumber_eq);
		return this;
	}
	// whereSerialNumberFrom and whereSerialNumberTo store their bounds under separate _ge and _le
	// keys, so both can be set on one request to describe a range such as "1000" to "1999".
	public QueryTokenInstruction whereSerialNumberFrom(String serialNumber_ge) {
		put("serialNumber_ge", serialNumber_ge);
		return this;
	}
	public QueryTokenInstruction whereSerialNumberTo(String serialNumber_le) {
		put("serialNumber_le", serialNumber_le);
		return this;
	}
	public QueryTokenInstruction whereVendorEquals(String vendor_eq) {
		put("vendor_eq", vendor_eq);
		return this;
	}
	public QueryTokenInstruction whereGroupUUIDEquals(String groupUUID_eq) {
		put("groupUUID_eq", groupUUID_eq);
		return this;
	}
	public QueryTokenInstruction whereGroupIdEquals(String groupId_eq) {
		put("groupId_eq", groupId_eq);
		return this;
	}
	public QueryTokenInstruction whereBatchUUIDEquals(String batchUUID_eq) {
		put("batchUUID_eq", batchUUID_eq);
		return this;
	}
	public QueryTokenInstruction whereBatchIdEquals(String batchId_eq) {
		put("batchId_eq", batchId_eq);
		return this;
	}
	public QueryTokenInstruction whereGroupSegmentIdEquals(String groupSegmentId_eq) {
		put("groupSegmentId_eq", groupSegmentId_eq);
		return this;
	}
	public QueryTokenInstruction whereGroupSegmentStoreIdEquals(String groupSegmentStoreId_eq) {
		put("groupSegmentStoreId_eq", groupSegmentStoreId_eq);
		return this;
	}

	// add query column
	public QueryTokenInstruction addColumnUUID() {
		orderedSet_add("column", COLUMN_UUID, null);
		return this;
	}
	public QueryTokenInstruction addColumnSerialNumber() {
		orderedSet_add("column", COLUMN_SerialNumber, null);
		return this;
	}
	public QueryTokenInstruction addColumnModel() {
		orderedSet_add("column", COLUMN_Model, null);
		return this;
	}
	public QueryTokenInstruction addColumnStatus() {
		orderedSet_add("column", COLUMN_Status, null);
		return this;
	}
	// Unlike the plain columns, the batch column passes the caller's instruction along with the
	// column name, so the batch sub-query's own columns and filters go with this request.
	public QueryTokenInstruction addColumnBatch(QueryTokenBatchInstruction instruction) {
		orderedSet_add("column", COLUMN_Batch, instruction);
		return this;
	}
	public QueryTokenInstruction addColumnTokenGroups(QueryTokenGroupInstruction instruction) {
		orderedSet_add("column", COLUMN_TokenGroups, instruction);
		return this;
	}
	// Requests one named attribute by appending the name to the fixed prefix "CFX001", so
	// addColumnAttribute("color") adds the column "CFX001color"; addColumnAttributes adds the
	// whole attributes column instead.
	public QueryTokenInstruction addColumnAttribute(String name) {
		orderedSet_add("column", "CFX001" + name, null);
		return this;
	}
	public QueryTokenInstruction addColumnAttributes() {
		orderedSet_add("column", COLUMN_Attributes, null);
		return this;
	}
	public QueryTokenInstruction addColumnProperties() {
		orderedSet_add("column", COLUMN_Properties, null);
		return this;
	}
	public QueryTokenInstruction addColumnAssignedUsers() {
		orderedSet_add("column", COLUMN_AssignedUsers, null);
		return this;
	}
	// The status history column carries a QueryTokenStatusHistoryInstruction, which needs its own
	// storeId in its constructor.
	public QueryTokenInstruction addColumnStatusHistory(QueryTokenStatusHistoryInstruction instruction) {
		orderedSet_add("column", COLUMN_StatusHistory, instruction);
		return this;
	}

}
