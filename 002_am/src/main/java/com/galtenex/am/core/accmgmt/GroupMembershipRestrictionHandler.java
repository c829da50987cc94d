/*
 * Checks whether a target belongs to at least one group in a list of group UUIDs. The instance
 * method reads that list from the condition's memberOfUserGroup attribute and passes it to the
 * static array overload, which the collection overload also calls. The target's type decides where
 * its groups come from: a user's groups, a token's token groups, or a token group standing for
 * itself. Each UUID is looked up with getGroupByUUID, and the first hit allows.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class GroupMembershipRestrictionHandler implements IAccessRestrictionHandler
{
	/**
	 * UUIDs of the groups the target must be a member of
	 */
	public static final IAttributeDefinition DEF_memberOfUserGroup = new AttributeDefinition(
			"GroupMembershipCondition.memberOfUserGroup", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true, "Lbl_authzMemberOf");
	
	static Logger logger = Logger.getLogger(GroupMembershipRestrictionHandler.class);
	
	public static boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx, 
			Collection<String> grpUUIDs, Object target, Object params)
	{
		return isFulfilled(cx, authCx, grpUUIDs.toArray(new String[grpUUIDs.size()]), target, params);
	}
	
	public static boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx, 
			String[] grpUUIDs, Object target, Object params)
	{
		// For any target type other than these three the check is skipped and counts as fulfilled.
		Collection<? extends IHasUUID> targetGrps = null;
		if (target instanceof IUser)
		{
			targetGrps = ((IUser)target).getGroups();
		}
		else if (target instanceof Token)
		{
			targetGrps = ((Token)target).getTokenGroups();
		}
		else if (target instanceof TokenGroup)
		{
			// A token group matches a UUID only if it is itself that group.
			targetGrps = Arrays.asList((TokenGroup)target);
		}
		else
		{
			logger.warn("Don't know how to check condition for target "+target.getClass());
			return true;
		}
		
		// Membership in any one listed group is enough; an empty UUID list returns false.
		for(int i=0;i<grpUUIDs.length;++i)
		{
			if (getGroupByUUID(grpUUIDs[i], targetGrps)!=null)
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition, Object target, Object params)
	{
		String[] uuids = condition.getAttributeStringMultiValues(DEF_memberOfUserGroup.getName());
		return isFulfilled(cx, authCx, uuids, target, params);
	}

	static IHasUUID getGroupByUUID(String uuid, Collection<? extends IHasUUID> grps)
	{
		// A null group collection finds nothing, so the target counts as a member of no group.
		if( grps == null ) return null;
		for( IHasUUID g : grps)
		{
			// Calls equals on each group's UUID, so every group in the collection must have a
			// non-null UUID.
			if(g.getUUID().equals(uuid)) return g;
		}
		return null;
	}

	/**
	 * Nothing is cached; every check reads its UUIDs from the condition passed in.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
	}
	
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = 
		{ DEF_memberOfUserGroup };
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = 
		AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return ATTRIBUTE_DEFINITIONS;
	}
}
