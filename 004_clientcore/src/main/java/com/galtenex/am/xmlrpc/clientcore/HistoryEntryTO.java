/*
 * Typed accessors over DataTransferObject's key-value storage for one history entry: index, action
 * time, action, actor UUID and comment.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class HistoryEntryTO extends DataTransferObject
{
	/**
	 * Each getter and its setter use the same literal key, so changing the string in only one of
	 * them breaks the round trip.
	 */
	public int    getIndex()                  { return getint("index"); } 
	public void   setIndex(int v)             { set("index",v); }
	
	public java.util.Date getWorkflowActionTime()                { return getDate("workflowActionTime"); }
	public void           setWorkflowActionTime(java.util.Date v) { set("workflowActionTime",v); }
	
	public String getWorkflowAction()        { return getString("workflowAction"); } 
	public void   setWorkflowAction(String v){ set("workflowAction",v); } 
	
	public String getActorUUID()        { return getString("actorUUID"); } 
	public void   setActorUUID(String v){ set("actorUUID",v); } 
	
	public String getComment()        { return getString("comment"); } 
	public void   setComment(String v){ set("comment",v); } 
}
