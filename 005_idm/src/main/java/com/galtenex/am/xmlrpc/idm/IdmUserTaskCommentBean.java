/*
 * Exposes a task comment stored in the inherited map $m through getters that each read one key,
 * such as "taskUuid" for getTaskUUID. convertIdmUserTaskCommentBean fills the idmcore variant from
 * the same map.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdmUserTaskCommentBean extends AbstractMapTO
{
    public String getMessage ()
    {
        return $m.getString ("message");
    }
    
    public String getUUID ()
    {
        return $m.getString ("uuid");
    }
    
    public String getProcessInstanceUuid ()
    {
        return $m.getString ("processInstanceUuid");
    }
    
    public String getTaskUUID ()
    {
        return $m.getString ("taskUuid");
    }
    
    public java.util.Date getTime ()
    {
        return $m.getDate ("time");
    }
    
    public String getType ()
    {
        return $m.getString ("type");
    }
    
    public String getUserId ()
    {
        return $m.getString ("userId");
    }
    
    /**
     * Each call builds a new idmcore bean from this bean's map.
     */
    public com.galtenex.am.xmlrpc.idmcore.IdmUserTaskCommentBean convertIdmUserTaskCommentBean() {
    	com.galtenex.am.xmlrpc.idmcore.IdmUserTaskCommentBean result = new com.galtenex.am.xmlrpc.idmcore.IdmUserTaskCommentBean();
    	result.setFrom($m.toMap());
    	return result;
    }
}
