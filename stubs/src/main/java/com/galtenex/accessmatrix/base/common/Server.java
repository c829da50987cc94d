// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the server part of an
// application object; columns app_id and app_stat ('E' enabled).
package com.galtenex.accessmatrix.base.common;

public class Server extends DataObject {

	public String getAppId() {
		return getString("app_id");
	}

	public char getAppStat() {
		return getChar("app_stat");
	}
}
