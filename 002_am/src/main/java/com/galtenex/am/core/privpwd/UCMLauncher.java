/*
 * Builds the launcher login map by handing this launcher, fully loaded through the query service,
 * to the module handler registered for its object class and id, then asking that handler to
 * generate the entries.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMLauncherLoginInfoTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

public class UCMLauncher extends BaseObject implements IUCMLauncher {
	private static final long serialVersionUID = 1L;
	
	private Logger logger = Logger.getLogger(UCMLauncher.class);

	private IServerContext context = J2seServerContext.getInstance();
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.UCMLauncher;
	}

	@Override
	public Map<String, UCMLauncherLoginInfoTO> getLoginInfo() {
		logger.debug("Generate LoginInfo");
		IUCMLauncherHandler handler = (IUCMLauncherHandler) context.getModuleHandler(EnumConstant.ObjectClass.UCMLauncher, getId());
		// The handler must be initialized before genLoginInfo is called, because genLoginInfo
		// reads attribute values from the object passed here.
		IBaseObject completeBo = context.getQueryService().getCompleteObject(context.getServerSession(), this, null, null);
		handler.initialize(context, completeBo);
		return handler.genLoginInfo();
	}

}
