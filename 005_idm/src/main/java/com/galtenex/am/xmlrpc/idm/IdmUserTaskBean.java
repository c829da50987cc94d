package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

/**
 * Read-only view of a workflow task map returned by getTasksByCriteria; it has no setters.
 */
public class IdmUserTaskBean extends AbstractMapTO
{
    public String getUUID ()
    {
        return (String)$m.getString ("uuid");
    }
    
    public String getName ()
    {
        return (String)$m.getString ("name");
    }
    
    public String getId ()
    {
        return (String)$m.getString ("id");
    }
    
    public String getAssignee ()
    {
        return (String)$m.getString ("assignee");
    }
    
    public String getCandidateUser ()
    {
        return (String)$m.getString ("candidateUser");
    }
    
    public String[] getCandidateGroups()
    {
        return $m.getStrings("candidateGroups");
    }
    
    public String getRequester ()
    {
        return (String)$m.getString ("requester");
    }
    
    public String getBeneficiary ()
    {
        return (String)$m.getString ("beneficiary");
    }
    
    public int getPriority ()
    {
        return (int)$m.getint ("priority");
    }
    
    public IdmBaseEventBean getEvent()
    {
        // Returns null rather than an empty bean when the task carries no event.
        Map eventMap = $m.getMap("event");
        IdmBaseEventBean event = null;
        if( eventMap != null ) {
            event = new IdmBaseEventBean();
            event.setFrom(eventMap);
        }
        return event;
    }
    
    public IdmUserTaskCommentBean[] getComments()
    {
        // Returns null, not an empty array, when the task has no comments, so callers must check
        // before iterating.
        Map[] maps = $m.getMaps("comments");
        IdmUserTaskCommentBean[] comments = null;
        if( maps != null ) {
            comments = new IdmUserTaskCommentBean[maps.length];
            for( int i=0; i < maps.length; i++ ) {
                comments[i] = new IdmUserTaskCommentBean();
                comments[i].setFrom(maps[i]);
            }
        }
        return comments;
    }
    
    public String getComment()
    {
        return (String)$m.getString("comment");
    }
    
    public java.util.Date getDueDate()
    {
        return (java.util.Date)$m.getDate("dueDate");
    }
    
    public java.util.Date getCreationTime()
    {
        return (java.util.Date)$m.getDate("creationTime");
    }
    
    public String getState()
    {
        return (String)$m.getString("state");
    }
    
    public String getType()
    {
        return (String)$m.getString("type");
    }
    
    public com.galtenex.am.xmlrpc.idmcore.IdmUserTaskBean convertIdmUserTaskBean() {
    	com.galtenex.am.xmlrpc.idmcore.IdmUserTaskBean result = new com.galtenex.am.xmlrpc.idmcore.IdmUserTaskBean();
    	// Copies the whole map into the core bean type so it can be passed to the core service.
    	result.setFrom($m.toMap());
    	return result;
    }
}
