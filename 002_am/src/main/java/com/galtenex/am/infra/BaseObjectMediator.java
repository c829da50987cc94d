/*
 * Exposes BaseObject's reset-changes and lock setters as static calls that return the same object,
 * so each can be used inline in one expression.
 */
package com.galtenex.am.infra;

public class BaseObjectMediator {
	public static BaseObject resetChanges(BaseObject baseObject) {
		baseObject.resetChanges();
		
		return baseObject;
	}

	public static BaseObject setLockBy(BaseObject baseObject, String lockBy) {
		baseObject.setLockBy(lockBy);
		
		return baseObject;
	}

	public static BaseObject setLockFlag(BaseObject baseObject, Boolean flag) {
		baseObject.setLockFlag(flag);
		
		return baseObject;
	}
}
