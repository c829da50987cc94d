// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a privilege granted on an
// application object; column app_id (the object id).
package com.galtenex.accessmatrix.base.common;

public class Privilege extends DataObject {

	public String getAppId() {
		return getString("app_id");
	}
}
