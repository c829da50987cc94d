package com.galtenex.am.dto.util;

import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.RightBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** A class that can take a set of {@link RightBean}s and
 * answer questions about what can and cannot be delegated
 * by them.
 *  
 */
public class AdminRoleDelegationController
{
	/** A simplified view of a {@link RightBean}. */
	public interface IEntry
	{
		/** Get the admin operation for which the right exists.
		 * 
		 * @return The admin operation.
		 */
		AdminOperationTO.OpIdTO getAdminOperation();
		
		/** Get the admin role.
		 * 
		 * @return The admin role.
		 */
		String getAdminRoleUUID();
		
		/** Get the delegation type of the right.
		 * 
		 * @return The delegation type.
		 */
		EnumConstant.DelegationType getDelegationType();

		/** Get the segement scope of the right.
		 * 
		 * @return The segment scope.
		 */
		Collection<String> getSegmentScopeUUIDs();

	}
	
	/** A subclass that simply wraps a {@link RightBean} */
	private static class RightBeanEntry implements IEntry
	{
		RightBean rb;
		RightBeanEntry(RightBean rb)
		{
			this.rb=rb;
		}
		
		/* (non-Javadoc)
		 * @see com.galtenex.am.dto.util.AdminRoleDelegationController.IEntry#getAdminOperation()
		 */
		public AdminOperationTO.OpIdTO getAdminOperation() 
		{
			return 
				AdminOperationTO.OpIdTO.valueOf(
					rb.right.getAdminOperationId());
		}
	
		/* (non-Javadoc)
		 * @see com.galtenex.am.dto.util.AdminRoleDelegationController.IEntry#getAdminRoleUUID()
		 */
		public String getAdminRoleUUID() 
		{
			return rb.privilege.getRoleUUID();
		}

		/* (non-Javadoc)
		 * @see com.galtenex.am.dto.util.AdminRoleDelegationController.IEntry#getDelegationType()
		 */
		public EnumConstant.DelegationType getDelegationType()
		{
			return EnumConstant.DelegationType.valueOf(
					rb.privilege.getDelegationType());
		}

		/* (non-Javadoc)
		 * @see com.galtenex.am.dto.util.AdminRoleDelegationController.IEntry#getSegmentScopeUUIDs()
		 */
		public Collection<String> getSegmentScopeUUIDs() 
		{
			return rb.privilege.getSegmentUUIDs();
		}
	}
	
    /**
     * Delegation types whose holder may pass the right on to others; isDelegatable answers from
     * this set.
     */
    private static final HashSet<EnumConstant.DelegationType> delegationTypesDelegatable=new HashSet<EnumConstant.DelegationType>();
    /**
     * Delegation types whose holder may exercise the right personally; isOwned answers from this
     * set.
     */
    private static final HashSet<EnumConstant.DelegationType> delegationTypesOwned=new HashSet<EnumConstant.DelegationType>();

    private List<IEntry> rights=new ArrayList<IEntry>();
    
    /**
     * Maps a delegatable type to the types it may hand out. Only the four delegatable types are
     * keys, so OwnOnly and any other type map to null.
     */
    private static final HashMap<EnumConstant.DelegationType, EnumConstant.DelegationType[]> 
    delegatableDelegationTypes;

    static
    {
		delegationTypesDelegatable.add(EnumConstant.DelegationType.DelegateOnly);
		delegationTypesDelegatable.add(EnumConstant.DelegationType.DelegateOneLevelOnly);
		delegationTypesDelegatable.add(EnumConstant.DelegationType.OwnPlusDelegate);
		delegationTypesDelegatable.add(EnumConstant.DelegationType.OwnPlusDelegateOneLevel);
		
		delegationTypesOwned.add(EnumConstant.DelegationType.OwnOnly);
		delegationTypesOwned.add(EnumConstant.DelegationType.OwnPlusDelegate);
		delegationTypesOwned.add(EnumConstant.DelegationType.OwnPlusDelegateOneLevel);
    	
		delegatableDelegationTypes=new HashMap<EnumConstant.DelegationType, EnumConstant.DelegationType[]>();
		// Full delegation types may grant one-level delegation or plain ownership, but never
		// another full delegation.
		delegatableDelegationTypes.put(EnumConstant.DelegationType.DelegateOnly, 
			new EnumConstant.DelegationType[]
			{
				EnumConstant.DelegationType.OwnPlusDelegateOneLevel,	
				EnumConstant.DelegationType.DelegateOneLevelOnly,	
				EnumConstant.DelegationType.OwnOnly	
			});
		delegatableDelegationTypes.put(EnumConstant.DelegationType.OwnPlusDelegate,
				new EnumConstant.DelegationType[]
			{
				EnumConstant.DelegationType.OwnPlusDelegateOneLevel,	
				EnumConstant.DelegationType.DelegateOneLevelOnly,	
				EnumConstant.DelegationType.OwnOnly	
			});
		// One-level types may only grant OwnOnly, so a chain started by a one-level right ends at
		// the next holder.
		delegatableDelegationTypes.put(EnumConstant.DelegationType.DelegateOneLevelOnly, 
				new EnumConstant.DelegationType[]
			{
				EnumConstant.DelegationType.OwnOnly	
			});
		delegatableDelegationTypes.put(EnumConstant.DelegationType.OwnPlusDelegateOneLevel,
				new EnumConstant.DelegationType[]
			{
				EnumConstant.DelegationType.OwnOnly	
			});
    }
   
    /** Constructor that takes a set of {@link RightBean}s.
     * 
     * @param rights The {@link RightBean}s to use. */
	public AdminRoleDelegationController(List<RightBean> rights)
	{
		// Every RightBean is wrapped in list order; getRight returns the first match, so earlier
		// entries win when operations repeat.
		for (RightBean rb: rights)
		{
			this.rights.add(new RightBeanEntry(rb));
		}
	}
	
