package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

/**
 * Read-only view of one task comment map; the task key is "taskUuid", although the getter is named
 * getTaskUUID.
 */
public class IdmUserTaskCommentBean extends AbstractMapTO
{
    public String getMessage ()
    {
        return (String)$m.getString ("message");
    }
    
    public String getUUID ()
    {
        return (String)$m.getString ("uuid");
    }
    
    public String getProcessInstanceUuid ()
    {
        return (String)$m.getString ("processInstanceUuid");
    }
    
    public String getTaskUUID ()
    {
        return (String)$m.getString ("taskUuid");
    }
    
    public java.util.Date getTime ()
    {
        return (java.util.Date)$m.getDate ("time");
    }
    
    public String getType ()
    {
        return (String)$m.getString ("type");
    }
    
    public String getUserId ()
    {
        return (String)$m.getString ("userId");
    }
    
    public com.galtenex.am.xmlrpc.idmcore.IdmUserTaskCommentBean convertIdmUserTaskCommentBean() {
    	com.galtenex.am.xmlrpc.idmcore.IdmUserTaskCommentBean result = new com.galtenex.am.xmlrpc.idmcore.IdmUserTaskCommentBean();
    	// Copies the comment map into the core comment bean type.
    	result.setFrom($m.toMap());
    	return result;
    }
}
