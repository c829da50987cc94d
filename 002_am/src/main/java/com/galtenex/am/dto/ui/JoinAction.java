package com.galtenex.am.dto.ui;

/**
 * Gives how one definition element combines with the matching element of the next definition
 * during a join.
 */
public enum JoinAction
{
	/** definition elements are merged */
	merge,
	/** current definition element is replaced with the next one */
	replace,
	/** current definition element is removed */
	remove;
}
