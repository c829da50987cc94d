/*
 * Groups the policy, editable base object and serializable contracts for contextual authentication
 * policies, and adds no members of its own.
 */
package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IsSerializable;

public interface IContextualAuthnPolicy 
		extends IPolicy, IEditableBaseObject, IsSerializable
{    
}
