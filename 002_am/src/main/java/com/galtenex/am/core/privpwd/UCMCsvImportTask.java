/*
 * Imports CSV rows for six kinds of UCM objects on a schedule and reports each run as a start
 * event and a completed event. taskRun calls one processing method per kind in a fixed order when
 * the configuration enables the import. Each method reads its files through UCMCsvService,
 * validates and creates the rows one by one, writes a JSON summary per file and returns its
 * failed-row count. The counts are summed to pick the completed event's result, and text logged
 * during the run is captured into that event.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingFunction;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.exception.UCMException.UCMCsvImportException;
import com.galtenex.am.dto.exception.UCMException.UCMCsvImportException.ImportTargetResourceFailed;
import com.galtenex.am.server.IScheduledTask.IExecutionContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.csv.IUCMCsvImport.ColumnSummary;
import com.galtenex.am.server.csv.IUCMCsvImport.SourceToImport;
import com.galtenex.am.server.csv.UCMCsvService;
import com.galtenex.am.server.csv.UCMCsvValidation;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;
import com.galtenex.am.server.csv.dto.UcmCsvDevice;
import com.galtenex.am.server.csv.dto.UcmCsvLauncher;
import com.galtenex.am.server.csv.dto.UcmCsvResource;
import com.galtenex.am.server.csv.dto.UcmCsvShellScriptTemplate;
import com.galtenex.am.server.csv.dto.UcmCsvTargetResource;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCMCsvImportTask implements IUCMBackgroundTask{

	/**
	 * Instance logger. taskRun attaches a writer appender to it for the run, so messages logged
	 * through it by any of the processing methods land in the completed event's detail text.
	 */
	Logger logger = Logger.getLogger(UCMCsvImportTask.class);
	
	/**
	 * Read on each run and by the scheduling methods: the enabled flag, the period in minutes, the
	 * first run time and the server to run on.
	 */
	UCMConfiguration configuration;
	/**
	 * Set at the start of every taskRun and read by createEvent for the server user; it stays null
	 * until the first run.
	 */
	private IServerContext context;
	
	public UCMCsvImportTask(UCMConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public String taskGetId() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void taskRun(IExecutionContext eContext) {
		// Must come before the first createEvent call, which reads this field for the server user.
		context = eContext.getServerContext();
		StringWriter stringWriter = new StringWriter();
		// Attaches the capture writer before any logging in this run, so the start message and
		// every per-row error end up in the detail text.
		IHousekeepingFunction.Helper.addWriterAppender(logger, stringWriter, null);
		long startTime = System.currentTimeMillis();
		int failedImported = 0;
		logger.info("UCM csv import task running = {id="+taskGetId()+"}");
		// Computed once and reused in both events and the final log line. For example, an actual
		// execution time T with a 15-minute period gives T + 900,000 ms.
		Date nextExecutionTime = new Date(getNextExecTime(eContext));
		// The start event is reported whether or not the import is enabled; with failedImported
		// still 0, its message has no failure count.
		IEvent eventStart = createEvent(context.getServerSession(), eContext, failedImported, EventTypeTO.CsvImportTaskStarted, EventResult.SUCCESSFUL);
		// 3,600,000 ms is one hour after the moment this line runs.
		eventStart.setField("expiredTimeMilis", System.currentTimeMillis() + 3600000L);
		eventStart.setField("startTime", new Date(startTime));
		eventStart.setField("nextExecTime", nextExecutionTime);
		context.getEventService().reportEvent(eventStart);
		// When the import is disabled, no file is touched, failedImported stays 0 and the
		// completed event is SUCCESSFUL.
		if(configuration.isUCMCsvImportTaskEnabled()){
			try{
				
				MethodLogger ml = MethodLogger.enter(logger, "UCMCsvImportTask.taskRun");
				// Each call returns the rows of its own kind that failed validation or creation,
				// and the sum drives the event result. Each processing method catches its own
				// exceptions, so an error while reading one kind's files does not skip the later
				// kinds.
				failedImported+= processingDeviceImport(eContext);
				failedImported+= processingShellScriptTemplateImport(eContext);
				failedImported+= processingTargetResourceImport(eContext);
				failedImported+= processingLauncherImport(eContext);
				failedImported+= processingResourceImport(eContext);
				failedImported+= processingCredentialImport(eContext);
				ml.exit();
			}catch(Exception e){
				// Anything caught here is only logged; the result below depends solely on the
				// failed-row count gathered so far.
				logger.error("Exception during ucm csv import task", e);				
			}
		}else{
			logger.info("UCMCsvImportTask is disabled");
		}
		EventResult result = EventResult.SUCCESSFUL;
		// Example: 2 failed devices and 1 failed credential give failedImported 3 and result
		// FAILED, and the message shows 3 under the credentials label.
		if (failedImported >0){
			result = EventResult.FAILED;
		}
		IEvent eventCompleted = createEvent(context.getServerSession(), eContext, failedImported, EventTypeTO.CsvImportTaskCompleted, result);
		// Holds the text captured for the whole run, from the start message to the last row error.
		eventCompleted.setField("UCMCsvImportDetail", stringWriter.toString());
		eventCompleted.setField("issueTimeMilis", System.currentTimeMillis());
		eventCompleted.setField("expiredTimeMilis", System.currentTimeMillis() + 3600000L);
		// Measured from the start time taken before the start event was reported, so it includes
		// the log setup and the event reporting.
		Long elapsedTime = System.currentTimeMillis() - startTime;
		eventCompleted.setField("startTime", new Date(startTime));
		eventCompleted.setField("endTime", new Date(System.currentTimeMillis()));
		eventCompleted.setField("elapsedTime", elapsedTime);
		eventCompleted.setField("nextExecTime", nextExecutionTime);		
		// Flush and appender removal happen before the event is reported, so later logging,
		// including the final info line, is not captured.
		stringWriter.flush();
		IHousekeepingFunction.Helper.removeWriterAppender(logger);
		context.getEventService().reportEvent(eventCompleted);
		logger.info("Task finished, next task run is " + nextExecutionTime);
	}

	/**
	 * Imports every device CSV file the service finds and returns how many rows failed across all
	 * of them. All rows of a file are processed before its summary is written and the file is
	 * moved.
	 */
	private int processingDeviceImport(IExecutionContext eContext) throws JSONException {
		UCMCsvService csvService = new UCMCsvService();
		IServerContext context = eContext.getServerContext();
		int failedImport = 0;
		try {
			logger.debug("Starting device import");
			// Keys are file names and values are the parsed rows of each file; an empty map means
			// no work and a return of 0.
			Map<String, List<UcmCsvDevice>> fileInfoMap = csvService.getFilenameCsvDeviceBeanMap();
			for(String name : fileInfoMap.keySet()){
				logger.debug("Processing file: " + name);
				List<UcmCsvDevice> listCsv = fileInfoMap.get(name);
				JSONObject summary = new JSONObject();
				JSONArray errDetails = new JSONArray();
				int importedCount = 0;
				for (UcmCsvDevice csv : listCsv) {
					try{
						logger.debug("Prepare to create " + csv.getId());
						// A new validator is built for each row. If validation throws,
						// createDevice is skipped and the row counts as failed, so only rows that
						// pass validation are created.
						UCMCsvValidation validator = new UCMCsvValidation();
						validator.validateUcmCsvDevice(csv);
						csvService.createDevice(context, csv);
						importedCount++;
					}catch (ImportTargetResourceFailed e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csv.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), e.getCode());
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						failedImport++;
						logger.error("Failed to import device, id=" + csv.getId(), e);
					} catch (Exception e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csv.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), "60079");
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						failedImport++;
						logger.error("Failed to import device, id=" + csv.getId(), e);
					}
				}
				Date processedDate = new Date(System.currentTimeMillis());
				summary.put(ColumnSummary.Date.name(), processedDate.toString());
				summary.put(ColumnSummary.FileName.name(), name);
				// The failed total is derived rather than counted. A file of 5 rows with 3 created
				// gives TotalFailed 2, TotalSuccess 3 and 2 entries in details.
				summary.put(ColumnSummary.TotalFailed.name(), listCsv.size()-importedCount);
				summary.put(ColumnSummary.TotalSuccess.name(), importedCount);
				// With no failures, details gets one placeholder entry of dashes so it is never
				// empty. This also covers a file with zero rows, where 0 equals 0.
				if(listCsv.size() == importedCount){
					JSONObject errDetail = new JSONObject();
					errDetail.put(ColumnSummary.ObjectId.name(),"-");
					errDetail.put(ColumnSummary.ErrorCode.name(), "-");
					errDetail.put(ColumnSummary.ErrorMessage.name(), "-");
					errDetails.put(errDetail);
				}
				summary.put("details", errDetails);
				// Called once per file after all its rows. If it throws, the outer catch ends this
				// kind's loop, files not yet reached are not processed in this run, and the
				// failures counted so far are still returned.
				csvService.moveProcessedFileAndCreateSummary(name, SourceToImport.Device.name(), summary);
			}
		} catch (Exception e) {
			// Failures while reading files or writing summaries are only logged and are not added
			// to the returned count.
			logger.error("Failed to processing import device from csv file", e);
		}
		return failedImport;
	}
	
	/**
	 * Follows the device import flow for shell script template files, with its own validator
	 * check, creation call and fallback code.
	 */
	private int processingShellScriptTemplateImport(IExecutionContext eContext) throws JSONException {
		UCMCsvService csvService = new UCMCsvService();
		IServerContext context = eContext.getServerContext();
		int failedImport = 0;
		try {
			logger.debug("Starting shellscripttemplate import");
			Map<String, List<UcmCsvShellScriptTemplate>> fileInfoMap = csvService.getFilenameCsvShellScriptTemplateBeanMap();
			for(String name : fileInfoMap.keySet()){
				logger.debug("Processing file: " + name);
				List<UcmCsvShellScriptTemplate> listCsv = fileInfoMap.get(name);
				JSONObject summary = new JSONObject();
				JSONArray errDetails = new JSONArray();
				int importedCount = 0;
				for (UcmCsvShellScriptTemplate csv : listCsv) {
					try{
						logger.debug("Prepare to create " + csv.getId());
						UCMCsvValidation validator = new UCMCsvValidation();
						// Validation comes first, so a template that fails it is never passed to
						// createShellScriptTemplate.
						validator.validateUcmCsvShellScriptTemplate(csv);
						csvService.createShellScriptTemplate(context, csv);
						importedCount++;
					}catch (ImportTargetResourceFailed e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csv.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), e.getCode());
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						failedImport++;
						logger.error("Failed to import shell script template, id=" + csv.getId(), e);
					} catch (Exception e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csv.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), "60099");
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						failedImport++;
						logger.error("Failed to import shell script template, id=" + csv.getId(), e);
					}
				}
				Date processedDate = new Date(System.currentTimeMillis());				
				summary.put(ColumnSummary.Date.name(), processedDate.toString());
				summary.put(ColumnSummary.FileName.name(), name);
				summary.put(ColumnSummary.TotalFailed.name(), listCsv.size()-importedCount);
				summary.put(ColumnSummary.TotalSuccess.name(), importedCount);
				if(listCsv.size() == importedCount){
					JSONObject errDetail = new JSONObject();
					errDetail.put(ColumnSummary.ObjectId.name(),"-");
					errDetail.put(ColumnSummary.ErrorCode.name(), "-");
					errDetail.put(ColumnSummary.ErrorMessage.name(), "-");
					errDetails.put(errDetail);
				}
				summary.put("details", errDetails);
				// The SourceToImport name tells the service which kind of file this summary
				// belongs to.
				csvService.moveProcessedFileAndCreateSummary(name, SourceToImport.ShellScriptTemplate.name(), summary);
			}
		} catch (Exception e) {
			logger.error("Failed to processing import shell script template from csv file", e);
		}
		return failedImport;
	}
	
	/**
	 * Follows the same per-file flow for target resource files. The returned count covers every
	 * row processed before any file-level error.
	 */
	private int processingTargetResourceImport(IExecutionContext eContext) throws JSONException {
		UCMCsvService csvService = new UCMCsvService();
		IServerContext context = eContext.getServerContext();
		int failedTargetResourceImport = 0;
		try {
			logger.debug("Starting targetresource import");
			Map<String, List<UcmCsvTargetResource>> fileTargetResourceInfoMap = csvService.getFilenameCsvTargetResourceBeanMap();
			for(String name : fileTargetResourceInfoMap.keySet()){
				logger.debug("Processing file: " + name);
				List<UcmCsvTargetResource> listCsvTR = fileTargetResourceInfoMap.get(name);
				JSONObject summary = new JSONObject();
				JSONArray errDetails = new JSONArray();
				int importedCount = 0;
				for (UcmCsvTargetResource csvTR : listCsvTR) {
					try{
						logger.debug("Prepare to create " + csvTR.getId());
						UCMCsvValidation validator = new UCMCsvValidation();
						validator.validateUcmCsvTargetResource(csvTR);
						csvService.createTargetResource(context, csvTR);
						importedCount++;
					}catch(ImportTargetResourceFailed e){
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csvTR.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), e.getCode());
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						failedTargetResourceImport++;
						logger.error("Failed to import target resource, id=" + csvTR.getId(), e);
					} catch (Exception e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csvTR.getId());
						// The same fallback code is used by the credential, launcher and resource
						// imports.
						errDetail.put(ColumnSummary.ErrorCode.name(), "60069");
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						failedTargetResourceImport++;
						logger.error("Failed to import target resource, id=" + csvTR.getId(), e);
					}
				}
				Date processedDate = new Date(System.currentTimeMillis());
				summary.put(ColumnSummary.Date.name(), processedDate.toString());
				summary.put(ColumnSummary.FileName.name(), name);
				summary.put(ColumnSummary.TotalFailed.name(), listCsvTR.size()-importedCount);
				summary.put(ColumnSummary.TotalSuccess.name(), importedCount);
				if(listCsvTR.size() == importedCount){
					JSONObject errDetail = new JSONObject();
					errDetail.put(ColumnSummary.ObjectId.name(),"-");
					errDetail.put(ColumnSummary.ErrorCode.name(), "-");
					errDetail.put(ColumnSummary.ErrorMessage.name(), "-");
					errDetails.put(errDetail);
				}
				summary.put("details", errDetails);
				csvService.moveProcessedFileAndCreateSummary(name, SourceToImport.TargetResource.name(), summary);
			}
		} catch (Exception e) {
			logger.error("Failed to processing import target resource from csv file", e);
		}
		return failedTargetResourceImport;
	}
	
	/**
	 * Follows the same per-file flow for credential files, except that creation goes through the
	 * UCM service with the server session instead of UCMCsvService, and rows are identified by
	 * credential id.
	 */
	private int processingCredentialImport(IExecutionContext eContext){
		UCMCsvService csvService = new UCMCsvService();
		IServerContext context = eContext.getServerContext();
		int numOfFailedCredentialToImport = 0;
		try{
			logger.debug("Starting credential import");
			Map<String, List<UCMCsvCredential>> fileCredentialInfoMap = csvService.getFilenameCsvCredentialBeanMap(); 
			for(String name : fileCredentialInfoMap.keySet()){
				logger.debug("Processing file: " + name);
				List<UCMCsvCredential> listCsvCredential = fileCredentialInfoMap.get(name);
				JSONObject summary = new JSONObject();
				JSONArray errDetails = new JSONArray();
				int importedCount = 0;
				for(UCMCsvCredential csvCredential : listCsvCredential){
					try{
						logger.debug("Prepare to create " + csvCredential.getCredentialId());
						UCMCsvValidation validator = new UCMCsvValidation();
						// Credential rows go through the generic validateUCMCsv check; if it
						// throws a UCMCsvImportException, that exception's code is recorded below.
						validator.validateUCMCsv(csvCredential);
						// Runs with the server session taken from the context, so it depends on
						// the context being available.
						context.getUCMService().createCredentialFromCsv(context.getServerSession(), csvCredential);
						importedCount++;
					}catch (UCMCsvImportException e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(),csvCredential.getCredentialId());
						errDetail.put(ColumnSummary.ErrorCode.name(), e.getCode());
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						numOfFailedCredentialToImport++;
						logger.error("Failed to import credential, id=" + csvCredential.getCredentialId(), e);
					}catch (Exception e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csvCredential.getCredentialId());
						errDetail.put(ColumnSummary.ErrorCode.name(), "60069");
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						numOfFailedCredentialToImport++;
						logger.error("Failed to import credential, id=" + csvCredential.getCredentialId(), e);
					}
				}
				Date processedDate = new Date(System.currentTimeMillis());
				summary.put(ColumnSummary.Date.name(), processedDate.toString());
				summary.put(ColumnSummary.FileName.name(), name);
				summary.put(ColumnSummary.TotalFailed.name(), listCsvCredential.size()-importedCount);
				summary.put(ColumnSummary.TotalSuccess.name(), importedCount);
				// An empty credential file also gets the dash placeholder, because its size and
				// importedCount are both 0.
				if(listCsvCredential.size() == importedCount){
					JSONObject errDetail = new JSONObject();
					errDetail.put(ColumnSummary.ObjectId.name(),"-");
					errDetail.put(ColumnSummary.ErrorCode.name(), "-");
					errDetail.put(ColumnSummary.ErrorMessage.name(), "-");
					errDetails.put(errDetail);
				}
				summary.put("details", errDetails);
				csvService.moveProcessedFileAndCreateSummary(name, SourceToImport.Credential.name(), summary);
			}
		}catch (Exception e) {
			logger.error("Failed to processing import credential from csv file", e);
		}
		return numOfFailedCredentialToImport;
	}
	
	/**
	 * Follows the same per-file flow for launcher files; rows are created with
	 * UCMCsvService.createLauncher after validation.
	 */
	private int processingLauncherImport(IExecutionContext eContext) {
		UCMCsvService csvService = new UCMCsvService();
		IServerContext context = eContext.getServerContext();
		int numOfFailedLauncherToImport = 0;
		try{
			logger.debug("Starting UCMLauncher import");
			Map<String, List<UcmCsvLauncher>> fileLauncherInfoMap = csvService.getFilenameCsvLauncherBeanMap();
			for(String name : fileLauncherInfoMap.keySet()){
				logger.debug("Processing file: " + name);
				List<UcmCsvLauncher> listCsvLauncher = fileLauncherInfoMap.get(name);
				JSONObject summary = new JSONObject();
				JSONArray errDetails = new JSONArray();
				int importedCount = 0;
				for(UcmCsvLauncher csvLauncher : listCsvLauncher){
					try{
						logger.debug("Prepare to create " + csvLauncher.getId());
						UCMCsvValidation validator = new UCMCsvValidation();
						validator.validateUcmCsvLauncher(csvLauncher);
						csvService.createLauncher(context, csvLauncher);
						importedCount++;
					}catch (UCMCsvImportException e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(),csvLauncher.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), e.getCode());
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						numOfFailedLauncherToImport++;
						logger.error("Failed to import ucm launcher, id=" + csvLauncher.getId(), e);
					}catch (Exception e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csvLauncher.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), "60069");
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						numOfFailedLauncherToImport++;
						logger.error("Failed to import ucm launcher, id=" + csvLauncher.getId(), e);
					}
				}
				Date processedDate = new Date(System.currentTimeMillis());
				summary.put(ColumnSummary.Date.name(), processedDate.toString());
				summary.put(ColumnSummary.FileName.name(), name);
				summary.put(ColumnSummary.TotalFailed.name(), listCsvLauncher.size()-importedCount);
				summary.put(ColumnSummary.TotalSuccess.name(), importedCount);
				if(listCsvLauncher.size() == importedCount){
					JSONObject errDetail = new JSONObject();
					errDetail.put(ColumnSummary.ObjectId.name(),"-");
					errDetail.put(ColumnSummary.ErrorCode.name(), "-");
					errDetail.put(ColumnSummary.ErrorMessage.name(), "-");
					errDetails.put(errDetail);
				}
				summary.put("details", errDetails);
				csvService.moveProcessedFileAndCreateSummary(name, SourceToImport.Launcher.name(), summary);
			}
		}catch (Exception e) {
			logger.error("Failed to processing import ucm launcher from csv file", e);
		}
		return numOfFailedLauncherToImport;
	}
	
	/**
	 * Follows the same per-file flow for resource files; taskRun calls it after the launcher
	 * import and before the credential import.
	 */
	private int processingResourceImport(IExecutionContext eContext) {
		UCMCsvService csvService = new UCMCsvService();
		IServerContext context = eContext.getServerContext();
		int numOfFailedResourceToImport = 0;
		try{
			logger.debug("Starting UCMResource import");
			Map<String, List<UcmCsvResource>> fileResourceInfoMap = csvService.getFilenameCsvResourceBeanMap();
			for(String name : fileResourceInfoMap.keySet()){
				logger.debug("Processing file: " + name);
				List<UcmCsvResource> listCsvResource = fileResourceInfoMap.get(name);
				JSONObject summary = new JSONObject();
				JSONArray errDetails = new JSONArray();
				int importedCount = 0;
				for(UcmCsvResource csvResource : listCsvResource){
					try{
						logger.debug("Prepare to create " + csvResource.getId());
						UCMCsvValidation validator = new UCMCsvValidation();
						validator.validateUcmCsvResource(csvResource);
						csvService.createResource(context, csvResource);
						importedCount++;
					}catch (UCMCsvImportException e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(),csvResource.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), e.getCode());
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						numOfFailedResourceToImport++;
						logger.error("Failed to import ucm resource, id=" + csvResource.getId(), e);
					}catch (Exception e) {
						JSONObject errDetail = new JSONObject();
						errDetail.put(ColumnSummary.ObjectId.name(), csvResource.getId());
						errDetail.put(ColumnSummary.ErrorCode.name(), "60069");
						errDetail.put(ColumnSummary.ErrorMessage.name(), e.getMessage());
						errDetails.put(errDetail);
						numOfFailedResourceToImport++;
						logger.error("Failed to import ucm resource, id=" + csvResource.getId(), e);
					}
				}
				Date processedDate = new Date(System.currentTimeMillis());
				summary.put(ColumnSummary.Date.name(), processedDate.toString());
				summary.put(ColumnSummary.FileName.name(), name);
				summary.put(ColumnSummary.TotalFailed.name(), listCsvResource.size()-importedCount);
				summary.put(ColumnSummary.TotalSuccess.name(), importedCount);
				// With every row imported, for example 4 of 4, TotalFailed is 0 and details holds
				// only the dash placeholder.
				if(listCsvResource.size() == importedCount){
					JSONObject errDetail = new JSONObject();
					errDetail.put(ColumnSummary.ObjectId.name(),"-");
					errDetail.put(ColumnSummary.ErrorCode.name(), "-");
					errDetail.put(ColumnSummary.ErrorMessage.name(), "-");
					errDetails.put(errDetail);
				}
				summary.put("details", errDetails);
				csvService.moveProcessedFileAndCreateSummary(name, SourceToImport.Resource.name(), summary);
			}
		}catch (Exception e) {
			logger.error("Failed to processing import ucm resource from csv file", e);
		}
		return numOfFailedResourceToImport;
	}
	
	/**
	 * Builds an event of the given type and result and passes the server user twice to
	 * setBaseEventInfo. The message includes the failure count passed in. It relies on the context
	 * field set by taskRun.
	 */
	private IEvent createEvent(ISession session, IExecutionContext eContext, int totalCredentialsFailed, EventTypeTO type, EventResult result){
		UCMEvent ucmEvent = new UCMEvent(session, taskGetId(), "-", "-", "-");
		ucmEvent.setBaseEventInfo(EventCategoryTO.UCM, type, context.getServerUser(), context.getServerUser(), result);
		String eventMsg = createEventMessage(eContext, totalCredentialsFailed);
		ucmEvent.setMessage(eventMsg);
		IResponse res = ucmEvent.toEventResponseData(null);
		return ucmEvent.toEvent(res);
	}
	
	/**
	 * Produces one comma-separated line, for example "UCM Csv Import Enabled: true, UCM Csv Import
	 * id: UCMCsvImportTask, Next UCMCsvImport run is: <date>". The failure part is added only when
	 * the count is above 0.
	 */
	private String createEventMessage(IExecutionContext context, int totalCredentialFailedToImport) {
		StringBuilder sb = new StringBuilder();
		sb.append("UCM Csv Import Enabled: " + configuration.isUCMCsvImportTaskEnabled());
		sb.append(", UCM Csv Import id: " + this.taskGetId());
		if (totalCredentialFailedToImport > 0 ){
			sb.append(", Total Credentials Failed to Import: " + totalCredentialFailedToImport);
		}
		// "Unknown" is used when the computed next time is not positive.
		String execTime = getNextExecTimeAsString(context, "Unknown");
		sb.append(", Next UCMCsvImport run is: " + execTime);
		return sb.toString();
	}
	
	/**
	 * Returns the date text of the next execution time, or failMessage when that time is 0 or
	 * negative.
	 */
	private String getNextExecTimeAsString(IExecutionContext context, String failMessage) {
		long longExecTime = getNextExecTime(context);
		String execTime = failMessage;
		if (longExecTime > 0) {
			Date date = new Date(longExecTime);
			execTime = date.toString();
		}
		return execTime;
	}
	
	/**
	 * The next run is the actual execution time plus the period in milliseconds, worked out here
	 * rather than read from the scheduler. For example, an actual time of 1,000,000 ms with a
	 * 2-minute period gives 1,120,000 ms.
	 */
	private long getNextExecTime(IExecutionContext context) {
		long actual = context.getActualExecutionTime();
		long longPeriod = getPeriod();
		return actual + longPeriod;
	}
	
	@Override
	public long getFirstTimeRun() {
		// Epoch milliseconds of the configured first run time.
		return configuration.getUCMCsvImportTaskFirstTime().getTime();
	}

	@Override
	public long getPeriod() {
		long period = configuration.getUCMCsvImportTaskPeriod();
		// configured in minutes
		period  = period * 60000L;
		return period;
	}

	@Override
	public String getRunOnServer() {
		IServer server = configuration.getBackgroundTaskServer();
		// There is no fallback server: a missing background task server fails fast with a
		// NullPointerException instead of returning null.
		if( server == null) {
			throw new NullPointerException("Please specify server instance");
		}
		return server.getId();
	}

	@Override
	public boolean isPropertiesEquals(UCMConfiguration configuration) {
		// True only when the enabled flag, the period and the first run time all match this task's
		// configuration. No other setting is compared, so a different background task server still
		// counts as equal.
		if (configuration.isUCMCsvImportTaskEnabled() == this.configuration.isUCMCsvImportTaskEnabled() &&
			configuration.getUCMCsvImportTaskPeriod() == this.configuration.getUCMCsvImportTaskPeriod() &&
			configuration.getUCMCsvImportTaskFirstTime().getTime() == getFirstTimeRun()) {
			return true;
		}
		return false;
	}


}
