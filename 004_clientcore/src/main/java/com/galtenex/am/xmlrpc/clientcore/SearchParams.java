/*
 * Carries the search result limit as an int under "queryLimit", read back through getint.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class SearchParams extends DataTransferObject {
	public SearchParams() { }

	public int getQueryLimit() {
		return getint("queryLimit");
	}
	
	public void setQueryLimit(int queryLimit) {
		set("queryLimit", queryLimit);
	}
}
