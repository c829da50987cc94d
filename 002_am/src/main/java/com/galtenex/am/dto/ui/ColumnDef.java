package com.galtenex.am.dto.ui;

import java.util.List;

/**
 * Definition of column.
 * 
 * 
 */
public class ColumnDef extends AbstractDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'column' definition element tag.
     */
    public static final String EL_NAME = "column";

    /**
     * Returns name of column.
     * 
     * @return name of column
     */
    public String getName() {
        return getParam("name");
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
     * Returns list of attribute entry.
     * 
     * @return list of attribute entry
     */
    public List<AttrEntryDef> getEntries() {
        // The prefix list includes "field-column", so those entries appear next to plain fields in
        // document order.
        return getElementsByElNames(new String[] { "field-column", "field", "text" });
    }

    /**
     * Returns the list of fields.
     * 
     * @return the list of fields
     */
    public List<FieldDef> getFields() {
        // "text" children are excluded here, which makes the FieldDef cast hold for the entries
        // that are returned.
        return getElementsByElNames(new String[] { "field-column", "field" });
    }
}
