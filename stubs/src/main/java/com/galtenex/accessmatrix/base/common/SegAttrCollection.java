// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the attributes of a segment.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class SegAttrCollection extends ArrayList<SegAttr> {

	private static final long serialVersionUID = 1L;
}
