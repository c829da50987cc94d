/*
 * Static helpers that create a BaseObject with a given version number, and set or read its version
 * and flags by delegating straight to the object's own setters and getters.
 */
package com.galtenex.am.infra;

public class GWTBaseObjectFactory {
	
	/**
	 * The private constructor means the class is only used through its static methods.
	 */
	private GWTBaseObjectFactory(){
	}
	
	public static BaseObject createBaseObject(long version_number){
		BaseObject base_object = new BaseObject();
		base_object.setVersion(version_number);
		return base_object;
	}
	
	public static void setVersionNumber(BaseObject base_object, long version_number){
		base_object.setVersion(version_number);
	}
	
	public static void setEditable(BaseObject base_object, boolean editable){
		base_object.setEditable(editable);
	}
	
	public static void setForceIncrementVersion(BaseObject base_object, boolean isForceIncrementVersion){
		base_object.setForceIncrementVersion(isForceIncrementVersion);
	}

	public static void setNew(BaseObject base_object, boolean isNew){
		base_object.setNew(isNew);
	}
	
	/**
	 * The internal flag is stored as the object's in-system-store property, and isInternal reads
	 * that same property back.
	 */
	public static void setInternal(BaseObject base_object, boolean isInternal){
		base_object.setInSystemStore(isInternal);
	}
	
	public static void setLockFlag(BaseObject base_object, boolean lockFlag) {
		base_object.setLockFlag(lockFlag);
	}
	
	public static void setComplete(BaseObject base_object, boolean isComplete) {
		base_object.setComplete(isComplete);
	}
	
	public static void setLockBy(BaseObject base_object, String lockBy) {
		base_object.setLockBy(lockBy);
	}

	public static boolean isForceIncrementVersion(BaseObject base_object){
		return base_object.isForceIncrementVersion();
	}
	
	public static boolean isInternal(BaseObject base_object){
		return base_object.isInSystemStore();
	}
}
