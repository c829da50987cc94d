package com.galtenex.am.dto.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of buttons bar.
 * 
 * 
 */
public class ButtonsBarDef extends AbstractDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'buttons-bar' definition element tag.
     */
    public static final String EL_NAME = "buttons-bar";

    /**
     * Default constructor for the DTO object.
     */
    public ButtonsBarDef() {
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
        // The fixed key makes a buttons bar pair up with its counterpart during a merge whether or
        // not it has a name, and at most one bar is kept per parent.
        return getElementName();
    }

    /**
     * Returns list of buttons.
     * 
     * @return list of buttons
     */
    public List<ButtonDef> getButtons() {
        return getElementsByElName(ButtonDef.EL_NAME);
    }

    /**
     * Returns list of buttons for given mode.
     * 
     * @param mode given mode to search buttons
     * @return list of buttons
     */
    public List<ButtonDef> getButtonsForMode(String mode) {
        List<ButtonDef> result = new ArrayList<ButtonDef>();
        for (ButtonDef button : getButtons()) {
            // This filters getButtons by showInMode, keeping document order.
            if (button.showInMode(mode)) {
                result.add(button);
            }
        }
        return result;
    }
}
