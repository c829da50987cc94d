/*
 * Read-only view of a workflow task held in the inherited $m map, exposing identity, people,
 * priority, dates, state and type by key. The nested event and comments entries are wrapped in
 * their own beans on each call.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;
import java.util.Map;

public class IdmUserTaskBean extends AbstractMapTO {
	public IdmUserTaskBean() {
	}
    public String getUUID(){
        return $m.getString("uuid");
    }
    public String getName(){
    	return $m.getString("name");
    }
    public String getId(){
    	return $m.getString("id");
    }
    public String getAssignee(){
    	return $m.getString("assignee");
    }
    public String getCandidateUser(){
    	return $m.getString("candidateUser");
    }
    public String[] getCandidateGroups(){
    	return $m.getStrings("candidateGroups");
    }
    public String getRequester(){
    	return $m.getString("requester");
    }
    public String getBeneficiary(){
    	return $m.getString("beneficiary");
    }
    public int getPriority(){
    	return $m.getint("priority");
    }

    /**
     * Returns null when there is no "event" map; otherwise a new IdmBaseEventBean is built from
     * that map.
     */
    public IdmBaseEventBean getEvent() {
		IdmBaseEventBean result=null;
		Map map=$m.getMap("event");
		if(map!=null)
		{
			result=new IdmBaseEventBean();
			result.setFrom(map);
		}
        return result;
    }
    public IdmUserTaskCommentBean[] getComments(){
    	// Returns null, not an empty array, when there are no comment maps; otherwise each map
    	// becomes its own comment bean.
    	Map[] maps=$m.getMaps("comments");
    	IdmUserTaskCommentBean[] result=null;
    	if(maps!=null)
    	{
    		result=new IdmUserTaskCommentBean[maps.length];
    		for (int i=0;i<maps.length;i++)
    		{
    			result[i]=new IdmUserTaskCommentBean();
    			result[i].setFrom(maps[i]);
    		}
    	}
    	return result;
    }
    public String getComment(){
    	return $m.getString("comment");
    }
    public Date getDueDate(){
    	return $m.getDate("dueDate");
    }
    public Date getCreationTime(){
    	return $m.getDate("creationTime");
    }
    public String getState(){
    	return $m.getString("state");
    }
    public String getType(){
    	return $m.getString("type");
    }
}
