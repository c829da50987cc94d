package com.galtenex.am.dto.ui;

/**
 * Definition of attribute entry (field or text).
 * 
 * 
 */
public abstract class AttrEntryDef extends AbstractDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

}
