/*
 * Reads an info-panel element's params and child elements, and resolves its include chain.
 * processInclude looks up a base panel in the given FieldDefinitions, processes that panel the
 * same way, and joins this panel onto the result.
 */
package com.galtenex.am.dto.ui;

import java.util.List;

/**
 * Info-panel definition
 */
public class InfoPanelDef extends AbstractDefinition
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "info-panel";
	/** Default name */
	public static final String DEFAULT_NAME = "Default";
	
	public String getName() {
		return this.getParam("name");
	}
	
	public String getTitleLabel() {
		return this.getParam("title-label");
	}
	
	public String getNoteLabel() {
		return this.getParam("note-label");
	}
	
	
	@Override
	public String getElementName()
	{
		return EL_NAME;
	}
	
	public IncludeDef getInclude()
	{
		return (IncludeDef) this.getElementByElName("include");
	}
	
	@SuppressWarnings("unchecked")
	public List<ColumnDef> getColumns()
	{
		return (List) this.getElementsByElName("column");
	}
	
	public TabsBarDef getTabsBar()
	{
		return (TabsBarDef) this.getElementByElName(TabsBarDef.EL_NAME);
	}
	
	public ButtonsBarDef getButtonsBar()
	{
		return (ButtonsBarDef) this.getElementByElName("buttons-bar");
	}
	
	public InfoPanelDef processInclude(FieldDefinitions defs)
	{
		InfoPanelDef result = null;
		// A panel named Default, in any case, ends the chain. A panel with a null name still
		// enters this branch, because equalsIgnoreCase(null) is false.
		if (!DEFAULT_NAME.equalsIgnoreCase(this.getName()))
		{
			IncludeDef include = this.getInclude();
			String ref = include != null ? include.getName() : null;
			InfoPanelDef panel = defs.getInfoPanels().getInfoPanel(
					ref != null && ref.trim().length() > 0 ? ref : DEFAULT_NAME);
			if (panel != null)
			{
				result = panel.processInclude(defs).join(FieldDefinitions.factory, this, null);
			}
		}
		
		// Reached for the Default panel itself, or when the referenced panel is not found. Even
		// then, the result of join is returned rather than this.
		if (result == null)
		{
			result = this.join(FieldDefinitions.factory, null, null);
		}
		
		return result;
	}
}
