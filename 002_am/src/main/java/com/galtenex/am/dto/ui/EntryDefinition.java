package com.galtenex.am.dto.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for entry definitions.
 * 
 * 
 */
public abstract class EntryDefinition implements UIDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Parameters.
     */
    protected Map<String, String> params = new HashMap<String, String>();

    /**
     * Default constructor for the DTO object.
     */
    public EntryDefinition() {
        super();
    }

    /**
     * Constructor with parameters from given map.
     * 
     * @param map parameters
     */
    public EntryDefinition(Map<String, String> map) {
        super();
        // The parameters are copied, so later changes to the map passed in do not reach this
        // entry; a null map throws NullPointerException.
        params.putAll(map);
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
        // A copy is returned, so callers cannot change the parameter keys through it.
        return new HashSet<String>(params.keySet());
    }
}
