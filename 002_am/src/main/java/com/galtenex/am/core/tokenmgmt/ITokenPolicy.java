package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;

/**
 * Token policy interface.
 */
public interface ITokenPolicy extends IPolicy, IEditableBaseObject, IsSerializable {

}
