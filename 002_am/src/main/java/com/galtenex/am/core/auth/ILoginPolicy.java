package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;

/**
 * policy in login process, may have some attributes
 *
 */
public interface ILoginPolicy extends IPolicy, IEditableBaseObject, IsSerializable {

}
