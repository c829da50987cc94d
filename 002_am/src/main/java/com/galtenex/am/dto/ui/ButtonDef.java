package com.galtenex.am.dto.ui;

/**
 * Definition of button for application <code>ButtonsBarDef</code>.
 * 
 * 
 */
public class ButtonDef extends AbstractDefinition {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name for 'button' definition element tag.
     */
    public static final String EL_NAME = "button";

    /**
     * Name for mode 'view'.
     */
    public static final String MODE_VIEW = "view";

    /**
     * Name for mode 'edit'.
     */
    public static final String MODE_EDIT = "edit";

    /**
     * Name for mode 'create'.
     */
    public static final String MODE_CREATE = "create";

    /**
     * Name for name 'delete'.
     */
    public static final String NAME_DELETE = "delete";

    /**
     * Name for name 'edit'.
     */
    public static final String NAME_EDIT = "edit";

    /**
     * Name for name 'back'.
     */
    public static final String NAME_BACK = "back";

    /**
     * Name for name 'save'.
     */
    public static final String NAME_SAVE = "save";

    /**
     * Name for name 'cancel'.
     */
    public static final String NAME_CANCEL = "cancel";

    /**
     * Default constructor for the DTO object.
     */
    public ButtonDef() {
        super();
    }

    /**
     * Returns button name.
     * 
     * @return button name
     */
    public String getName() {
        return getParam("name");
    }

    /**
     * Returns button label.
     * 
     * @return button label
     */
    public String getLabel() {
        return getParam("label");
    }

    /**
     * Returns true if button should be displayed while in create mode.
     * 
     * @return true or false value
     */
    public boolean showInCreateMode() {
        // The delegation uses the fixed "create" constant, so it matches how the mode attribute is
        // written.
        return showInMode(MODE_CREATE);
    }

    /**
     * Returns true if button should be displayed while in edit mode.
     * 
     * @return true or false value
     */
    public boolean showInEditMode() {
        return showInMode(MODE_EDIT);
    }

    /**
     * Returns true if button should be displayed while in view mode.
     * 
     * @return true or false value
     */
    public boolean showInViewMode() {
        return showInMode(MODE_VIEW);
    }

    /**
     * Returns true if button should be displayed for given mode.
     * 
     * @param mode given mode to check
     * @return true or false value for given mode
     */
    public boolean showInMode(String mode) {
        // The mode attribute is split on "|" or ","; for example, "view|edit" matches both view
        // and edit, and a button with no mode attribute matches no mode.
        return getParamAsSet("mode").contains(mode);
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

}
