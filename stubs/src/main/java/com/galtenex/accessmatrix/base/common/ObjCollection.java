// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): objects found by a search.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class ObjCollection extends ArrayList<Obj> {

	private static final long serialVersionUID = 1L;
}
