/*
 * Editable key set that sets its active key indexes and key provider id.
 */
package com.galtenex.am.core;

public interface IEditableKeyInfoSet extends IKeyInfoSet, IEditableBaseObject {

	public void setActiveKeyIndexes(int[] activeKeyIndexes);

	public void setKeyProviderId(String keyProviderId);
}
