/*
 * Sets the privileged credential object class in its constructor and adds no fields of its own.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialPrivileged extends UCMCredentialTO {

    private static final long serialVersionUID = 1L;

    public UCMCredentialPrivileged() {
        this.setObjectClass(EnumConstant.ObjectClass.UCMCredentialPrivileged);
    }

}
