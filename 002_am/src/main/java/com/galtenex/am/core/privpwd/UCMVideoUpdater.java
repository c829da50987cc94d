package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEventService;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.scheduler.IExecutionContext2;
import com.galtenex.am.core.scheduler.JobDescription;
import com.galtenex.am.core.scheduler.ScheduledJob;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * This is a scheduled job.
 * It performs the following tasks:
 *  - Flag sessions as finished, where heartbeat has timed out
 *  - Treat all unfinished session as failed, if they havent finished 24 hours after session ends
 *  - Claim a session which is unclaimed and reached end of life, and convert it to MP4.
 */
@JobDescription(name = "UCMVideoUpdater",
    productName = "UCM",
    moduleName = "UCM")
public class UCMVideoUpdater extends ScheduledJob
{
  private static final Logger       log     = LogManager.getLogger(UCMVideoUpdater.class);
  private static UCMConfiguration configuration;
  private static IHousekeepingPolicy policy;
  private static IUCMService        ucmService;
  private static IEventService      eventService;
  private static ISession           session;
  private static String             ucmconverterFolder;
  private static String             archiveFolder;
  private static String             manualConversionFolder;

  private static final int          PARTIAL_VIDEO = 1;
  private static final int          FINAL_VIDEO   = 2;
  /**
   * Flag indicates whether the converter folder is ready or not.
   */
  static boolean                      isConverterFolderReady           = true;

  /**
   * Flag indicates whether video should be stored in archive folder.
   * Yes if saved in archive folder, otherwise don't.
   */
  static boolean                      isStoreVideoInArchiveFolder = false;

  /**
   * Flag indicates whether manual conversion folder is ready or not.
   * True if ready, otherwise false.
   */
  static boolean                      isManualConversionFolderReady = true;

  /**
   * List of running conversion.
   * At any given time, the list must contain maximum one partial video.
   */
  private static List<ConversionInfo> listOfRunningConversion = new LinkedList<ConversionInfo>();

