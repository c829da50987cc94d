package com.galtenex.am.core;

/**
 * Editable group. Its membership changes also update the user's side of the link.
 */
public interface IEditableGroup extends IEditablePrincipal, IGroup {

	/**
	 * Also sets the same group to the user's groups collection.
	 * User must be editable.
	 */
	public void addUser(IUser user);

	/**
	 * Also removes the same group from the user's groups collection.
	 * User must be editable.
	 * @return if was removed
	 */
	public boolean removeUser(IUser user);

}
