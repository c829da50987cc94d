/*
 * Reads a directory path from the console, then for each CSV file found there turns every row into
 * a target resource, validates it and updates it through the CSV service. Each row runs in its own
 * try block, so a failing row is recorded and the next row still runs. After a file's rows are
 * done, a JSON summary with counts and error details is passed, with column titles, to the import
 * helper along with a 'processed' directory under the source directory. promptingCriteria must run
 * before execute, because execute reads the directory it stores.
 */
package com.galtenex.am.server.csv;

import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.csv.IUCMCsvImport.ColumnSummary;
import com.galtenex.am.server.csv.IUCMCsvImport.SourceToImport;
import com.galtenex.am.server.csv.dto.UcmCsvTargetResource;
import com.galtenex.am.util.ConsoleUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class UCMCsvToolUpdateConnectorFromFile implements IUCMCsvTool {
	
	private static Logger logger = Logger.getLogger(UCMCsvToolUpdateConnectorFromFile.class);
	private UCMCsvImport csvImport = new UCMCsvImport();
	/**
	 * Set only by promptSourceFileForUpdate and read by execute; it is null until a valid
	 * directory has been entered.
	 */
	private File fCsvSourceDir;
	
	public void promptingCriteria() {
		promptSourceFileForUpdate();
	}
	
	/**
	 * Stores the path only when it names an existing directory; otherwise it prints the reason and
	 * calls itself again, so it returns only after a valid directory is given.
	 */
	private void promptSourceFileForUpdate(){
		try {
			String path = ConsoleUtil.inputString("Enter directory containing csv update files ", null);
			File fBuffer = new File(path);
			if(fBuffer.exists() && fBuffer.isDirectory()){
				fCsvSourceDir = fBuffer;
			}else{
				throw new Exception("Folder '" + path + "' doesn't exist");
			}
			
		}catch(Exception e){
			System.out.println();
			System.out.print("Invalid path, " + e.getMessage());
			promptSourceFileForUpdate();	
		}
	}

	public void execute(IServerContext context) {
		
		Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder(null, "csv", fCsvSourceDir);
		File file;
		List<String[]> csvInfo;
		Iterator<File> iFile = csvFiles.iterator();
		Iterator<String[]> iCsvInfo;
		JSONObject resultSummary = new JSONObject();

		while(iFile.hasNext()){
			file = iFile.next();
			if(file != null && file.exists()){
				csvInfo = csvImport.getStringValuesFromCsvFile(file);
				// Files that the parser gives no rows for, or null for, get no summary.
				if(csvInfo!=null && !csvInfo.isEmpty()){
					iCsvInfo = csvInfo.iterator();
					JSONArray errorDetails = new JSONArray();
					int importedCount = 0;
					while(iCsvInfo.hasNext()){
						
						String[] contentCsv =  iCsvInfo.next();
						UcmCsvTargetResource csv = null;
						// errorMessage stays null on success, and that null later decides whether
						// a detail row is added.
						int errorCode = -1;
						String errorMessage = null;
						
						try{
							csv = UCMCsvFactory.prepareUcmCsvTargetResource(contentCsv);
							updateConnectorFromCsv(context, csv);
							importedCount++;
						}catch(UCMException.UCMCsvImportException.ImportTargetResourceFailed importExc){
							errorCode = importExc.getCode();
							errorMessage = importExc.getMessage();	
						}catch(Throwable t){
							errorCode = 60069;
							errorMessage = t.getMessage();	
						}
						
						try{
							// A failure whose message is null is still counted as failed below,
							// but it gets no detail row here.
							if(errorMessage !=null){
								JSONObject errDetail = new JSONObject();
								errDetail.put(ColumnSummary.ErrorCode.name(),String.valueOf(errorCode));
								errDetail.put(ColumnSummary.ErrorMessage.name(),errorMessage);
								errDetail.put(ColumnSummary.ObjectId.name(), csv != null ? csv.getId() : "-");
								
								errorDetails.put(errDetail);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}
					
					try{
						// resultSummary is one object shared across all files, so each file
						// overwrites the same keys before its summary is written.
						resultSummary.put(ColumnSummary.Date.name(),Calendar.getInstance().getTime().toString());
						resultSummary.put(ColumnSummary.FileName.name(),file.getName());
						// Failed is every parsed row not counted as imported; for example, 10 rows
						// with 7 updates gives TotalFailed 3 and TotalSuccess 7.
						resultSummary.put(ColumnSummary.TotalFailed.name(),csvInfo.size() - importedCount);//update failed
						resultSummary.put(ColumnSummary.TotalSuccess.name(),importedCount);
						
						if(errorDetails.length()<1) {
							//no failures: add a placeholder row
							JSONObject errDetail = new JSONObject();
							errDetail.put(ColumnSummary.ObjectId.name(),"-");
							errDetail.put(ColumnSummary.ErrorCode.name(),"-");
							errDetail.put(ColumnSummary.ErrorMessage.name(),"-");
							errorDetails.put(errDetail);
						}

						resultSummary.put("details", errorDetails);

						// The summary goes to the 'processed' subdirectory of the chosen source
						// directory.
						File targetDir = new File(fCsvSourceDir,"processed");
						String[] headerSummary = new String[]{ColumnSummary.Date.getColTitle(),
								ColumnSummary.FileName.getColTitle(),
								"Total " + SourceToImport.TargetResource.name() + " Update Failed",
								"Total " + SourceToImport.TargetResource.name() + " Update Success",
								"List " + SourceToImport.TargetResource.name() + " Failed to Update",
								ColumnSummary.ErrorCode.getColTitle(),
								ColumnSummary.ErrorMessage.getColTitle()};
						
						csvImport.moveProcessedFileAndCreateSummary(file.getCanonicalPath(), targetDir.getCanonicalPath(),
								SourceToImport.TargetResource.name(), resultSummary,headerSummary);
						
					}catch(Exception e){
						e.printStackTrace();
					}

				}
			}
		}
		
	}

	/**
	 * Validation runs first, so any exception it throws skips the update and lands in the per-row
	 * catch in execute.
	 */
	private void updateConnectorFromCsv(IServerContext context,
			UcmCsvTargetResource csvTR) {
		
		logger.debug("Update connector '" + csvTR.getId() + "'");
		
		//validate UcmCsvTargetResource
		UCMCsvValidation validator = new UCMCsvValidation();
		validator.validateUcmCsvTargetResource(csvTR, false);
		
		//update connector
		UCMCsvService csvService = new UCMCsvService();
		csvService.updateTargetResource(context, csvTR);
		
	}
}
