package com.galtenex.am.core;

import com.galtenex.am.infra.ChangeEntry;

/**
 * A read-only entry describing one change, made of an action and a name.
 */
public interface IChangeEntry extends IReadOnly {

	/**
	 * Tells whether this entry is an add, modify, delete or recycle.
	 */
	public ChangeEntry.ChangeAction getAction();

	/** may not overlap between add/modify/delete/recycle */
	public String getName();
}
