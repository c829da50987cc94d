/*
 * String constants shared across the XML-RPC API: object class names, token status values, column
 * keys for token records, a query-limit parameter key and proxy parameter keys. Because they sit
 * in an interface, every field is implicitly public static final.
 */
package com.galtenex.am.xmlrpc.api;

public interface IConsts {
	
	/**
	 * Each value here is spelled exactly like its field name, so code can pass the constant
	 * wherever the object class name is expected as a string.
	 */
	interface ObjectClass {
		String User = "User";
		String Group = "Group";
		String Segment = "Segment";
		String BusinessRole = "BusinessRole";
		String ResourceInstance = "ResourceInstance";
		String AccountType = "AccountType";
		String AccountStore = "AccountStore";
		String ITRole = "ITRole";
		String ITRoleScope = "ITRoleScope";
	}
	
	/**
	 * Each token status value is the part of the field name after the "TokenStatus_" prefix; for
	 * example TokenStatus_In_Transit holds "In_Transit".
	 */
	String TokenStatus_Activated = "Activated";
	String TokenStatus_Disabled = "Disabled";
	String TokenStatus_Suspended = "Suspended";
	String TokenStatus_Locked = "Locked";
	String TokenStatus_Frozen = "Frozen";
	String TokenStatus_Lost = "Lost";
	String TokenStatus_Damaged = "Damaged";
	String TokenStatus_In_Transit = "In_Transit";
	String TokenStatus_Expired = "Expired";
	String TokenStatus_Invalidated = "Invalidated";
	String TokenStatus_PreActivation = "PreActivation";
	String TokenStatus_Faulty = "Faulty";
	String TokenStatus_Deleted = "Deleted";
	
	/**
	 * Column keys are lower camel case strings, unlike the field names.
	 */
	String COLUMN_UUID = "uuid";
	String COLUMN_Name = "name";
	String COLUMN_Id = "id";
	
	String COLUMN_SerialNumber = "serialNumber";
	String COLUMN_Vendor = "vendor";
	String COLUMN_Model = "model";
	String COLUMN_Status = "status";
	String COLUMN_Batch = "batch";
	String COLUMN_Groups = "groups";
	String COLUMN_TokenGroups = "tokenGroups";
	String COLUMN_StatusHistory = "statusHistory";
	String COLUMN_Attributes = "attributes";
	String COLUMN_Properties = "properties";
	String COLUMN_AssignedUsers = "assignedUsers";
	String COLUMN_PreviousStatus = "previousStatus";
	String COLUMN_Remark = "remark";
	String COLUMN_Time = "time";
	
	/**
	 * The key is a dotted property name, not a column key like those above.
	 */
	String PARAM_QueryLimit = "persistence.query.limit";
	
	String PROXY_PARAM_ConnectLastHost = "Proxy.Param.ConnectLastHost";
	/**
	 * Defines an override Host Url, specified as String(URL)
	 */
	String PROXY_PARAM_SpecifiedHostUrl = "Proxy.Param.SpecifiedHostUrl";
}
