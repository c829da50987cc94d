/*
 * Produces a report of external command log entries. setParameters fills a
 * UCMExternalLogSearchParam with the query limit, command, user id and begin-time range.
 * getDataSource passes that search object to IUCMService.findExternalCommandLogs and flags whether
 * the total matching row count exceeds the limit. It then converts the entries through bindLog
 * into sorted UCMReportExtnCommandLog beans. The output is a JasperReports bean-collection data
 * source, or a CSV data source when the format is CSV.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class UCMExternalCommandLogReport extends AbstractReport {

	private UCMExternalLogSearchParam searchParam = new UCMExternalLogSearchParam();
	private boolean isCSV = false;

	private IServerContext context = J2seServerContext.getInstance();

	private IUCMService service  = context.getUCMService();

	private StopWatch sw = StopWatch.getInstance();

	private Logger logger = Logger.getLogger(UCMExternalCommandLogReport.class);
	private int queryLimit;
	/**
	 * Used both to parse the begin-time parameters and to format begin times in bindLog, so both
	 * sides share this layout.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	public String getName(){ return "UCM External Command Log Report"; }
	
	public String getDescription(){ return "UCM External Command Log Report"; }
	
    /**
     * Pass parameters that required to generate report data to implementation class
     */  
	public void setParameters(Map<String,String> params){
		super.setParameters(params);
		// The limit parameter is mandatory: a missing or non-numeric value makes parseInt throw
		// NumberFormatException before any other parameter is read.
		queryLimit = Integer.parseInt(params.get("6_QUERY_LIMIT") );
		String command = params.get("0_COMMAND");
		String userId = params.get("1_USER_ID");
		String beginTimeFrom = params.get("2_BEGIN_TIME_FROM");
		String beginTimeTo = params.get("3_BEGIN_TIME_TO");
		
		searchParam.setQueryLimit(queryLimit);
		
		// Null or empty values leave the corresponding search criterion unset.
		if (command != null && !command.equals(""))
			searchParam.setCommand(command);

		if (userId != null && !userId.equals(""))
			searchParam.setUserId(userId);
		
		// A value that does not match the full date-and-time layout, such as one without the time
		// part, is logged and skipped, so the search runs without that bound.
		if (beginTimeFrom != null && !beginTimeFrom.equals("")){
			try {
				searchParam.setBeginTimeFrom(new Date(calendarDateFormat.parse(beginTimeFrom).getTime()));
			} catch (ParseException e) {
				logger.error(e);
			}
		}
		
		if (beginTimeTo != null && !beginTimeTo.equals("")){
			try {
				searchParam.setBeginTimeTo(new Date(calendarDateFormat.parse(beginTimeTo).getTime()) );
			} catch (ParseException e) {
				logger.error(e);
			}
		}

		if (params.get("format") != null && params.get("format").length()>0 && params.get("format").equals("CSV")) {
			isCSV = true;
		}
		
	}


	public ReportDataSource getDataSource(){

        boolean exceed = false;

			callStopWatchToStartTracking(sw);
			Collection<UCMReportExtnCommandLog> tbColl = new ArrayList<UCMReportExtnCommandLog>();
			
			Collection<UCMExternalCommandLogTO> resultList = new ArrayList();			
					
			try {

				sw.lapse("findUCMExternalCommandLog");
				resultList = service.findExternalCommandLogs(J2seServerContext.getInstance().getServerSession(),searchParam);
				
				if(resultList!=null && resultList.size()>0){
					// the total row count is carried on each returned log
					exceed = queryLimit < ((UCMExternalCommandLogTO) resultList.toArray()[0]).getTotalRow();
			        
				}
				sw.lapse("findUCMExternalCommandLog.returned");
				
			} catch (Throwable e) {
				logger.error("Failed to find UCM external command logs", e);
				return new ReportDataSource(null,exceed);
			}
			
			if (!resultList.isEmpty()){
				tbColl = bindLog(resultList);
			}

			JRDataSource jds = new JRBeanCollectionDataSource(tbColl);
			if(this.isCSV) {
				List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
				// Copies the beans unchanged into the list type that createCSVDataSource expects.
				for(Iterator iterator = tbColl.iterator(); iterator.hasNext(); ) {
					UCMReportExtnCommandLog bean = (UCMReportExtnCommandLog) iterator.next();	
					lBeans.add(bean);
				}
				
				jds = createCSVDataSource(lBeans, UCMReportExtnCommandLog.class.getName(), UCMReportExtnCommandLog.FIELD_NAMES);
			}
			
			
			callStopWatchToPrintLog(sw, logger);

			return new ReportDataSource(jds,exceed);	 
	}
	
	
    
	private Collection<UCMReportExtnCommandLog> bindLog(Collection<UCMExternalCommandLogTO> resultList){

		Collection<UCMReportExtnCommandLog> tbColl = new ArrayList<UCMReportExtnCommandLog>();
		List<UCMReportExtnCommandLog> list = new ArrayList<UCMReportExtnCommandLog>();
		UCMReportExtnCommandLog extnCommandLog;

		String beginTime;

		sw.lapse("bindLog for " + resultList.size() + " logs");
		for (UCMExternalCommandLogTO log : resultList) {
			// Entries with a non-positive command id are left out of the report.
			if (log.getCommandId() <= 0) continue;
			// A missing begin time becomes an empty string rather than null, which keeps the
			// concatenation in compareTo and the equals checks free of null times.
			beginTime = log.getBeginTime() == null ? "":calendarDateFormat.format(log.getBeginTime());

			extnCommandLog = new UCMReportExtnCommandLog(
					String.valueOf(log.getCommandId()),
					log.getCommand(),
					beginTime,
					log.getSessionId(),
					log.getUserId(),
					log.getUsp4oIp(),
					log.getTargetResourceIp(),
					this.isCSV);

			list.add(extnCommandLog);
		}
		sw.lapse("bindLog returned");
		
		// Sorting uses the concatenated string key, so command ids compare as text. For example,
		// "10" sorts before "9".
		Collections.sort(list);	

		for (Iterator<UCMReportExtnCommandLog> iterator = list.iterator(); iterator.hasNext(); tbColl.add(iterator.next() )) ;
			
		return tbColl;
	}


	/**
	 * One report row per log entry. All values are held as strings, ready for the Jasper and CSV
	 * sources.
	 */
	public static class UCMReportExtnCommandLog extends ReportDataObject implements Comparable<UCMReportExtnCommandLog>, IReportDataObject {
		private String commandId;
		private String command;
		private String beginTime;
		private String sessionId;
		private String userId;
		private String usp4oIp;
		private String targetResourceIp;

	     public UCMReportExtnCommandLog(final String commandId,
	    		 final String command,
	    		 final String beginTime,
	    		 final String sessionId,
	    		 final String userId,
	    		 final String usp4oIp,
	    		 final String targetResourceIp,
	    		 final boolean isCSV){
	    		this.commandId = commandId;
	    		this.command = command;
	    		this.beginTime = beginTime;
	    		this.sessionId = sessionId;
	    		this.userId = userId;
	    		this.usp4oIp = usp4oIp;
	    		this.targetResourceIp = targetResourceIp;
	    		this.setLineSeparatorByReportFormat(isCSV);
	    }

		/**
		 * The alphabetical TreeSet order, not this listing order, is what createCSVDataSource
		 * receives.
		 */
		public final static Set<String> FIELD_NAMES = Collections
				.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {
						"commandId",
						"command",
						"beginTime",
						"sessionId",
						"userId",
						"usp4oIp",
						"targetResourceIp", 
				})));

		public String getCommandId() {
			return commandId;
		}

		public String getCommand() {
			return command;
		}

		public String getBeginTime() {
			return beginTime;
		}

		public String getSessionId() {
			return sessionId;
		}

		public String getUserId() {
			return userId;
		}

		public String getUsp4oIp() {
			return usp4oIp;
		}

		public String getTargetResourceIp() {
			return targetResourceIp;
		}
		
		public static Set<String> getFieldNames() {
			return FIELD_NAMES;
		}

		@Override
	    public int compareTo(final UCMReportExtnCommandLog obj){
	       // The key is command id, then begin time, then session id, joined without separators
	       // and compared ignoring case. A null session id joins as the text "null".
	       int cmp = (this.commandId + this.beginTime.toString()+ this.sessionId).compareToIgnoreCase((obj.commandId + obj.beginTime.toString()+ obj.sessionId));

	       return cmp;
	    }
		
		/**
		 * Equality uses the same three fields as compareTo but compares them case-sensitively, so
		 * two rows that compareTo ranks as equal can still be unequal here.
		 */
		public boolean equals(final Object obj) {
			boolean isEqual=false;
			if(this==obj) return true;
			if(obj instanceof UCMReportExtnCommandLog ){
				UCMReportExtnCommandLog other =(UCMReportExtnCommandLog)obj;
				
				isEqual=
					other.getCommandId().equals(this.getCommandId())&&
					other.getBeginTime().equals(this.getBeginTime() )&&
					other.getSessionId().equals(this.getSessionId() );
				
				
			}
			
			return isEqual;
		}

	}
}
