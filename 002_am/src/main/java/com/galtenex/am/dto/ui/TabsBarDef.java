/*
 * Gives access to a tabs-bar element's child tabs, and returns its element name as its XMLP name.
 */
package com.galtenex.am.dto.ui;

import java.util.List;

/**
 * Tabs bar definition
 */
public class TabsBarDef extends AbstractDefinition
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "tabs-bar";
	
	@Override
	public String getElementName()
	{
		return EL_NAME;
	}
	
	@Override
	public String getXmlpName()
	{
		return this.getElementName();
	}
	
	@SuppressWarnings("unchecked")
	public List<TabDef> getTabs()
	{
		// Returns plain tab and attributes-tab children together in one list. getAttributeTabs
		// below returns only the attributes-tab children.
		return (List) this.getElementsByElNames(new String[] {TabDef.EL_NAME, "attributes-tab"});
	}
	
	@SuppressWarnings("unchecked")
	public List<AttributesTabDef> getAttributeTabs()
	{
		return (List) this.getElementsByElName("attributes-tab");
	}
}
