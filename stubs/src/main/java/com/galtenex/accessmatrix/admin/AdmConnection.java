// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.admin): an administrator's
// connection to the old server, giving access to its data.
package com.galtenex.accessmatrix.admin;

import com.galtenex.accessmatrix.base.dataset.DataManager;

public class AdmConnection {

	private final DataManager dataManager;

	public AdmConnection(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public DataManager getDataManager() {
		return dataManager;
	}
}
