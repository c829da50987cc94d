/*
 * Holds the info-panel elements and finds one by its name param. getDefaultInfoPanel is the lookup
 * for Default, which TemplateDef and processInclude use as their fallback.
 */
package com.galtenex.am.dto.ui;

/**
 * A group of info-panel definitions
 */
public class InfoPanelsDef extends AbstractDefinition
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "info-panels";
	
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
	
	public InfoPanelDef getInfoPanel(String name) 
	{
		return (InfoPanelDef) this.getElementByName(InfoPanelDef.EL_NAME, name);
	}
	
	public InfoPanelDef getDefaultInfoPanel() {
		return this.getInfoPanel(InfoPanelDef.DEFAULT_NAME);
	}
}
