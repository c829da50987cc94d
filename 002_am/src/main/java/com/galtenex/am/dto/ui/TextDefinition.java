package com.galtenex.am.dto.ui;

import java.util.Map;

/**
 * A Text entry of a panel, which represents a piece of string-like
 * information. The help attribute defines a help text associated with the
 * entry.
 */
public class TextDefinition extends EntryDefinition
{
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public TextDefinition()
	{
		super();
	}
	
	/**
	 * Create a new text definition with parameters as provided
	 * 
	 * @param params
	 *            the parameters to be used
	 */
	public TextDefinition(Map<String, String> params)
	{
		super();
		// The params are copied, so later changes to the map passed in are not seen.
		this.params.putAll(params);
	}

	/**
	 * Get the help string of this text
	 * 
	 * @return the help string
	 */
	public String getHelp()
	{
		// Returns null when no help text was given.
		return this.params.get("help");
	}

	/**
	 * Get default label of this text
	 * 
	 * @return default label
	 */
	public String getLabel()
	{
		return params.get("label");
	}
	
	/**
	 * Get style of this panel text
	 * 
	 * @return style
	 */
	public String getStyle()
	{
		return params.get("style");
	}
}
