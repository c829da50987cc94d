/*
 * Wraps a single admin operation id. RoleTO uses this id as its map key, so changing it after
 * adding the right leaves the entry filed under the old key.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class RightTO implements ITransferObject
{

    private static final long serialVersionUID = 1L;
    @Property
    private String adminOperationId;

    public RightTO() {}
    public RightTO(String adminOperationId) {
        this.adminOperationId = adminOperationId;
    }
   
    public String getAdminOperationId()
    {
        return adminOperationId;
    }

    public void setAdminOperationId(String opId)
    {
        this.adminOperationId = opId;
    }

    

}
