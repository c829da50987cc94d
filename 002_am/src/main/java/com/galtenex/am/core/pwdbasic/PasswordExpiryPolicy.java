/*
 * Policy subclass whose only added behaviour is reporting the PasswordExpiryPolicy object class.
 */
package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.EnumConstant;

public class PasswordExpiryPolicy extends Policy implements IPasswordExpiryPolicy {

	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.PasswordExpiryPolicy;
	}

}
