package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * Ties a right to the privilege it was granted through and the UUID of that source.
 */
public class RightBean implements ITransferObject
{

    private static final long serialVersionUID = 1L;
    @Property
    public String sourceUUID; // uuid of the role or group or user
    @Property
    public PrivilegeTO privilege; //person or role or group
    @Property
    public RightTO right;
    
    public RightBean() {}
    /**
     * Stores the arguments as given; nothing here checks for null.
     */
    public RightBean(String srcUUID, PrivilegeTO priv, RightTO rt) {
        this.privilege = priv;
        this.sourceUUID = srcUUID;
        this.right = rt;
    }
    
}
