/*
 * Read-only view of a task comment held in the inherited $m map: message, owning process and task,
 * time, type and user, each fetched by key.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class IdmUserTaskCommentBean extends AbstractMapTO {
	public IdmUserTaskCommentBean() {
	}
	
    public String getMessage()
    {
        return $m.getString("message");
    }
    public String getUUID()
    {
        return $m.getString("uuid");
    }
    public String getProcessInstanceUuid()
    {
        return $m.getString("processInstanceUuid");
    }
    public String getTaskUUID()
    {
        return $m.getString("taskUuid");
    }
    public Date getTime()
    {
        return $m.getDate("time");
    }
    public String getType()
    {
        return $m.getString("type");
    }
    public String getUserId()
    {
        return $m.getString("userId");
    }
}
