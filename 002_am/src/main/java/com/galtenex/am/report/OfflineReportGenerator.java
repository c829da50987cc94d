/*
 * Runs configured reports offline, outside any request flow, and writes each one to a file.
 * initialize starts a J2seServerContext, and stop shuts it down, so calls must go getInstance,
 * initialize, generateReport one or more times, then stop. generateReport reads the parameters for
 * one report name from a Properties object and fills in a default locale, format and destination.
 * For each report it then turns date offsets into concrete dates and validates the result. Valid
 * reports are filled through the shared ReportService, saved to disk, and given a logo file in a
 * report subfolder. Failures are printed to standard output and logged, never thrown to the
 * caller.
 */
package com.galtenex.am.report;

import com.galtenex.am.dto.bean.BundleEntry;
import com.galtenex.am.dto.bean.ReportTO;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.JarResources;
import com.galtenex.am.util.ValidatorUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;

public class OfflineReportGenerator {
	private static final long serialVersionUID = 1L;
    /**
     * Eager singleton returned by getInstance; the class has no other shared instance.
     */
    final static OfflineReportGenerator rptGenerator = new OfflineReportGenerator();
	/**
	 * Set only by initialize and read by stop, so stop depends on initialize having run first.
	 */
	private static BaseServerContext server;
	private static final Logger logger = Logger.getLogger("OfflineReport");
	
    /**
     * Validation pattern for START_DATE/END_DATE values; convertDateIntoStringWithZeroTime builds
     * strings in this same shape, so derived dates pass.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public static final String REPORT_LABEL_PROPERTIES_PATH = "report/JasperReportLabel.properties";
    /**
     * Single ReportService used for parameter descriptions, criteria validation, filling, cache
     * lookup and saving.
     */
    public static final ReportService rs = new ReportService();

	public static OfflineReportGenerator getInstance(){
		return rptGenerator;
	}
	
