package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

/**
 * A link from an ancestor object to one of its descendants, given by UUID, with the kind of
 * ancestry and the number of generations between the two.
 */
public interface IAncestry extends IsSerializable {

	/**
	 * The UUID of the ancestor; getDescendant gives the other end of the link.
	 */
	public String getAncestor();

	public String getDescendant();

	public EnumConstant.AncestryType getType();

	/**
	 * 1 for a direct parent, 2 for a grandparent, and so on.
	 */
	public int getGenerationGap();
}
