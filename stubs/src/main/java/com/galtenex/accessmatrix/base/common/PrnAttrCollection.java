// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the attributes of a principal.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PrnAttrCollection extends ArrayList<PrnAttr> {

	private static final long serialVersionUID = 1L;
}
