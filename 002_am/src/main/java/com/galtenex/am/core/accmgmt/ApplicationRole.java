/*
 * Base object that adds nothing except reporting its object class as ApplicationRole.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

public class ApplicationRole extends BaseObject
{
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass()
	{
		return EnumConstant.ObjectClass.ApplicationRole;
	}
}
