/*
 * Sets the functional account object class in its constructor and adds no fields of its own.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialFunctionalAcctTO extends UCMCredentialTO {

    private static final long serialVersionUID = 1L;

    public UCMCredentialFunctionalAcctTO() {
        this.setObjectClass(EnumConstant.ObjectClass.UCMCredentialFunctionalAcct);
    }

}
