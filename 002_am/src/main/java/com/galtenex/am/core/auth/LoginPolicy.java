/*
 * A Policy whose only addition is reporting its object class as LoginPolicy.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.EnumConstant;

public class LoginPolicy extends Policy implements ILoginPolicy {
    private static final long serialVersionUID = 1L;

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.LoginPolicy;
    }



}
