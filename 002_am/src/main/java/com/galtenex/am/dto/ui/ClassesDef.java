package com.galtenex.am.dto.ui;

import java.util.Set;

/**
 * Definition of object classes definition.
 * 
 * 
 */
public class ClassesDef extends AbstractDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'classes' definition element tag.
     */
    public static final String EL_NAME = "classes";

    /**
     * Default constructor for the DTO object.
     */
    public ClassesDef() {
        super();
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

    /*
     * (non-Javadoc)
     * 
     * @see com.galtenex.am.dto.ui.AbstractDefinition#getXmlpName()
     */
    @Override
    public String getXmlpName() {
        // The fixed key means the classes element is matched with its counterpart during a merge
        // regardless of any name attribute.
        return getElementName();
    }

    /**
     * Returns the class with given name.
     * 
     * @param name the name of the class
     * @return the class with given name
     */
    public ClassDef getClass(String name) {
        // The class is looked up by its "name" attribute; unnamed classes are only reachable
        // through their positional key.
        return getElementByName(ClassDef.EL_NAME, name);
    }

    /**
     * Returns available class names.
     * 
     * @return available class names
     */
    public Set<String> getClassNames() {
        // An unnamed class contributes null to the returned set.
        return getNamesByElName(ClassDef.EL_NAME);
    }
}
