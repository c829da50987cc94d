package com.galtenex.am.dto.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attributes tab definition.
 * 
 * 
 */
public class AttributesTabDefinition implements UIDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Parameters.
     */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Entry definitions.
     */
    private List<EntryDefinition> definitions = new ArrayList<EntryDefinition>();

    /**
     * Default constructor for the DTO object.
     */
    public AttributesTabDefinition() {
    }

    /**
     * Constructor with tab parameters.
     * 
     * @param map tab parameters
     * @param definitions entry definitions
     */
    public AttributesTabDefinition(Map<String, String> map, List<EntryDefinition> definitions) {
        // The copies are shallow: later changes to the map or list passed in are not seen, but the
        // entries themselves are shared.
        params.putAll(map);
        this.definitions.addAll(definitions);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galtenex.am.dto.ui.UIDefinition#getParam(java.lang.String)
     */
    @Override
    public String getParam(String name) {
        return params.get(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtenex.am.dto.ui.UIDefinition#getParamNames()
     */
    @Override
    public Set<String> getParamNames() {
        return new HashSet<String>(params.keySet());
    }

    /**
     * Returns the name of the attributes tab.
     * 
     * @return name of the attributes tab
     */
    public String getName() {
        return params.get("name");
    }

    /**
     * Returns the label for the attributes tab.
     * 
     * @return label for the attributes tab
     */
    public String getLabel() {
        return params.get("label");
    }

    /**
     * Returns the licence for the attributes tab.
     * 
     * @return licence for the attributes tab
     */
    public String getLicence() {
        return params.get("licence");
    }

    /**
     * Returns true if definition can override every definition on the left.
     * 
     * @return true if definition can override every definition on the left
     */
    public boolean isOverride() {
        String value = params.get("override");
        if (value != null) {
            value = value.trim();
        }
        // Only "true", with case ignored and after trimming, turns override on; a missing or blank
        // value means false.
        return (value == null || value.length() == 0) ? false : Boolean.parseBoolean(value);
    }

    /**
     * Returns true if custom attributes of attribute help type can be managed.
     * 
     * @return true or false if custom attributes of attribute help type can be
     *         managed
     */
    public boolean showCustom() {
        String value = params.get("show-custom");
        if (value != null) {
            value = value.trim();
        }
        // This defaults to true when missing or blank, unlike override, which defaults to false.
        return (value == null || value.length() == 0) ? true : Boolean.parseBoolean(value);
    }

    /**
     * Returns true if all defined attributes of attribute help type can be
     * managed.
     * 
     * @return true or false if all defined attributes of attribute help type
     *         can be managed
     */
    public boolean showAllDefinedAttrs() {
        String value = params.get("show-all-defined");
        if (value != null) {
            value = value.trim();
        }
        return (value == null || value.length() == 0) ? true : Boolean.parseBoolean(value);
    }

    /**
     * Returns the entry definitions.
     * 
     * @return the entry definitions
     */
    public List<EntryDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Joins this attributes tab definition object with given one.
     * 
     * @param attrTab the given attributes tab definition to join with
     * @return joined attributes tab definition
     */
    public AttributesTabDefinition join(AttributesTabDefinition attrTab) {
        AttributesTabDefinition result = new AttributesTabDefinition();
        // An overriding tab drops this side's params and entries; otherwise this side is copied
        // first.
        if (attrTab == null || !attrTab.isOverride()) {
            result.params.putAll(params);
            result.definitions.addAll(definitions);
        }
        if (attrTab != null) {
            // The given tab's params are put in last, so they win for any shared key, while the
            // entry lists are concatenated.
            result.params.putAll(attrTab.params);
            result.definitions.addAll(attrTab.definitions);
        }

        return result;
    }
}
