/*
 * Backs up the Derby database as a housekeeping step, at most once per 24 hours, into a
 * subdirectory named for the current day of the month. housekeep reads the policy and task from
 * the inherited task runtime and checks the enable flag and the last backup time. It then opens a
 * connection through getConnection and runs Derby's backup procedure. When that procedure call
 * does not throw, it records the new time through restampLastBackup. The last-backup time stored
 * on the task is the only state carried between runs.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.impl.ServerRepository;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DerbyBackup extends AbstractHousekeepingFunction {

	private static Logger log =IHousekeepingFunction.Helper.getLogger(DerbyBackup.class);
	private static final String BACKUP_STATEMENT = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";

	/**
	 * Backup the Derby database if enabled
	 */
	@Override
	public void housekeep() {
		IHousekeepingPolicy policy = this.task.getPolicy();
		log.info("***** Start Derby Backup *****");
		if (policy.isDerbyBackupEnabled()) {//Check if backup is enabled
			log.info("Backup for Derby is enabled");
			IHousekeepingTask taskObject = this.task.getTaskObject();
			// A task that has never been backed up has a null time, which becomes 0 so that the
			// check below runs the backup.
			long lastBackup = (taskObject.getLastBackup() == null ? 0 : taskObject.getLastBackup().getTime());
			long diff = System.currentTimeMillis() - lastBackup;
			//86400000 ms = 24 hours
			if (diff <= 86400000L && lastBackup != 0) {
				// Example: a backup 23 hours ago gives a diff of 82,800,000 ms, within the
				// 86,400,000 limit, so nothing runs.
				log.info("Last backup is: "+new Date(lastBackup)+", is less than 24 hour ago. Backup is not executed");
			}
			else{//Backup is executed once in 24 hours
				log.info("Last backup time is: "+(lastBackup==0?"never":new Date(lastBackup)));

				String backupDir = policy.getDerbyBackupDirectory();
				//Backup directory appending with current day of month
				int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				// With directory "/backups" on the 15th this gives "/backups/15" on Unix, so
				// folder names cycle over at most 31 values and the same name comes round again
				// the next month.
				backupDir += System.getProperty("file.separator")+dayOfMonth;
				log.info("Backup directory: "+backupDir);

				//Open a connection to Derby
				Connection connection = getConnection();
				CallableStatement statement = null;
				try {
					log.info("Backup source url: "+(connection==null?null:connection.getMetaData().getURL()));
					//Call the backup statement
					statement = connection.prepareCall(BACKUP_STATEMENT);
					// Derby's backup procedure takes the target directory as its single argument.
					statement.setString(1, backupDir);
					// restampLastBackup is reached only when the procedure call did not throw, so
					// a failed backup keeps the old time and the next run tries again.
					boolean result = statement.execute();
					log.info("Backup statement executed, result: "+result);
					//Stamp the time of backup in task
					restampLastBackup();

				} catch (Exception e) {
					// Errors are logged and not rethrown, so housekeep does not throw for a failed
					// backup; the statement and connection are still closed below.
					log.error(e.getMessage(), e);
				}
				finally{
					if (statement != null) {
						try {
							statement.close();
						} catch (SQLException e) {
							log.error(e.getMessage(), e);
						}
					}
					if (connection != null) {
						try {
							connection.close();
						} catch (SQLException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		else{
			log.info("Backup task for Derby is disabled");
		}
		log.info("***** Finish Derby Backup *****");
	}

	/**
	 * Returns the Derby connection object
	 * @return the Derby connection object
	 */
	Connection getConnection() {
		// A non-empty JNDI data source name in the system property takes precedence over the JDBC
		// URL.
		String url = System.getProperty("am.domain.store.url");
		String dataSource = System.getProperty("am.domain.store.datasource");
		Connection cn = null;
		Context ctx = null;
		try {
			if ((dataSource != null) && (dataSource.length() > 0))
			{
				ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(dataSource);
				cn = ds.getConnection();
			}
			else {
				cn = DriverManager.getConnection(url);
			}
		} catch (Exception e) {
			// On any failure the error is logged and null is returned.
			log.error(e);
		}
		finally {
			if (ctx != null)	{
				try {
					ctx.close();
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
		return cn;
	}


	/**
	 * Save the current time as last backup time of task
	 */
	private void restampLastBackup() {
		Date date = new Date();
		log.info("Restamp last backup time: "+date);
		// The task is reloaded by UUID and opened for editing through the update service before
		// the time is set and saved, instead of changing the runtime's own task object.
		IHousekeepingTask taskObject = ServerRepository.getInstance().findHousekeepingTaskByUUID(serverContext.getServerSession(),
				task.getTaskObject().getUUID());
		taskObject = (IHousekeepingTask) serverContext.getUpdateService().edit(serverContext.getServerSession(), taskObject, null);
		taskObject.setLastBackup(date);
		ServerRepository.getInstance().saveEditableHousekeepingTask(serverContext.getServerSession(), taskObject);
	}
}
