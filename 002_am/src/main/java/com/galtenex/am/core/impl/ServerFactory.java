package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

public class ServerFactory {
	
	/**
	 * Holder for the singleton instance, initialized on first use
	 */
	private static final class ServerFactoryHolder {
		/**Initialize this only when referenced*/
		private static final ServerFactory INSTANCE = new ServerFactory();
	}
	
	// Private constructor prevents instantiation from other class
	private ServerFactory() {}
	
	public static ServerFactory getInstance() {
		return ServerFactoryHolder.INSTANCE;
	}
	
	/**
	 * Create a server from parameter map, then set its id and name
	 */
	public IEditableServer createServer(ISession session, String server_id, String name, Map params) throws UpdateException {
		// Only the session is checked; server_id and name may be null.
		Preconditions.ensureParametersNotNull(session);
		Server server = (Server)J2seServerContext.getInstance().getUpdateService().create(session, EnumConstant.ObjectClass.Server, params);
		// The id and name are set after creation, so any id or name in params is overwritten.
		server.setId(server_id);
		server.setName(name);
		return server;
	}
	
}
