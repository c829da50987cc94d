/*
 * Application subclass tagged with the UserApplication object class; edit() obtains an editable
 * copy through the J2SE server context's update service, using its server session.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

public class UserApplication extends Application {
	private static final long serialVersionUID = 1L;


	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.UserApplication;
	}

	
	public UserApplication edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		return (UserApplication) cx.getUpdateService().edit(cx.getServerSession(), this, null);
	}
}
