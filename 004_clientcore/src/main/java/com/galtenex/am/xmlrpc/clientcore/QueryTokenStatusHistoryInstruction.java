/*
 * Builds a query for token status history entries in one store. The constructor fixes the
 * instruction name and storeId, the where methods store filters with put under field-plus-operator
 * keys, and the addColumn methods pass column names to orderedSet_add under "column" with no
 * nested instruction. It can be sent on its own or passed to
 * QueryTokenInstruction.addColumnStatusHistory, and every method returns this for chaining.
 */
package com.galtenex.am.xmlrpc.clientcore;

@SuppressWarnings({"unchecked","rawtypes"})
public class QueryTokenStatusHistoryInstruction extends AbstractInstruction {
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_Time = "time";
	public static final String COLUMN_PreviousStatus = "previousStatus";
	public static final String COLUMN_Status = "status";
	public static final String COLUMN_Remark = "remark";
	public static final String COLUMN_Reason = "reason";
	public static final String COLUMN_ActorId = "actorId";

	public QueryTokenStatusHistoryInstruction(String storeId) {
		put("instructionName", "QueryTokenStatusHistoryInstruction");
		put("storeId", storeId);
	}

	// The filter keys match those of QueryTokenInstruction one for one, so the same token
	// selection (serial number range, vendor, group, batch, group segment) can be applied to the
	// history records.
	public QueryTokenStatusHistoryInstruction whereSerialNumberEquals(String serialNumber_eq) {
		put("serialNumber_eq", serialNumber_eq);
		return this;
	}
	// Together with whereSerialNumberTo, this sets the lower and upper bounds of a serial number
	// range under the _ge and _le keys.
	public QueryTokenStatusHistoryInstruction whereSerialNumberFrom(String serialNumber_ge) {
		put("serialNumber_ge", serialNumber_ge);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereSerialNumberTo(String serialNumber_le) {
		put("serialNumber_le", serialNumber_le);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereVendorEquals(String vendor_eq) {
		put("vendor_eq", vendor_eq);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereGroupUUIDEquals(String groupUUID_eq) {
		put("groupUUID_eq", groupUUID_eq);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereGroupIdEquals(String groupId_eq) {
		put("groupId_eq", groupId_eq);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereBatchUUIDEquals(String batchUUID_eq) {
		put("batchUUID_eq", batchUUID_eq);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereBatchIdEquals(String batchId_eq) {
		put("batchId_eq", batchId_eq);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereGroupSegmentIdEquals(String groupSegmentId_eq) {
		put("groupSegmentId_eq", groupSegmentId_eq);
		return this;
	}
	public QueryTokenStatusHistoryInstruction whereGroupSegmentStoreIdEquals(String groupSegmentStoreId_eq) {
		put("groupSegmentStoreId_eq", groupSegmentStoreId_eq);
		return this;
	}
	
	// Each column method adds one of the COLUMN_ constants declared above, so renaming a constant
	// changes the column name sent with the request.
	public QueryTokenStatusHistoryInstruction addColumnUUID() {
		orderedSet_add("column", COLUMN_UUID, null);
		return this;
	}
	public QueryTokenStatusHistoryInstruction addColumnTime() {
		orderedSet_add("column", COLUMN_Time, null);
		return this;
	}
	public QueryTokenStatusHistoryInstruction addColumnPreviousStatus() {
		orderedSet_add("column", COLUMN_PreviousStatus, null);
		return this;
	}
	public QueryTokenStatusHistoryInstruction addColumnStatus() {
		orderedSet_add("column", COLUMN_Status, null);
		return this;
	}
	public QueryTokenStatusHistoryInstruction addColumnRemark() {
		orderedSet_add("column", COLUMN_Remark, null);
		return this;
	}
	public QueryTokenStatusHistoryInstruction addColumnReason() {
		orderedSet_add("column", COLUMN_Reason, null);
		return this;
	}
	public QueryTokenStatusHistoryInstruction addColumnActorId() {
		orderedSet_add("column", COLUMN_ActorId, null);
		return this;
	}
}
