/*
 * Sets the root credential object class in its constructor and adds no fields.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialRoot extends UCMCredentialTO {

    private static final long serialVersionUID = 1L;

    public UCMCredentialRoot() {
        this.setObjectClass(EnumConstant.ObjectClass.UCMCredentialRoot);
    }

}
