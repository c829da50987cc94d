/*
 * Holds the outcome of a CSV export as named entries in the DataTransferObject store: a status
 * code, the page position, success, failure and skip counts, and the exported rows. Each getter
 * reads the key its setter writes, so the key strings must match on both sides.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class CsvResult extends DataTransferObject {

	public void setCode(int code){
		set("code", code);
	}

	public int getCode(){
		return getint("code");
	}

	public void setPage(int page) {
		set("page", page);
	}

	public int getPage() {
		return getint("page");
	}

	public void setTotalPages(int totalPages) {
		set("totalPages", totalPages);
	}

	public int getTotalPages() {
		return getint("totalPages");
	}

	public void setTotalSucceeded(int totalSucceeded) {
		set("totalSucceeded", totalSucceeded);
	}

	public int getTotalSucceeded() {
		return getint("totalSucceeded");
	}

	public void setTotalFailed(int totalFailed) {
		set("totalFailed", totalFailed);
	}

	public int getTotalFailed() {
		return getint("totalFailed");
	}

	public void setTotalSkipped(int totalSkipped) {
		set("totalSkipped", totalSkipped);
	}

	public int getTotalSkipped() {
		return getint("totalSkipped");
	}

	public void setData(String[][] data) {
		set("data", data);
	}

	public String[][] getData() {
		// Rows are read back as a two-dimensional string array from the key setData writes.
		return  getStringArray2D("data");
	}

}
