// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the privileges of a principal or group.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PrivilegeCollection extends ArrayList<Privilege> {

	private static final long serialVersionUID = 1L;
}
