/*
 * Lifecycle of a migration module: init with server context, service factory and config, then
 * migrate with parameters, then close.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public interface IMigrationModule {

    void init(IServerContext serverContext, ServiceFactory serviceFactory, MigrationConfig config);

    void migrate(Map<String, String> parms);

    void close();

}
