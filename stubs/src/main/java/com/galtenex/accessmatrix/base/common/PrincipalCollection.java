// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): principals found by a search.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PrincipalCollection extends ArrayList<Principal> {

	private static final long serialVersionUID = 1L;
}
