/*
 * Persistent access-restriction object that reports its class as LocationRestriction and converts
 * to a LocationRestrictionTO built from the superclass's transfer object, which toTO also returns.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LocationRestrictionTO;
import com.galtenex.am.infra.BaseObject;

public class LocationRestriction extends BaseObject implements IAccessRestriction
{
    /** Serial Version ID */
    private static final long serialVersionUID = 1L;

    @Override
    public EnumConstant.ObjectClass getObjectClass()
    {
        return EnumConstant.ObjectClass.LocationRestriction;
    }

    @Override
    public BaseObjectTO toBaseObjectTO()
    {
        // The class has no fields of its own, so the superclass's transfer object is the only
        // input.
        LocationRestrictionTO to = new LocationRestrictionTO(super.toBaseObjectTO());

        return to;
    }

    @Override
    public ITransferObject toTO()
    {
        return this.toBaseObjectTO();
    }
}
