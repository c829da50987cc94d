// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the name of a per-user
// attribute that an application defines; columns attr_name, enc_flag ('Y' for encrypted) and
// def_value (its default value).
package com.galtenex.accessmatrix.base.common;

public class PrnAppAttrName extends DataObject {

	public String getAttrName() {
		return getString("attr_name");
	}

	public boolean isEnc() {
		return getBoolean("enc_flag");
	}

	public String getDefValue() {
		return getString("def_value");
	}
}
