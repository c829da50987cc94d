/*
 * Workflow condition that passes when the authenticated user belongs to at least one group whose
 * id appears in the comma-separated "names" argument.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ActorIsMemberOfGroup extends AbstractWorkflowCondition<IWorkflowObject>
{
	private static final Logger log = LogManager.getLogger(ActorIsMemberOfGroup.class);
	public static final String NAMES = "names";

	@SuppressWarnings("unused")
	@Override
	public boolean execute(IServerContext serverContext,ISession session,IWorkflowObject wobj,Map<String,Object> args,Map<String,Object> params)
	{
		Collection<IGroup> groups = session.getAuthenticatedUser().getGroups();
		List<String> groupsResult = new ArrayList<String>();
		Iterator<IGroup> listGroup = groups.iterator();
		while (listGroup.hasNext()) {
			IGroup status = listGroup.next();
			groupsResult.add(status.getId());
		}
		// Ids are compared exactly after splitting on commas, with no trimming. For names "admins,
		// auditors", the second entry is " auditors", which matches only a group id with that
		// leading space.
		String names = (String) args.get(NAMES);
		String[] name = names.split(",");
		for (int i=0;i<name.length;i++) {
			if (groupsResult.contains(name[i]))
				return true;
		}
		return false;
	}
}
