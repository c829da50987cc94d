package com.galtenex.am.core.scheduler;

import com.galtenex.am.server.J2seServerContext;

import org.quartz.SchedulerException;
import org.quartz.spi.InstanceIdGenerator;

/**
 * Instance-id-generator for Quartz schedulers that uses the id of the current server
 * as the scheduler instance id.
 */
public class AMInstanceIdGenerator implements InstanceIdGenerator {

    /**
     * Quartz calls this when a scheduler's instanceId is "AUTO", so every scheduler in one process
     * shares the server id as its instance id.
     */
    @Override
    public String generateInstanceId() throws SchedulerException {
        // A clustered scheduler needs a distinct instance id per node, which holds only while
        // server ids differ across nodes.
        return J2seServerContext.getInstance().getCompleteServer().getId();
    }
}
