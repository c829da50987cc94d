/*
 * Identifies an object by its UUID string together with its object class.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

public interface IHasUUID {

    public static final String NULL_UUID = "__NULL__";

    public String getUUID();
    public EnumConstant.ObjectClass getObjectClass();

}
