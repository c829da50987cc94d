package com.galtenex.am.dto.ui;

import java.util.List;

/**
 * Attributes tab definition.
 * 
 * 
 */
public class AttributesTabDef extends TabDef {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'attributes-tab' definition element tag.
     */
    public static final String EL_NAME = "attributes-tab";

    /**
     * Default constructor for the DTO object.
     */
    public AttributesTabDef() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtenex.am.dto.ui.TabDef#getName()
     */
    @Override
    public String getName() {
        return getParam("name");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtenex.am.dto.ui.TabDef#getLabel()
     */
    @Override
    public String getLabel() {
        return getParam("label");
    }

    /**
     * Returns the licence for the attributes tab.
     * 
     * @return licence for the attributes tab
     */
    public String getLicence() {
        return getParam("licence");
    }

    /**
     * Returns true if custom attributes of attribute help type can be managed.
     * 
     * @return true or false if custom attributes of attribute help type can be
     *         managed
     */
    public boolean showCustomAttributes() {
        // The entry is shown unless show-custom is set to something other than "true".
        return getParamAsBoolean("show-custom", true);
    }

    /**
     * Returns true if all defined attributes of attribute help type can be
     * managed.
     * 
     * @return true or false if all defined attributes of attribute help type
     *         can be managed
     */
    public boolean showAllDefinedAttributes() {
        return getParamAsBoolean("show-all-defined", true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtenex.am.dto.ui.AbstractDefinition#getElementName()
     */
    @Override
    public String getElementName() {
        // This name is also the key passed to Factory.createDefinitionInstance when joining, so it
        // must stay unique among the definition types.
        return EL_NAME;
    }

    /**
     * Returns list of attributes entry.
     * 
     * @return list of attributes entry
     */
    public List<AttrEntryDef> getEntries() {
        // The "field" and "text" children are returned in document order, mixed together, and cast
        // to AttrEntryDef without a check.
        return getElementsByElNames(new String[] { "field", "text" });
    }

    /**
     * Returns list of field definitions.
     * 
     * @return list of field definitions
     */
    public List<FieldDef> getFields() {
        // Only direct "field" children are returned; "field-column" entries are excluded by the
        // exact match on the element name.
        return getElementsByElName("field");
    }
}
