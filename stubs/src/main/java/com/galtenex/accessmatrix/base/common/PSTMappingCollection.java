// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the PST mappings of a segment.
package com.galtenex.accessmatrix.base.common;

import java.util.ArrayList;

public class PSTMappingCollection extends ArrayList<PSTMapping> {

	private static final long serialVersionUID = 1L;
}
