/*
 * Provides a single eagerly created application-class resource whose UUID, id and name all equal
 * the UUID of CurrentESSOApplicationTO's instance. Because the constructor is private, getInstance
 * is the only way to obtain it.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.dto.bean.CurrentESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;

public class CurrentESSOApplication extends ESSOResource
{
	private static final long serialVersionUID = 1L;
	
	static private final CurrentESSOApplication app = new CurrentESSOApplication();
	
	private CurrentESSOApplication()
	{
		setUUID(CurrentESSOApplicationTO.getInstance().getUUID());
		setId(CurrentESSOApplicationTO.getInstance().getUUID());
		setName(CurrentESSOApplicationTO.getInstance().getUUID());
	}
	
	public static CurrentESSOApplication getInstance()
	{
		return app;
	}
	
	@Override
	public EnumConstant.ObjectClass getObjectClass()
	{
		return EnumConstant.ObjectClass.ESSOApplication;
	}

}//class
