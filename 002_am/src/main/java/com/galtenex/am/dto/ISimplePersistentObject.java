/*
 * Contract for transfer objects that track unsaved changes and can reset that tracking.
 */
package com.galtenex.am.dto;

public interface ISimplePersistentObject extends ITransferObject {

	public boolean isDirty();
	public void markClean();
}
