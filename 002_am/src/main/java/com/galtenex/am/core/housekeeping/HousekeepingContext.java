package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.scheduler.IExecutionContext2;
import com.galtenex.am.server.IServerContext;

/**
 * Immutable holder that hands one housekeeping run its task, its policy and its scheduler
 * execution context.
 */
public class HousekeepingContext implements IHousekeepingTaskRuntime {
	private final IExecutionContext2 context;
	private final IHousekeepingTask task;
	private final IHousekeepingPolicy policy;

	/**
	 * Constructor of HousekeepingContext
	 * @param context the execution context
	 * @param task the general housekeeping task
	 * @param policy the policy
	 */
	public HousekeepingContext(IExecutionContext2 context, IHousekeepingTask task, IHousekeepingPolicy policy) {
		this.context = context;
		this.task = task;
		this.policy = policy;
	}

	@Override
	public IHousekeepingPolicy getPolicy() {
		return this.policy;
	}

	@Override
	public IHousekeepingTask getTaskObject() {
		return this.task;
	}

	/**
	 * Determines whether the task should be run in simulation mode
	 * @return the simulation mode state
	 */
	@Override
	public boolean isSimulation() {
		// Simulation mode is a flag on the task, not on the policy, and falls back to the
		// attribute's default when unset.
		return this.task.getAttributeBooleanValueWithDefault("simulation");
	}

	/**
	 * Returns the server context
	 * @return the server context
	 */
	@Override
	public IServerContext getServerContext() {
		// The server context is fetched from the execution context on every call, not kept here.
		return this.context.getServerContext();
	}
}
