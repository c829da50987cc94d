/*
 * Adds no state to BaseObjectTO; the second constructor hands an existing object to the parent
 * constructor.
 */
package com.galtenex.am.dto.bean;

public class UCMConfigurationTO extends BaseObjectTO {

    private static final long serialVersionUID = 1L;

    public UCMConfigurationTO() {
    }

    public UCMConfigurationTO(BaseObjectTO to) {
        super(to);

    }

}
