// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the attributes of a group.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class GroupAttrCollection extends ArrayList<GroupAttr> {

	private static final long serialVersionUID = 1L;
}
