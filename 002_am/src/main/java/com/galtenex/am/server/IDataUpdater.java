/*
 * Declares a data updater: an int data version plus a boolean-returning update step.
 */
package com.galtenex.am.server;

import com.galtenex.am.infra.PersistenceManager;

/**
 * Interface IDataUpdater.
 *
 */
public interface IDataUpdater {

    int getDataVersion();

    boolean update(IServerContext serverContext, PersistenceManager persistenceManager);

}
