package com.galtenex.am.dto.ui;

/**
 * This class is the definition of an include element
 */
public class IncludeDef extends AbstractDefinition {
    private static final long serialVersionUID = 1L;

    /**
     * XML element name
     */
    public static final String EL_NAME = "include";

    /**
     * Empty constructor
     */
    public IncludeDef() {
    }

    /**
     * Get the name of the included definition, corresponding to the {@code name} parameter
     */
    public String getName() {
        return getParam("name");
    }

    @Override
    public String getElementName() {
        return EL_NAME;
    }

    /**
     * Uses the element name
     */
    @Override
    public String getXmlpName() {
        // The XML name is always the element name "include".
        return getElementName();
    }
}
