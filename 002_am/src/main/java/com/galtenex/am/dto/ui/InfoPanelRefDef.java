/*
 * Names another info panel through its ref parameter instead of defining one inline. Its XMLP name
 * is the same as its element name.
 */
package com.galtenex.am.dto.ui;

/**
 * Info panel ref definition
 */
public class InfoPanelRefDef extends AbstractDefinition
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "info-panel-ref";
	
	public String getRef() {
		return this.getParam("ref");
	}
	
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
	
}
