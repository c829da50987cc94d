/*
 * Turns PSM command log records into report rows. setParameters copies the string parameter map
 * into searchParam and sets queryLimit and isCSV. getDataSource then sends searchParam to the UCM
 * service and flags whether the total row count is above the limit. bindLog converts each returned
 * log into a PSMReportLog bean and sorts the beans. getDataSource wraps them in a JasperReports
 * bean data source, or in a CSV data source when the format is CSV. setParameters must run before
 * getDataSource, because both use those three fields.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLogTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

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

public class PSMLogReport extends AbstractReport {

	// input parameters
	private UCMExternalLogSearchParam searchParam = new UCMExternalLogSearchParam();
	private boolean isCSV = false;
	// global variables
	private IServerContext context = J2seServerContext.getInstance();
	private IUCMService service = context.getUCMService();
	private StopWatch sw = StopWatch.getInstance();
	private Logger logger = Logger.getLogger(PSMLogReport.class);
	/**
	 * One pattern is used both to parse the begin-time bounds and to format every time column, so
	 * input and output use the same text form.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int queryLimit;

	public String getName() {
		return "PSM Log Report";
	}

	public String getDescription() {
		return "PSM Log Report";
	}

	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		// This runs before any other parameter is read, and Integer.parseInt throws
		// NumberFormatException when the value is missing or not a number.
		queryLimit = Integer.parseInt(params.get("09_QUERY_LIMIT"));
		String source = params.get("00_SOURCE");
		String userId = params.get("01_REQUESTER_ID");
		String timeSegment = params.get("02_TIME_SEGMENT");
		String beginTimeFrom = params.get("03_BEGIN_TIME_FROM");
		String beginTimeTo = params.get("04_BEGIN_TIME_TO");
		String targetResourceIp = params.get("05_TARGET_RESOURCE_IP");
		String command = params.get("06_COMMAND");
		// The label is looked up with the raw source key before that key is replaced in the map
		// below.
		String sourceLable = ServerLabelManager.getProperty(getLocale(), source);
		// Both flags are cleared first. A source containing "Proxy" enables only proxy logs, one
		// containing "Gateway" enables only gateway logs, and any other value enables both.
		// Because "Proxy" is checked first, a value containing both words counts as Proxy. The
		// source must not be null.
		searchParam.setProxy(false);
		searchParam.setRdpGateway(false);
		if (source.indexOf("Proxy") > -1) {
			searchParam.setProxy(true);
		} else if (source.indexOf("Gateway") > -1) {
			searchParam.setRdpGateway(true);
		} else {
			// search all log
			searchParam.setProxy(true);
			searchParam.setRdpGateway(true);
		}
		// This writes into the caller's map, so later readers of 00_SOURCE get the localized label
		// rather than the code.
		params.put("00_SOURCE", sourceLable);
		searchParam.setQueryLimit(queryLimit);
		if ((command != null) && !(command.equals(""))) {
			searchParam.setCommand(command);
		}
		if ((userId != null) && !(userId.equals(""))) {
			searchParam.setUserId(userId);
		}
		// Only the literal "true", in any letter case, turns this on; null or any other value
		// turns it off.
		searchParam.setUseTimeSegment(timeSegment != null && timeSegment.equalsIgnoreCase("true"));
		if ((beginTimeFrom != null) && !(beginTimeFrom.equals(""))) {
			try {
				// The text must match yyyy-MM-dd HH:mm:ss. On a parse error the exception is
				// logged and this bound is left unset, so the search runs without it.
				searchParam.setBeginTimeFrom(new Date(calendarDateFormat.parse(beginTimeFrom).getTime()));
			} catch (ParseException e) {
				logger.error(e);
			}
		}
		if ((beginTimeTo != null) && !(beginTimeTo.equals(""))) {
			try {
				searchParam.setBeginTimeTo(new Date(calendarDateFormat.parse(beginTimeTo).getTime()));
			} catch (ParseException e) {
				logger.error(e);
			}
		}
		if ((targetResourceIp != null) && !(targetResourceIp.equals(""))) {
			searchParam.setTargetResourceIp(targetResourceIp);
		}
		// Only the exact value "CSV" sets the flag, and nothing here sets it back to false.
		if (params.get("format") != null && params.get("format").length() > 0) {
			if (params.get("format").equals("CSV")) {
				isCSV = true;
			}
		}
	}

	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		// Stays false unless at least one row comes back.
		boolean exceed = false;
		Collection<PSMReportLog> tbColl = new ArrayList<PSMReportLog>();
		Collection<UCMExternalLogTO> resultList = new ArrayList<UCMExternalLogTO>();
		try {
			// query log info
			sw.lapse("findPSMLog");
			resultList = service.findPsmLogs(
					J2seServerContext.getInstance().getServerSession(), searchParam);
			if (resultList != null && resultList.size() > 0) {
				// The first row's getTotalRow is used as the count of all matching rows. With a
				// limit of 500, a total of 742 gives true and a total of exactly 500 gives false.
				exceed = queryLimit < ((UCMExternalLogTO) resultList.toArray()[0]).getTotalRow();
			}
			sw.lapse("findPSMLog.returned");
		} catch (Throwable e) {
			logger.error("Failed to fetch PSM logs", e);
			return new ReportDataSource(null, exceed);
		}

		// An empty result leaves tbColl as an empty list, which gives an empty bean data source
		// rather than null.
		if (!resultList.isEmpty()) {
			tbColl = bindLog(resultList);
		}
		JRDataSource jds = new JRBeanCollectionDataSource(tbColl);
		// create CSV report
		if (isCSV) {
			List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
			for (Iterator iter = tbColl.iterator(); iter.hasNext();) {
				IReportDataObject bean = (PSMReportLog) iter.next();
				lBeans.add(bean);
			}

			jds = createCSVDataSource(lBeans, "com.galtenex.am.report.PSMLogReport$PSMReportLog",
					PSMReportLog.FIELD_NAMES);
		}
		callStopWatchToPrintLog(sw, logger);
		return new ReportDataSource(jds, exceed);
	}

	/**
	 * Copies each log into a PSMReportLog, turning null times into "" and protocol codes into
	 * names. It then sorts the rows with PSMReportLog.compareTo and returns them in a new list.
	 */
	private Collection<PSMReportLog> bindLog(Collection<UCMExternalLogTO> resultList) {
		Collection<PSMReportLog> tbColl = new ArrayList<PSMReportLog>();
		List<PSMReportLog> list = new ArrayList<PSMReportLog>();
		sw.lapse("bindLog for " + resultList.size() + " logs");
		for (UCMExternalLogTO log : resultList) {
			String commandId = String.valueOf(log.getCommandId());
			String command = log.getCommand();
			String beginTime = log.getCommandBeginTime() == null ? "" : calendarDateFormat.format(log
					.getCommandBeginTime());
			String sessionId = log.getSessionId();
			String userId = log.getUserId();
			String psmIp = log.getPsmIp();
			String targetResourceIp = log.getTargetResourceIp();
			String loginId = log.getLoginId();
			String loginBeginTime = log.getLoginBeginTime() == null ? "" : calendarDateFormat
					.format(log.getLoginBeginTime());
			String loginEndTime = log.getLoginEndTime() == null ? "" : calendarDateFormat.format(log
					.getLoginEndTime());
			String clientIp = log.getClientIp();
			// A null protocol becomes "" instead of being looked up by code.
			String protocolName = log.getProtocol() == null ? "" : IUCMConstant.SsoProtocol
					.getNameByCode(log.getProtocol());
			String relayIp = log.getRelayIp();
			PSMReportLog extnCommandLog = new PSMReportLog(commandId, command, beginTime,
					sessionId, userId, psmIp, targetResourceIp, loginId, loginBeginTime, loginEndTime,
					clientIp, protocolName, relayIp, isCSV);
			list.add(extnCommandLog);
		}
		sw.lapse("bindLog returned");
		// The order is by string, not by number. A commandId of "10" sorts before "9" because '1'
		// comes before '9'.
		Collections.sort(list);

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			tbColl.add((PSMReportLog) iterator.next());
		}
		return tbColl;
	}

	/**
	 * One report row. JRBeanCollectionDataSource reads it through its getters, so the getter names
	 * must stay in step with FIELD_NAMES.
	 */
	public static class PSMReportLog extends ReportDataObject implements
			Comparable<PSMReportLog>, IReportDataObject {
		private String commandId;
		private String command;
		private String beginTime;
		private String sessionId;
		private String userId;
		private String psmIp;
		private String targetResourceIp;
		private String loginId;
		private String loginBeginTime;
		private String loginEndTime;
		private String clientIp;
		private String protocolName;
		private String relayIp;

		public PSMReportLog(String commandId, String command, String beginTime, String sessionId,
				String userId, String psmIp, String targetResourceIp, String loginId,
				String loginBeginTime, String loginEndTime, String clientIp, String protocolName,
				String relayIp, boolean isCSV) {
			this.commandId = commandId;
			this.command = command;
			this.beginTime = beginTime;
			this.sessionId = sessionId;
			this.userId = userId;
			this.psmIp = psmIp;
			this.targetResourceIp = targetResourceIp;
			this.loginId = loginId;
			this.loginBeginTime = loginBeginTime;
			this.loginEndTime = loginEndTime;
			this.clientIp = clientIp;
			this.protocolName = protocolName;
			this.relayIp = relayIp;
			// With CSV output the inherited line separator becomes empty.
			setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * The TreeSet keeps the names in alphabetical order, and the set is wrapped as
		 * unmodifiable. It is passed to createCSVDataSource as the column list.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(
				Arrays.asList("commandId", "command", "beginTime", "sessionId", "userId", "psmIp",
						"targetResourceIp", "loginId", "loginBeginTime", "loginEndTime", "clientIp",
						"protocolName", "relayIp")));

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

		public String getPsmIp() {
			return psmIp;
		}

		public String getTargetResourceIp() {
			return targetResourceIp;
		}

		public String getLoginId() {
			return loginId;
		}

		public String getLoginBeginTime() {
			return loginBeginTime;
		}

		public String getLoginEndTime() {
			return loginEndTime;
		}

		public String getClientIp() {
			return clientIp;
		}

		public String getProtocolName() {
			return protocolName;
		}

		public String getRelayIp() {
			return relayIp;
		}

		public static Set<String> getFieldNames() {
			return FIELD_NAMES;
		}

		/**
		 * Compares commandId, beginTime and sessionId joined into one string, ignoring case.
		 * beginTime is never null when the row comes from bindLog, because null times are stored
		 * as "".
		 */
		public int compareTo(PSMReportLog obj) {
			return (this.commandId + this.beginTime.toString() + this.sessionId)
					.compareToIgnoreCase(obj.commandId + obj.beginTime.toString() + obj.sessionId);
		}

		/**
		 * Two rows are equal when commandId, beginTime and sessionId are each equal, compared
		 * case-sensitively. A null value in any of the three on the other row throws
		 * NullPointerException.
		 */
		public boolean equals(Object obj) {
			boolean isEqual = false;
			if (this == obj) {
				return true;
			}
			if (obj instanceof PSMReportLog) {
				PSMReportLog other = (PSMReportLog) obj;
				isEqual = other.getCommandId().equals(this.getCommandId())
						&& other.getBeginTime().equals(this.getBeginTime())
						&& other.getSessionId().equals(this.getSessionId());
			}
			return isEqual;
		}
	}

}
