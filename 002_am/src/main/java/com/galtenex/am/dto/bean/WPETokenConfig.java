/*
 * Holds token display and import settings: a vendor model function map, the number of key
 * components on import, whether external keys are shown, which statuses to display, and whether to
 * verify after a resync. Each accessor reads or writes one field without checks.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class WPETokenConfig implements ITransferObject {
	private static final long serialVersionUID = 1L;
	private String[] vendorModelFunctionMap;
	private int import_numOfKeyComponents;
	private boolean import_showExtKeys;
	private String[] tokenStatusDisplayList;
	private boolean verifyAfterResync;
	
	public String[] getVendorModelFunctionMap() {
		return vendorModelFunctionMap;
	}
	/**
	 * Arrays are stored and returned by reference, not copied, so an edit through either side
	 * changes this object.
	 */
	public void setVendorModelFunctionMap(String[] vendorModelFunctionMap) {
		this.vendorModelFunctionMap = vendorModelFunctionMap;
	}
	public int getImport_numOfKeyComponents() {
		return import_numOfKeyComponents;
	}
	
	public void setImport_numOfKeyComponents(int import_numOfKeyComponents) {
		this.import_numOfKeyComponents = import_numOfKeyComponents;
	}
	public boolean isImport_showExtKeys() {
		return import_showExtKeys;
	}
	public void setImport_showExtKeys(boolean import_showExtKeys) {
		this.import_showExtKeys = import_showExtKeys;
	}
	public String[] getTokenStatusDisplayList() {
		return tokenStatusDisplayList;
	}
	public void setTokenStatusDisplayList(String[] tokenStatusDisplayList) {
		this.tokenStatusDisplayList = tokenStatusDisplayList;
	}
	public boolean isVerifyAfterResync() {
		return verifyAfterResync;
	}
	public void setVerifyAfterResync(boolean verifyAfterResync) {
		this.verifyAfterResync = verifyAfterResync;
	}
	

}
