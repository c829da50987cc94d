/*
 * Runs one report from the command line. main parses the -p properties path and -r report name
 * with commons-cli, then initializes the OfflineReportGenerator singleton, loads the parameter
 * properties and passes both to generateReport. Whatever happens after parsing, the generator and
 * the server context are stopped and the JVM exits with 0 or 1. The remaining private helpers
 * build diagnostic text from the current stack trace and log each message both to standard output
 * and to log4j.
 */
package com.galtenex.am.report;

import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.FileUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

@SuppressWarnings("static-access") 
public class OfflineReport {
	private static final Logger logger = Logger.getLogger("OfflineReport");
	
	public static void main(String[] args) {
		// Fixes the order of options in the help text; any option not listed here sorts by an
		// index of -1.
		final List<String> orderedOpts = new LinkedList<String>();
		orderedOpts.addAll(Arrays.asList(new String[] {"p", "r"}));		
		Options opts = new Options();
		OptionBuilder.withLongOpt("report parameter properties file"); 		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("report parameter properties file");
		OptionBuilder.withDescription("specify report parameter properties file to load.");
		opts.addOption(OptionBuilder.create('p'));
		
		OptionBuilder.withLongOpt("reportName"); 		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("reportName");
		OptionBuilder.withDescription("specify reportName, e.g. EventsReport_02"); 
		opts.addOption(OptionBuilder.create('r'));
		
		OptionBuilder.withLongOpt("help"); //$NON-NLS-1$
		OptionBuilder.withDescription("print this information"); //$NON-NLS-1$
		opts.addOption(OptionBuilder.create('h'));
		OptionBuilder.withDescription("print this information"); //$NON-NLS-1$
		opts.addOption(OptionBuilder.create('?'));		
		CommandLineParser parser = new PosixParser();
		
		CommandLine cmd;
		try {
			// The true argument makes parsing stop at the first non-option token, leaving it and
			// everything after it as plain arguments instead of raising an error.
			cmd = parser.parse(opts, args, true);
		} catch (ParseException e) {
			System.out.println("Failed to parse the arguments: " + e.getMessage());
			System.exit(1);
			// Never reached after exit, but the compiler needs it to know that cmd is assigned
			// below.
			return;
		}

		if (cmd.hasOption('h') || cmd.hasOption('?')) {	
			HelpFormatter help = new HelpFormatter();			
			// Sorts options by their position in orderedOpts. For example, 'h' and '?' both give
			// -1 and 'p' gives 0, so -1 < 0 puts help first, and 'r' at 1 follows 'p'.
			help.setOptionComparator(new Comparator<Option>() {
				public int compare(Option o1, Option o2) {
					String s1 = o1.getOpt();
					String s2 = o2.getOpt();					
					int index1 = orderedOpts.indexOf(s1);
					int index2 = orderedOpts.indexOf(s2);
					
					if (index1 < index2) return -1;
					if (index1 == index2) return 0;					
					return 1;					
				}
			});
			// The help branch neither initializes nor stops the generator and returns without
			// calling System.exit.
			help.printHelp("OfflineReport [options]", opts);
		}
		else {
			int exitCode = 0;
			String propsFile = cmd.getOptionValue("p", null); //$NON-NLS-1$
			String reportName = cmd.getOptionValue("r", null); //$NON-NLS-1$
			OfflineReportGenerator generator = OfflineReportGenerator.getInstance();		
			try {
				// Initialization runs even when no report name was given, so the finally block
				// below always has something to stop.
				generator.initialize();	
				if (reportName != null) {
					// props may be null if the path was missing or the file could not be read; it
					// is passed on unchanged.
					Properties props = getOfflineReportProperties(propsFile);	
					generator.generateReport(reportName, props);
				} else {
					System.out.println("report name is not specified.");
				}
			} catch(Exception e) {
				// Any failure from initialize or generateReport ends with exit code 1; a missing
				// report name still exits with 0.
				exitCode = 1;
				logger.error(e.getMessage(), e);				
			} finally {
				// Shutdown runs in finally so that both stops happen before exit on success and on
				// failure alike.
				generator.stop();
				stopAm5Server();
				System.exit(exitCode);
			}
		}
	}
	
