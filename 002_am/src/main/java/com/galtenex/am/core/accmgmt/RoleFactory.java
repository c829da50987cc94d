/*
 * Singleton factory that asks the server context's update service to create a Role object for the
 * given session and params, and casts the result to Role.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class RoleFactory {
	private static RoleFactory factory = new RoleFactory();

	private RoleFactory() {
	}

	public static RoleFactory getInstance() {
		return factory;
	}

	public Role createRole(ISession session, Map<String,String> params) {
		return (Role) J2seServerContext.getInstance().getUpdateService()
				.create(session, EnumConstant.ObjectClass.Role, params);
	}

}
