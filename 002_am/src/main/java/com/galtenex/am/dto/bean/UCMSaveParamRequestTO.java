/*
 * Holds one flag for a request save, which the public constructor sets to false explicitly, so
 * every new instance starts with it off.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMSaveParamRequestTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	private boolean checkInByCheckInOverdueTask;

	public UCMSaveParamRequestTO() {
		setCheckInByCheckInOverdueTask(false);
	}

	public boolean isCheckInByCheckInOverdueTask() {
		return checkInByCheckInOverdueTask;
	}

	public void setCheckInByCheckInOverdueTask(final boolean checkInByCheckInOverdueTask) {
		this.checkInByCheckInOverdueTask = checkInByCheckInOverdueTask;
	}

}
