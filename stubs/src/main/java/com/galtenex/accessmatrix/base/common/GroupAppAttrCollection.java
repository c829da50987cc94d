// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a group's application attributes.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class GroupAppAttrCollection extends ArrayList<GroupAppAttr> {

	private static final long serialVersionUID = 1L;
}
