/*
 * Runs as a scheduled background job that wipes the on-disk search index and rebuilds it from the
 * credential repository, reporting a start event and a completion event around the rebuild. The
 * scheduler reads the first run time, period and target server from the shared UCMConfiguration,
 * and isPropertiesEquals lets a caller check whether a new configuration changes this task. When
 * the enabled flag is off, a run only logs and does nothing else.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IServer;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IScheduledTask;

import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * For Index Reconciliation Background Task Thread
 * @see IUCMBackgroundTask
 */
public class UCMIndexReconciliationTask implements IUCMBackgroundTask {

	private Logger log = Logger.getLogger(UCMIndexReconciliationTask.class);
	
	/**
	 * Read on every run and by each timing getter, so the settings in effect are always those of
	 * the configuration object given to the constructor.
	 */
	private final UCMConfiguration configuration;
	
	public UCMIndexReconciliationTask(UCMConfiguration _configuration) {
		this.configuration = _configuration;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMBackgroundTask#taskGetId()
	 */
	@Override
	public String taskGetId() {
		return this.getClass().getSimpleName();
	}

	/*
	 * (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMBackgroundTask#taskRun(com.galtenex.am.server.IScheduledTask.IExecutionContext)
	 */
	@Override
	public void taskRun(IScheduledTask.IExecutionContext context) {
		// The event is built before the enabled check but is reported only when the task is
		// enabled.
		UCMBackgroundTaskEvent backgroundTaskEvent = new UCMBackgroundTaskEvent(context, this, taskGetId(), new Date(), log);
		if(configuration.isIndexReconciliationTaskEnabled()) {
			try {
				log.info("Background task running = {id="+taskGetId()+"}");
				
				backgroundTaskEvent.reportStartEvent(EnumConstant.EventTypeTO.IndexReconciliationStarted, taskGetId()+" task has started.");
				
				//Delete the existing index directory before rebuilding it
				if(IUCMIndex.DIR_INDEX.exists() && IUCMIndex.DIR_INDEX.isDirectory()) {
					// Deletes the whole index tree recursively, including the per-class and
					// per-requester subdirectories that UCMIndexAvailableCredential.getDirectory
					// opens beneath it.
					FileUtils.deleteDirectory(IUCMIndex.DIR_INDEX);				
				}
				
				UCMRepositoryCredential repositoryCredential = new UCMRepositoryCredential(context.getServerContext());
				// A failed rebuild is logged and the completion event below reports it as FAILED.
				EventResult result = EventResult.SUCCESSFUL;
				try {
					repositoryCredential.createIndexAllAvailableCredentialTO(context.getServerContext().getServerSession());
				} catch(Throwable t) {
					log.error("Failed to create index, msg='"+t.getLocalizedMessage()+"'");
					result = EventResult.FAILED;
				}
				
				backgroundTaskEvent.reportCompleteEvent(EnumConstant.EventTypeTO.IndexReconciliationCompleted, result, prepareMessageComplete());

			} catch(Throwable t) {
				log.error(t.getClass().getSimpleName()+" was thrown during recon index in '"+IUCMIndex.DIR_INDEX+"', message='"+t.getLocalizedMessage()+"'", t);
			}
		} else {
			log.info(taskGetId()+" is disabled");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMBackgroundTask#getFirstTimeRun()
	 */
	@Override
	public long getFirstTimeRun() {
		return configuration.getIndexReconciliationTaskFirstTime().getTime();
	}

	/*
	 * (non-Javadoc)
	 * @see com.galtenex.am.core.privpwd.IUCMBackgroundTask#getPeriod()
	 */
	@Override
	public long getPeriod() {
		long period = configuration.getIndexReconciliationTaskPeriod();
		// Configured in hours and converted to milliseconds; for example 24 becomes 24 * 3,600,000
		// = 86,400,000.
		period *= 60 * 60 * 1000;
		return period;
	}
	
	@Override
	public String getRunOnServer() {
		IServer server = configuration.getBackgroundTaskServer();
		// A missing server is reported as an exception rather than as a null id.
		if(server == null) throw new NullPointerException("Please specify server instance");
		
		return server.getId();
	}

	@Override
	public boolean isPropertiesEquals(UCMConfiguration configuration) {
		// Compares only the enabled flag, the period and the first run time, so a change of
		// background server alone still counts as equal.
		if(configuration.isIndexReconciliationTaskEnabled() == this.configuration.isIndexReconciliationTaskEnabled() &&
				configuration.getIndexReconciliationTaskPeriod() == this.configuration.getIndexReconciliationTaskPeriod() &&
				configuration.getIndexReconciliationTaskFirstTime().getTime() == getFirstTimeRun()) {
			return true;
		}
		return false;
	}

	private String prepareMessageComplete() {
		StringBuilder builder = new StringBuilder();
		builder.append("completed.");
		return builder.toString();
	}

}
