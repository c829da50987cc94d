package com.galtenex.am.dto.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that describes the structure of multiple panels to be used to
 * creating, editing or viewing an object. It contains 4 lists (note these are
 * not real List but mapping structures): 
 * 1. InfoDefinition: information panels used to host basic information of an object; 
 * 2. AttributesTabDefinition: attributes panels used to host attributes of an object; 
 * 3. HandlerPanelDefinition: self-defined handler panels used to host the
 * input fields contributed by a particular handler; 
 * 4. TemplatePanelDefinition: template panels used to host
 * additional input fields defined by a particular template.
 */
public class PanelDefinition implements UIDefinition
{
	private static final long serialVersionUID = 1L;
	/** mapping of parameter name to parameter value */
	private Map<String, String> params = new HashMap<String, String>();
	/** infos */
	private Map<String, InfoDefinition> infos = new LinkedHashMap<String, InfoDefinition>();
	/** attributes tabs */
	private Map<String, AttributesTabDefinition> attributes = new LinkedHashMap<String, AttributesTabDefinition>();
	/** handlers */
	private Map<String, HandlerPanelDefinition> handlers = new HashMap<String, HandlerPanelDefinition>();
	/** templates */
	private Map<String, TemplatePanelDefinition> templates = new HashMap<String, TemplatePanelDefinition>();
	
