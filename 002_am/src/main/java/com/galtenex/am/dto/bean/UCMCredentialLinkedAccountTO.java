/*
 * Sets the linked account object class in its constructor and adds no fields of its own.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialLinkedAccountTO extends UCMCredentialTO {

    private static final long serialVersionUID = 1L;

    public UCMCredentialLinkedAccountTO() {
        this.setObjectClass(EnumConstant.ObjectClass.UCMCredentialLinkedAccount);
    }

}
