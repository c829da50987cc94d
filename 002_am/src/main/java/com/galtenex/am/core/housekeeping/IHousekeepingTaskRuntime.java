/*
 * Read-only view of one housekeeping run: its policy, task definition, simulation flag and server
 * context.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.server.IServerContext;

public interface IHousekeepingTaskRuntime {
    IHousekeepingPolicy getPolicy();
    IHousekeepingTask getTaskObject();
    boolean isSimulation();
    IServerContext getServerContext();
}