	/** default group tab */
	private static final AttributesTabDefinition DEFAULT_TAB;
	static
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "Attributes");
		params.put("label", "Lbl_PredefinedAttrs");
		// Used only when no class, handler or template tab exists, so a form always has at least
		// one attributes tab.
		DEFAULT_TAB = new AttributesTabDefinition(params, new ArrayList());
	}

	/**
	 * Default constructor
	 */
	public PanelDefinition()
	{

	}

	/**
	 * Create a new panel definition with group definition as provided
	 * 
	 * @param params
	 *            the params to be used
	 * @param infos
	 *            the info definitions
	 * @param attributes
	 *            the attributes definitions
	 * @param handlers
	 *            the handler definitions
	 * @param templates
	 *            the template definitions
	 */
	public PanelDefinition(Map<String, String> params,
			List<InfoDefinition> infos,
			List<AttributesTabDefinition> attributes,
			Collection<HandlerPanelDefinition> handlers,
			Collection<TemplatePanelDefinition> templates)
	{
		/** mapping of parameter name to parameter value */
		this.params.putAll(params);
		/** infos */
		for (InfoDefinition i : infos)
		{
			// Entries are keyed by name, so a later entry with the same name replaces an earlier
			// one. LinkedHashMap keeps the first-insertion order for infos and attributes, while
			// handlers and templates use HashMap and have no order.
			this.infos.put(i.getName(), i);
		}
		/** attributes tabs */
		for (AttributesTabDefinition i : attributes)
		{
			this.attributes.put(i.getName(), i);
		}
		/** handlers */
		for (HandlerPanelDefinition i : handlers)
		{
			this.handlers.put(i.getName(), i);
		}
		/** templates */
		for (TemplatePanelDefinition i : templates)
		{
			this.templates.put(i.getName(), i);
		}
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
	 * get handler attributes tabs
	 * 
	 * @param handlerName
	 *            handler name
	 * @return attributes tabs by name
	 */
	private Map<String, AttributesTabDefinition> getHandlerAttributesTabDefinitions(
			String handlerName)
	{
		HandlerPanelDefinition handler = this.handlers.get(handlerName);
		return handler != null ? handler.getAttributesTabDefinitions()
				: new HashMap<String, AttributesTabDefinition>(0);
	}

	/**
	 * get templates attributes tabs
	 * 
	 * @param templates
	 *            templates name
	 * @return attributes tabs by name
	 */
	private Map<String, AttributesTabDefinition> getTemplateAttributesTabDefinitions(
			String[] templates)
	{
		Map<String, AttributesTabDefinition> result = new HashMap<String, AttributesTabDefinition>();
		if (templates != null)
		{
			for (String i : templates)
			{
				TemplatePanelDefinition template = this.templates.get(i);
				if (template != null)
				{
					Map<String, AttributesTabDefinition> attrTabs = template
							.getAttributesTabDefinitions();
					for (Map.Entry<String, AttributesTabDefinition> k : attrTabs
							.entrySet())
					{
						// When several templates define a tab with the same name, the tabs are
						// joined in the order the template IDs are given, so later templates are
						// applied on top of earlier ones. Unknown template IDs and a null array
						// are skipped.
						AttributesTabDefinition tab = result.get(k.getKey());
						if (tab != null)
						{
							tab = tab.join(k.getValue());
						} else
						{
							tab = k.getValue();
						}

						result.put(k.getKey(), tab);
					}
				}
			}
		}
		return result;
	}

	/**
	 * get handler info panel definitions
	 * 
	 * @param handlerName
	 *            handler name
	 * @return info panel definitions by name
	 */
	private Map<String, InfoDefinition> getHandlerInfoDefinitions(
			String handlerName)
	{
		HandlerPanelDefinition handler = this.handlers.get(handlerName);
		return handler != null ? handler.getInfoDefinitions()
				: new HashMap<String, InfoDefinition>(0);
	}

	/**
	 * Get a list of attributes tabs which are merged from list of attributes
	 * tabs of all handler given and the element id in the templateIds
	 * 
	 * @param handlerName
	 *            handler names
	 * @param templateIds
	 *            templates names
	 * @return a list of attributes tabs
	 */
	public List<AttributesTabDefinition> getAttributesTabDefinitions(
			String handlerName, String[] templateIds)
	{
		// The result is ordered as class tabs first (in declaration order, each joined with the
		// handler tab and then the template tab of the same name), then handler-only tabs, then
		// template-only tabs. attrTabNames keeps each name from appearing twice.
		Collection<AttributesTabDefinition> classAttrs = this.attributes
				.values();
		Map<String, AttributesTabDefinition> handlerAttrs = this
				.getHandlerAttributesTabDefinitions(handlerName);
		Map<String, AttributesTabDefinition> templateAttrs = this
				.getTemplateAttributesTabDefinitions(templateIds);
		List<AttributesTabDefinition> result = new ArrayList<AttributesTabDefinition>();
		Set<String> attrTabNames = new HashSet<String>();

		for (AttributesTabDefinition i : classAttrs)
		{
			attrTabNames.add(i.getName());
			// The argument may be null when the handler has no tab of this name; join is relied on
			// to accept that.
			AttributesTabDefinition tab = i
					.join(handlerAttrs.get(i.getName()));
			AttributesTabDefinition templateTab = templateAttrs.get(i.getName());
			if (templateTab != null)
			{
				tab = tab.join(templateTab);
			}
			result.add(tab);
		}
		for (Map.Entry<String, AttributesTabDefinition> i : handlerAttrs
				.entrySet())
		{
			if (!attrTabNames.contains(i.getKey()))
			{
				attrTabNames.add(i.getKey());
				AttributesTabDefinition tab = i
						.getValue();
				AttributesTabDefinition templateTab = templateAttrs.get(i.getKey());
				if (templateTab != null)
				{
					tab = tab.join(templateTab);
				}
				result.add(tab);
			}
		}
		for (Map.Entry<String, AttributesTabDefinition> i : templateAttrs
				.entrySet())
		{
			if (!attrTabNames.contains(i.getKey()))
			{
				attrTabNames.add(i.getKey());
				result.add(i.getValue());
			}
		}
		if (result.size() == 0)
		{
			result.add(DEFAULT_TAB);
		}
		return result;
	}

	/**
	 * Get the info definitions, which are the info definitions in this
	 * panel joined with the info definitions of the handler.
	 * 
	 * @param handlerName
	 *            the handler name to be used
	 * @return info definitions by name
	 */
	public Map<String, InfoDefinition> getInfoDefinitions(String handlerName)
	{
		Collection<InfoDefinition> defs = this.infos.values();
		Map<String, InfoDefinition> handlerInfos = getHandlerInfoDefinitions(handlerName);
		// Each class info is joined with the handler info of the same name, and handler-only infos
		// are added after that. The left and right slots are then always present: shared defaults
		// when nothing is defined at all, otherwise empty definitions fill any missing side.
		Map<String, InfoDefinition> result = new HashMap<String, InfoDefinition>();
		for (InfoDefinition i : defs)
		{
			result.put(i.getName(), i.join(handlerInfos.get(i.getName())));
		}
		for (Map.Entry<String, InfoDefinition> i : handlerInfos.entrySet())
		{
			if (!result.containsKey(i.getKey()))
				result.put(i.getKey(), i.getValue());
		}
		if (result.size() == 0)
		{
			result.put(InfoDefinition.NAME_LEFT, InfoDefinition.DEFAULT_INFO_LEFT);
			result.put(InfoDefinition.NAME_RIGHT, InfoDefinition.DEFAULT_INFO_RIGHT);
		}
		else
		{
			if (!result.containsKey(InfoDefinition.NAME_LEFT))
			{
				result.put(InfoDefinition.NAME_LEFT, new InfoDefinition(InfoDefinition.NAME_LEFT, new ArrayList<EntryDefinition>(0)));
			}
			if (!result.containsKey(InfoDefinition.NAME_RIGHT))
			{
				result.put(InfoDefinition.NAME_RIGHT, new InfoDefinition(InfoDefinition.NAME_RIGHT, new ArrayList<EntryDefinition>(0)));
			}
		}
		
		return result;
	}

	/**
	 * Get names of all handlers in this panel
	 * 
	 * @return a set of handler names
	 */
	public Set<String> getHandlerNames()
	{
		// This is a read-only view that still reflects later changes to the handlers map.
		return Collections.unmodifiableSet(handlers.keySet());
	}

	/**
	 * get handler panel definition.
	 * 
	 * @param handlerName
	 *            handler name
	 * @return handler panel definition
	 */
	public HandlerPanelDefinition getHandlerPanelDefinition(String handlerName)
	{
		return this.handlers.get(handlerName);
	}

	/**
	 * get attributes tabs of this panel.
	 * 
	 * @return list of attributes tabs
	 */
	public List<AttributesTabDefinition> getAttributesTabs()
	{
		return new ArrayList<AttributesTabDefinition>(this.attributes.values());
	}

	/**
	 * get info panel definitions
	 * 
	 * @return list of info panel definitions
	 */
	public List<InfoDefinition> getInfoDefinitions()
	{
		return new ArrayList<InfoDefinition>(this.infos.values());
	}

	/**
	 * Whether to show basic information
	 * 
	 * @return <code>true</code> if basic information will be displayed.
	 */
	public boolean showBasicInformation()
	{
		String value = this.params.get("show-info");
		if (value != null)
			value = value.trim();
		// A missing or blank value means true; anything other than "true" (ignoring case) means
		// false.
		return value == null || value.length() == 0 ? true : Boolean
				.parseBoolean(value);
	}

}
