package com.galtenex.am.dto.ui;

/**
 * Definition of 'field-column' element from 'column' element definition.
 * 
 * 
 */
public class FieldColumnDef extends FieldDef {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'field-column' definition element tag.
     */
    public static final String EL_NAME = "field-column";

    /**
     * Default constructor for the DTO object.
     */
    public FieldColumnDef() {
        // No state of its own is set; it behaves as FieldDef apart from the element name.
        super();
    }

    /**
     * Returns name of the 'field-column' element tag.
     * 
     * @return name of the 'field-column' element tag
     */
    @Override
    public String getElementName() {
        // This overrides FieldDef's name, so joins and the parent's prefix lookups treat it as a
        // separate "field-column" type.
        return EL_NAME;
    }
}
