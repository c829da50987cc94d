/*
 * Provides a single eagerly created user-class Principal whose UUID, id and name all equal the
 * UUID of CurrentESSOUserTO's instance. Because the constructor is private, getInstance is the
 * only way to obtain it.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.dto.bean.CurrentESSOUserTO;
import com.galtenex.am.dto.bean.EnumConstant;

public class CurrentESSOUser extends Principal
{
	private static final long serialVersionUID = 1L;
	
	static private final CurrentESSOUser user = new CurrentESSOUser();
	
	private CurrentESSOUser()
	{
		setUUID(CurrentESSOUserTO.getInstance().getUUID());
		setId(CurrentESSOUserTO.getInstance().getUUID());
		setName(CurrentESSOUserTO.getInstance().getUUID());
	}
	
	public static CurrentESSOUser getInstance()
	{
		return user;
	}
	
	@Override
	public EnumConstant.ObjectClass getObjectClass()
	{
		return EnumConstant.ObjectClass.User;
	}

}//class
