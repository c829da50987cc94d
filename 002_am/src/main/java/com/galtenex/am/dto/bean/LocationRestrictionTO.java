package com.galtenex.am.dto.bean;

/**
 * LocationRestrictionTO represents a restriction record and the restricted locations 
 */
public class LocationRestrictionTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;


	/**
	 * Constructor of the LocationRestrictionTO
	 */
	public LocationRestrictionTO() {
		// Adds no fields of its own; all of its data is kept through BaseObjectTO.
		super();
	}

	/**
	 * Constructor of the LocationRestrictionTO based on a BaseObjectTO
	 * @param b BaseObjectTO
	 */
	public LocationRestrictionTO(BaseObjectTO b) {
		super(b);
	}
	

}
