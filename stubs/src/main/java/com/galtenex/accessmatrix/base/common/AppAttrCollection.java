// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the attributes of an application object.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class AppAttrCollection extends ArrayList<AppAttr> {

	private static final long serialVersionUID = 1L;
}
