// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): groups found by a search.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class GroupCollection extends ArrayList<Group> {

	private static final long serialVersionUID = 1L;
}
