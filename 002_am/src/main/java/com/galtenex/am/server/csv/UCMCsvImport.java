/*
 * Manages the folders and files of a CSV import: the constructor maps each SourceToImport constant
 * name to a folder under rootFolder/ucm/csvImport and creates each folder with a "processed"
 * subfolder. The read methods parse a CSV file, dropping its first line and rows that are blank or
 * have one column. After an import, moveProcessedFileAndCreateSummary moves the file into a target
 * folder under a timestamped name and appends rows to summary.csv there. The stream, reader and
 * writer fields start as stdin/stdout wrappers and are replaced by each read or summary write, so
 * calls on one instance share them.
 */
package com.galtenex.am.server.csv;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class UCMCsvImport implements IUCMCsvImport {

	private static final Logger logger = Logger.getLogger("UCMCsvImport");

	/**
	 * Keys are SourceToImport constant names such as "Device"; values are absolute folder paths.
	 * It is filled once in the constructor and read by getDirPathForObjectId and
	 * createDirectoryStructure.
	 */
	private Map<String, String> objectIdDirectoryMapper = null;

	/**
	 * Replaced by a FileInputStream on each getStringLinesFromCsvFile call; csvReader wraps it and
	 * closing the reader closes it.
	 */
	private InputStream standardInputStream;

	private CSVReader csvReader;

	/**
	 * Replaced by an append-mode stream on summary.csv on each moveProcessedFileAndCreateSummary
	 * call.
	 */
	private OutputStream standardOutputStream;

	private CSVWriter csvWriter;

	public UCMCsvImport() {
		standardInputStream = System.in;
		csvReader = new CSVReader(new InputStreamReader(standardInputStream));
		standardOutputStream = System.out;
		csvWriter = new CSVWriter(new OutputStreamWriter(standardOutputStream));

		// The base path ends with a separator, so each getDirectory() value is appended directly
		// to give rootFolder/ucm/csvImport/<dir>.
		String csvImportDirectory = rootFolder + fileSeparator
				+ "ucm" + fileSeparator
				+ "csvImport" + fileSeparator;

		objectIdDirectoryMapper = new HashMap<String, String>();

		objectIdDirectoryMapper.put(IUCMCsvImport.SourceToImport.Device.name(),
				csvImportDirectory
						+ IUCMCsvImport.SourceToImport.Device.getDirectory());

		objectIdDirectoryMapper.put(IUCMCsvImport.SourceToImport.ShellScriptTemplate.name(),
				csvImportDirectory
						+ IUCMCsvImport.SourceToImport.ShellScriptTemplate.getDirectory());

		objectIdDirectoryMapper.put(IUCMCsvImport.SourceToImport.TargetResource.name(),
				csvImportDirectory
						+ IUCMCsvImport.SourceToImport.TargetResource.getDirectory());

		objectIdDirectoryMapper.put(IUCMCsvImport.SourceToImport.Launcher.name(),
				csvImportDirectory
						+ IUCMCsvImport.SourceToImport.Launcher.getDirectory());

		objectIdDirectoryMapper.put(IUCMCsvImport.SourceToImport.Resource.name(),
				csvImportDirectory
						+ IUCMCsvImport.SourceToImport.Resource.getDirectory());

		objectIdDirectoryMapper.put(IUCMCsvImport.SourceToImport.Credential.name(),
				csvImportDirectory
						+ IUCMCsvImport.SourceToImport.Credential.getDirectory());

		// A failure while creating folders is only logged, so construction never fails because of
		// it.
		try {
			createDirectoryStructure();
		} catch (Exception e) {
			logger.error("Prepare target import directory failed", e);
		}
	}

	
	/**
	 * Moves the processed file and appends to the summary file, using the default summary header.
	 * @param sourcePath path of the processed csv file
	 * @param targetDir directory the file is moved to
	 * @param objectId object id used in the summary header
	 * @param summaryDetails summary values to write
	 */
	public void moveProcessedFileAndCreateSummary(String sourcePath,
			String targetDir, String objectId, JSONObject summaryDetails) {
		// A null header makes the overload build the default header from ColumnSummary titles.
		this.moveProcessedFileAndCreateSummary(sourcePath, targetDir, objectId , summaryDetails, null);
	}
	
	
	/**
	 * Moves the processed file and appends to the summary file.
	 * @param sourcePath path of the processed csv file
	 * @param targetDir directory the file is moved to
	 * @param objectId object id used in the summary header
	 * @param summaryDetails summary values to write
	 * @param customHeaderSummary: if it's not null, it will be used for custom header. 
	 */
	public void moveProcessedFileAndCreateSummary(String sourcePath,
			String targetDir, String objectId, JSONObject summaryDetails, String customHeaderSummary[]) {

		MethodLogger ml = MethodLogger.enter(logger,
				"moveProcessedFileAndCreateSummary", sourcePath,
				targetDir);

		try {
			logger.info("Moving " + sourcePath + " to " + targetDir);
			File csvFile = new File(sourcePath);

			StringBuilder targetPath = new StringBuilder(targetDir);
			targetPath.append(fileSeparator).append(csvFile.getName());

			// A path such as dir/creds.csv becomes dir/creds_yyyy_MM_dd_HH_mm_ss.csv, using the
			// current time.
			String processedPath = extendTargetFilenameWithCurDate(targetPath.toString());
			File file = new File(processedPath);

			// create process folder of File import
			File fTargetDir = new File(targetDir);
			// mkdir creates only the last folder level, so the parent of targetDir has to exist
			// already.
			if (!fTargetDir.exists())
				fTargetDir.mkdir();

			// Move file
			csvFile.renameTo(file);
			logger.info("File had been moved successully..");

			// Create summary file
			String outputSummary = targetDir + fileSeparator + "summary.csv";
			File summaryFile = new File(outputSummary);
			// Existence is checked before the append stream is opened, because opening creates the
			// file; a header is written only when the file is new.
			boolean isSummaryFileExist =  summaryFile.exists();
			
			standardOutputStream = null;
			standardOutputStream = new FileOutputStream(summaryFile, true);
			csvWriter = new CSVWriter(new OutputStreamWriter(standardOutputStream));

			if (!isSummaryFileExist) {
				if (customHeaderSummary != null) {
					csvWriter.writeNext(customHeaderSummary);
				} else {
					// Each "obj" in three titles is replaced with objectId; replaceAll reads "obj"
					// as a regex and objectId as a replacement string, in which $ and \ have
					// special meaning.
					String summaryHeader[] = { IUCMCsvImport.ColumnSummary.Date.getColTitle(),
							IUCMCsvImport.ColumnSummary.FileName.getColTitle(),
							IUCMCsvImport.ColumnSummary.TotalFailed.getColTitle().replaceAll("obj", objectId),
							IUCMCsvImport.ColumnSummary.TotalSuccess.getColTitle().replaceAll("obj", objectId),
							IUCMCsvImport.ColumnSummary.ObjectId.getColTitle().replaceAll("obj", objectId),
							IUCMCsvImport.ColumnSummary.ErrorCode.getColTitle(),
							IUCMCsvImport.ColumnSummary.ErrorMessage.getColTitle() };

					csvWriter.writeNext(summaryHeader);
				}
			}

			// Write the record to file
			String summaryLine[] = new String[7];
			// getString throws when a key is missing, while optString yields "" instead. Date,
			// FileName, ObjectId and ErrorMessage are required; the totals and ErrorCode are
			// optional.
			summaryLine[ColumnSummary.Date.getColNum()] = summaryDetails.getString(ColumnSummary.Date.name());
			summaryLine[ColumnSummary.FileName.getColNum()] = summaryDetails.getString(ColumnSummary.FileName.name());
			summaryLine[ColumnSummary.TotalFailed.getColNum()] = summaryDetails.optString(ColumnSummary.TotalFailed.name());
			summaryLine[ColumnSummary.TotalSuccess.getColNum()] = summaryDetails.optString(ColumnSummary.TotalSuccess.name());

			// getJSONArray throws when "details" is absent, so no detail row is written and the
			// exception lands in the generic catch below.
			JSONArray details = summaryDetails.getJSONArray("details");
			if (details != null) {
				int detailsLength = details.length();

				for (int i = 0; i < detailsLength; i++) {
					JSONObject detail = details.getJSONObject(i);
					if (detail != null) {
						summaryLine[ColumnSummary.ObjectId.getColNum()] = detail.getString(ColumnSummary.ObjectId.name());
						summaryLine[ColumnSummary.ErrorCode.getColNum()] = detail.optString(ColumnSummary.ErrorCode.name());
						summaryLine[ColumnSummary.ErrorMessage.getColNum()] = detail.getString(ColumnSummary.ErrorMessage.name());

						logger.info("Write summary to summary.csv");

						csvWriter.writeNext(summaryLine);

						// Prepare object for next line
						summaryLine = new String[7];
					}
				}
			}
			// An empty record ends each call's block of rows in the appended file.
			csvWriter.writeNext(new String[]{});
			// Flush and close output stream
			csvWriter.close();

			logger.info("Write summary was successfull..");

		} catch (FileNotFoundException fileNotFoundE) {
			logger.error("File " + sourcePath + " not found");
		} catch (IOException ioException) {
			logger.error("Error in operation while processing file: "	+ sourcePath, ioException);
		} catch (Exception e) {
			logger.error("Unexpected error while proccessing file "	+ sourcePath, e);
		} finally {
			// Closes the writer again even after the close above. If the open failed, nothing is
			// closed.
			if (standardOutputStream != null) {
				try {
					csvWriter.close();
				} catch (IOException e) {
					logger.error("error while closing file stream..", e);
				}
			}
		}

		ml.exit();
	}

	/**
	 * 	
	 * Get credential information from import csv file
	 * @param fileURL csv file; its first line is the header and is skipped
	 * @return List<String[]>
	 */
	public List<String[]> getCredentialsInformationFromFile(File fileURL) {

		MethodLogger ml = MethodLogger.enter(logger,
				"getCredentialsInformationFromFile");

		// Returns null when reading fails, whereas getStringValuesFromCsvFile rethrows as
		// UCMCsvImportException.
		List<String[]> result = null;
		try {
			result = getStringLinesFromCsvFile(fileURL);
		} catch (Exception e) {
			logger.error("Failed to get credential from file", e);
		}

		ml.exit();
		return result;
	}

	public List<String[]> getStringValuesFromCsvFile(File csvFile) {
		MethodLogger ml = MethodLogger.enter(logger, "getStringInfoFromCsvFile");
		List<String[]> result = null;
		try {
			result = getStringLinesFromCsvFile(csvFile);
		} catch (Exception e) {
			logger.error("Failed to get string info from csv file", e);
			throw new UCMException.UCMCsvImportException("Failed to get string info from csv file", e);			
		}
		ml.exit();
		return result;
	}

	/**
	 * read lines from imported csv file, skipping the header line.
	 * lines with less than 2 columns or with all columns empty are SKIPPED.
	 * @param csvFile
	 * @return List<String[]>
	 */
	private List<String[]> getStringLinesFromCsvFile(File csvFile) {		
		Preconditions.ensureParametersNotNull(csvFile);

		List<String[]> result = new ArrayList<String[]>();
		if (csvFile != null) {
			logger.info("Starting to read lines from csv file, filename= " + csvFile.getName());
				try {
					standardInputStream = null;
					standardInputStream = new FileInputStream(csvFile);
					// The opencsv arguments are comma separator, double-quote quoting and 1 line
					// skipped, which drops the header row.
					csvReader = new CSVReader(new InputStreamReader( standardInputStream), ',', '"', 1);
					
					String nextline[] = null;
					while ((nextline = csvReader.readNext()) != null) {
						// Rows need at least two cells and at least one non-empty cell: ["a"] and
						// ["", ""] are dropped, while ["", "x"] is kept.
						if (nextline.length > 1 && isNotEmptyLine(nextline)) {
							result.add(nextline);
						}
					}				
					logger.info("Successfully read "	+ result.size() + " lines");
					
				} catch (FileNotFoundException fileException) {
					logger.error("File not found! please ensure you put the correct filename, filename="+ csvFile.getName() , fileException);
					throw new UCMException.UCMCsvImportException("File not found! please ensure you put the correct filename, filename="+ csvFile.getName() , fileException);
				} catch (IOException ioException) {
					logger.error("Error while retrieving information from " + csvFile.getName(), ioException);
					throw new UCMException.UCMCsvImportException("Error while retrieving information from " + csvFile.getName(), ioException);
				} catch (Exception e) {
					// Only the message is kept here; the cause is not attached to the logged error
					// or the thrown exception.
					logger.error("Unexpected error: " + e.getMessage());
					throw new UCMException.UCMCsvImportException("Unexpected error: " + e.getMessage());
				} finally {
					if (standardInputStream != null) {
						try {
							if (logger.isDebugEnabled())
								logger.info("Clossing file stream..");
							csvReader.close();
						} catch (IOException ioException) {
							logger.error("Error while clossing file stream ", ioException);
						}
					}
				}			
				
			if (logger.isDebugEnabled())
				logger.info("Get string lines from csv file completed..");
			
		}

		return result;
	}

	/**
	 * Returns true at the first cell with any characters; a null or zero-length row gives false.
	 */
	private boolean isNotEmptyLine(String[] nextline) {
		boolean validLine = false;
		if (nextline != null && nextline.length > 0) {
			outter: for (String line : nextline) {
				if (line.length() > 0) {
					validLine = true;
					break outter;
				}
			}
		}
		return validLine;
	}

	/**
	 * Defaults to files whose names start with "credentials" and end with ".csv", in any letter
	 * case.
	 */
	public Collection<File> findAllCsvFilesInFolder(File folder) {
		return findAllCsvFilesInFolder("credentials", "csv", folder);
	}

	public Collection<File> findAllCsvFilesInFolder(String filterName,
			String filterExt, File folder) {
		Collection<File> result = new ArrayList<File>();
		// A folder that does not exist gives an empty collection.
		if (folder.exists()) {
			File[] files = folder.listFiles(new FileListFilter(filterName,
					filterExt));

			if (files.length != 0) {
				for (int i = 0; i < files.length; i++) {
					result.add(files[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for any id that is not a SourceToImport constant name.
	 */
	public String getDirPathForObjectId(String objectId) {
		return objectIdDirectoryMapper.get(objectId);
	}

	private void createDirectoryStructure() {
		if (objectIdDirectoryMapper != null) {
			for (String objectId : objectIdDirectoryMapper.keySet()) {
				createCsvDirectories(objectIdDirectoryMapper.get(objectId));
			}
		}
	}

	/**
	 * mkdirs also creates missing parents; each path gets a "processed" subfolder beside the files
	 * to import.
	 */
	private void createCsvDirectories(String path) {
		File csvDirectory = new File(path);
		if (!csvDirectory.exists())
			csvDirectory.mkdirs();

		csvDirectory = new File(path + fileSeparator
				+ "processed");
		if (!csvDirectory.exists())
			csvDirectory.mkdirs();
	}

	class FileListFilter implements FilenameFilter {

		private String name;

		private String ext;

		public FileListFilter(String name, String ext) {
			this.name = name;
			this.ext = ext;
		}

		/**
		 * A null name or ext turns that check off. With "credentials" and "csv",
		 * "Credentials_1.CSV" passes and "credentials.txt" fails.
		 */
		public boolean accept(File dir, String filename) {
			boolean fileOK = true;

			if (name != null) {
				fileOK &= filename.toLowerCase().startsWith(name.toLowerCase());
			}

			if (ext != null) {
				fileOK &= filename.toLowerCase().endsWith('.' + ext.toLowerCase());
			}

			return fileOK;
		}
	}
	
	/**
	 * Only names ending in ".csv" in lower case get the timestamp; "b.CSV" is returned unchanged.
	 * The timestamp goes down to seconds, so two moves of the same name within one second produce
	 * the same target.
	 */
	private String extendTargetFilenameWithCurDate(String filename) {
		String file_ext = ".csv";
		if (filename != null && filename.endsWith(file_ext)) {
			StringBuilder targetFile = new StringBuilder();
			targetFile.append(filename.substring(0, filename.lastIndexOf(file_ext)))
						.append(new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date()))
						.append(file_ext);
			
			return targetFile.toString();
		}
		
		return filename;
	}
}
