package com.galtenex.am.dto.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is representation for a handler class which represents
 * how to show the objects of the class on interface
 */
public class HandlerPanelDefinition implements UIDefinition {
    private static final long serialVersionUID = 1L;

    private Map<String, String> params;
    private Map<String, InfoDefinition> infos;
    private Map<String, AttributesTabDefinition> attributes;


    /**
     * Empty constructor
     */
    public HandlerPanelDefinition() {
        params = new HashMap<>();
        infos = new LinkedHashMap<>();
        attributes = new LinkedHashMap<>();
    }

    /**
     * Constructor from map of parameters and child group definitions
     */
    public HandlerPanelDefinition(Map<String, String> map, List<InfoDefinition> infos,
            List<AttributesTabDefinition> attributesTabs)
    {
        // The maps are created first; the info and tab maps are LinkedHashMaps, so they keep the
        // order of the given lists.
        this();
        params.putAll(map);

        for (InfoDefinition i : infos) {
            // Entries are keyed by name, so a later entry with the same name replaces an earlier
            // one while keeping the earlier position.
            this.infos.put(i.getName(), i);
        }

        for (AttributesTabDefinition i : attributesTabs) {
            attributes.put(i.getName(), i);
        }
    }

    @Override
    public String getParam(String name) {
        return params.get(name);
    }

    @Override
    public Set<String> getParamNames() {
        // This returns a copy, so changes made by callers do not reach the parameters.
        return new HashSet<>(params.keySet());
    }

    /**
     * Get handler class name, corresponding to the {@code name} parameter
     */
    public String getName() {
        return params.get("name");
    }

    public Map<String, AttributesTabDefinition> getAttributesTabDefinitions() {
    	// This returns the live map, so any changes a caller makes reach this definition directly.
    	return attributes;
    }

    public Map<String, InfoDefinition> getInfoDefinitions() {
    	return infos;
    }

}
