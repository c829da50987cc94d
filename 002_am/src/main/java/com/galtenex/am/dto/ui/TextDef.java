/*
 * Exposes a text entry's name, help, label and style params. It is an AttrEntryDef whose element
 * name is text.
 */
package com.galtenex.am.dto.ui;

/**
 * Text definition
 */
public class TextDef extends AttrEntryDef
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "text";
	
	public String getName() {
		return this.getParam("name");
	}
	
	public String getHelp() {
		return this.getParam("help");
	}
	
	public String getLabel() {
		return this.getParam("label");
	}
	
	public String getStyle() {
		return this.getParam("style");
	}
	
	@Override
	public String getElementName()
	{
		return EL_NAME;
	}
}
