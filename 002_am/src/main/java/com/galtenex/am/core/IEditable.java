package com.galtenex.am.core;

/**
 * Based on some old pattern for client-server model. Key idea is that we want to move some
 * "internal" info to TO (like "version") but don't want to allow to set it in the object itself
 * (because it is maintained by system only), but only from outside, in TO-merge step.
 * This is for objects like IJNDIResource and IBaseObject.
 */
public interface IEditable extends IReadOnly, ISaveable {

	/**
	 * The version is kept by the system only. It can reach the object only through a TO merge.
	 */
	public long getVersion();

	/**
	 * Marks the object so that the next save deletes it.
	 */
	public void setDeleting(boolean deleting);
	public boolean isDeleting();

	/**
	 * When false, the object must not be changed.
	 */
	public boolean isEditable();

	/**
	 * Returns true if saveTo(session) will insert, not update the object.
	 */
	public boolean isNew(); //todo rename to "isInserting"
}
