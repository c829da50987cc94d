/*
 * Runs one offline report from the command line, taking the report name and a properties file path
 * as arguments. It loads the properties and sets the events report start and end properties to the
 * span from twenty days ago until now, in yyyy-MM-dd HH:mm:ss format. The finally block always
 * stops the generator and exits the JVM, with code 0 on success and 1 on any exception.
 */
package com.galtenex.am.report;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class SampleOfflineReport {
	public static void main(String[] args) {
		OfflineReportGenerator generator = OfflineReportGenerator.getInstance();
		int exitCode = 0;
		// A missing argument throws an index exception here, which the catch below turns into exit
		// code 1.
		try{
			String reportName = args[0];
			String propertiesPath = args[1];
			generator.initialize();
			if(reportName !=null && propertiesPath!=null){
				Properties props = getOfflineReportProperties(propertiesPath);
				
				Date todayDate = new Date();
				
				//Get End Date
				SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String endDate = calendarDateFormat.format(todayDate);

				//Get past Date
				Calendar pastDate = Calendar.getInstance();
				pastDate.setTime(todayDate);
				pastDate.add(Calendar.DATE, -20);
				String startDate = calendarDateFormat.format(pastDate.getTime());			
				
				props.setProperty("EventsReport_2.04_START_DATE",startDate);
				props.setProperty("EventsReport_2.05_END_DATE",endDate);
				generator.generateReport(reportName,props);
			}else{
				if(reportName ==null)
					throw new Exception("reportName not found");
				if(propertiesPath ==null)
					throw new Exception("property path not found");
			}
		}catch(Exception e){
			exitCode = 1;
			System.out.print("Failed to load OfflineReportParam properties:" +e.getMessage());
			return ;
		}finally {
			generator.stop();
			// Because this runs in finally, the JVM exits even after the return in the catch
			// block.
			System.exit(exitCode);
		}
	}	
	
	private static Properties getOfflineReportProperties(String propsPath) throws Exception{ 
		InputStream inputStream =  new FileInputStream(propsPath);
		Properties props = null ;
		if (inputStream == null) {
			throw new Exception("invalid properties path");
		}
		props = new Properties();
		props.load(inputStream);
		return props;
	}
}
