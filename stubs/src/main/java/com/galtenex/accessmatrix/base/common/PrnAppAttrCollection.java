// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a principal's application attributes.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PrnAppAttrCollection extends ArrayList<PrnAppAttr> {

	private static final long serialVersionUID = 1L;
}
