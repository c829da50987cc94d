package com.galtenex.am.dto.bean;

/**
 * The {@link BaseObjectTO} representing a UCM credential tag.
 */
public class UCMCredentialTagTO extends BaseObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no fields of its own; all state lives in BaseObjectTO.
     */
    public UCMCredentialTagTO() {}

    /**
     * Copies the base object's state through the superclass copy constructor.
     */
    public UCMCredentialTagTO(BaseObjectTO to) {
        super(to);
    }
}
