/*
 * Helpers for instruction handling: they resolve a user repository from a store id, turn a segment
 * id into a segment criterion, look up a group, and create objects through the server's update
 * service. findGroup chains the others. With no uuid, it builds the criterion and the repository
 * from the instruction's storeId and segmentId, then searches by groupId.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.Map;

public class Utils
{



	/**
	 * return default UserRepository if id is null, empty or DefaultStore
	 *
	 * @param userstoreId
	 */
	public static UserRepository getUserRepository(String userstoreId)
	{
		// The system store is the default. A null, blank or DOMAIN_STORE_ID id keeps it; for
		// example, "  " trims to length 0 and so counts as blank.
		IUserStore us = UserStore.SYSTEM_STORE;
		if(userstoreId != null && userstoreId.trim().length() != 0 && !IUserStore.DOMAIN_STORE_ID.equals(userstoreId))
		{
			// Any other id must name a UserStore in the cached object repository. If it does not,
			// the lookup fails with ObjectNotFound instead of falling back to the system store.
			us = (IUserStore) J2seServerContext.getInstance().getCachedObjectRepository()
					.getObjectById(EnumConstant.ObjectClass.UserStore,userstoreId,null);
			if(us == null)
			{
				throw new QueryException.ObjectNotFound("UserStore, " + userstoreId + ", cannot be found");
			}
		}
		return new UserRepository(us);
	}

	public static IPersistenceProvider.SegmentCriterionFlag getSegmentCriterionFlag(String storeId,String segmentId,String id)
	{
		// There are three cases. Null means no segment filter, and "" means objects outside every
		// segment. Any other value filters to that segment of the store, even " ", because the id
		// is not trimmed.
		if(segmentId == null)
		{
			return IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION;
		}
		else if (segmentId.length() == 0)
		{
			return IPersistenceProvider.SegmentCriterionFlag.NOT_IN_ANY_SEGMENT;
		}
		else
		{
			return new IPersistenceProvider.SegmentCriterionFlag.ById(storeId,segmentId);
		}
	}




	/**
	 * Finds the group based on the parameters in the instruction, supported parameter options include:
	 * <ul>
	 *   <li>uuid</li>
	 *   <li>storeId + segmentId + groupId</li>
	 * </ul>
	 *
	 * @param currentInstruction
	 */
	static Group findGroup(ISession session,InstructionBean currentInstruction)
	{
		Group group;
		String msg;

		String uuid = currentInstruction.getStringParam("uuid");
		// A non-empty uuid takes precedence, and storeId, segmentId and groupId are then ignored.
		if(uuid != null && uuid.length() > 0)
		{
			msg = "groupUUID=" + uuid;
	  		group = (Group) QueryUtil.getObject(uuid,false);
		}
		else
		{
			String storeId = currentInstruction.getStringParam("storeId");
			String segmentId = currentInstruction.getStringParam("segmentId");
			String groupId = currentInstruction.getStringParam("groupId");
			IPersistenceProvider.SegmentCriterionFlag flag = getSegmentCriterionFlag(storeId,segmentId,groupId);
			// This may throw QueryException.ObjectNotFound for an unknown store before the group
			// search runs.
			UserRepository repo = Utils.getUserRepository(storeId);
			msg = "groupId=" + groupId + ", segmentId=" + segmentId + ", storeId=" + storeId;
			group = (Group) repo.findGroupById(session,storeId,flag,groupId,true);
		}

		// Both lookup paths end here, so a missing group is reported with whichever parameters
		// were used.
		if(group == null)
		{
			throw new UpdateException.ObjectNotFound(msg);
		}

		return group;
	}



	static BaseObject createObject(ISession session,EnumConstant.ObjectClass oc,Map<String,String> params)
	{
		IServerContext cx = J2seServerContext.getInstance();
		return (BaseObject)cx.getUpdateService().create(session, oc, params);
	}

}
