/*
 * String constants grouped by the section comments below: object class names, configuration keys,
 * token status values and CSV column names. Fields declared in an interface are implicitly public
 * static final, so the explicit modifiers change nothing. These are compile-time constants that
 * get inlined into the code that uses them, so changing a value means recompiling those callers.
 */
package com.galtenex.am.xmlrpc.clientcore;

public interface IConsts {
	
	/**
	 * Members of this nested interface are also implicitly static constants and are reached as
	 * IConsts.ObjectClass.User.
	 */
	public interface ObjectClass
	{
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
     * The value is a dotted key string, not a number; callers supply the limit separately.
     */
    public static final String PARAM_QueryLimit = "persistence.query.limit";
    
    // HostUrl ConfigInfo
    public static final String PROXY_PARAM_ConnectLastHost = "Proxy.Param.ConnectLastHost";
    /**
     * In each of these pairs, the constant's name and its dotted value string are separate, so
     * renaming one doesn't change the other.
     */
    public static final String PROXY_PARAM_SpecifiedHostUrl = "Proxy.Param.SpecifiedHostUrl";
    public static final String _URL_KeystorePwd="Url.KeystorePwd";
    public static final String _URL_KeystoreAlias="Url.KeystoreAlias";
    public static final String _URL_KeystorePath="Url.KeystorePath";
    
	// token
	public static final String TokenStatus_Activated = "Activated";
	/**
	 * Each status value is spelled exactly like the part of its constant name after the prefix,
	 * apart from the prefix.
	 */
	public static final String TokenStatus_Disabled = "Disabled";
	public static final String TokenStatus_Suspended = "Suspended";
	public static final String TokenStatus_Locked = "Locked";
	public static final String TokenStatus_Frozen = "Frozen";
	public static final String TokenStatus_Lost = "Lost";
	public static final String TokenStatus_Damaged = "Damaged";
	public static final String TokenStatus_In_Transit = "In_Transit";
	public static final String TokenStatus_Expired = "Expired";
	public static final String TokenStatus_Invalidated = "Invalidated";
	public static final String TokenStatus_PreActivation = "PreActivation";
	public static final String TokenStatus_Faulty = "Faulty";
	public static final String TokenStatus_Deleted = "Deleted";
	
	// csv format
	public static final String COLUMN_UUID = "uuid";
	/**
	 * Column names use lower camel case, so a CSV header must match this exact spelling.
	 */
	public static final String COLUMN_Name = "name";
	public static final String COLUMN_Id = "id";
	public static final String COLUMN_SerialNumber = "serialNumber";
	public static final String COLUMN_Vendor = "vendor";
	public static final String COLUMN_Model = "model";
	public static final String COLUMN_Status = "status";
	public static final String COLUMN_Batch = "batch";
	public static final String COLUMN_Groups = "groups";
	public static final String COLUMN_TokenGroups = "tokenGroups";
	public static final String COLUMN_StatusHistory = "statusHistory"; 
	public static final String COLUMN_Attributes = "attributes";
	public static final String COLUMN_Properties = "properties";
	public static final String COLUMN_AssignedUsers = "assignedUsers";
	
	// csv param in statusHistory
	public static final String COLUMN_PreviousStatus = "previousStatus";
	/**
	 * These three names belong to entries inside the statusHistory column, not to top-level
	 * columns.
	 */
	public static final String COLUMN_Remark = "remark";
	public static final String COLUMN_Time = "time";
	
	public static final String PARAM_Token_PreferredBySerialNum = "token.serialNum.preferred";
}
