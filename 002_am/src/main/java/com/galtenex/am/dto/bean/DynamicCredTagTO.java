/*
 * Adds no fields to BaseObjectTO; both constructors only pass through to the base class.
 */
package com.galtenex.am.dto.bean;

public class DynamicCredTagTO extends BaseObjectTO {
    private static final long serialVersionUID = 1L;

    public DynamicCredTagTO() {}

    public DynamicCredTagTO(BaseObjectTO to) {
        super(to);
    }
}
