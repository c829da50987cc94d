/*
 * An editable, serializable role holding a list of rights; edit returns an IRole, and toRoleTO
 * converts the role to a RoleTO.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.bean.RoleTO;

import java.util.List;

public interface IRole extends IEditableBaseObject, IsSerializable
{
    public List<? extends IRight> getRights();
    
    IRole edit();

    public RoleTO toRoleTO();
}