  static
  {
    try
    {
      // Blocks class initialisation until the server reports that it has started, checking once
      // per second. If the thread is interrupted, waiting stops and initialisation carries on
      // anyway.
      while (J2seServerContext.getInstance().isServerStarted() == false)
      {
        Thread.sleep(1000);
      }
    }
    catch (InterruptedException e)
    {
    }
    IServerContext serverContext = J2seServerContext.getInstance();
    ucmService = serverContext.getUCMService();
    session = serverContext.getServerSession();
    eventService = serverContext.getEventService();
    // The raw configuration is fetched first because the module handler returned on the next line
    // is initialised with it.
    IConfiguration conf = ServerRepository.getInstance().findConfigurationById(serverContext.getServerSession(), "UCMConfiguration", true, null);
    configuration = (UCMConfiguration)serverContext.getModuleHandler(EnumConstant.ObjectClass.Configuration, "UCMConfiguration");
    configuration.initialize(serverContext, conf);
    policy = (IHousekeepingPolicy)serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingPolicy, "DefaultHousekeepingPolicy", null);
    try
    {
      archiveFolder = policy.getVideoArchivingFolder();
      isStoreVideoInArchiveFolder = policy.isStoreVideoInArchiveFolder();
      manualConversionFolder = configuration.getManualConversionFolder();
      // isValidFolder may create the folder as a side effect, so merely loading this class can
      // create the manual conversion folder.
      isManualConversionFolderReady = isValidFolder(manualConversionFolder);

      ucmconverterFolder = SystemProperties.getUCMConverterFolder();
      log.info("UCM Converter Folder: " + ucmconverterFolder);
      File converterFolder = new File(ucmconverterFolder);
      if (converterFolder.exists() == false)
      {
        log.error("\"" + ucmconverterFolder + "\" is not found.");
        // Once this flag is false, execute returns immediately on every run. It is set only during
        // class initialisation, so the job stays disabled until the class is loaded again.
        isConverterFolderReady = false;
      }
      if (isConverterFolderReady)
      {
        validateRequiredLibrary(converterFolder);
      }
    } catch (Throwable t) {
      log.error(t, t);
    }
    if (isConverterFolderReady)
    {
      log.info("MP4 converter is ready.");
    }
    else
    {
      log.error("MP4 converter is not ready.");
    }
    if (log.isDebugEnabled())
    {
      log.debug("Store video in archive folder = " + isStoreVideoInArchiveFolder);
    }
    if (isStoreVideoInArchiveFolder && validateVideoChunkFolder() == false)
    {
      log.warn("You configured to store video data in 'Archive Folder' but either the 'Archive Folder' or chunk subfolder is not accessible by this server. If you have multiple AM servers please ensure that the 'Archive Folder' is a SAN Directory. Current Location of 'Archive Folder' is '" + archiveFolder + "'.");
    }
    log.info("Manual conversion folder: " + manualConversionFolder);
    if (isManualConversionFolderReady)
    {
      log.info("Manual converter folder is ready.");
    }
    else
    {
      log.error("Manual conversion folder is invalid or not accessible.");
    }
  }

  /**
   * Validate the files in converterFolder.
   * @param converterFolder Converter folder.
   */
  private static void validateRequiredLibrary(File converterFolder)
  {
    // The converter is used only if every one of these names appears in the folder listing. Names
    // are compared exactly, letter case included.
    final String[] MANDATORY_FILE_LIST = {"avcodec-55.dll", "avdevice-55.dll", "avfilter-3.dll", "avformat-55.dll", "avutil-52.dll", "ffmpeg.exe", "postproc-52.dll", "swresample-0.dll", "swscale-2.dll", "ucm2mp4.exe"};
    // Validate all mandatory library
    String[] sFileList = converterFolder.list();
    // File.list returns null when the path is not a directory or cannot be read, not only when it
    // is empty.
    if (sFileList != null)
    {
      ArrayList<String> fileList = new ArrayList<String>(Arrays.asList(sFileList));
      for (String e : MANDATORY_FILE_LIST)
      {
        if (fileList.indexOf(e) == -1)
        {
          log.error("File " + e + " not found in " + ucmconverterFolder);
          isConverterFolderReady = false;
          // Stops at the first missing file, so only that one file is logged.
          break;
        }
      }
    }
    else
    {
      log.error(ucmconverterFolder + " is empty.");
      isConverterFolderReady = false;
    }
  }

  /**
   * Checking whether this path is exist and path can read/write
   * @param folderPath
   * @return boolean
   */
  private static boolean isValidFolder(String folderPath)
  {
    // Null, empty or blank paths count as invalid, and no folder is created for them.
    if (TypeUtil.stringEmpty(folderPath, true))
    {
      return false;
    }

    File folder = new File(folderPath);
    if (!folder.exists())
    {
      try
      {
        // Only the last path segment is created; if a parent folder is missing, mkdir fails and
        // the checks below return false.
        folder.mkdir();
      }
      catch (Throwable t) {}
    }
    if (folder.exists() && folder.canRead() && folder.canWrite() && folder.isDirectory())
    {
      return true;
    }
    return false;
  }

  private class ConversionInfo
  {

    ConversionInfo(int _type, String _shortSessionID, String _tmpFileName, int _firstSeq, int _finalSeq,
        Process _spawnedProcess)
    {
      type = _type;
      shortSessionID = _shortSessionID;
      tmpFileName = _tmpFileName;
      firstSeq = _firstSeq;
      finalSeq = _finalSeq;
      spawnTime = System.currentTimeMillis();
      spawnedProcess = _spawnedProcess;
    }

    int    type;
    String shortSessionID;
    String tmpFileName;
    int    firstSeq;
    int    finalSeq;
    long   spawnTime;
    Process spawnedProcess;

    @Override
    public String toString()
    {
      return "ConversionInfo" + Integer.toString(type) + "##" + shortSessionID + "##" + tmpFileName + "##" + Integer.toString(firstSeq) + "##" + Integer.toString(finalSeq);
    }
  }

  @Override
  public void execute(IExecutionContext2 context)
  {
    // The chunk folder is checked again on every run, so the archive folder being unavailable for
    // a while only pauses the job instead of disabling it.
    if (isConverterFolderReady == false ||
      (isStoreVideoInArchiveFolder && validateVideoChunkFolder() == false))
    {
      /**
       * Cancel if converter folder isn't ready or
       * video should be stored in archive folder but
       * could not read/write chunk folder.
       */
      return;
    }

    try
    {
      // It has to be the first ones in the list
      task_restoreFailedVideo();
      task_flagSessionAsFinished();
      task_flagSessionAsFailed();

      // There is an 'ongoing' conversion; handle it instead of starting a new one.
      if (listOfRunningConversion.size() > 0)
      {
        // First thing... check for un-ended PARTIAL conversion if it's been more than 10 minutes.
        stopConversionIfTimeoutReached();

        // Second thing ... check if any video is ready on disk.
        uploadReadyVideo();
        return;
      }

      /**
       * Find one unconverted gwSession.
       * Otherwise find a session with at least 40 unprocessed video chunks.
       *
       *  1. If conversion session is a workstation session, or session recording is disabled
       *     - flag it as converted and hashed, there is no video.
       *  2. If there is an unfinished video chunk & reach critical threshold. Run partial MP4 conversion on this.
       *  3. If there is a finish MP4 video, run the job.
       */

      // Maximum number of chunk I want, to consider that session as MOST URGENT in converting partial MP4.
      int CHUNK_THRESHOLD = 40;
      int tmpChunkThreshold = 0;
      String shortSessionID = null;

      // Claim sessions for conversion by this server
      int claimed = ucmService.claimGwSessionForConverting(session);
      if (claimed > 0 && log.isDebugEnabled())
      {
        log.debug(claimed + " session(s) have been claimed by this server for auto video conversion.");
      }

      // Find a session claimed for conversion
      List<UCMGwSessionTO> lstSession = ucmService.findGwSessionForConverting(session);
      // Only the first claimed session is handled per run; the rest wait for later runs.
      if (lstSession != null && !lstSession.isEmpty())
      {
        // Sessions from workstations or with recording disabled have no video recorded
        UCMGwSessionTO gwSession = lstSession.get(0);
        shortSessionID = gwSession.getShortSessionId();
        // Such a session has no video, so it is marked as converting and hashed straight away and
        // the run ends.
        if (isRecordingFromWorkstation(gwSession) || !isSessionRecordingEnabled(gwSession))
        {
          // clear session
          ucmService.updateIsConvertingGwSession(session, shortSessionID);
          ucmService.updateHashGwSession(session, shortSessionID);

          return;
        }
      }
      
      // Add sessions that has temporary video data NOT EMPTY
      if (shortSessionID == null)
      {
        List<String> shortSessioList = findGwTmpVideoToProceed(session, CHUNK_THRESHOLD);
        if (shortSessioList != null && !shortSessioList.isEmpty())
        {
          shortSessionID = shortSessioList.get(0);
          tmpChunkThreshold = CHUNK_THRESHOLD;
        }
      }

      List<UCMGwSessionTO> lstFailedSession = ucmService.findFailedGwSession(session);
      if (lstFailedSession != null && !lstFailedSession.isEmpty())
      {
        // Sessions from workstations or with recording disabled have no video recorded
        UCMGwSessionTO gwSession = lstFailedSession.get(0);

        // prepare session for manual conversion
        prepareManualConversion(gwSession);

        if (isRecordingFromWorkstation(gwSession) || !isSessionRecordingEnabled(gwSession))
        {
          // clear session
          ucmService.updateIsConvertingGwSession(session, gwSession.getShortSessionId());
          ucmService.updateHashGwSession(session, gwSession.getShortSessionId());

          return;
        }
      }

      // Third thing... combine video chunks to ONE partial MP4
      // Sort them based on sequence, stop if there are unfinished sequence.
      if (shortSessionID == null)
      {
        return;
      }

      // A true result means raw chunks were found and a partial conversion was started (or its
      // start failed), so concatenation waits for a later run.
      if (combineVideoChunksIntoPartialMP4(shortSessionID, tmpChunkThreshold))
      {
        return;
      }

      // Fourth thing ... concat all ready partial MP4, into final MP4
      // There are no running conversion at this point.
      concatPartialMP4IntoFinalMP4(shortSessionID, tmpChunkThreshold);
    }
    catch (Exception e)
    {
      log.error("Exception thrown during video conversion in UCMVideoUpdater.taskRun. msg=" + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Abort or clean up partial conversions that have been running longer than the timeout,
   * and final conversions that ended without a result file.
   */
  private void stopConversionIfTimeoutReached()
  {
    final long MAXIMUM_PARTIAL_CONVERSION_TIME = 600L; // 10 minutes
    // The loop walks backwards so that remove(i) does not shift the entries still waiting to be
    // checked.
    for (int i = listOfRunningConversion.size() - 1; i >= 0; i--)
    {
      ConversionInfo infoToPurge = listOfRunningConversion.get(i);
      // Elapsed time is counted in whole seconds, so a partial conversion is handled only once
      // more than 600 seconds have passed. Final conversions never time out here.
      if (infoToPurge.type == PARTIAL_VIDEO && ((System.currentTimeMillis() - infoToPurge.spawnTime) / 1000) > MAXIMUM_PARTIAL_CONVERSION_TIME)
      {
        // Kill the job
        if (isProcessRunning(infoToPurge.spawnedProcess))
        {
          infoToPurge.spawnedProcess.destroy();
          
          // Also throw alert.
          // This partial video data only need to be flagged as 'NOT Processed'
          String warnMsg = "A conversion process is aborted, due to " + (MAXIMUM_PARTIAL_CONVERSION_TIME / 60) + " minutes timeout."
            + " Partial video for session " + infoToPurge.shortSessionID
            + ", between seq " + infoToPurge.firstSeq + " and " + infoToPurge.finalSeq
            + " won't be included.";
          log.warn(warnMsg);
          prepareFailedGwSession(infoToPurge.shortSessionID, warnMsg);
        }
        else
        {
          log.warn("A conversion process is dangling, due to " + (MAXIMUM_PARTIAL_CONVERSION_TIME / 60) + " minutes timeout, it is stopped. The session is " + infoToPurge.shortSessionID);

          // Check result file; if doesn't exists, check the MP4 file itself.
          File fResult = new File(infoToPurge.tmpFileName + "_" + infoToPurge.firstSeq + "_" + infoToPurge.finalSeq + ".result");
          // Entries with a result file are kept in the list on purpose: uploadReadyVideo picks
          // them up and removes them later.
          if (fResult.exists())
          {
            /**
             * Video had been successfully converted, but not identified yet.
             * Let the code 'uploadReadyVideo' take care of it.
             */
            continue;
          }
          else
          {
            log.warn("Result file for session " + infoToPurge.shortSessionID
                + ", between seq " + infoToPurge.firstSeq + " and " + infoToPurge.finalSeq
                + " does not exist.");

            File fMP4 = new File(infoToPurge.tmpFileName + "_" + infoToPurge.firstSeq + "_" + infoToPurge.finalSeq + ".mp4");
            if (fMP4.exists()
              && isMP4Valid(fMP4))
            {
              log.warn("MP4 file for session " + infoToPurge.shortSessionID
                  + ", between seq " + infoToPurge.firstSeq + " and " + infoToPurge.finalSeq
                  + " valids.");

              // Save as temporary video, instead of partial video
              saveTemporaryVideo(fMP4, infoToPurge);
            }
            else
            {
              String warnMp4Invalid = "MP4 file for session " + infoToPurge.shortSessionID
                  + ", between seq " + infoToPurge.firstSeq + " and " + infoToPurge.finalSeq
                  + " doesn't exists or invalids.";
              log.warn(warnMp4Invalid);
              prepareFailedGwSession(infoToPurge.shortSessionID, warnMp4Invalid);
            }
          }
        }
        // A timed-out entry is dropped whether it was killed or salvaged, which frees the running
        // list so new conversions can start.
        deleteTmpFiles(infoToPurge.tmpFileName);
        listOfRunningConversion.remove(i);
      }
      else if (infoToPurge.type == FINAL_VIDEO && !isProcessRunning(infoToPurge.spawnedProcess)
        && !new File(infoToPurge.tmpFileName + ".result").exists())
      {
        String warnMsg = "The final conversion process for session " + infoToPurge.shortSessionID
          + " ended without a result file.";
        log.warn(warnMsg);
        prepareFailedGwSession(infoToPurge.shortSessionID, warnMsg);
        deleteTmpFiles(infoToPurge.tmpFileName);
        listOfRunningConversion.remove(i);
      }
    }
  }

  /**
   * This method flag unfinished session.
   *
   * @param shortSessionID short session ID
   * @param message  Message of failure, if exist any
   */
  private void prepareFailedGwSession(String shortSessionID, String message)
  {
    // Order matters here: the session is flagged first, then its chunks are reset to not processed
    // and its partial MP4s are deleted, so the whole session can be redone from the raw chunks.
    ucmService.updateHasFailedGwSession(session, shortSessionID, true);
    updateTmpVideosNotProcessed(session, shortSessionID);
    deletePartialMP4Video(session, shortSessionID);
    cleanResultFilesInArchiveFolder(shortSessionID);
    // The event uses the job's server session user as the actor.
    reportEvent(session, session.getUser(), EnumConstant.EventTypeTO.VideoConversion, message, EventResult.FAILED);
  }

  /**
   * Update the status of the temporary videos of this session to
   * 'not processed'.
   *
   * @param session           Session
   * @param shortSessionID    Short session id
   */
  private void updateTmpVideosNotProcessed(ISession session, String shortSessionID)
  {
    if (isStoreVideoInArchiveFolder)
    {
      try
      {
        ucmService.updateTmpVideosNotProcessedInArchiveFolder(session, shortSessionID, getVideoChunkFolder());
      }
      catch (Exception e)
      {
        log.error("Failed to update temporary video in archive folder as not processed. ArchiveFolder="
            + archiveFolder + ", shortSessionId=" + shortSessionID, e);
      }
    }
    else
    {
      ucmService.updateTmpVideosNotProcessed(session, shortSessionID);
    }
  }

  /**
   * Delete a partial MP4 video
   *
   * @param session           Session
   * @param shortSessionID    Short session id
   */
  private void deletePartialMP4Video(ISession session, String shortSessionID)
  {
    if (isStoreVideoInArchiveFolder)
    {
      try
      {
        ucmService.deleteTmpPartialMP4ByIdInArchiveFolder(session, shortSessionID, getVideoChunkFolder());
      }
      catch (Exception e)
      {
        log.error("Failed to delete partial MP4 video in archive folder. ArchiveFolder="
            + archiveFolder + ", shortSessionId=" + shortSessionID, e);
      }
    }
    else
    {
      ucmService.deleteTmpPartialMP4ById(session, shortSessionID);
    }
  }

  /**
   * Delete generated result files in chunk folder inside archive folder.
   *
   * @param shortSessionID short session id
   */
  private void cleanResultFilesInArchiveFolder(String shortSessionID)
  {
    if (isStoreVideoInArchiveFolder)
    {
      File chunkFolder = getVideoChunkFolder();
      ucmService.cleanResultFileInArchiveFolder(session, shortSessionID, chunkFolder);
    }
  }

  /**
   * Search one partial or final video which has been converted and stored on disk,
   * and upload to database or archive folder and then remove from listOfRunningConversion.
   *
   * @return boolean
   */
  private boolean uploadReadyVideo()
  {
    int lastIndex = -1;
    // Entries are checked in list order, and only the first one with a result file is handled in a
    // run.
    for (int i = 0; i < listOfRunningConversion.size(); i++)
    {
      ConversionInfo combinedInfo = listOfRunningConversion.get(i);
      String tmpFileName = combinedInfo.tmpFileName;
      String sFirstSeq = "";
      String sFinalSeq = "";
      if (combinedInfo.type == PARTIAL_VIDEO)
      {
        sFirstSeq = Integer.toString(combinedInfo.firstSeq);
        sFinalSeq = Integer.toString(combinedInfo.finalSeq);
        tmpFileName = tmpFileName + "_" + sFirstSeq + "_" + sFinalSeq;
      }
      File fResult = new File(tmpFileName + ".result");
      // The converter writes a .result file next to its output; no result file means the
      // conversion is still going or has died, so that entry is skipped for now.
      if (fResult.exists() == false) continue;
      if (log.isDebugEnabled())
      {
        if (combinedInfo.type == PARTIAL_VIDEO)
        {
          log.debug("Partial MP4 for session " + combinedInfo.shortSessionID + " between sequence " + sFirstSeq + " and "
              + sFinalSeq + " had been ready. Will upload to "
              + (isStoreVideoInArchiveFolder ? "Archive Folder" : "Database") + ".");
        }
        else
        {
          log.debug("Final MP4 for session " + combinedInfo.shortSessionID + " had been ready. Will upload to "
              + (isStoreVideoInArchiveFolder ? "Archive Folder" : "Database") + ".");
        }
      }
      try
      {
        File fMP4 = new File(tmpFileName + ".mp4");
        if (combinedInfo.type == PARTIAL_VIDEO)
        {
          // Save as temporary video
          saveTemporaryVideo(fMP4, combinedInfo);
        }
        else
        {
          // Save as video
          updateVideoGwSession(session, combinedInfo.shortSessionID, fMP4);

          if (log.isDebugEnabled())
          {
            log.debug("Finish uploading MP4 video for session " + maskHalfString(combinedInfo.shortSessionID));
          }

          // Clean up
          ucmService.updateHashGwSession(session, combinedInfo.shortSessionID);
          deleteGwTmpVideoById(session, combinedInfo.shortSessionID);
        }
        lastIndex = i;
        deleteTmpFiles(combinedInfo.tmpFileName);
      }
      catch (Throwable t)
      {
        log.error(t.toString() + " is thrown in storing " + maskHalfString(combinedInfo.shortSessionID) + " mp4 into "
            + (isStoreVideoInArchiveFolder ? "Archive Folder" : "Database") + ".");
        log.error(t, t);
      }
      // only upload ONE file at a time; because they will be sequenced anyway.
      break;
    }
    // After an exception lastIndex stays -1, so the entry stays in the list and the upload is
    // tried again on the next run.
    if (lastIndex > -1)
    {
      listOfRunningConversion.remove(lastIndex);
      return true;
    }
    return false;
  }

  /**
   * Prepare this session for manual conversion or not
   *
   * @param failedGwSession Failed gateway session to be prepared for manual conversion
   */
  private void prepareManualConversion(UCMGwSessionTO failedGwSession)
  {
    try
    {
      if (!failedGwSession.getHasFailed())
      {
        // return if session has a valid video.
        return;
      }

      String failedSessionId = failedGwSession.getShortSessionId();
      if (isStoreVideoInArchiveFolder)
      {
        File chunkFolder = getVideoChunkFolder();
        ucmService.prepareVideoManualConversionInArchiveFolder(session, failedSessionId, chunkFolder);
      }
      else
      {
        ucmService.prepareVideoManualConversion(session, failedSessionId);
      }
    }
    catch (Throwable t)
    {
      // Failures are logged only when debug is enabled, and then at warn level; otherwise they are
      // silently ignored.
      if (log.isDebugEnabled())
      {
        log.warn("Prepare manual video conversion for gateway session with id '" + failedGwSession.getShortSessionId() + "' is failed. Problem =" + t.getLocalizedMessage());
      }
    }
  }

  /**
   * Combine raw video chunks into one raw file, start converting it into
   * a partial MP4 named tmpFile_firstSeq_finalSeq.mp4,
   * then mark the chunks as 'processed'
   *
   * @param shortSessionID  Short session id
   * @param tmpChunkThreshold Temporary chunk threshold.
   * @return true if raw chunks were found for this session, otherwise false.
   */
  private boolean combineVideoChunksIntoPartialMP4(String shortSessionID, int tmpChunkThreshold)
  {
    List<UCMTmpVideoTO> listTmpVideo = findGwTmpVideoById(session, shortSessionID, true, tmpChunkThreshold);
    if (listTmpVideo != null && !listTmpVideo.isEmpty())
    {
      if (log.isDebugEnabled())
      {
        log.debug("Prepared video chunks for " + shortSessionID + " to be processed as partial MP4. There are " + listTmpVideo.size() + " raw chunks.");
      }

      // Put all videos in one single raw file .ucm
      FileOutputStream output = null;
      try
      {
        // The temp base name is shared by the raw .ucm input and the tmp_first_final.mp4 output;
        // for chunks 5 to 9 the output is base_5_9.mp4.
        String tmpFile = getTmpFileName();
        // fRawFormat is the input of the converter
        File fRawFormat = new File(tmpFile + ".ucm");
        output = new FileOutputStream(fRawFormat);
        int firstSeq = -1;
        int finalSeq = -1;
        for (int i = 0; i < listTmpVideo.size(); i++)
        {
          UCMTmpVideoTO tmp = listTmpVideo.get(i);
          byte[] chunk = tmp.getVideoChunkInByte();
          // Empty or null chunks still advance the sequence range, so they count as processed even
          // though they add no bytes.
          if (chunk != null && chunk.length > 0)
          {
            output.write(tmp.getVideoChunkInByte());
          }
          if (firstSeq == -1)
          {
            firstSeq = tmp.getSequence();
          }
          finalSeq = tmp.getSequence();
          // Ensure it stops if there are GAP in sequence.
          if (i < (listTmpVideo.size() - 1) && ((listTmpVideo.get(i + 1).getSequence() - finalSeq) != 1))
          {
            log.warn("The processed chunks are between " + firstSeq + " and " + finalSeq);
            break;
          }
        }
        output.close();
        String sFirstSeq = Integer.toString(firstSeq);
        String sFinalSeq = Integer.toString(finalSeq);

        if (log.isDebugEnabled())
        {
          log.debug("Raw video format for " + shortSessionID + " between sequence " + sFirstSeq + " and " + sFinalSeq + " was just created.");
        }

        File fMP4 = new File(tmpFile + "_" + sFirstSeq + "_"
            + sFinalSeq + ".mp4");

        // The converter runs asynchronously. Its completion is detected later through the .result
        // file, not by waiting on the process.
        Process proc = Runtime.getRuntime().exec(new String[]
        {
          ucmconverterFolder + "ucm2mp4.exe", fRawFormat.getCanonicalPath(), fMP4.getCanonicalPath(), "-sid", shortSessionID
        });
        // Now mark raw video as 'processed'
        // during partial conversion, we assume it won't fail.
        updateTmpVideoIsProcessed(session, shortSessionID, firstSeq, finalSeq, true);

        if (log.isDebugEnabled())
        {
          log.debug("Partial conversion for " + shortSessionID + " was just executed and original video have been tagged as 'processed'");
        }

        listOfRunningConversion.add(new ConversionInfo(PARTIAL_VIDEO, shortSessionID, tmpFile, firstSeq, finalSeq, proc));
      }
      catch (Throwable t)
      {
        log.error(t.toString() + " is thrown in partial convertion process.");
        log.error(t, t);
      }
      // Returns true even when an exception was thrown, so a failed start still ends the run
      // without concatenating.
      return true;
    }
    else
    {
      /**
       * Delete the session only if it has no partial MP4
       * and no running conversion.
       */
      List<UCMTmpVideoTO> listmp = findGwTmpVideoById(session, shortSessionID, false, 0);
      boolean partialMP4Exist = (listmp != null) && (listmp.size() > 0);
      boolean sessionIsBeingProcessed = false;
      for(ConversionInfo tmp : listOfRunningConversion)
      {
        if (shortSessionID.equals(tmp.shortSessionID))
        {
          // Session is being processed, don't delete.
          sessionIsBeingProcessed = true;
          break;
        }
      }
      if (partialMP4Exist == false && sessionIsBeingProcessed == false)
      {
        log.warn("listTmpVideo for " + shortSessionID + " is empty, a session that has no video shall be deleted.");
        // This deletes the gateway session record itself, without the job's session argument.
        ucmService.deleteGwSession(shortSessionID);
      }
      return false;
    }
  }

  /**
   * Collect all partial MP4, and start concatenating them into one final MP4.
   *
   * @param shortSessionID    Short session id
   * @param tmpChunkThreshold Temporary chunk threshold.
   */
  private void concatPartialMP4IntoFinalMP4(String shortSessionID, int tmpChunkThreshold)
  {
    // A non-zero threshold means the session was picked only for partial conversion, so no final
    // MP4 is built.
    if (tmpChunkThreshold == 0)
    {
      // Don't concat while a partial video of this session is still being converted
      for (int i = 0; i < listOfRunningConversion.size(); i++)
      {
        ConversionInfo combinedInfo = listOfRunningConversion.get(i);
        if (PARTIAL_VIDEO == combinedInfo.type && shortSessionID.equals(combinedInfo.shortSessionID))
        {
          return;
        }
      }

      try
      {
        // PartialMP4 is not empty
        List<UCMTmpVideoTO> listMP4Video = findGwTmpVideoById(session, shortSessionID, false, 0);
        if (listMP4Video != null && !listMP4Video.isEmpty())
        {
          if (log.isDebugEnabled())
          {
            log.debug("Going to concat all partial MP4 for " + shortSessionID + ". " + listMP4Video.size() + " partial MP4 videos.");
          }

          String finalFileName = getTmpFileName();
          // Filename list to be processed as one MP4 by converter
          File fListTxt = new File(finalFileName + ".txt");
          // Opened in append mode on a new temp name, so the list normally starts out empty.
          FileWriter fwList = new FileWriter(fListTxt, true);
          // Download each partial MP4
          int counter = 0;
          for (UCMTmpVideoTO tmp : listMP4Video)
          {
            // Download the MP4 video into file
            // tmpFileName0000000XX.mp4
            File ftmpMP4File = new File(finalFileName + String.format("%09d", ++counter) + ".mp4");
            FileOutputStream streamTmpMP4 = new FileOutputStream(ftmpMP4File);
            streamTmpMP4.write(tmp.getVideoChunkInByte());
            streamTmpMP4.close();
            // Backslashes and spaces are escaped so the converter's concat list reads each path as
            // a single file name.
            String itemListFileName = ftmpMP4File.getCanonicalPath().replace("\\", "\\\\");
            itemListFileName = itemListFileName.replace(" ", "\\ ");
            // Add into tmpFileName.txt
            fwList.write("file " + itemListFileName + "\n");
          }
          fwList.close();
          // Final MP4 will be named tmpFileName.mp4
          File fMP4Final = new File(finalFileName + ".mp4");

          if (log.isDebugEnabled())
          {
            log.debug("Successfully downloading " + listMP4Video.size() + " partial MP4, and list into " + fListTxt.getCanonicalPath() + ". Will convert into " + fMP4Final.getCanonicalPath());
          }

          Process proc = Runtime.getRuntime().exec(new String[]
          {
            ucmconverterFolder + "ucm2mp4.exe", "-concat", fListTxt.getCanonicalPath(), fMP4Final.getCanonicalPath()
          });
          if (log.isDebugEnabled())
          {
            log.debug("ucm2mp4.exe. (the converter) for " + shortSessionID + " was just executed, to concat partial MP4s.");
          }

          listOfRunningConversion.add(new ConversionInfo(FINAL_VIDEO, shortSessionID, finalFileName, 0, 0, proc));
          // The session is marked only after the concat process has started; if an earlier step
          // throws, it stays claimed and is retried on the next run.
          ucmService.updateIsConvertingGwSession(session, shortSessionID);
        }
      }
      catch (Throwable t)
      {
        log.error(t.toString() + " is thrown in concatanating partial MP4.");
        log.error(t, t);
      }
    }
  }

  /**
   *
   * @param session          Session
   * @param shortSessionID   Short session id
   * @param isRaw            Whether to find raw chunks or partial MP4
   * @param numberOfChunk    Number of chunks
   * @return UCMTmpVideoTO   List of temporary video
   */
  private List<UCMTmpVideoTO> findGwTmpVideoById(ISession session, String shortSessionID, boolean isRaw, int numberOfChunk)
  {
    if (isStoreVideoInArchiveFolder)
    {
      log.trace("Find temporary video by id in archive folder. ArchiveFolder=" + archiveFolder);
      return ucmService.findGwTmpVideoByIdInArchiveFolder(session, shortSessionID, isRaw, numberOfChunk, getVideoChunkFolder());
    }
    return ucmService.findGwTmpVideoById(session, shortSessionID, isRaw, numberOfChunk);
  }

  /**
   *
   * @param session         Session
   * @param chunkThreshold  Chunk threshold
   * @return List of short session ids
   */
  private List<String> findGwTmpVideoToProceed(ISession session, int chunkThreshold)
  {
    if (isStoreVideoInArchiveFolder)
    {
      // Claim gateway session as "ready for partial conversion".
      int claimed = ucmService.claimGwSessionForPartialConversionInArchiveFolder(session, chunkThreshold, getVideoChunkFolder());
      if (claimed > 0 && log.isDebugEnabled())
      {
        log.debug(claimed + " session(s) have been claimed by this server for partial video conversion in archive folder.");
      }
      return ucmService.findGwTmpVideoToProceedInArchiveFolder(session, chunkThreshold, getVideoChunkFolder());
    }

    // Claim gateway session as "ready for partial conversion".
    int claimed = ucmService.claimGwSessionForPartialConversion(session, chunkThreshold);
    if (claimed > 0 && log.isDebugEnabled())
    {
      log.debug(claimed + " session(s) have been claimed by this server for partial video conversion in Database.");
    }
    return ucmService.findGwTmpVideoToProceed(session, chunkThreshold);
  }

  /**
   * Store the converted video into database or archive folder.
   *
   * @param session         Session
   * @param shortSessionID  Short session id
   * @param fMP4            MP4 file
   * @throws IOException
   */
  private void updateVideoGwSession(ISession session, String shortSessionID, File fMP4)
    throws IOException
  {
    if (isStoreVideoInArchiveFolder)
    {
      // In archive mode, the final video is copied to <archiveFolder>/<shortSessionID>.mp4,
      // replacing any file that is already there.
      File finalMp4InArchive = new File(archiveFolder, shortSessionID + ".mp4");
      FileUtils.copyFile(fMP4, finalMp4InArchive);
      ucmService.updateVideoGwSessionAsArchived(session, shortSessionID);
    }
    else
    {
      ucmService.updateVideoGwSession(session, shortSessionID, fMP4);
    }
  }

  /**
   * Delete temporary video stored in database or archive folder by short session id.
   *
   * @param session         Session
   * @param shortSessionID  Short session id
   * @throws IOException
   */
  private void deleteGwTmpVideoById(ISession session, String shortSessionID)
    throws IOException
  {
    if (isStoreVideoInArchiveFolder)
    {
      File chunkFolder = getVideoChunkFolder();
      File shortSesIdFolder = new File(chunkFolder, shortSessionID);
      if (shortSesIdFolder.exists())
      {
        if (log.isDebugEnabled())
        {
          log.debug("Deleting temporary data inside chunk folder '" + shortSesIdFolder + "'.");
        }
        FileUtils.deleteDirectory(shortSesIdFolder);
      }
    }
    else
    {
      ucmService.deleteGwTmpVideoById(session, shortSessionID);
    }
  }

  /**
   * Update is processed of temporary video
   *
   * @param session         Session
   * @param shortSessionID  Short session id
   * @param firstSeq        First sequence
   * @param finalSeq        Final sequence
   * @param isConverting    Whether the video is being converted.
   */
  private void updateTmpVideoIsProcessed(ISession session, String shortSessionID, int firstSeq, int finalSeq, boolean isConverting)
  {
    if (isStoreVideoInArchiveFolder)
    {
      try
      {
        ucmService.updateTmpVideoIsProcessedInArchiveFolder(session, shortSessionID, firstSeq, finalSeq, isConverting, getVideoChunkFolder());
      }
      catch (Exception e)
      {
        log.error("Failed to update temporary video in archive folder as processed. ArchiveFolder="
            + archiveFolder, e);
      }
    }
    else
    {
      ucmService.updateTmpVideoIsProcessed(session, shortSessionID, firstSeq, finalSeq, isConverting);
    }
  }

  /**
   * Checking whether chunk folder is exist and it can read/write
   * @return boolean
   */
  private static boolean validateVideoChunkFolder()
  {
    if (archiveFolder == null)
    {
      return false;
    }

    // Only existence and read/write access are checked here, not whether the path is a directory.
    File videoArchiveFolder = new File(archiveFolder, "chunk");
    if (videoArchiveFolder.exists() && videoArchiveFolder.canRead() && videoArchiveFolder.canWrite())
    {
      return true;
    }
    return false;
  }

  /**
   * Flag gateway session as finished, where heartbeat has timed out
   */
  private void task_flagSessionAsFinished()
  {
    final int NO_HEARBEAT_TOLERANCE_IN_SECONDS = 3;
    // Sessions with no heartbeat for longer than 3 seconds are marked as finished.
    int count = ucmService.updateHasFinishedRecordingGwSession(session, NO_HEARBEAT_TOLERANCE_IN_SECONDS);

    if (count > 0 && log.isDebugEnabled())
    {
      log.debug(count + " session(s) have been flagged as finished, due to heartbeat timeout.");
    }
  }

  /**
   * Treat one unfinished session older than 24 hours as failed
   * and report an event
   */
  private void task_flagSessionAsFailed()
  {
    final int UNFINISHED_CONVERSION_TOLERANCE = 24;
    Calendar now = Calendar.getInstance();
    // The cutoff is the time 24 hours before now.
    now.add(Calendar.HOUR_OF_DAY, -UNFINISHED_CONVERSION_TOLERANCE);
    List<UCMGwSessionTO> listUnfinishedVideoConversion = ucmService.findUnfinishedVideoConversionOlderThan(session, now.getTime());
    if (listUnfinishedVideoConversion == null || listUnfinishedVideoConversion.isEmpty())
    {
      return;
    }

    for (UCMGwSessionTO unfinishedVideoConversion : listUnfinishedVideoConversion)
    {
      try
      {
        String failedMessage = new StringBuilder()
          .append("Flag session '").append(unfinishedVideoConversion.getShortSessionId())
          .append("' as failed, video conversion haven't finished after ").append(UNFINISHED_CONVERSION_TOLERANCE)
          .append(" hour(s)").toString();

        log.debug(failedMessage);

        prepareFailedGwSession(unfinishedVideoConversion.getShortSessionId(), failedMessage);
        // At most one session is flagged per run. If flagging fails, the loop goes on to the next
        // session.
        return;
      }
      catch (Exception e)
      {
        log.error("Failed to flag gateway session as failed. Message= " + e.getMessage());
      }
    }
  }

  /**
   * Restore the failed video.
   */
  private void task_restoreFailedVideo()
  {
    int count = ucmService.restoreFailedVideo(session, configuration, policy);

    if (count > 0 && log.isDebugEnabled())
    {
      log.debug(count + " failed session(s) have been restored from manual conversion folder.");
    }
  }

  /**
   * Mask the first half of the string, so that an ID or Key
   * doesn't fully show up in log
   *
   * @param source String
   * @return String
   */
  private static String maskHalfString(String source)
  {
    // The first floor(length/2) characters are masked: "abcdefg" becomes "***defg". A null source
    // throws.
    int len = source.length() / 2;
    char[] mask = new char[len];
    for (int i = 0; i < len; i ++)
    {
      mask[i] = '*';
    }
    return new String(mask) + source.substring(len);
  }

  /**
   * Generate random tmp file name.
   * @return tmp file name.
   * @throws IOException
   */
  private static String getTmpFileName() throws IOException
  {
      // The temp file is only used to get a unique path and is deleted right away. Callers then
      // add their own suffixes such as .ucm, .mp4 and .txt to that path.
      File f = File.createTempFile("abc", "xyz");
      // Percent sequences in the canonical path are decoded as UTF-8.
      String tmpFileName = URLDecoder.decode(f.getCanonicalPath(), "UTF-8");
      f.delete();
      return tmpFileName;
  }

  /**
   * Delete all files whose name starts with the given tmp file name.
   * @param tmpFileName tmp file name from getTmpFileName.
   */
  private static void deleteTmpFiles(String tmpFileName)
  {
    File base = new File(tmpFileName);
    File parent = base.getParentFile();
    File[] files = (parent == null) ? null : parent.listFiles();
    if (files == null)
    {
      return;
    }
    for (File f : files)
    {
      if (f.getName().startsWith(base.getName()))
      {
        f.delete();
      }
    }
  }

  /**
   * Get the stored chunk folder in archive folder.
   * @return  chunk folder
   */
  private File getVideoChunkFolder()
  {
    return new File(archiveFolder, "chunk");
  }

  /**
   * Saving temporary video converted result into database or archive folder.
   *
   * @param videoFile  Video file
   * @param convInfo   Conversion info
   */
  private void saveTemporaryVideo(File videoFile, ConversionInfo convInfo)
  {
    try
    {
      UCMTmpVideoTO tmpVideo = new UCMTmpVideoTO();
      tmpVideo.setShortSessionId(convInfo.shortSessionID);
      // The partial video is stored under the first sequence of its range, which sets where it
      // sits when all partials are concatenated.
      tmpVideo.setSequence(convInfo.firstSeq);
      tmpVideo.setIsRaw(false);
      FileInputStream fileInputStream = new FileInputStream(videoFile);
      // The stream is closed only after the save, because the blob reads from it. If saving
      // throws, the stream is not closed.
      Blob blob = Hibernate.createBlob(fileInputStream);
      tmpVideo.setVideoChunk(blob);
      saveGwTemporaryVideo(session, tmpVideo);

      // Release resource
      fileInputStream.close();

      if (log.isDebugEnabled())
      {
        log.debug("Partial MP4 video for session " + convInfo.shortSessionID + " was just uploaded to "
            + (isStoreVideoInArchiveFolder ? "Archive Folder" : "Database") + ".");
      }
    }
    catch (IOException e)
    {
      log.debug("Exception in loading partial video for session "
          + convInfo.shortSessionID + " to "
          + (isStoreVideoInArchiveFolder ? "Archive Folder" : "Database")
          + ".");
      log.error(e, e);
      prepareFailedGwSession(convInfo.shortSessionID, "Partial MP4 video for session " + convInfo.shortSessionID
          + ", between seq " + convInfo.firstSeq + " and " + convInfo.finalSeq + " could not be saved.");
    }
  }

  /**
   * Saving temporary result video into database or archive folder.
   *
   * @param session   Session
   * @param tmpVideo  Temporary video
   * @throws IOException
   */
  private void saveGwTemporaryVideo(ISession session, UCMTmpVideoTO tmpVideo)
    throws IOException
  {
    if (isStoreVideoInArchiveFolder)
    {
      File vidChunkFolder = getVideoChunkFolder();
      log.trace("Save temporary video file in '" + vidChunkFolder.getCanonicalPath() + "'.");
      ucmService.saveGwTemporaryVideoInArchiveFolder(session, tmpVideo, vidChunkFolder);
    }
    else
    {
      ucmService.saveGwTemporaryVideo(session, tmpVideo);
    }
  }

  /**
   * Check whether process is running or not.
   * @param proc  UCM2MP4 process.
   * @return true if process is running. Otherwise, returen false.
   */
  private static boolean isProcessRunning(Process proc)
  {
    try
    {
      // exitValue throws IllegalThreadStateException while the process is still alive, and that
      // exception is taken as "running".
      proc.exitValue();
      return false;
    }
    catch (IllegalThreadStateException e)
    {
      return true;
    }
  }

  /**
   *
   * @param gwSession Gateway session
   * @return true if it is recording from workstation. Otherwise, return false.
   */
  private static boolean isRecordingFromWorkstation(UCMGwSessionTO gwSession)
  {
    // The gateway IP "(local)" marks a workstation recording.
    if ("(local)".equals(gwSession.getGatewayIp()))
    {
      log.info("Recording from workstation " + gwSession.getRemoteDesktopIp());
      return true;
    }

    log.info("Recording from gateway server " + gwSession.getGatewayIp());
    return false;
  }

  /**
   * Record video only if user has allowed session recording.
   * @param gwSession  The gateway session.
   * @return true is user has allowed video recording. Otherwise, return false.
   */
  private boolean isSessionRecordingEnabled(UCMGwSessionTO gwSession)
  {
    // The global UCM configuration setting decides this; the session is used only in the log
    // message.
    if (J2seServerContext.getInstance().getUCMConfguration().isSessionRecordingEnabled())
    {
      log.info("Session recording is enabled in " + gwSession.getGatewayIp());
      return true;
    }

    log.info("Session recording is disabled in " + gwSession.getGatewayIp());
    return false;
  }

  /**
   * Check whether MP4 file valid or not.
   * @param mp4 MP4 file.
   * @return true if mp4 file valid, otherwise return false.
   */
  private static boolean isMP4Valid(File mp4)
  {
    // "moov" box marker
    byte[] pattern = {0x6d, 0x6f, 0x6f, 0x76};
    try
    {
      // The whole file is read into memory to look for the marker; a file longer than
      // Integer.MAX_VALUE bytes would overflow this int cast.
      byte[] data = new byte[(int)mp4.length()];
      FileInputStream streamTmpMP4 = new FileInputStream(mp4);
      // A single read may return fewer bytes than the array holds; whatever is not read stays
      // zero, so the marker search only sees the bytes that did arrive.
      streamTmpMP4.read(data);
      streamTmpMP4.close();
      if (indexOf(data, pattern) != -1)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Report an event in the UCM category.
   *
   * @param session  Session
   * @param actor    Actor of the event
   * @param type     Event type
   * @param message  Event message
   * @param result   Event result
   */
  private void reportEvent(ISession session, IUser actor, EnumConstant.EventTypeTO type, String message, EventResult result)
  {
    // A fresh event for the domain store is built for each report, in the UCM category.
    UCMEvent ucmEvent = new UCMEvent(session, null, null, IUserStore.DOMAIN_STORE_ID, null);
    ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, type, null, actor, result);
    ucmEvent.setMessage(message);

    IResponse res = ucmEvent.toEventResponseData(null);
    IEvent event = ucmEvent.toEvent(res);

    eventService.reportEvent(event);
  }

  /**
   * Knuth-Morris-Pratt search: returns the index of the first match of pattern in data, or -1.
   * Each data byte is visited once, so the cost is linear in the file size.
   */
  private static int indexOf(byte[] data, byte[] pattern)
  {
    int[] failure = computeFailure(pattern);

    int j = 0;
    if (data.length == 0) return -1;

    for (int i = 0; i < data.length; i++)
    {
      // On a mismatch, fall back to the longest proper prefix of the pattern that is also a suffix
      // of what has matched so far, instead of restarting at the next data byte.
      while (j > 0 && pattern[j] != data[i])
      {
        j = failure[j - 1];
      }
      if (pattern[j] == data[i])
      {
        j++;
      }
      if (j == pattern.length)
      {
        // i is the index of the last matched byte; with a 4-byte pattern completing at i = 10 the
        // match starts at 10 - 4 + 1 = 7.
        return i - pattern.length + 1;
      }
    }
    return -1;
  }

  /**
   * Computes the failure function using a boot-strapping process,
   * where the pattern is matched against itself.
   */
  private static int[] computeFailure(byte[] pattern)
  {
    // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
    // suffix. A pattern whose four bytes all differ gets {0, 0, 0, 0}.
    int[] failure = new int[pattern.length];

    int j = 0;
    for (int i = 1; i < pattern.length; i++)
    {
      while (j > 0 && pattern[j] != pattern[i])
      {
        j = failure[j - 1];
      }
      if (pattern[j] == pattern[i])
      {
        j++;
      }
      failure[i] = j;
    }

    return failure;
  }
}
