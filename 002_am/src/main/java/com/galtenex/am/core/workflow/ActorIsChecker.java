/*
 * Workflow condition that passes only when the authenticated user's UUID equals the object's
 * checker; a null checker never matches.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class ActorIsChecker extends AbstractWorkflowCondition<IWorkflowObject>
{

	@Override
	public boolean execute(IServerContext serverContext,ISession session,IWorkflowObject wobj,Map<String,Object> args,Map<String,Object> params)
	{
		return session.getAuthenticatedUser().getUUID().equals(wobj.getChecker());
	}

}
