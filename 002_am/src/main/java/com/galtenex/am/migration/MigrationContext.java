package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.am.server.IServerContext;

/**
 * What a migration module hands to its producers and workers: the AM5 server, the AM4 ServiceAPI
 * factory and the loaded configuration.
 */
public class MigrationContext {

	public final IServerContext serverContext;
	public final ServiceFactory sf;
	public final MigrationConfig conf;
	public final IMigrationModule module;

	public MigrationContext(IServerContext serverContext, ServiceFactory sf, MigrationConfig conf, IMigrationModule module) {
		this.serverContext = serverContext;
		this.sf = sf;
		this.conf = conf;
		this.module = module;
	}

	@Override
	public String toString() {
		// Only the module and the factory are printed; the server context and the configuration
		// are left out.
		return "MigrationContext[module=" + module + ", sf=" + sf + "]";
	}
}
