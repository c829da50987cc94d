package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;

/**
 *  Interface that Password Expiry Policies must implement.  It is designated to provide the functionality to restrict
 *  or delay access based on the age of the password.
 */
public interface IPasswordExpiryPolicy extends IPolicy, IEditableBaseObject, IsSerializable {

}
