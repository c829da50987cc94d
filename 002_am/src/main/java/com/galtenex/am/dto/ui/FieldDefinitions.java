package com.galtenex.am.dto.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * This class describes a complete definition of UI control representation for
 * interface, including field groups and field definitions
 */
public class FieldDefinitions extends AbstractDefinition {
    private static final long serialVersionUID = 1L;

    /**
     * XML root element name of all information
     */
    public static final String EL_NAME = "field-definitions";

    /**
     * This one shared factory builds the child elements for every join done through this class.
     */
    public static final FieldDefinitions.Factory factory = new FieldDefinitions.Factory();

    /**
     * Get the root element name of all definitions, corresponding to the XML root
     * element name
     *
     * @return Root element name
     */
    @Override
    public String getElementName() {
        return EL_NAME;
    }

    /**
     * Get panel section of all information panel definitions
     *
     * @return Panel section containing all information panel definitions
     */
    public InfoPanelsDef getInfoPanels() {
        // This returns null when the definition has no info-panels section; the getters below rely
        // on that.
        return (InfoPanelsDef)getElementByElName("info-panels");
    }

    /**
     * Get information panel definition of the given name
     *
     * @param name Name of the information panel
     * @return Definition for the panel. {@code null} is returned if there is no panel section
     */
    public InfoPanelDef getInfoPanel(String name) {
        InfoPanelsDef panels = getInfoPanels();

        if (panels != null) {
            return panels.getInfoPanel(name);
        } else {
            return null;
        }
    }

    /**
     * Get default information panel definition
     *
     * @return Default information panel definition. {@code null} is returned if there is no panel section
     */
    public InfoPanelDef getDefaultInfoPanel() {
        InfoPanelsDef panels = getInfoPanels();

        if (panels != null) {
            return panels.getDefaultInfoPanel();
        } else {
            return null;
        }
    }

    /**
     * Get section for classes
     *
     * @return Section of classes
     */
    public ClassesDef getClasses() {
        return (ClassesDef)getElementByElName("classes");
    }

    /**
     * Get definition for a class to have detail definition for a class and for
     * field group and fields
     *
     * @param name Name of the class to get definition
     * @return Definition for the class. {@code null} is returned if there is no classes section
     */
    public ClassDef getClass(String name) {
        ClassesDef classes = getClasses();

        if (classes != null) {
            return classes.getClass(name);
        } else {
            return null;
        }
    }

    /**
     * Get names of all classes that have been defined in this definition
     *
     * @return Names of all classes that have been defined in this definition
     */
    public Set<String> getClassNames() {
        ClassesDef classes = getClasses();

        if (classes != null) {
            return  classes.getClassNames();
        } else {
            // With no classes section an empty set is returned, never null, so callers can loop
            // over it safely.
            return new HashSet<>(0);
        }
    }

    //-------------------------------------------------------
    // Object manipulations
    //-------------------------------------------------------

    /**
     * Join a like type definition with the content of this definition, using the
     * factory of this class to create definition instances
     *
     * @param def Definition to join
     * @param joinAction Action to process following all relevant {@link AbstractDefinition}
     * @return Definition object representing the result of the two definitions getting joined
     */
    public <E extends AbstractDefinition> E join(E def, JoinAction joinAction) {
        // Joining always uses this class's factory, so the result can only contain the element
        // types the factory knows.
        return join(factory, def, joinAction);
    }

    @SuppressWarnings("javadoc")
    public static class Factory implements AbstractDefinition.Factory {
        /**
         * The constructor is package-private, so code outside this package uses the shared factory
         * instance.
         */
        Factory() {
        }
        @Override
        public AbstractDefinition createDefinitionInstance(String elementName) {
            AbstractDefinition result = null;

            if ("attributes-tab".equals(elementName)) {
                result = new AttributesTabDef();
            } else if ("button".equals(elementName)) {
                result = new ButtonDef();
            } else if ("buttons-bar".equals(elementName)) {
                result = new ButtonsBarDef();
            } else if ("class".equals(elementName)) {
                result = new ClassDef();
            } else if ("classes".equals(elementName)) {
                result = new ClassesDef();
            } else if ("column".equals(elementName)) {
                result = new ColumnDef();
            } else if ("field-column".equals(elementName)) {
                result = new FieldColumnDef();
            } else if (FieldDef.EL_NAME.equals(elementName)) {
                result = new FieldDef();
            } else if (FieldDefinitions.EL_NAME.equals(elementName)) {
                result = new FieldDefinitions();
            } else if (HandlerDef.EL_NAME.equals(elementName)) {
                result = new HandlerDef();
            } else if (IncludeDef.EL_NAME.equals(elementName)) {
                result = new IncludeDef();
            } else if ("info-panel".equals(elementName)) {
                result = new InfoPanelDef();
            } else if ("info-panel-ref".equals(elementName)) {
                result = new InfoPanelRefDef();
            } else if ("info-panels".equals(elementName)) {
                result = new InfoPanelsDef();
            } else if ("tab".equals(elementName)) {
                result = new TabDef();
            } else if ("tabs-bar".equals(elementName)) {
                result = new TabsBarDef();
            } else if ("template".equals(elementName)) {
                result = new TemplateDef();
            } else if ("text".equals(elementName)) {
                result = new TextDef();
            }

            return result;
        }
    }
}
