/*
 * A BaseObjectTO subtype that adds no state; its copy constructor passes the source object
 * straight to BaseObjectTO.
 */
package com.galtenex.am.dto.bean;

/**
 * The {@link BaseObjectTO} representing Conditions.
 *
 */
public class ConditionTO extends BaseObjectTO {

    private static final long serialVersionUID = 1L;

    public ConditionTO() {}

    public ConditionTO(BaseObjectTO to) {
        super(to);
    }
}
