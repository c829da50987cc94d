/*
 * Collects filter criteria for a request search. Each setter writes one entry whose key is a field
 * name plus a suffix: _eq takes a single value to match, and _in takes an array of allowed values.
 * Nothing is checked or combined here; the values are stored as given under exact key strings. The
 * logicOperator entry is stored next to the filters under its own key. The key text, not the
 * method name, decides which filter is sent.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class UCMSearchCriteriaRequest extends SearchParams{
	
	/**
	 * Any string is accepted and stored unchanged; there is no check against a fixed set of
	 * operators.
	 */
	public void setLogicOperator(String value){
		set("logicOperator", value);
	}
	
	public void setUuid_eq(String value){
		set("uuid_eq", value);
	}
	/**
	 * The whole array is passed to set under the _in key, and null is passed through as well.
	 */
	public void setUuid_in(String[] values){
		set("uuid_in", values);
	}
	
	
	//approverUuid		
	public void setApproverUuid_eq(String value){
		set("approverUuid_eq", value);
	}
	public void setApproverUuid_in(String[] values){
		set("approverUuid_in", values);
	}
	
	//safeUuid			
	public void setSafeUuid_eq(String value){
		set("safeUuid_eq", value);
	}
	public void setSafeUuid_in(String[] values){
		set("safeUuid_in", values);
	}
	//safeId			
	public void setSafeId_eq(String value){
		set("safeId_eq", value);
	}
	public void setSafeId_in(String[] values){
		set("safeId_in", values);
	}
	
	//connectorUuid			
	public void setConnectorUuid_eq(String value){
		set("connectorUuid_eq", value);
	}
	public void setConnectorUuid_in(String[] values){
		set("connectorUuid_in", values);
	}
	//connectorId		
	public void setConnectorId_eq(String value){
		set("connectorId_eq", value);
	}
	public void setConnectorId_in(String[] values){
		set("connectorId_in", values);
	}
	//connectorType 
	public void setConnectorType_eq(String value){
		set("connectorType_eq", value);
	}
	public void setConnectorType_in(String[] values){
		set("connectorType_in", values);
	}

			
	//credentialUuid		
	public void setCredentialUuid_eq(String value){
		set("credentialUuid_eq", value);
	}
	public void setCredentialUuid_in(String[] values){
		set("credentialUuid_in", values);
	}
		
	//credentialId 		
	public void setCredentialId_eq(String value){
		set("credentialId_eq", value);
	}
	public void setCredentialId_in(String[] values){
		set("credentialId_in", values);
	}
		
	//credentialType		
	public void setCredentialType_eq(String value){
		set("credentialType_eq", value);
	}
	public void setCredentialType_in(String[] values){
		set("credentialType_in", values);
	}
	
	//requesterUuid		
	public void setRequesterUuid_eq(String value){
		set("requesterUuid_eq", value);
	}
	public void setRequesterUuid_in(String[] values){
		set("requesterUuid_in", values);
	}
	
	//requesterId	
	public void setRequesterId_eq(String value){
		set("requesterId_eq", value);
	}
	public void setRequesterId_in(String[] values){
		set("requesterId_in", values);
	}
	
	//requesterGroupUuid	
	public void setRequesterGroupUuid_eq(String value){
		set("requesterGroupUuid_eq", value);
	}
	/**
	 * Despite its get prefix, this returns nothing and writes the requesterGroupUuid_in entry,
	 * exactly as the other _in setters do.
	 */
	public void getRequesterGroupUuid_in (String[] values){
		set("requesterGroupUuid_in", values);
	}
		
	//state	
	public void setState_eq(String value){
		set("state_eq", value);
	}
	public void setState_in(String[] values){
		set("state_in", values);
	}
	
	//requieredApprovalLevel
	public void setRequieredApprovalLevel_eq(String value){
		set("requieredApprovalLevel_eq", value);
	}
	public void setRequieredApprovalLevel_in(String[] values){
		set("requieredApprovalLevel_in", values);
	}
	//currentApprovalLevel
	public void setCurrentApprovalLevel_eq(String value){
		set("currentApprovalLevel_eq", value);
	}
	/**
	 * Matches the current approval level against a list. Levels are passed as strings, in the same
	 * text form that UCMRequest stores.
	 */
	public void setCurrentApprovalLevel_in(String[] values){
		set("currentApprovalLevel_in", values);
	}
}
