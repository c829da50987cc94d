// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the password accounts of a principal.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PwdAcctCollection extends ArrayList<PwdAcct> {

	private static final long serialVersionUID = 1L;
}