	/**
	 * Returns null in three cases: no path given, no file or stream found, or an IOException while
	 * reading. Otherwise it returns the loaded Properties.
	 */
	private static Properties getOfflineReportProperties(String propsPath) {
        Properties props = null;
        if(propsPath == null) {
		    	// Here getStackTrace()[2] is the caller of this method, that is main, because [0]
		    	// is getStackTrace and [1] is this method.
		    	System.out.print("Report parameter properties file(parameter: PROPS_FILE not set) not found! "+getInfo()
		    						+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
		    						+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber()
		    						+ AuditUtil.LINE_SEPARATOR);
	    		logger.error("Report parameter properties file(parameter: PROPS_FILE not set) not found! "+getInfo()
	    							+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
	    							+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber());
		    return null;
        }
        // The file is looked up through this class's class loader as well as by path. The
        // LoadedFile's fullPath is only used for logging.
        FileUtil.LoadedFile lf = FileUtil.getFileInputStream(propsPath, OfflineReport.class.getClassLoader());
		if(lf == null) {
			System.out.print("Failed to load OfflineReportParam properties loaded: " +
					"LoadedFile is null" + AuditUtil.LINE_SEPARATOR);
			logger.info("Failed to load OfflineReportParam properties loaded: " +
					"LoadedFile is null");
		} else {
			try{
				System.out.print("Loading OfflineReportParam properties from " + lf.fullPath + AuditUtil.LINE_SEPARATOR);
				logger.info("Loading OfflineReportParam properties from " + lf.fullPath);
				// A LoadedFile can come back with a null stream, which is reported as file not
				// found and leaves props null.
				if(lf.stream != null) {
					props = new Properties();
					props.load(lf.stream);
					System.out.print("OfflineReportParam properties loaded successfully..." + AuditUtil.LINE_SEPARATOR);
					logger.info("OfflineReportParam properties loaded successfully...");
				} else 	{
					System.out.print("Failed to load OfflineReportParam properties loaded: " +
							"file not found" + AuditUtil.LINE_SEPARATOR);
					logger.info("Failed to load OfflineReportParam properties loaded: " +
							"file not found");
				}	
			}catch(IOException e) {
				System.out.print("OfflineReportParam properties cannot be loaded" +
	    						", error:"+e.getMessage()+getInfo()
	    						+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
	    						+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber()
	    						+ AuditUtil.LINE_SEPARATOR);
	    		logger.error("OfflineReportParam properties cannot be loaded" +
	    							", error:"+e.getMessage()+getInfo()
    								+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
    								+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber());
	    		return null;
			}
	    }
        return props;		
	}
	
//Return the report name
	private static String getReportName(Map<String,String> paramMap){
		String report = null;
		if(paramMap != null && paramMap.size()> 0) {
			// Copies the keys into an array before iterating over them.
			for(String key: paramMap.keySet().toArray(new String[0])){
				if(key != null && key.length()>0){
					int endIndex = key.indexOf(".");
					if(endIndex!=-1){
						report = key.substring(0,endIndex);
						return report;
					}else if(key.equals("REPORT_NAME")){
						report = paramMap.get(key);
						return report;
					}
				}
			}
		}
		if(report == null){
			System.out.print("Report cannot be found, please include parameter(s) in " +
					" such format: ReportName_UniqueNo.reportParam=reportParamValue " +getInfo()
					+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
					+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber()
					+ AuditUtil.LINE_SEPARATOR);
			logger.error("Report cannot be found, please include parameter(s) in " +
					" such format: ReportName_UniqueNo.reportParam=reportParamValue " +getInfo()
					+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
					+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber());
			return null;
		}
		return null;
	}
	
//Return a map of individual report parameter
	private static Map<String,String> convertArgsToMap(String args[]){
		Map<String,String> paramMap = new HashMap<String,String>();
		// key and value are declared outside the loop, so they carry over from one token to the
		// next.
		int endIndex=-1;
		String value=null;
		String key = null;
		for(String param: args) {
			if((param!=null) && (param.length() > 0)) {
				param.replace('"','^');
				param.replaceAll("'","");
				param.replaceAll("^","");
				endIndex = param.indexOf("=");
				if(endIndex!=-1) {
					//split the parameter key from value
					key = param.substring(0,endIndex);
					value = param.substring(endIndex+1,param.length());
				}
				else {
					String incompleteValue = paramMap.get(key);
					paramMap.put(key,incompleteValue+" "+param);
				}
				if(key != null){
					paramMap.put(key,value);
				}
				else {
					System.out.print("Invalid parameter-value found:"+key+getInfo()
							+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber()
							+ AuditUtil.LINE_SEPARATOR);
					logger.error("Invalid parameter-value found:"+key+getInfo()
							+ ", Method name: "+Thread.currentThread().getStackTrace()[2].getMethodName()
							+ ", Line number: " +Thread.currentThread().getStackTrace()[2].getLineNumber());
				}
			}
		}
		return paramMap;
	}
	
	private static String getInfo(){
		//since this method is called by some other method, index [2] is that caller rather than [1]
    	StringBuffer s =  new StringBuffer();
    	// Frame [2] here is the method that called getInfo, so the text names the helper that is
    	// logging, not getInfo itself.
    	s.append("File name: ").append(Thread.currentThread().getStackTrace()[2].getFileName());
    	s.append(", Class name: ").append(Thread.currentThread().getStackTrace()[2].getClassName());
		return s.toString();
	}
	
	/**
	 * Catches Throwable so that a failure while stopping is only logged as a warning and cannot
	 * stop main's finally block from reaching System.exit.
	 */
	private static void stopAm5Server(){
		logger.info("Stopping AM5 Server...");
		try {
			J2seServerContext.getInstance().stop();
		} catch (Throwable t) {
			logger.warn("Exception occured when stopping AM5 Server, msg=" + t.getMessage(), t);
		}
	}
}
