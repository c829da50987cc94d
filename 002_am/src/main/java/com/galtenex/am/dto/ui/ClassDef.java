package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.exception.SystemException;

import java.util.Set;

/**
 * Definition of object class type.
 * 
 * 
 */
public class ClassDef extends AbstractDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'class' definition element tag.
     */
    public static final String EL_NAME = "class";

    /**
     * Returns name of class.
     * 
     * @return name of class
     */
    public String getName() {
        return getParam("name");
    }

    /**
     * Returns human readable name of class.
     * 
     * @return human readable name of class
     */
    public String getLabel() {
        return getParam("label");
    }

    /**
     * Returns true if '[No Template]' option should be shown for the class.
     * 
     * @return true or false if '[No Template]' option should be shown for the
     *         class
     */
    public boolean showNoTemplateOption() {
        return getParamAsBoolean("show-no-template", true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtenex.am.dto.ui.AbstractDefinition#getElementName()
     */
    @Override
    public String getElementName() {
        return EL_NAME;
    }

    /**
     * Returns object class attached info panel definition.
     * 
     * @return object class attached info panel definition
     */
    public InfoPanelDef getInfoPanel() {
        // When there are several info-panel children, only the first is returned.
        return getElementByElName("info-panel");
    }

    /**
     * Returns object class attached info panel reference definition.
     * 
     * @return object class attached info panel reference definition
     */
    public InfoPanelRefDef getInfoPanelRef() {
        return getElementByElName("info-panel-ref");
    }

    /**
     * Returns object class handler definition.
     * 
     * @param name the name of object class handler
     * @return object class handler definition
     */
    public HandlerDef getHandler(String name) {
        return getElementByName("handler", name);
    }

    /**
     * Returns object class available handler names.
     * 
     * @return object class available handler names
     */
    public Set<String> getHandlerNames() {
        return getNamesByElName("handler");
    }

    /**
     * Returns object class template definition.
     * 
     * @param name the name of object class template
     * @return object class template definition
     */
    public TemplateDef getTemplate(String name) {
        return getElementByName("template", name);
    }

    /**
     * Returns object class avaliable template names.
     * 
     * @return object class avaliable template names
     */
    public Set<String> getTemplateNames() {
        return getNamesByElName("template");
    }

    /**
     * Processed version of the object class attached info panel.
     * 
     * @param fieldDefinitions field definitions provider
     * @return processed info panel
     */
    public InfoPanelDef getProcessedInfoPanel(FieldDefinitions fieldDefinitions) {
        InfoPanelDef panel = getInfoPanel();
        // The fallback order is the inline panel, then the referenced panel, then the provider's
        // default panel; includes are resolved only on the panel that is chosen.
        if (panel == null) {
            InfoPanelRefDef ref = getInfoPanelRef();
            if (ref != null) {
                panel = fieldDefinitions.getInfoPanels().getInfoPanel(ref.getRef());
            }

            if (panel == null) {
                panel = fieldDefinitions.getInfoPanels().getDefaultInfoPanel();
            }
        }

        if (panel != null) {
            return panel.processInclude(fieldDefinitions);
        }

        // This is thrown only when even the default info panel is absent.
        throw new SystemException.JavaRuntimeException("Failed to get processed info panel,"
                + " class definition is not complete (None of the info panel and info panel ref can be found)");
    }

    /**
     * Returns processed version of the handler info panel.
     * 
     * @param fieldDefinitions field definitions provider
     * @param handlerName the name of handler
     * @return processed info panel
     */
    public InfoPanelDef getProcessedHandlerInfoPanel(FieldDefinitions fieldDefinitions, String handlerName) {
        HandlerDef handler = getHandler(handlerName);
        // An unknown handler name falls back to the class-level panel; it does not fail.
        return (handler != null) ? handler.getProcessedInfoPanel(fieldDefinitions) : getProcessedInfoPanel(fieldDefinitions);
    }

    /**
     * Returns processed version of the template info panel.
     * 
     * @param fieldDefinitions field definitions provider
     * @param templateName the name of template
     * @return processed info panel
     */
    public InfoPanelDef getProcessedTemplateInfoPanel(FieldDefinitions fieldDefinitions, String templateName) {
        TemplateDef template = getTemplate(templateName);
        // An unknown template name falls back to the class-level panel.
        return (template != null) ? template.getProcessedInfoPanel(fieldDefinitions) : getProcessedInfoPanel(fieldDefinitions);
    }
}
