/*
 * Pairs an Identity with a queried flag. The flag is false unless it is set through the
 * constructor or the setter.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class SegmentTreeItemIdentityTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;

	@Property
	private boolean queried = false;

	@Property
	private Identity identity;

	public SegmentTreeItemIdentityTO()
	{
	}

	public SegmentTreeItemIdentityTO(boolean queried, Identity identity)
	{
		this.identity = identity;
		this.queried = queried;
	}

	public void setQueried(boolean queried)
	{
		this.queried = queried;
	}

	public boolean getQueried()
	{
		return queried;
	}

	public void setIdentity(Identity identity)
	{
		this.identity = identity;
	}

	public Identity getIdentity()
	{
		return identity;
	}
}
