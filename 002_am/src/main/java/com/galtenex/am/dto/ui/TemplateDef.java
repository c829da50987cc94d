/*
 * Resolves the info panel a template uses. It takes an inline info-panel child first, then the
 * panel named by an info-panel-ref, then the Default panel of the given FieldDefinitions, and
 * passes the chosen panel through processInclude.
 */
package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.exception.SystemException;

/**
 * Template definition
 */
public class TemplateDef extends AbstractDefinition
{
	private static final long serialVersionUID = 1L;
	/** Element name */
	public static final String EL_NAME = "template";
	
	public String getName() {
		return this.getParam("name");
	}
	
	@Override
	public String getElementName()
	{
		return EL_NAME;
	}
	
	public InfoPanelDef getInfoPanel() {
		return (InfoPanelDef) this.getElementByElName(InfoPanelDef.EL_NAME);
	}

	public InfoPanelRefDef getInfoPanelRef() {
		return (InfoPanelRefDef) this.getElementByElName(InfoPanelRefDef.EL_NAME);
	}
	
	public InfoPanelDef getProcessedInfoPanel(FieldDefinitions fieldDefs)
	{
		InfoPanelDef panel = this.getInfoPanel();
		if (panel == null)
		{
			InfoPanelRefDef ref = this.getInfoPanelRef();
			if (ref != null) {
				panel =  fieldDefs.getInfoPanels().getInfoPanel(ref.getRef());
			}
			
			// Also covers a ref that names no existing panel, which falls back to Default rather
			// than failing.
			if (panel == null) {
				panel = fieldDefs.getInfoPanels().getDefaultInfoPanel();
			} 
		}
		
		if (panel != null)
		{
			return panel.processInclude(fieldDefs);
		}
		else
		{
			// Reached only when no inline panel, no ref target and no Default panel exist.
			throw new SystemException.JavaRuntimeException("Failed to get processed info panel, class definition is not complete (None of the info panel and info panel ref can be found)");
		}
	}
}
