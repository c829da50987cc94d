// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a mapping of a segment to a
// further PAM registry; column reg_name.
package com.galtenex.accessmatrix.base.common;

public class PSTMapping extends DataObject {

	public String getRegName() {
		return getString("reg_name");
	}
}
