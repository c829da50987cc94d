/*
 * Sets the gateway account object class in its constructor and adds no fields of its own.
 */
package com.galtenex.am.dto.bean;

public class UCMCredentialGatewayAcctTO extends UCMCredentialTO {

    private static final long serialVersionUID = 1L;

    public UCMCredentialGatewayAcctTO() {
        this.setObjectClass(EnumConstant.ObjectClass.UCMCredentialGatewayAcct);
    }

}
