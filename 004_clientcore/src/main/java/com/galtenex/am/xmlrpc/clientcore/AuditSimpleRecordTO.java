/*
 * Holds one audit record in summary form as keyed entries on the inherited DataTransferObject
 * store, each setter and getter pair sharing a key string. Most properties map to a single key of
 * the same name, read back as an int, String, Date or raw Map through typed accessors. The three
 * two-argument setters instead pack two strings into a fresh HashMap under one _eq key, while the
 * single-value getters for actor class and id, client type and id, and target class and id read
 * their own top-level keys. AuditSvc builds instances from XML-RPC replies through
 * ApiProxy.fromXmlRpcType.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * AuditSvc.queryAudits returns one instance per element of the server's reply array.
 */
public class AuditSimpleRecordTO extends DataTransferObject
{

	public void setServerId( int value)
	{
		set( "serverId", value);
	}	

	public int getServerId()
	{
		return getint( "serverId");
	}	

	public void setId( int value)
	{
		set( "id", value);
	}	

	public int getId()
	{
		return getint( "id");
	}	

	public void setEventCategory( String value)
	{
		set( "eventCategory", value);
	}	

	public String getEventCategory()
	{
		return getString( "eventCategory");
	}	

	public void setEventType( String value)
	{
		set( "eventType", value);
	}	

	public String getEventType()
	{
		return getString( "eventType");
	}	

	/**
	 * Writes the reportedTime_after key, while getReportedTime reads a separate reportedTime key,
	 * so these are distinct entries.
	 */
	public void setReportedTime_after( Date value)
	{
		set( "reportedTime_after", value);
	}	

	/**
	 * Writes reportedTime_before, again a key distinct from the reportedTime key read below.
	 */
	public void setReportedTime_before( Date value)
	{
		set( "reportedTime_before", value);
	}	

	public Date getReportedTime()
	{
		return getDate( "reportedTime");
	}	

	public void setEventResult( String value)
	{
		set( "eventResult", value);
	}	

	public String getEventResult()
	{
		return getString( "eventResult");
	}	

	public void setActorUUID( String value)
	{
		set( "actorUUID", value);
	}	

	public String getActorUUID()
	{
		return getString( "actorUUID");
	}	

	/**
	 * Stores actor class and actor ID together under one key.
	 * 
	 * @param actorClass
	 * @param actorId
	 */
	public void setActorClassAndId_eq(String actorClass, String actorId)
	{
		// A fresh map per call holds both strings, including nulls, since HashMap permits null
		// values, and the whole map is stored as one entry.
		Map actorClassAndIdmap = new HashMap();
		actorClassAndIdmap.put("actorClass", actorClass);
		actorClassAndIdmap.put("actorId", actorId);
		set( "actorClassAndId_eq", actorClassAndIdmap);
	}	

	/**
	 * Reads the top-level actorClass key, not the nested map written by setActorClassAndId_eq.
	 */
	public String getActorClass()
	{
		return getString( "actorClass");
	}	

	/**
	 * Reads the top-level actorId key, likewise separate from the nested map.
	 */
	public String getActorId()
	{
		return getString( "actorId");
	}	

	public void setRealActorId( String value)
	{
		set( "realActorId", value);
	}	

	public String getRealActorId()
	{
		return getString( "realActorId");
	}	

	/**
	 * Stores client type and client ID together under one key.
	 * 
	 * @param clientType
	 * @param clientId
	 */
	public void setClientTypeAndId_eq( String clientType, String clientId)
	{
		// Same packing as the actor pair, with keys clientType and clientId inside the map.
		Map clientTypeAndIdmap = new HashMap();
		clientTypeAndIdmap.put("clientType", clientType);
		clientTypeAndIdmap.put("clientId", clientId);
		set( "clientTypeAndId_eq", clientTypeAndIdmap);
	}	

	/**
	 * Reads top-level clientType and, below, clientId, not the nested map.
	 */
	public String getClientType()
	{
		return getString( "clientType");
	}	

