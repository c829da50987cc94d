package com.galtenex.am.core.impl;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

/**
 * Wrapper class around BaseObject for custom object. Ideally this class can be
 * used with any object class by providing the needed object definition.
 * 
 */
public class CustomObject extends BaseObject {
    private static final long serialVersionUID = 1L;

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        // Every instance reports CustomObject as its class, whatever definition it is used with.
        return EnumConstant.ObjectClass.CustomObject;
    }
}
