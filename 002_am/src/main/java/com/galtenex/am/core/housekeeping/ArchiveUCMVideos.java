/*
 * Moves UCM video recordings older than the policy's age limit into the policy's archiving folder.
 * housekeep returns early unless the licence enables the UCM module; it then purges old temp
 * files, fetches the UCM service and server session, and checks the folder. Only outside
 * simulation does it ask the UCM service to archive, then logs each returned name. The service,
 * session and temp path are kept on the instance across runs.
 */
package com.galtenex.am.core.housekeeping;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is responsible for moving UCM user photo / ID video recordings stored in UCM server to outside.
 *
 */
public class ArchiveUCMVideos extends AbstractHousekeepingFunction
{
    /** A static log4j logger for this class */
    private static final Logger log = IHousekeepingFunction.Helper.getLogger(ArchiveUCMVideos.class);

    /** UCM service interface */
    private IUCMService ucmService = null;
    
    /** Server side session */
    private ISession session = null;
    
    /** Temporary folder whose old files are cleaned up */
    private String tempPath = null;

    /**
     * Organize the archiving of user video recordings.
     */
    @Override
	public void housekeep()
    {
    	LicenceModule.Licence license = LicenceModule.getLicence(serverContext, serverContext.getCompleteServer());
		if (!license.getUCMModule().isEnabled())
		{
			log.info("UCM not enabled - skip " + getClass().getSimpleName());
			return;
		}
		
		// The temp path is resolved once and kept on the instance, and files in it older than five
		// days are purged on every run outside simulation.
		if (tempPath == null)
			tempPath = System.getProperty("java.io.tmpdir");
		if (tempPath != null && !task.isSimulation())
			deleteFilesOlderThanNdays(5, tempPath);
		
		// The lookup runs only while no service is held, so a failed lookup is tried again on the
		// next run, and the session is fetched again with it.
		if (ucmService == null)
		{
			IServerContext serverContext = J2seServerContext.getInstance();
			ucmService = serverContext.getUCMService();
			session = serverContext.getServerSession();
		}
		
		if (ucmService == null)
		{
			log.error("Failed to get UCM service");
			return;
		}
		
		if (session == null)
		{
			log.error("Failed to get server side session");
			return;
		}
		
		// The folder and age limit come from the task's policy on every run, so policy changes
		// take effect without a restart.
		IHousekeepingPolicy policy = task.getPolicy();
        String archivingFolder = policy.getVideoArchivingFolder();
        int daysToArchive = policy.getArchiveVideoOlderThan();
        
        log.info("Archiving UCM videos older than " + daysToArchive + " days, into " + archivingFolder);
        
        if (TypeUtil.stringEmpty(archivingFolder, true))
        {
        	log.error("Video archiving folder is not set. UCM video archiving is cancelled.");
        	return;
        }
        
        File folder = new File(archivingFolder);
        if (!folder.exists())
        {
        	log.error("\"" + archivingFolder + "\" is not found/accesible. UCM video archiving is cancelled.");
        	return;
        }
        if (!folder.canWrite())
        {
        	log.error("\"" + archivingFolder + "\" is not writable. UCM video archiving is cancelled.");
        	return;
        }
        
        // The simulation check comes after the folder checks, so a simulated run still reports a
        // missing or unwritable folder.
        if (task.isSimulation())
        {
        	log.info("Simulation mode - no UCM video is archived.");
        	return;
        }
        
        List<String> archivedList = ucmService.archiveVideo(session, archivingFolder, daysToArchive);
        // A null result is treated like an empty one: nothing was archived.
        if (archivedList == null || archivedList.isEmpty())
        {
        	log.info("There's no UCM video to archived.");
        	return;
        }
        
        for (String archived : archivedList)
        	log.debug("Video file (" + archived + ") is archived.");
        
        log.info("Total " + archivedList.size() + " UCM video(s) archived.");
    }

    /**
     * Deletes each direct entry of tmpFolder whose last-modified time is before the cutoff. For
     * daysBack 5 the cutoff is now minus 5*24*60*60*1000 = 432,000,000 ms.
     */
    private static void deleteFilesOlderThanNdays(int daysBack, String tmpFolder)
	{
		if (log.isDebugEnabled())
			log.debug("Clean up temporary files in " + tmpFolder + " which last modified date is older than " + daysBack + " days.");
		
		File directory = new File(tmpFolder);
		if (!directory.exists())
			return;
		
		File[] listFiles = directory.listFiles();
		long purgeTime = System.currentTimeMillis() - (daysBack * 24 * 60 * 60 * 1000);
		
		for (File listFile : listFiles)
		{
			if (listFile.lastModified() < purgeTime)
			{
				// A SecurityException is swallowed, so one entry that cannot be deleted does not
				// stop the loop or the archiving that follows.
				try {
					listFile.delete();
				}
				catch (SecurityException e) {
					// can't do anything here
				}
			}
		}
	}
}
