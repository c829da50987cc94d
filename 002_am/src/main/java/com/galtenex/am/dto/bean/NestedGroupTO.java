/*
 * Forms a tree of groups: each node pairs a GroupTO with its member users and its child
 * NestedGroupTO nodes, so going deeper means calling getNestedGroupTOs recursively. All three
 * values come only from the constructor, and the no-argument constructor leaves them null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Collection;

/**
 * This bean holds the group information
 *
 */
public class NestedGroupTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;
	
	private GroupTO parentGroupTO;
	private Collection<UserTO> userTOs;
	private Collection<NestedGroupTO> nestedGroupTOs;
	
	public NestedGroupTO()
	{
		
	}
	
	public NestedGroupTO(GroupTO parentGroupTO,
				Collection<UserTO> userTOs,
				Collection<NestedGroupTO> nestedGroupTOs)
	{
		this.parentGroupTO = parentGroupTO;
		this.userTOs = userTOs;
		this.nestedGroupTOs = nestedGroupTOs;
	}
		
	public GroupTO getParentGroupTO()
	{
		return parentGroupTO;
	}

	public Collection<UserTO> getUserTOs()
	{
		return userTOs;
	}

	public Collection<NestedGroupTO> getNestedGroupTOs()
	{
		return nestedGroupTOs;
	}
}