	public String getClientId()
	{
		return getString( "clientId");
	}	

	public void setTargetUUID( String value)
	{
		set( "targetUUID", value);
	}	

	public String getTargetUUID()
	{
		return getString( "targetUUID");
	}	

	/**
	 * Stores target class and target ID together under one key.
	 * 
	 * @param targetClass
	 * @param targetId
	 */
	public void setTargetClassAndId_eq(String targetClass, String targetId)
	{
		// Same packing again, with keys targetClass and targetId inside the map.
		Map targetClassAndIdmap = new HashMap();
		targetClassAndIdmap.put("targetClass", targetClass);
		targetClassAndIdmap.put("targetId", targetId);
		set( "targetClassAndId_eq", targetClassAndIdmap);
	}	

	/**
	 * Reads top-level targetClass and, below, targetId, not the nested map.
	 */
	public String getTargetClass()
	{
		return getString( "targetClass");
	}	

	public String getTargetId()
	{
		return getString( "targetId");
	}	

	public void setModuleName( String value)
	{
		set( "moduleName", value);
	}	

	public String getModuleName()
	{
		return getString( "moduleName");
	}	

	public void setResultCode( String value)
	{
		set( "resultCode", value);
	}	

	public String getResultCode()
	{
		return getString( "resultCode");
	}	

	public void setExtResultCode( String value)
	{
		set( "extResultCode", value);
	}	

	public String getExtResultCode()
	{
		return getString( "extResultCode");
	}	

	public void setMessage( String value)
	{
		set( "message", value);
	}	

	public String getMessage()
	{
		return getString( "message");
	}	

	public void setTxId( String value)
	{
		set( "txId", value);
	}	

	public String getTxId()
	{
		return getString( "txId");
	}	

	public void setSignature( String value)
	{
		set( "signature", value);
	}	

	public String getSignature()
	{
		return getString( "signature");
	}	

	public void setActorUserStore( String value)
	{
		set( "actorUserStore", value);
	}	

	public String getActorUserStore()
	{
		return getString( "actorUserStore");
	}	

	public void setActorSegmentUUID( String value)
	{
		set( "actorSegmentUUID", value);
	}	

	public String getActorSegmentUUID()
	{
		return getString( "actorSegmentUUID");
	}	

	public void setActorSessionId( String value)
	{
		set( "actorSessionId", value);
	}	

	public String getActorSessionId()
	{
		return getString( "actorSessionId");
	}	

	public void setRealActorUserStore( String value)
	{
		set( "realActorUserStore", value);
	}	

	public String getRealActorUserStore()
	{
		return getString( "realActorUserStore");
	}	

	public void setRealActorSegmentUUID( String value)
	{
		set( "realActorSegmentUUID", value);
	}	

	public String getRealActorSegmentUUID()
	{
		return getString( "realActorSegmentUUID");
	}	

	public void setRealActorSessionId( String value)
	{
		set( "realActorSessionId", value);
	}	

	public String getRealActorSessionId()
	{
		return getString( "realActorSessionId");
	}	

	public void setActorIPAddress( String value)
	{
		set( "actorIPAddress", value);
	}	

	public String getActorIPAddress()
	{
		return getString( "actorIPAddress");
	}	

	public void setTargetUserStore( String value)
	{
		set( "targetUserStore", value);
	}	

	public String getTargetUserStore()
	{
		return getString( "targetUserStore");
	}	

	public void setTargetSegmentUUID( String value)
	{
		set( "targetSegmentUUID", value);
	}	

	public String getTargetSegmentUUID()
	{
		return getString( "targetSegmentUUID");
	}	

	public void setCustomAttributes( Map value)
	{
		set( "customAttributes", value);
	}	

	/**
	 * Returns a raw Map, so callers cast its keys and values themselves.
	 */
	public Map getCustomAttributes()
	{
		return getMap( "customAttributes");
	}	

}
