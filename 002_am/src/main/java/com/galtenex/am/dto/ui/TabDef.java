/*
 * Exposes a tab element's name, type, label and lazy-load flag, all read from its params.
 */
package com.galtenex.am.dto.ui;

/**
 * Tab definition
 */
public class TabDef extends AbstractDefinition
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "tab";
	
	public String getName() {
		return this.getParam("name");
	}
	
	public String getType() {
		return this.getParam("type");
	}
	
	public String getLabel() {
		return this.getParam("label");
	}
	
	public boolean isLazyLoad() {
		// Lazy loading is on unless the lazy-load param says otherwise, because true is passed as
		// the default.
		return this.getParamAsBoolean("lazy-load", true);
	}
	
	@Override
	public String getElementName()
	{
		return EL_NAME;
	}
}
