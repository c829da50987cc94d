/*
 * Runs one IScheduledTask on each timer tick. It first waits up to ten minutes for the server to
 * start, then wraps the tick in an ExecutionContext that records the scheduled, actual and
 * completion times and a state string. When skipMissedSchedule is set, a tick more than 10 seconds
 * late is skipped. Throwables from the target are caught and logged, so the Timer thread is not
 * ended by a failing run.
 */
package com.galtenex.am.core.esso.task;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.server.IScheduledTask;
import com.galtenex.am.server.IServerContext;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

class Scheduler extends TimerTask { 
    static Logger logger = Logger.getLogger(Scheduler.class);
    IScheduledTask target;
	Date firstTime;
	/**
	 * In the code shown, period only decides how much each run logs.
	 */
	long period;
	boolean skipMissedSchedule;
	IServerContext serverContext;
	
	Scheduler(IServerContext serverContext, IScheduledTask target, Date firstTime, long period, boolean skipMissedSchedule) {
		this.serverContext = serverContext;
		this.target = target;
		this.firstTime = firstTime;
		this.period = period;
		this.skipMissedSchedule = skipMissedSchedule;
	}
	
	/**
	 * The per-run context handed to the target. Its state moves from initiating to executing, then
	 * to completed or failed to execute.
	 */
	class ExecutionContext implements IScheduledTask.IExecutionContext {

		private long scheduledTime;
		private long actualExecutionTime;
		private long completedTime;
		IScheduledTask task;
		String state = "initiating";
		
		ExecutionContext(IScheduledTask task, long scheduledTime) {
			this.task = task;
			this.scheduledTime = scheduledTime;
			// The actual time is taken when the context is built, which is after any wait for
			// server start, so a tick delayed by that wait can count as missed.
			this.actualExecutionTime = System.currentTimeMillis();
		}
		
		/**
		 * The comparison is strict. For a tick scheduled at t, an actual time of t+10000 ms is not
		 * missed, but t+10001 ms is.
		 */
		@Override
		public boolean isMissed() {
			// tolerate 10 seconds delay
			return getScheduledTime() < getActualExecutionTime() - 10000;
		}
		
		ExecutionContext executing() {
			state = "executing";
			return this;
		}
		
		ExecutionContext failed() {
			state = "failed to execute";
			return this;
		}
		
		ExecutionContext completed() {
			state = "completed";
			this.completedTime = System.currentTimeMillis();
			return this;
		}
		
		public String toString() {
			String s = "TimerTask-" + task.taskGetId() + " " + state + " task, scheduledTime=" + TypeUtil.dateToString(getScheduledTime())
							 + ", actualExecutionTime=" + TypeUtil.dateToString(getActualExecutionTime());
			// Elapsed time is appended only once completed() has set completedTime.
			if (state.equals("completed")) {
				s += ", elapsedTime=" + (getCompletedTime() - getActualExecutionTime()) + " ms";
			}
			return s;
		}

		/* (non-Javadoc)
		 * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#getScheduledTime()
		 */
		public long getScheduledTime() {
			return this.scheduledTime;
		}

		/* (non-Javadoc)
		 * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#getActualExecutionTime()
		 */
		public long getActualExecutionTime() {
			return actualExecutionTime;
		}
		
		public long getCompletedTime() {
			return completedTime;
		}

		/* (non-Javadoc)
		 * @see com.galtenex.am.server.IScheduledTask.IExecutionContext#getServerContext()
		 */
		public IServerContext getServerContext() {
			return serverContext;
		}
	}
	public void run() {
	    
	    // wait for server starts
	    if (!serverContext.isServerStarted()) {
	        // Checks at most 10 times, sleeping one minute before each recheck. An interrupt only
	        // cuts that sleep short, and the loop goes on.
	        for (int i = 0; i < 10; i++) {
	            if (!serverContext.isServerStarted()) {
    	            logger.info("Server not yet started, wait 1 minute");
    	            try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                    }    	            
    	            logger.info("Checking server status, isServerStarted=" + serverContext.isServerStarted());
	            } else {
	                break;
	            }
	        }    	 
	        // If the server is still not started, this tick is abandoned and the next scheduled
	        // tick tries again.
	        if (!serverContext.isServerStarted()) {
    	            logger.warn("Server still not yet started, task cancelled, will wait for next schedule");
    	            return;
	        } else {
	            logger.info("Server is started now, proceed to run task");
	        }
	    }
		// scheduledExecutionTime() is the time the Timer scheduled this tick, which isMissed
		// compares against.
		ExecutionContext ec = new ExecutionContext(target, this.scheduledExecutionTime());
		if (!ec.isMissed() || !this.skipMissedSchedule) {
			try {
				ec.executing();
				// Tasks with a period of one minute or more log both start and end. Shorter tasks
				// log the end only if the run took over 5 seconds.
				if (this.period >= 60000L) {
					logger.info(ec.toString());
				}
				target.taskRun(ec);
				
				ec.completed();
				if (this.period >= 60000L || ec.getCompletedTime() - ec.getActualExecutionTime() > 5000) {
					logger.info(ec.toString());
				}
			} catch (Throwable t) {
				// failed() marks the state and returns the context, whose toString becomes the log
				// message.
				logger.error(ec.failed(), t);
			}
		}
	}
}
