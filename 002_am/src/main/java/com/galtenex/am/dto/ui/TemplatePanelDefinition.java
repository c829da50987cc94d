package com.galtenex.am.dto.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that describes the structure of multiple panels to be used to hosting
 * attributes defined in a term template. It contains two lists:
 * InfoDefinition, which specifies template-level information fields shown on
 * the info panels; and AttributesTabDefinition, which specifies template-level
 * attributes shown on the attributes tabs.
 */
public class TemplatePanelDefinition implements UIDefinition
{
	private static final long serialVersionUID = 1L;
	/** mapping of parameter name to parameter value */
	private Map<String, String> params = new HashMap<String, String>();
	/** infos */
	private Map<String, InfoDefinition> infos = new LinkedHashMap<String, InfoDefinition>();
	/** attributes tabs */
	private Map<String, AttributesTabDefinition> attributes = new LinkedHashMap<String, AttributesTabDefinition>();

	/**
	 * Create a new template panel definition from parameters and lists of info
	 * panel definitions and attributes panel definition
	 * 
	 * @param params
	 *            the params to be used
	 * @param infos
	 *            the info definitions
	 * @param attributes
	 *            the attributes definitions
	 */
	public TemplatePanelDefinition(Map<String, String> params,
			List<InfoDefinition> infos,
			List<AttributesTabDefinition> attributes)
	{
		/** mapping of parameter name to parameter value */
		this.params.putAll(params);
		/** infos */
		for (InfoDefinition i : infos)
		{
			// Duplicate names overwrite earlier entries, and the first-insertion order is kept.
			this.infos.put(i.getName(), i);
		}
		/** attributes tabs */
		for (AttributesTabDefinition i : attributes)
		{
			this.attributes.put(i.getName(), i);
		}
	}

	public TemplatePanelDefinition()
	{

	}
	
	@Override
	public String getParam(String name)
	{
		return params.get(name);
	}
	
	@Override
	public Set<String> getParamNames()
	{
		return new HashSet<String>(params.keySet());
	}
	
	/**
	 * Get panel name
	 * 
	 * @return panel name
	 */
	public String getName()
	{
		return this.params.get("name");
	}

	/**
	 * get attributes tabs definitions
	 * 
	 * @return attributes tabs definitions
	 */
	public Map<String, AttributesTabDefinition> getAttributesTabDefinitions()
	{
		// The live internal map is returned, and PanelDefinition joins its values into merged
		// tabs, so changing it changes this template.
		return this.attributes;
	}

	/**
	 * get info panel definitions
	 * 
	 * @return info panel definitions
	 */
	public Map<String, InfoDefinition> getInfoDefinitions()
	{
		// The live internal map is returned, so changes made to it change this template.
		return this.infos;
	}
}
