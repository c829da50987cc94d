// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): an attribute of a principal,
// columns attr_name, attr_value and enc_flag ('Y' or 'S' for an encrypted value).
package com.galtenex.accessmatrix.base.common;

public class PrnAttr extends DataObject {

	public String getAttrName() {
		return getString("attr_name");
	}

	public String getAttrValue() {
		return getString("attr_value");
	}

	public byte getEncFlag() {
		return getByte("enc_flag");
	}
}