	/** Get specific {@link IEntry} based on its admin operation. 
	 * 
	 * @param opId The admin operation to use.
	 * @return The {@link IEntry} found, or null.
	 */
	public IEntry getRight(AdminOperationTO.OpIdTO opId)
	{
		for (IEntry rb: rights)
		{
			// Compares with the entry's operation as the receiver, so a null opId yields no match
			// rather than an exception.
			if (rb.getAdminOperation().equals(opId))
				return rb;
		}
		return null;
	}
	
	/** Check to see if we have a specific right.
	 * 
	 * @param opId The operation to check for.
	 * @return True if found, else false.
	 */
	public boolean hasRight(AdminOperationTO.OpIdTO opId)
	{
		return getRight(opId)!=null;
	}
	
	/** Get the segment scope that can be used when assigning the passed admin role.
	 * 
	 * @param roleUUID The admin role to check against.
	 * @return The segment UUIDs in scope.
	 */
	public Collection<String> getSegmentScopeUUIDs(String roleUUID)
	{
		HashSet<String> uuids=new HashSet<String>();
		// An Assign_Right entry overrides per-role filtering, and only that entry's segment scope
		// is used, whatever roleUUID is passed.
		IEntry rb = getRight(AdminOperationTO.OpIdTO.Assign_Right);
		if (rb!=null)
		{
			uuids.addAll(rb.getSegmentScopeUUIDs());
		}
		else
		{
			// Without Assign_Right, the scope is the union of segments from every delegatable
			// right held on this role; the result is empty if none match.
			for (IEntry rb1: rights)
			{
				// Calls equals on the entry's role UUID, so a null roleUUID matches nothing.
				if (rb1.getAdminRoleUUID().equals(roleUUID)
					&& isDelegatable(rb1.getDelegationType()))
						uuids.addAll(rb1.getSegmentScopeUUIDs());
			}
		}			
		return uuids;
	}
	
	/** Get whether the passed delegation type is capable of being
	 * delegated.
	 * 
	 * @param delegationType The delegation type to check.
	 * @return True if can be delegated, else false.
	 */
	public static boolean isDelegatable(EnumConstant.DelegationType delegationType)
	{
		return  delegationTypesDelegatable.contains(delegationType);
	}

	/** Get whether the passed delegation type is capable meant
	 * for owning something.
	 * 
	 * @param delegationType the delegation type to check.
	 * @return True if it is owned, else false.
	 */
	public static boolean isOwned(EnumConstant.DelegationType delegationType)
	{
		return  delegationTypesOwned.contains(delegationType);
	}

	
	/** Check to see if we have any delegatable right.
	 * 
	 * @return True if any delegatable right is found.
	 */
	public boolean hasDelegatableRight()
	{
		for (IEntry rb: rights)
		{
			if (isDelegatable(rb.getDelegationType()))
				return true;
		}
		return false;
	}
	
	/** Check to see if we can assign roles in the passed admin role.
	 * 
	 * @param roleUUID The admin role to check against.
	 * @return True if we can assign roles in that admin role, else false.
	 */
	public boolean canAssignAdminRoleUUID(String roleUUID)
	{
		// Assign_Right allows assigning any role, before any per-role check.
		if (hasRight(AdminOperationTO.OpIdTO.Assign_Right))
			return true;
		
		for (IEntry rb: rights)
		{
			if (rb.getAdminRoleUUID().equals(roleUUID)
					&& isDelegatable(rb.getDelegationType()))
					return true;
		}
		return false;
	}

	/** Check to see if we can assign any roles.
	 * 
	 * @return True if we can assign roles, else false.
	 */
	public boolean canAssignAdminRole()
	{
		return
			hasRight(AdminOperationTO.OpIdTO.Assign_Right)
				|| hasDelegatableRight();
	}

	/** Static method to get the allowed delegation types corresponding
	 * to a delegatable type.
	 * 
	 * @param delegatableFlag The delegation type to check
	 * @return An array of delegation types that can be delegated by
	 * the passed delegation type.
	 */
	public static EnumConstant.DelegationType[] getAllowedDelegationTypes(EnumConstant.DelegationType delegatableFlag)
	{
		return delegatableDelegationTypes.get(delegatableFlag);
	}
	
	/** Get an array of all delegation types that are valid
	 * for delegating the admin role that is passed.
	 * 
	 * @param assignedRoleUUID The UUID of an admin role
	 * @return An array of delegation type, or an empty array.
	 */
	public EnumConstant.DelegationType[]  getAllowedDelegationTypes(String assignedRoleUUID)	
	{
		// Assign_Right unlocks every delegation type, including types not keyed in the delegation
		// map.
		if (hasRight(AdminOperationTO.OpIdTO.Assign_Right))
			return EnumConstant.DelegationType.values();
		
		// A set, so types granted by several rights on the same role appear once; array order is
		// not defined.
		HashSet<EnumConstant.DelegationType> dts=new HashSet<EnumConstant.DelegationType>();
		for (IEntry rb: rights)
		{
			if (rb.getAdminRoleUUID().equals(assignedRoleUUID))
			{
				// Non-delegatable types such as OwnOnly give null here and add nothing, so the
				// result may be an empty array.
				EnumConstant.DelegationType[] tt=delegatableDelegationTypes.get(rb.getDelegationType());
					for (int i=0; tt!=null && i<tt.length; i++)
						dts.add(tt[i]);
			}
		}
		return dts.toArray(new EnumConstant.DelegationType[dts.size()]);
	}
}
