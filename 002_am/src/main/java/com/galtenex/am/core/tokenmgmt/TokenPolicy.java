/*
 * Token policy object whose only addition to Policy is reporting the TokenPolicy object class.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.EnumConstant;

public class TokenPolicy extends Policy implements ITokenPolicy
{
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.TokenPolicy;
	}
}