	public void initialize(){
		//start J2seServerContext
		server = J2seServerContext.getInstance();
		System.out.print("Start running Offline Report. Starting J2seServerContext...");
		logger.info("Start running Offline Report. Starting J2seServerContext...");
		Map<String, String> startupParams = new HashMap<String, String>();
		// Started with an empty parameter map.
		server.start(startupParams);
		System.out.print("J2seServerContext started.");
		logger.info("J2seServerContext started.");

		if(server == null){
			System.out.print("Failed to start J2seServerContext..." 
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
							+ AuditUtil.LINE_SEPARATOR );
			logger.error("Failed to start J2seServerContext..." 
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			return;
		}
	}
	
	/**
	 * Stops the context only if it reports itself started, so a second call does nothing to the
	 * server.
	 */
	public void stop(){
	    Map<String, String> parameters = new HashMap<String, String>();
	    //stop J2seServerContext
	    if(server.isStarted()){
	   		server.stop();
	    }
		System.out.print("Running Offline Report completed." + AuditUtil.LINE_SEPARATOR);
		logger.info("Running Offline Report completed.");
	}
	
	/**
	 * Report-level failures are logged inside BindingAndValidateOfflineReport, and any other
	 * exception is caught below, so the caller gets no signal of failure.
	 */
	public void generateReport(String reportName, Properties props) {
		try {
			//retrieve parameters
			Map<String, Map<String, String>> reportMap = new HashMap<String, Map<String, String>>();
			// Only keys of the form reportName.param are collected, so reportMap ends up either
			// empty or with the single entry reportName.
			retrieveReportsParams(reportName, reportMap, props);
			if (reportMap.size() <= 0){
				System.out.print("no report criteria found in OfflineReportParam properties file." 
						+ getInfo() 
						+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
						+ AuditUtil.LINE_SEPARATOR );
				logger.error("no report criteria found in OfflineReportParam properties file." 
						+ getInfo() 
						+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
						+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				return;
			}
			else{
				// A missing or empty locale falls back to the literal "default".
				String defaultLocale = props.getProperty("locale") != null?props.getProperty("locale").trim():null;
				if((defaultLocale == null) || (props.getProperty("locale").length() == 0)){
					defaultLocale = "default";
				}
				
				String defaultFormat = props.getProperty("format")  != null?props.getProperty("format").trim():null;
				if((defaultFormat == null) || (props.getProperty("format").length()== 0)){
					// With no format given, the second entry of ReportTO.formats is used.
					defaultFormat = ReportTO.formats[1];
				}

				// A top-level FILE_DEST is required even if the report's own parameters name a
				// destination; without it nothing is generated.
				String defaultDestFilePath = props.getProperty("FILE_DEST") != null?props.getProperty("FILE_DEST").trim():null;
				if((defaultDestFilePath == null) || (props.getProperty("FILE_DEST").length() == 0)){
					System.out.print("FILE_DEST cannot be blank." 
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
							+ AuditUtil.LINE_SEPARATOR );
					logger.error("FILE_DEST cannot be blank." 
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
					return;
				}

				BindingAndValidateOfflineReport(reportMap, defaultFormat, defaultLocale, defaultDestFilePath);
			}
		} 
		catch (Exception e) {
			System.out.print("Exception: " + e.getMessage()
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
							+ AuditUtil.LINE_SEPARATOR);
			logger.error("Exception: " + e.getMessage()
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}

	/**
	 * Checks every key whose name contains START_DATE or END_DATE against calendarDateFormat. Each
	 * failing value adds one Err_InvalidArg1 entry whose single argument is reportName.key. Keys
	 * such as _DATE_FROM are not checked here. A null or empty map gives an empty list, never
	 * null.
	 */
	private List<BundleEntry> validateDate(String reportName, Map<String, String> inputValues){
        List<String> labelList = null;
        List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
        if (inputValues != null && inputValues.size() > 0) {
            for (String criteria : inputValues.keySet()){
                String value = inputValues.get(criteria);
                if (criteria.indexOf("START_DATE") != -1 || criteria.indexOf("END_DATE") != -1 ) {
                    // A fresh list for each key, so every entry keeps its own argument.
                    labelList = new ArrayList<String>();
                    if (!ValidatorUtil.isValidDateStr(value, calendarDateFormat)){
                    	labelList.add(reportName+"."+criteria);
                    	BundleEntry bundleEntry = new BundleEntry("Err_InvalidArg1", labelList);
                        bundleEntries.add(bundleEntry);
                    }
                }
            }
        }
        return bundleEntries;
	}
	
	/**
	 * offline report generator
	 * @return if there is error, return error key
	 * @throws IOException, Exception
	 */
	private List<BundleEntry> generateReport(Map<String, String> inputValues) throws IOException, Exception {
		// locale, report and format were placed in the map by BindingAndValidateOfflineReport
		// before this call. The method returns null on success and the error list otherwise.
		String locale = "";
		locale = inputValues.get("locale");
		String reportName = inputValues.get("report");
		String fileType = inputValues.get("format");
		
		// The parameter description is fetched before the offsets are turned into dates.
		ReportTO rptTO = rs.getReportParameterDescription(reportName, locale);
       
        // Offsets become concrete date parameters before validation, so the date check and the
        // criteria check see the derived dates.
        inputValues = derivedStartDateEndDateBasedOnGivenOffset(inputValues);
		//Perform validation for the report parameters.
		List<BundleEntry> bundleEntries = null;
		bundleEntries = validatesOfflineReport(reportName, rptTO, inputValues);
		
        //Generate the report
        if (bundleEntries.size() == 0){
			// Returns a map from report name to cache key. The filled JasperPrint is then fetched
			// by that key rather than returned directly.
			Map<String, String> reportKeyMap = rs.generateReport(inputValues);
			
			String destFilePath = inputValues.get("FILE_DEST");
			String fileName = inputValues.get("fileName");
			String reportCacheKey = reportKeyMap.get(reportName);
			
	        JasperPrint jPrint = rs.retrieveJasperPrintByReportCacheKey(reportCacheKey);
			
			// FILE_DEST ends with "/" here because validatesOfflineReport appended one. For
			// example, "/out" and "a.pdf" become "/out/a.pdf".
			rs.saveReportToPathByFileType(jPrint, destFilePath + fileName, fileType);
			// The logo is copied only after the report has been saved.
			createReportFolderWithReportLogo(destFilePath);
			// Callers must test for null before using the result as a list, as
			// BindingAndValidateOfflineReport does.
			return null;
		}else 
			return bundleEntries;
	}

	/**
	 * Date offset such as START_DATE_OFFSET=7 and END_DATE_OFFSET=1 means start date is 7 days before the current date down to 1 day before current date		
	 * @param inputValues
	 * @return inputValues
	 */
	private Map<String, String> derivedStartDateEndDateBasedOnGivenOffset(Map<String, String> inputValues) {
		// Both offsets must be present for either to take effect. A non-numeric value makes the
		// Integer constructor throw NumberFormatException, and the caller's catch logs it as a
		// failure of that report.
		String startDateOffset = inputValues.get("START_DATE_OFFSET");
		String endDateOffset = inputValues.get("END_DATE_OFFSET");
		
		if((startDateOffset != null) && (endDateOffset != null)){
			Integer daysOffset1 = new Integer(startDateOffset);
			Integer daysOffset2 = new Integer(endDateOffset);
			
			String sd = null;
	        String ed = null;	
			// The larger offset always becomes the start date, so the order of the two values does
			// not matter. With START_DATE_OFFSET=1 and END_DATE_OFFSET=7, the start is today minus
			// 7 days and the end is today minus 1 day.
			if(daysOffset1 > daysOffset2){
				// Each date gets its own Calendar because convertDateIntoStringWithZeroTime shifts
				// the Calendar it is given.
				Calendar startDate = Calendar.getInstance();//for StartDate = Current Date-x days to End Date = Current Date-y days 
		        sd = convertDateIntoStringWithZeroTime(startDate, daysOffset1);

		        Calendar endDate = Calendar.getInstance();
		        ed = convertDateIntoStringWithZeroTime(endDate, daysOffset2);
			} else{
				Calendar startDate = Calendar.getInstance();//for StartDate = Current Date-x days to End Date = Current Date-y days 
		        sd = convertDateIntoStringWithZeroTime(startDate, daysOffset2);

		        Calendar endDate = Calendar.getInstance();
		        ed = convertDateIntoStringWithZeroTime(endDate, daysOffset1);
			}
			
			// The target parameter is found by suffix. A key with _START_DATE wins over one with
			// _DATE_FROM, and _END_DATE wins over _DATE_TO.
			String startDateName = getDateName("_START_DATE",inputValues);
			if(startDateName == null)
				startDateName = getDateName("_DATE_FROM",inputValues);
			
			String endDateName = getDateName("_END_DATE",inputValues);
			if(endDateName == null)
				endDateName = getDateName("_DATE_TO",inputValues);
			
			// Both branches above set sd and ed, so the offset keys are always removed and
			// replaced by the derived date keys.
			if(sd != null){
				inputValues.remove("START_DATE_OFFSET");
				inputValues.put(startDateName, sd);
			}
			if(ed != null){
				inputValues.remove("END_DATE_OFFSET");
				inputValues.put(endDateName, ed);
			}
			logger.info("Date offset: "+ "START_DATE_OFFSET - " + startDateOffset + ", " + "END_DATE_OFFSET - " + endDateOffset + "  -> "  + "start date:" + sd + ", " + "end date:" + ed);
		}else{
			logger.info("No Date offset applied. To use it, both START_DATE_OFFSET and END_DATE_OFFSET cannot be null or empty.");
		}
		return inputValues;
	}

	/**
	 * Returns the first key, in the map's iteration order, that contains the requested suffix. It
	 * returns null when no key matches or when dateType is not one of the four handled suffixes.
	 * With a HashMap, the key picked among several matches is not fixed.
	 */
	private String getDateName(String dateType, Map<String, String> inputValues) {
		String dateName = null;
		String s = null;
		for(String key:inputValues.keySet()){
        	if(dateType.equals("_END_DATE") && key.indexOf("_END_DATE") != -1){
        		s = key;
        		return s;
        	}
        	else if(dateType.equals("_START_DATE") && key.indexOf("_START_DATE") != -1){
        		s = key;
        		return s;
        	}
        	else if(dateType.equals("_DATE_FROM") && key.indexOf("_DATE_FROM") != -1){
        		s = key;
        		return s;
        	}
        	else if(dateType.equals("_DATE_TO") && key.indexOf("_DATE_TO") != -1){
        		s = key;
        		return s;
        	}
		}
		return dateName;
	}

	/**
	 * Shifts the given Calendar back by daysToOffset days and formats it as year-month-day with
	 * the time fixed at 00:00:00. A negative offset moves the date forward.
	 */
	private String convertDateIntoStringWithZeroTime(Calendar date, Integer daysToOffset) {
        date.add(Calendar.DATE, -daysToOffset);
        
        // Calendar.MONTH is zero-based, hence the +1. A month index of 2 becomes 3 and is printed
        // as "03" by the padding below.
        Integer sd_month = new Integer(date.get(Calendar.MONTH) + 1);
        Integer sd_year = new Integer(date.get(Calendar.YEAR));
        Integer sd_date = new Integer(date.get(Calendar.DATE));
        
    	StringBuffer dateInStr = new StringBuffer();
    	dateInStr.append(sd_year).append("-")
    			.append((sd_month < 10)?(new String("0"+sd_month.toString())):sd_month.toString()).append("-")
    			.append((sd_date < 10)?(new String("0"+sd_date.toString())):sd_date.toString()).append(" ").append("00:00:00");
		return dateInStr.toString();
	}

	/**
	 * Collects every problem rather than stopping at the first: date format errors, then
	 * ReportService criteria errors, then blank FILE_DEST or fileName. As a side effect, it writes
	 * FILE_DEST back into the map with a trailing slash.
	 */
	private List<BundleEntry> validatesOfflineReport(String reportName, ReportTO rptTO, Map<String, String> inputValues){
        List<BundleEntry> bundleEntries = validateDate(reportName, inputValues);
        boolean invalidDate = false;
        // The flag tells ReportService that dates already failed. validateDate never returns null,
        // so the addAll below is always on a list.
        if (bundleEntries != null && bundleEntries.size() > 0) {
        	invalidDate = true;
        }
        //Perform validation for the report criteria.
        bundleEntries.addAll(rs.validateReportCriteria(inputValues, rptTO, invalidDate));
		String destFilePath = inputValues.get("FILE_DEST");
		if((destFilePath == null) || (destFilePath.length() == 0)){
			List<String> argList = new ArrayList<String>();
			argList.add("FILE_DEST");
			BundleEntry bundleEntry = new BundleEntry("Err_NoBlankArg1", argList);
			bundleEntries.add(bundleEntry);
		} else{
			// For example, "/out" becomes "/out/", which generateReport relies on when joining it
			// with fileName.
			if (destFilePath.charAt(destFilePath.length()-1) != '/'){
				destFilePath = destFilePath.concat ("/");
			}
			inputValues.put("FILE_DEST", destFilePath);
		}
		String fileName = inputValues.get("fileName");
		if((fileName == null) || (fileName.length() == 0)){
			List<String> argList = new ArrayList<String>();
			argList.add("fileName");
			BundleEntry bundleEntry = new BundleEntry("Err_NoBlankArg1", argList);
			bundleEntries.add(bundleEntry);
		}
		return bundleEntries;
	}
	
	/**
	 * Replaces the placeholders {0}, {1} and so on with the arguments in list order. For example,
	 * "Bad {0}" with ["R.END_DATE"] gives "Bad R.END_DATE". Placeholders without a matching
	 * argument are left as they are.
	 */
	private static String getErrorMessage(String message, List<String> args){
		int size = args.size();
		String arg = null;
		for (int i = 0; i< size; i++){
			arg = args.get(i);
			message = message.replaceAll("\\{"+i+"\\}", arg);
		}
		return message;
	}
	
	/**
	 * Handles each report entry in turn: it derives the report name, fills in the defaults, checks
	 * that the destination exists, and then generates. Exceptions are caught per entry, so one
	 * failing report does not stop the others.
	 */
	private void BindingAndValidateOfflineReport(Map<String, Map<String, String>> reportsMap, String defaultFormat, String defaultLocale, String defaultDestFilePath) {
    	String[] reportKeys = reportsMap.keySet().toArray(new String[0]);  
    	String reportKey = "";
    	Map<String, String> paramsMap = null;
		String report = "";
		for (int iKey = 0; iKey < reportKeys.length; iKey++){    		
    		reportKey = reportKeys[iKey];
    		if((reportKey != null) && (reportKey.length() > 0) ){
    			paramsMap = new HashMap<String, String>();
        		System.out.print("Generating " + reportKey + " report.." + AuditUtil.LINE_SEPARATOR);
        		logger.info("Generating " + reportKey + " report..");
    			// The report name is the part of the key before the first underscore, or the whole key if it has none.
    			int endIndex = reportKey.indexOf("_");
    	       	report = (endIndex != -1) ? reportKey.substring(0, endIndex) : reportKey;   
    	       	
        		if(paramsMap.size() > 0)
        			paramsMap.clear();
        		// Replaces the fresh map with the one stored in reportsMap. The defaults, the
        		// "report" key, and later changes such as the derived dates and the
        		// slash-terminated FILE_DEST are therefore written into reportsMap's own map.
        		paramsMap = reportsMap.get(reportKey);
        		// The report name comes from the key rather than from the properties. A key
        		// "SALES_WEEK" gives report "SALES".
        		paramsMap.put("report", report);
        		
        		if((paramsMap.get("locale") == null)|| (paramsMap.get("locale").length() == 0)){
        			paramsMap.put("locale", defaultLocale);
        		}
        		if((paramsMap.get("format") == null)||(paramsMap.get("format").length() == 0)){
        			paramsMap.put("format", defaultFormat);
        		}
        		if((paramsMap.get("FILE_DEST") == null)||(paramsMap.get("FILE_DEST").length() == 0)){
        			paramsMap.put("FILE_DEST", defaultDestFilePath);
        		}
        		// The destination directory must already exist. If it does not, the report is
        		// skipped with an error and nothing is created.
        		File f = new File(paramsMap.get("FILE_DEST"));
        		if(!f.exists()){
            		System.out.print("Failed to generate " + reportKey + ".. " + AuditUtil.LINE_SEPARATOR);
            		logger.error("Failed to generate " + reportKey + ".. ");
        			System.out.print("Output file path: " + paramsMap.get("FILE_DEST") 
        					+ " does not exist." 
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
							+ AuditUtil.LINE_SEPARATOR );
        			logger.error("Output file path: " + paramsMap.get("FILE_DEST") 
	        				+ " does not exist." 
							+ getInfo() 
							+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber());

        		}
        		else{
            		try {
						List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
                		// A null result means the report was saved; a non-empty list holds the
                		// validation errors.
                		bundleEntries = generateReport(paramsMap);
                		
						//report message
						if (bundleEntries != null && bundleEntries.size() > 0) {
		            		System.out.print("Failed to generate " + reportKey + ".. " 
									+ getInfo() 
									+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
									+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
									+ AuditUtil.LINE_SEPARATOR );
		            		logger.error("Failed to generate " + reportKey + ".. " 
									+ getInfo() 
									+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
									+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
							for (BundleEntry bundleEntry:bundleEntries){
								String key = bundleEntry.getKey();
		                		List<String> argList = bundleEntry.getArgList();
		        	            // The message template comes from ServerLabelManager under the
		        	            // entry's key. Its placeholders are then filled from the entry's
		        	            // argument list.
		        	            String keyValue = ServerLabelManager.getProperty(paramsMap.get("default"), key);
		        	            String errMessage = getErrorMessage(keyValue, argList);
		        	            System.out.print(reportKey + ":" +errMessage);
		        	            logger.error(reportKey + ":" +errMessage);
							}
						}
						else{
			        		System.out.print(reportKey + " generated successfully to " 
			    					+ paramsMap.get("FILE_DEST") 
			    					+ paramsMap.get("fileName") + AuditUtil.LINE_SEPARATOR);
			        		logger.info(reportKey + " generated successfully to " 
			    					+ paramsMap.get("FILE_DEST") 
			    					+ paramsMap.get("fileName"));
						}
					} catch (Exception e) {
						System.out.print("Failed to generate " + reportKey + ": " + e.getMessage()
									+ getInfo() 
									+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
									+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber() 
									+ AuditUtil.LINE_SEPARATOR);
    		          	logger.error("Failed to generate " + reportKey + ": " + e.getMessage()
									+ getInfo() 
									+ ", Method name: " + Thread.currentThread().getStackTrace()[2].getMethodName()
									+ ", Line number: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
					}
        		}
    		}
    	}
	}


    private void retrieveReportsParams(String reportName, Map<String, Map<String, String>> reportMap, Properties props) {
    	// Keeps only the properties whose text before the first dot equals reportName, and the
    	// rest of the key becomes the parameter name. For example, with reportName "SALES",
    	// "SALES.format=pdf" gives reportMap["SALES"]["format"]="pdf", while "OTHER.format" and
    	// keys without a dot are ignored.
    	String[] paramkeys = props.keySet().toArray(new String[0]);  
    	Map<String, String> paramsMap = new HashMap<String, String>(); 
    	String key = "", reportKey = "", paramKey = "", paramValue = "";
		if((paramkeys != null) && (paramkeys.length > 0)) {
			for(int iKey = 0; iKey < paramkeys.length; iKey++){
		       	key = paramkeys[iKey];
				if((key != null) && (key.length() > 0)) {
					int endIndex = key.indexOf(".");
					if(endIndex != -1){
			       		reportKey = key.substring(0, endIndex);
	
						if((reportKey != null) && (reportKey.equals(reportName))){
				       		if(reportMap.containsKey(reportKey)){
				       			paramsMap = reportMap.get(reportKey);
				       		}else{
				       			paramsMap = new HashMap<String, String>();
				       			// SESSION_ID is seeded only when the report's map is first
				       			// created. A property reportName.SESSION_ID is put afterwards and
				       			// so always overrides it.
				       			paramsMap.put("SESSION_ID", "SERVER_SESSION");
				       		}
							paramKey = key.substring(endIndex+1, key.length());
							// Values are trimmed, so surrounding spaces in the properties file do
							// not reach the report parameters.
							paramValue = props.getProperty(key) != null? props.getProperty(key).trim():null;
							paramsMap.put(paramKey, paramValue);
							reportMap.put(reportKey, paramsMap);
						}
					}
		       	}
			}
		}
	}

    /**
     * Index 2 of the stack trace is the frame that called getInfo, so the file and class named are
     * those of the logging method. The same index in the log calls names the caller of the method
     * doing the logging.
     */
    private String getInfo(){
    	StringBuffer s = new StringBuffer();
		s.append("File name: ").append(Thread.currentThread().getStackTrace()[2].getFileName())
		.append(", Class name: ").append(Thread.currentThread().getStackTrace()[2].getClassName());
		return s.toString();
 
    }

    /**
     * Locates lib/am-res.jar through FileUtil with this class's loader and returns the path of its
     * URL, or null if it was not found.
     */
    private String getAMResourceJARPath() {
        FileUtil.LoadedFile lf = FileUtil.getFileInputStream("lib/am-res.jar", OfflineReportGenerator.class.getClassLoader());
		if (lf != null){
			logger.info("lf.fullPath=" + lf.fullPath);
			logger.info("lf.url.getPath()=" + lf.url.getPath());
		}
		else logger.info("lf is null");
		return lf != null ? lf.url.getPath() : null;
    }
    
	/**
	 * Copies report/accessmatrix.jpg out of am-res.jar into the report subfolder of the
	 * destination. It runs only when that file is not already there, so the copy happens once per
	 * destination.
	 */
	private void createReportFolderWithReportLogo(String reportDestPath) throws Exception{
		File fr = new File(reportDestPath);
		if(!fr.exists()){
			logger.error("report destination path does not exist");
		}
		
		File df = new File(reportDestPath + "/report/accessmatrix.jpg");
		if(!df.exists()){
			File fd = new File(reportDestPath +"/report");
			// mkdir creates only the last level; the destination itself was checked to exist
			// before generation.
			if(!fd.exists())
				fd.mkdir();
			
			//Get AM-res.jar location:
			String AMResourceJARPath = getAMResourceJARPath();
			JarResources jr = new JarResources(AMResourceJARPath);
			if(jr == null){
				logger.error("am-res.jar not found");
			}
			//get accessmatrix.jpg from AM-res.jar  
			byte[] jpegFile = jr.getResource("report/accessmatrix.jpg");
			if((jpegFile == null) || (jpegFile.length <= 0)){
				logger.error("accessmatrix.jpg not found");
			}

			//Write to report folder
			if(jpegFile != null && jpegFile.length > 0) {
				//Create a file output stream
				OutputStream out = new FileOutputStream(df);
				// Writes the whole image in one call and closes the stream right after.
				out.write(jpegFile, 0, jpegFile.length);
				out.close();
			}
		}
	}


}
