/*
 * Collects audit search criteria as named entries on the inherited SearchParams store: each setter
 * writes one key and its getter reads that same key back through a typed accessor. The key
 * suffixes follow the method names (_eq, _contains, _after, _before), and the key string is the
 * only link between a setter and its getter, so it must stay identical in both. Three setters take
 * two strings and store them together as a HashMap under one key, and the matching getters return
 * that map as a raw Map. AuditSvc.queryAudits translates a filled instance before sending it over
 * XML-RPC.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AuditSearchParams extends SearchParams
{
	public void setServerId_eq( int value)
	{
		set( "serverId_eq", value);
	}	

	public int getServerId_eq()
	{
		return getint( "serverId_eq");
	}	

	public void setId_eq( int value)
	{
		set( "id_eq", value);
	}	

	public int getId_eq()
	{
		return getint( "id_eq");
	}	

	public void setEventCategory_eq( String value)
	{
		set( "eventCategory_eq", value);
	}	

	public String getEventCategory_eq()
	{
		return getString( "eventCategory_eq");
	}	

	/**
	 * The whole array is stored as one value under one key, not as separate criteria.
	 */
	public void setEventType_contains( String[] value)
	{
		set( "eventType_contains", value);
	}	

	public String[] getEventType_contains()
	{
		return getStrings( "eventType_contains");
	}	

	/**
	 * Independent of setReportedTime_before, so either bound can be set without the other.
	 */
	public void setReportedTime_after( Date value)
	{
		set( "reportedTime_after", value);
	}	

	public Date getReportedTime_after()
	{
		return getDate( "reportedTime_after");
	}	

	public void setReportedTime_before( Date value)
	{
		set( "reportedTime_before", value);
	}	

	public Date getReportedTime_before()
	{
		return getDate( "reportedTime_before");
	}	

	public void setEventResult_eq( String value)
	{
		set( "eventResult_eq", value);
	}	

	public String getEventResult_eq()
	{
		return getString( "eventResult_eq");
	}	

	public void setActorUUID_eq( String value)
	{
		set( "actorUUID_eq", value);
	}	

	public String getActorUUID_eq()
	{
		return getString( "actorUUID_eq");
	}	

	/**
	 * Stores actor class and actor ID together as one search criterion.
	 * 
	 * @param actorClass
	 * @param actorId
	 */
	public void setActorClassAndId_eq(String actorClass, String actorId)
	{
		// A new map is built on each call, so both entries are always present, with a null
		// argument kept as a null value, which HashMap allows.
		Map actorClassAndIdmap = new HashMap();
		actorClassAndIdmap.put("actorClass", actorClass);
		actorClassAndIdmap.put("actorId", actorId);
		set( "actorClassAndId_eq", actorClassAndIdmap);
	}	

	/**
	 * Returns the nested map with keys actorClass and actorId, not two separate values.
	 */
	public Map getActorClassAndId_eq()
	{
		return getMap( "actorClassAndId_eq");
	}	

	public void setRealActorId_eq( String value)
	{
		set( "realActorId_eq", value);
	}	

	public String getRealActorId_eq()
	{
		return getString( "realActorId_eq");
	}	

	/**
	 * Stores client type and client ID together as one search criterion.
	 * 
	 * @param clientType
	 * @param clientId
	 */
	public void setClientTypeAndId_eq( String clientType, String clientId)
	{
		// Built the same way as the actor pair, with keys clientType and clientId.
		Map clientTypeAndIdmap = new HashMap();
		clientTypeAndIdmap.put("clientType", clientType);
		clientTypeAndIdmap.put("clientId", clientId);
		set( "clientTypeAndId_eq", clientTypeAndIdmap);
	}	

	public Map getClientTypeAndId_eq()
	{
		return getMap( "clientTypeAndId_eq");
	}	

	public void setTargetUUID_eq( String value)
	{
		set( "targetUUID_eq", value);
	}	

	public String getTargetUUID_eq()
	{
		return getString( "targetUUID_eq");
	}	

	/**
	 * Stores target class and target ID together as one search criterion.
	 * 
	 * @param targetClass
	 * @param targetId
	 */
	public void setTargetClassAndId_eq(String targetClass, String targetId)
	{
		Map targetClassAndIdmap = new HashMap();
		targetClassAndIdmap.put("targetClass", targetClass);
		targetClassAndIdmap.put("targetId", targetId);
		set( "targetClassAndId_eq", targetClassAndIdmap);
	}	

	public Map getTargetClassAndId_eq()
	{
		return getMap( "targetClassAndId_eq");
	}	

}
