/*
 * Gives typed, read-only access to a workflow user task held in the inherited map $m. Plain
 * getters each read one key, while getEvent and getComments wrap nested maps in new bean objects
 * on every call. convertIdmUserTaskBean loads the same map into the idmcore variant of this bean.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class IdmUserTaskBean extends AbstractMapTO
{
    public String getUUID ()
    {
        return $m.getString ("uuid");
    }
    
    public String getName ()
    {
        return $m.getString ("name");
    }
    
    /**
     * Reads the "id" key, which is separate from the "uuid" key read by getUUID.
     */
    public String getId ()
    {
        return $m.getString ("id");
    }
    
    public String getAssignee ()
    {
        return $m.getString ("assignee");
    }
    
    public String getCandidateUser ()
    {
        return $m.getString ("candidateUser");
    }
    
    public String[] getCandidateGroups()
    {
        return $m.getStrings("candidateGroups");
    }
    
    public String getRequester ()
    {
        return $m.getString ("requester");
    }
    
    public String getBeneficiary ()
    {
        return $m.getString ("beneficiary");
    }
    
    public int getPriority ()
    {
        return $m.getint ("priority");
    }
    
    public IdmBaseEventBean getEvent()
    {
        Map eventMap = $m.getMap("event");
        IdmBaseEventBean event = null;
        // If there is no "event" map, the method returns null rather than an empty bean, so
        // callers must check the result.
        if( eventMap != null ) {
            event = new IdmBaseEventBean();
            event.setFrom(eventMap);
        }
        return event;
    }
    
    public IdmUserTaskCommentBean[] getComments()
    {
        Map[] maps = $m.getMaps("comments");
        IdmUserTaskCommentBean[] comments = null;
        // If there is no "comments" entry, the method returns null rather than an empty array.
        // Otherwise it builds one comment bean per map, in stored order, so three maps give a
        // three-element array.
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
        return $m.getString("comment");
    }
    
    public java.util.Date getDueDate()
    {
        return $m.getDate("dueDate");
    }
    
    public java.util.Date getCreationTime()
    {
        return $m.getDate("creationTime");
    }
    
    public String getState()
    {
        return $m.getString("state");
    }
    
    public String getType()
    {
        return $m.getString("type");
    }
    
    /**
     * Builds the idmcore counterpart by loading this bean's map into it, so both expose the same
     * keys.
     */
    public com.galtenex.am.xmlrpc.idmcore.IdmUserTaskBean convertIdmUserTaskBean() {
    	com.galtenex.am.xmlrpc.idmcore.IdmUserTaskBean result = new com.galtenex.am.xmlrpc.idmcore.IdmUserTaskBean();
    	result.setFrom($m.toMap());
    	return result;
    }
}
