package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.exception.SystemException;

/**
 * This class is the definition of a handler class which represents
 * how to show the objects of the class on interface
 */
public class HandlerDef extends AbstractDefinition {
    private static final long serialVersionUID = 1L;

    /**
     * XML element name
     */
    public static final String EL_NAME = "handler";

    /**
     * Empty constructor
     */
    public HandlerDef() {
    }

    /**
     * Get handler class name, corresponding to the {@code name} parameter
     */
    public String getName() {
        return getParam("name");
    }

    /**
     * Get label, corresponding to the {@code label} parameter
     */
    public String getLabel() {
        return getParam("label");
    }

    /**
     * Get the element name of this kind of definition, corresponding to the XML
     * element name
     *
     * @return Element name
     */
    @Override
    public String getElementName() {
        return EL_NAME;
    }

    /**
     * Get the inline information panel definition
     *
     * @return Information panel definition, or {@code null} if it is undefined
     */
    public InfoPanelDef getInfoPanel() {
        return (InfoPanelDef)getElementByElName("info-panel");
    }

    /**
     * Get the reference to a named information panel
     *
     * @return Information panel reference, or {@code null} if ref is not defined
     */
    public InfoPanelRefDef getInfoPanelRef() {
        return (InfoPanelRefDef)getElementByElName("info-panel-ref");
    }

    /**
     * Get processed information panel definition which is used to represent
     * class information to interface. The inline panel is used first, then the
     * referenced panel, then the default panel
     *
     * @param fieldDefinitions Definitions to look up panels and includes from
     * @return Information panel definition after processing includes
     * @exception SystemException.JavaRuntimeException No information panel can be found
     */
    public InfoPanelDef getProcessedInfoPanel(FieldDefinitions fieldDefinitions) {
        InfoPanelDef panel = getInfoPanel();

        // The panel is looked up in order: the inline panel first, then the referenced panel, then
        // the default panel.
        if (panel == null) {
            InfoPanelRefDef ref = getInfoPanelRef();

            if (ref != null) {
                // getInfoPanels() is not null-checked here, so a definition with no info-panels
                // section fails here when no inline panel is given.
                panel = fieldDefinitions.getInfoPanels().getInfoPanel(ref.getRef());
            }

            // A reference that names a panel which does not exist also falls back to the default
            // panel.
            if (panel == null) {
                panel = fieldDefinitions.getInfoPanels().getDefaultInfoPanel();
            }
        }

        if (panel != null) {
            // The includes are resolved against the same definitions the panels were looked up in.
            return panel.processInclude(fieldDefinitions);
        } else {
            throw new SystemException.JavaRuntimeException("Failed to get processed info panel, class definition is not complete (None of the info panel and info panel ref can be found)");
        }
    }
}
