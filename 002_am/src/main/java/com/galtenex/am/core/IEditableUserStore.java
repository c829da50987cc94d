/*
 * Declares setters for a user store. The segment flag is a boxed Boolean, so it can be null.
 */
package com.galtenex.am.core;

public interface IEditableUserStore extends IEditableBaseObject, IUserStore {

	@Deprecated
	public void setStoreType(String storeType);

	public void setSegmentStoreEnabled(Boolean segmentStoreEnabled);

	public void setUpdateable(boolean isUpdateable);
}
