/*
 * Purges UCM recorder data, but only when the licence enables the UCM module. Gateway sessions
 * that ended before the cutoff are listed first. Their ids are then deleted in chunks, each in its
 * own transaction: recorded commands, recorded apps, gateway sessions, temporary video rows and
 * any archived .mp4 files. After that, temporary data for successfully converted videos is cleaned
 * up. The video storage setting decides whether this happens in the database or in the archive's
 * chunk folder. housekeep sets the archiveFolder and repositoryGateway fields, which the later
 * steps read.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.UCMGwSessionTO;
import com.galtenex.am.core.privpwd.UCMRepositoryGateway;
import com.galtenex.am.core.privpwd.UCMRepositoryHelper;
import com.galtenex.am.dto.bean.UCMGwParams;
import com.galtenex.am.dto.bean.UCMRecordedAppTO;
import com.galtenex.am.dto.bean.UCMRecordedCommandTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.DbType;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class PurgeUCMRecorderData extends AbstractHousekeepingFunction {
	private static Logger log = IHousekeepingFunction.Helper.getLogger(PurgeUCMRecorderData.class);

	/**
	 * Ids are sorted, so the chunked sub-lists cover them in that order.
	 */
	public static final String QUERY_SHORT_SESSION_ID = "select distinct shortSessionId from UCMGwSessionTO where endTime < :endTime order by shortSessionId";
	/**
	 * The four delete queries share the named parameter shortSessionIds and are run in this class
	 * in the order command, app, gateway session, temporary video.
	 */
	public static final String QUERY_DELETE_RECORDED_APP = "delete from UCMRecordedAppTO where shortSessionId in (:shortSessionIds)";
	public static final String QUERY_DELETE_RECORDED_CMD = "delete from UCMRecordedCommandTO where shortSessionId in (:shortSessionIds)";
	public static final String QUERY_DELETE_GATEWAY_SESSION = "delete from UCMGwSessionTO where shortSessionId in (:shortSessionIds)";
	public static final String QUERY_DELETE_TEMPORARY_VIDEO = "delete from UCMTmpVideoTO where shortSessionId in (:shortSessionIds)";
	
	/**
	 * These select queries are run only when debug logging is enabled, to show the rows before
	 * they are deleted.
	 */
	public static final String QUERY_UCM_RECORDED_APP = "from UCMRecordedAppTO where shortSessionId in (:shortSessionIds)";
	public static final String QUERY_UCM_RECORDED_CMD = "from UCMRecordedCommandTO where shortSessionId in (:shortSessionIds)";
	
	/**
	 * Set from the policy in housekeep; purgeUCMRecorderData reads it to find archived videos.
	 */
	private String archiveFolder;
	/**
	 * Created in housekeep and used by checkIsVideoConversionSuccess, so the temporary-data
	 * cleanup relies on housekeep having run first.
	 */
	private UCMRepositoryGateway repositoryGateway;
	public void housekeep() {
		LicenceModule.Licence licence = LicenceModule.getLicence(serverContext, serverContext.getCompleteServer());
		// When the module is disabled, the method returns before any field is set or anything is
		// deleted.
		if(!licence.getUCMModule().isEnabled())
		{
			log.info("UCM not enabled - skip "+this.getClass().getSimpleName());
			return;
		}
		repositoryGateway = new UCMRepositoryGateway(serverContext);
		// call policy to obtain execution parameters for this function
		IHousekeepingPolicy policy = task.getPolicy();
		IDbConnectionProvider connProvider = DbConnectionProviderFactory.newConnectionProvider(null);
		try {
			long now = new Date().getTime();
			Date minDate = new Date(now - policy.getPurgeUCMRecorderDataMaxDays() * 86400000l);
			// Values of zero or below are clamped to 1, for example -5 becomes 1, so the purge
			// loop always advances.
			int recordPerTrans =policy.getRecordsPerTransaction()<=0?1:policy.getRecordsPerTransaction();
			archiveFolder = policy.getVideoArchivingFolder();
			log.info("Deleting UCM Recorder Data older than " + minDate+", max records per batch is "+recordPerTrans);
			purgeUCMRecorderData(connProvider, recordPerTrans, minDate);
			
			// Runs after the session purge, so the gateway sessions it checks are the ones that
			// remain.
			deleteTemporaryDataForFinishedVideo(policy);
		} finally {
			// A failure while closing is only logged, so it cannot replace an exception thrown
			// from the try block.
			try {
				connProvider.close();
			} catch (Throwable t) {
				log.info("Exception occurred when closing db connection provider", t);
			}
		}
	}
	
	private void deleteTemporaryDataForFinishedVideo(IHousekeepingPolicy policy) {
		String videoStorage = policy.getVideoStorage();
		// Any other value, including null, takes the database path, because equals is called on
		// the literal.
		if(!"ArchiveFolder".equals(videoStorage)){
			deleteFinishedTempDataInDB();
			return;
		}
		String archiveFolder = policy.getVideoArchivingFolder();
		if(archiveFolder==null)
			return;
		// Each subdirectory of the chunk folder is named after a short session id.
		File fChunkFolder = new File(archiveFolder, "chunk");
		if(!fChunkFolder.exists())
			return;
		File[] fShortSessionIds = fChunkFolder.listFiles(new FileFilter(){
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// listFiles returns null when the folder cannot be listed, and that case is treated the
		// same as no subdirectories.
		if(fShortSessionIds == null || fShortSessionIds.length<1)
			return;
		for(File fShortSessionId : fShortSessionIds){
			boolean isVideoConversionSuccess = checkIsVideoConversionSuccess(fShortSessionId.getName());
			File fVideo = new File(archiveFolder, fShortSessionId.getName()+".mp4");
			// A chunk folder is removed only when the database reports a successful conversion and
			// the final .mp4 exists in the archive root.
			if(isVideoConversionSuccess && fVideo.exists()){
				//delete temporary data
				try {
					log.info("Deleting unused temporary folder '" + fShortSessionId +"'");
					FileUtils.deleteDirectory(fShortSessionId);
				} catch (Exception e) {
					// The failure is logged and the loop moves on to the next folder.
					log.error("Failed to delete temp folder '" + fShortSessionId + "' message: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Deletes UCMTmpVideoTO rows whose gateway session has finished recording, is converting, has
	 * not failed and matches the video-length condition. The session comes from
	 * UCMRepositoryHelper rather than from getSessionWrapper and is committed here.
	 */
	private void deleteFinishedTempDataInDB(){
		//delete video content which is already converted successfully
		Session session = null;
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try{
			sw = UCMRepositoryHelper.getSessionWrapper(serverContext, false, null, null);
			session = sw.getSession();
			StringBuilder queryDelete = new StringBuilder("delete from UCMTmpVideoTO where shortSessionId in ");
			queryDelete.append("(select shortSessionId from UCMGwSessionTO where (hasFinishRecording = true) ");
			queryDelete.append("and (converting = true) and (hasFailed = false) ");
			DbType dbType = UCMRepositoryHelper.getDbType();
			// SQL Server uses bit_length for the video column; every other database type uses
			// length.
			if (dbType == DbType.SQLServer) {
				queryDelete.append(" and (bit_length(video) != null) ");
			} else {
				queryDelete.append(" and (length(video) != null) ");
			}
			queryDelete.append(")");
			Query query = session.createQuery(queryDelete.toString());
			log.debug("Execute deleteFinishedTempDataInDB, query={" + queryDelete + "}");
			int result = query.executeUpdate();
			log.debug(result + " row(s) updated.");
			sw.commit();
		}finally{
			if(sw!=null)
				sw.close();
		}
	}
	
	/**
	 * Returns true when the gateway finds at least one session that matches the id and the flags
	 * below.
	 */
	private boolean checkIsVideoConversionSuccess(String shortSessionId){
		UCMGwParams searchParams = new UCMGwParams();
		searchParams.setShortSessionId(shortSessionId);
		searchParams.setIsConverting(1);					//converting
		searchParams.setHasFinishRecording(1);				//already finish recording
		searchParams.setIsHasFailed(0);						//not failed
		searchParams.setIsVideoExisted(1);					//video is stored somewhere		
		List<UCMGwSessionTO> gwSession = repositoryGateway.findGwSessionsNoVideo(serverContext.getServerSession(), searchParams, 1);
		return gwSession!=null && !gwSession.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private void purgeUCMRecorderData(IDbConnectionProvider connProvider, int recordPerTrans, Date minDate) {
		int recordCount = 0;
		String firstShortSessionId = null;
		String lastShortSessionId = null;

		// First, query the number of gateway sessions to be purged
		HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper();
		List<String> listShortSessionId = null;
		List<UCMRecordedAppTO> listRecApp = null;
		List<UCMRecordedCommandTO> listRecCmd = null;
		try {
			Session session = wrapper.getSession();
			Query query = session.createQuery(QUERY_SHORT_SESSION_ID)
							.setParameter("endTime", minDate);
			listShortSessionId = query.list();
			if (listShortSessionId != null && !listShortSessionId.isEmpty()) {
				firstShortSessionId = listShortSessionId.get(0);
				lastShortSessionId = listShortSessionId.get(listShortSessionId.size() - 1);
				recordCount = listShortSessionId.size();
				if(log.isDebugEnabled()){
					// In debug mode the recorded apps and commands for every listed id are loaded
					// here, to be logged later inside the delete loop.
					query = session.createQuery(QUERY_UCM_RECORDED_APP).setParameterList("shortSessionIds", listShortSessionId);
					listRecApp = query.list();
					query = session.createQuery(QUERY_UCM_RECORDED_CMD).setParameterList("shortSessionIds", listShortSessionId);
					listRecCmd = query.list();
				}
			}
			log.info("am_ucmgwsession has " + recordCount + " records which older than " + minDate +
					" and will be purged." +
					" List of short session ids to purged: " + listShortSessionId);
		} catch (Exception e) {
			// A failure here stops the method before anything is deleted.
			throw new SystemException.JavaRuntimeException("Exception while performing housekeeping task", e);
		} finally {
			wrapper.close();
		}

		if (recordCount > 0) {
			long total_session_data = 0;
			long total_rec_app_data = 0;
			long total_rec_cmd_data = 0;
			try {
				// Next, delete data, recordPerTrans records per transaction
				for (int lower = 0; lower < recordCount; lower = lower + recordPerTrans) {
					wrapper = getSessionWrapper();
					try {
						Session session = wrapper.getSession();
						int upper = lower + recordPerTrans - 1 >= recordCount ? recordCount - 1 : lower + recordPerTrans - 1;
						// subList returns a view of listShortSessionId, so the list must not be
						// changed while the loop runs.
						List<String> subList = listShortSessionId.subList(lower, upper + 1);
						
						// Delete recorded command
						Query query = session.createQuery(QUERY_DELETE_RECORDED_CMD).setParameterList("shortSessionIds", subList);
						int rec_cmd = query.executeUpdate();
						if(log.isDebugEnabled()){
							log.debug("Deleted recorded command, the records bellow will be deleted:");
							for(UCMRecordedCommandTO recCmd : listRecCmd)
								log.debug(recCmd);
							log.debug("Size of records to delete: "+rec_cmd);
						}

						// Delete recorded application
						query = session.createQuery(QUERY_DELETE_RECORDED_APP).setParameterList("shortSessionIds", subList);
						int rec_app = query.executeUpdate();
						if(log.isDebugEnabled()){ 
							log.debug("Deleted recorded app, the records bellow will be deleted:");
							for(UCMRecordedAppTO recApp : listRecApp)
								log.debug(recApp);
							log.debug("Size of records to delete: "+rec_app);
						}
						
						// Delete gateway session		
						query = session.createQuery(QUERY_DELETE_GATEWAY_SESSION).setParameterList("shortSessionIds", subList);
						int gw_sess = query.executeUpdate();
						if(log.isDebugEnabled()){ 
							log.debug("Deleted gateway session, records with short session ids bellow will be deleted:");
							log.debug(subList);
							log.debug("Size of records to delete: "+gw_sess);
						}
						
						// Delete temporary video		
						query = session.createQuery(QUERY_DELETE_TEMPORARY_VIDEO).setParameterList("shortSessionIds", subList);
						int tmp_vid = query.executeUpdate();
						if(log.isDebugEnabled()){ 
							log.debug("Deleted temporary video, records with short session ids bellow will be deleted:");
							log.debug(subList);
							log.debug("Size of records to delete: "+tmp_vid);
						}
						// delete archived video files
						if (archiveFolder != null) {
							if(subList!=null && !subList.isEmpty()){
								for(String shortSessionId : subList){
									// The archive path is used as configured. A
									// file that is missing is skipped; a failed delete is not
									// logged.
									File archivedVideo = new File(archiveFolder, shortSessionId + ".mp4");
									if (!archivedVideo.exists() )
										continue;
									// Archived files are deleted before the commit, so they are
									// already gone if the commit then fails.
									boolean deleteSuccess = archivedVideo.delete();
									if(deleteSuccess)
										log.debug("Deleting video in archive folder '" + archivedVideo.getCanonicalPath() + "', isSuccess=" + deleteSuccess);
								}
							}
						}
						
						wrapper.commit();
						log.info("Commit transaction, deleted UCM Recorded Data which older than " + minDate + 
								", gateway session records=" + gw_sess + ", recorded app records=" + rec_app + ", recorded command records=" + rec_cmd);
						// Totals are added only after a successful commit, so they count committed
						// rows only.
						total_rec_app_data += rec_app;
						total_rec_cmd_data += rec_cmd;
						total_session_data += gw_sess;
					} finally {
						wrapper.close();
					}
				}

			} catch (Exception e) {
				// Batches committed before the failure stay deleted.
				throw new SystemException.JavaRuntimeException("Exception while performing housekeeping task", e);
			} finally {
				// This is logged in finally, so it also reports partial totals when a batch fails.
				log.info("In total, number of records deleted: gateway sessions=" + total_session_data + 
						", recorded apps=" + total_rec_app_data + ", recorded cmds=" + total_rec_cmd_data);
			}
		}
	}
}
