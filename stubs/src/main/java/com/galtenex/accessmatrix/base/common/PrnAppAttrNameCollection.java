// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the per-user attribute names of an application.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PrnAppAttrNameCollection extends ArrayList<PrnAppAttrName> {

	private static final long serialVersionUID = 1L;
}
