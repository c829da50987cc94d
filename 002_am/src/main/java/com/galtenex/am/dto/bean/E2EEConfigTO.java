/*
 * Adds no state to BaseObjectTO; all three constructors pass straight through to the base class.
 */
package com.galtenex.am.dto.bean;

public class E2EEConfigTO extends BaseObjectTO {
    private static final long serialVersionUID = 1L;

    public E2EEConfigTO() {
        super();
    }

    public E2EEConfigTO(final BaseObjectTO baseTO) {
        super(baseTO);
    }

    public E2EEConfigTO(final E2EEConfigTO to) {
        super(to);
    }
}
