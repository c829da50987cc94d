package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IBaseObject;

/**
 * A restriction on administration of objects. Each kind of restriction
 * is evaluated by an {@link IAccessRestrictionHandler}.
 */
public interface IAccessRestriction extends IBaseObject
{
}
