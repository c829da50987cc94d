/*
 * Builds the login violation report from audit records. setParameters must run first: it copies
 * the filter values into fields and rewrites the shared parameter map with display labels.
 * getDataSource then builds an audit query whose positional parameters are appended in the same
 * order as their placeholders, and runs it through ReportService with a row limit one above the
 * report limit. createAuditDataSource keeps rows within the limit that the caller's segments
 * allow, wraps each in a LoginViolation bean, and returns a Jasper data source with a flag showing
 * whether more rows came back than the limit.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

/**
 *  Report listing login violations recorded in the audit trail.
 */
public class LoginViolationReport extends AbstractReport
{

	private List<String> userIdList;
	private String agentUserId;
	private boolean includeSystemUser;
	private String fromDate;
	private String endDate;
	private String violationType;
	private String userStore;
	private String agentUserStore;

	private List<EnumConstant.EventTypeTO> eventTypes = new ArrayList();

	/**
	 * Result codes parsed from the violation type parameter; each one becomes a bound value in the
	 * "resultCode in" clause, and the field stays null when no violation type is given.
	 */
	private List<String> codes;

	private String actorIPAddress;

	/**
	 * Set only when the format parameter is exactly "CSV"; it selects the bean line separator and
	 * swaps in the CSV data source.
	 */
	private boolean isCSV = false;

	/**
	 * The start and end date parameters must match this pattern, seconds included, or
	 * getDataSource throws.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Each fragment below starts with "and", ends with a space and holds one placeholder, so it
	 * can follow the where clause in any order as long as its value is added to queryParams at the
	 * same moment.
	 */
	private static final String QUERY_BASE_findAudit = "from Audit aud ";

	private static final String QUERY_BASE_findAudit_realActorId = "and aud.realActorId like ? ";

	private static final String QUERY_BASE_findAudit_realActorUserStore = "and aud.realActorUserStore = ? ";

	private static final String QUERY_BASE_findAudit_actorId = "and aud.actorId = ? ";

	private static final String QUERY_BASE_findAudit_actorUserStore = "and aud.actorUserStore = ? ";

	private static final String QUERY_BASE_findAudit_clientIPAddr = "and aud.actorIpAddress = ? ";

	public static J2seServerContext j2seServerContext;
	
	public static IQueryService queryService = J2seServerContext.getInstance().getQueryService();

	static Logger logger = Logger.getLogger(LoginViolationReport.class);
	
	private StopWatch sw = StopWatch.getInstance();

	/**
	 * Held per report instance, so a limit set by one report is not seen by other report instances.
	 */
	private Integer userQueryLimit;

	@Override
	public String getName()
	{
		return "Login Violation Report";
	}

	/**
	 * Set the input parameter for the report object, this overrides super's setParameters() method
	 * 
	 * @param params
	 *            parameter name and value copy
	 */
	@Override
	public void setParameters(Map<String, String> params)
	{
		super.setParameters(params);

		// The user id parameter is a comma-separated list; with one entry it becomes a like
		// pattern, with several an exact "in" list.
		if (params.get("1_USER_ID") != null)
		{
			String userIds = params.get("1_USER_ID");
			userIdList = ReportUtil.convertCommaStringToList(userIds);
		}

		if (params.get("4_START_DATE") != null)
		{
			fromDate = params.get("4_START_DATE");
		}

		if (params.get("5_END_DATE") != null)
		{
			endDate = params.get("5_END_DATE");
		}

		if (params.get("6_VIOLATION_TYPE") != null)
		{
			violationType = params.get("6_VIOLATION_TYPE").trim();
			// The map gets the translated label names for display, while the raw codes stay in
			// violationType for the query.
			String value = convertOptionValuesToOptionNames(violationType);
			params.put("6_VIOLATION_TYPE", value);
			// When the names come out as "All", the raw value is replaced by the fixed code list
			// so that all these codes are still filtered explicitly.
			if (value.equals("All"))
			{
				violationType = "10000, 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10020, 10022, " +
						"10101, 10105, 10106, 10200, 10300, 10301, 10400, 10405, 10440, 10441, 18888, 10010, 19999";
			}
			convertViolationTypeToQryList(violationType);
		}

		// The address is kept only when its trimmed value is neither empty nor ASTERIC; the stored
		// value itself is untrimmed.
		if (params.get("3_CLIENT_IP_ADDRESS") != null
				&& (!params.get("3_CLIENT_IP_ADDRESS").trim().equals("") || params
						.get("3_CLIENT_IP_ADDRESS").trim().equals(ASTERIC))
				&& !params.get("3_CLIENT_IP_ADDRESS").trim().equals(ASTERIC))
		{
			actorIPAddress = params.get("3_CLIENT_IP_ADDRESS");
		}

		if (params.get("0_USER_STORE") != null
				&& params.get("0_USER_STORE").length() > 0)
		{
			// The raw user store goes to the query, and the map entry is replaced by its
			// translated label.
			userStore = params.get("0_USER_STORE");
			params
					.put("0_USER_STORE", checkIsLabelTranslate(ReportUtil
							.checkAndTranslateUserStoreConstant(userStore,
									getLocale())));
		}
		if (params.get("2_INCLUDE_SYSTEM_USER") != null
				&& params.get("2_INCLUDE_SYSTEM_USER").length() > 0)
		{
			String includeSystemUser = params.get("2_INCLUDE_SYSTEM_USER");
			// Any value containing "Yes" includes the system user; the map then holds the
			// translated label for the raw value.
			if (includeSystemUser.indexOf("Yes") != -1)
			{
				this.includeSystemUser = true;
			}
			else
			{
				this.includeSystemUser = false;
			}
			params.put("2_INCLUDE_SYSTEM_USER", ServerLabelManager
					.getProperty(getLocale(), includeSystemUser));
		}

		if (params.get("7_QUERY_LIMIT") != null
				&& params.get("7_QUERY_LIMIT").length() > 0)
		{
			// Integer.parseInt throws NumberFormatException for a non-numeric limit, which aborts
			// setParameters at this point.
			this.userQueryLimit = Integer.parseInt(params.get("7_QUERY_LIMIT"));
		}

		if (params.get("98_AGENT_USER_ID") != null
				&& params.get("98_AGENT_USER_ID").length() > 0)
		{
			agentUserId = params.get("98_AGENT_USER_ID");
		}

		if (params.get("99_AGENT_USER_STORE") != null
				&& params.get("99_AGENT_USER_STORE").length() > 0)
		{
			agentUserStore = params.get("99_AGENT_USER_STORE");
		}

		if (params.get("format") != null
				&& params.get("format").length() > 0
				&& params.get("format").equals("CSV"))
		{
			isCSV = true;
		}
	}

	@Override
	public String getDescription()
	{
		return "Login Violation Report";
	}

	@SuppressWarnings("unchecked")
	@Override
	public ReportDataSource getDataSource()
	{
		callStopWatchToStartTracking(sw);

		Map<String, String> params = new HashMap<String, String>();

		List<Object> queryParams = new ArrayList<Object>();

		StringBuilder queryString = new StringBuilder(QUERY_BASE_findAudit);
		// The "not in" list is left open so that the branch below can close it; with
		// includeSystemUser false the text becomes "not in ('$ANONYMOUS-USER' , '$SYSTEM-USER') ".
		queryString
				.append("where aud.resultCode is not null and aud.realActorId not in ('$ANONYMOUS-USER' ");
		if (!includeSystemUser)
		{
			queryString.append(", '$SYSTEM-USER') ");
		}
		else
		{
			queryString.append(") ");
		}

		try
		{
			// Dates are parsed here rather than in setParameters, so a bad date only fails once
			// the report is run; the ParseException is wrapped in a runtime exception.
			if (fromDate != null)
			{
				queryString.append("and aud.reportedTime >= ? ");
				queryParams.add(calendarDateFormat.parse(fromDate));
			}
			if (endDate != null)
			{
				queryString.append("and aud.reportedTime <= ? ");
				queryParams.add(calendarDateFormat.parse(endDate));
			}
		}
		catch (ParseException e)
		{
			throw new SystemException.JavaRuntimeException(
					"Exception while parse report calendar date. "
							+ e.getMessage(), e);
		}

		if (userIdList != null && userIdList.size() > 0)
		{
			if (userIdList.size() == 1)
			{
				// A single user id has its asterisks turned into percent signs for the like
				// clause; if that yields null, no user filter is added.
				String user = ReportUtil.replaceAsterikWithPercentage(userIdList
						.get(0));
				if (user != null)
				{
					queryString.append(QUERY_BASE_findAudit_realActorId);
					queryParams.add(user);
				}
			}
			else
			{
				// Several ids are matched exactly with no wildcard handling; for example ["a","b"]
				// gives "in (?  , ?) " with two values added.
				queryString.append("and aud.realActorId in (?  ");
				queryParams.add(userIdList.get(0));
				for (int i = 1; i < userIdList.size(); i++)
				{
					queryString.append(", ?");
					queryParams.add(userIdList.get(i));
				}
				queryString.append(") ");
			}
		}

		// "All" means no user store filter, as with the agent store below.
		if (userStore != null && userStore.length() > 0
				&& !userStore.equals("All"))
		{
			queryString.append(QUERY_BASE_findAudit_realActorUserStore);
			queryParams.add(userStore);
		}

		if (agentUserId != null && agentUserId.length() > 0
				&& !agentUserId.equals(ASTERIC))
		{
			queryString.append(QUERY_BASE_findAudit_actorId);
			queryParams.add(agentUserId);
		}

		if (agentUserStore != null && agentUserStore.length() > 0
				&& !agentUserStore.equals("All"))
		{
			queryString.append(QUERY_BASE_findAudit_actorUserStore);
			queryParams.add(agentUserStore);
		}

		if (actorIPAddress != null && actorIPAddress.length() > 0)
		{
			queryString.append(QUERY_BASE_findAudit_clientIPAddr);
			queryParams.add(actorIPAddress);
		}

		if (codes != null && codes.size() > 0)
		{
			queryString.append("and aud.resultCode in (?");
			// Codes are trimmed here because the parsed list keeps the space after each comma,
			// e.g. " 10001".
			queryParams.add(codes.get(0).trim());
			for (int i = 1; i < codes.size(); i++)
			{
				queryString.append(", ?");
				queryParams.add(codes.get(i).trim());
			}
			queryString.append(") ");
		}

		if (getAllowedSegUUIDs() != null && getAllowedSegUUIDs().size() > 0)
		{
			// The segment filter may rewrite both the query text and its parameter list, so both
			// are replaced together to keep placeholders and values aligned.
			ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q = 
				ReportQueryRepository
					.filterByAuditSegmentAuthorizationChecking(queryString,
							queryParams, getAllowedSegUUIDs());
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		}

		// Ordering is appended only after every where condition, including the segment filter, has
		// been added.
		queryString
				.append("order by aud.realActorId, aud.realActorUserStore, aud.reportedTime, aud.serverId, aud.id ");

		// One row above the limit is requested so that an overflow can be detected; a limit of 100
		// asks for 101 rows. Without a report limit, the value from
		// ReportService.getQueryRecordLimit is used.
		if (this.userQueryLimit != null)
		{
			params.put("persistence.query.limit", new Integer( this.userQueryLimit.intValue()+1).toString());
		}
		else
		{
			params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit()) + 1).toString());	
		}

		sw.lapse("queryAudit");
		J2seServerContext.getInstance().getReportService();
		List<Audit> listResult = ReportService.queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);
		sw.lapse("queryAudit.returned");
		
		Audit[] audit = listResult.toArray(new Audit[0]);
		final ReportDataSource rds = createAuditDataSource(audit, getLocale(), userStore, getAllowedSegUUIDs(), isCSV);
		
		callStopWatchToPrintLog(sw, logger);
		return rds;
	}
	
	public ReportDataSource createAuditDataSource(Audit[] au, String locale, String userStore, HashSet<String> segUUIDs, boolean isCSV)
	{
		// Attributes are grouped by audit id so each record can be completed with its own list
		// below.
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(au);
		List<LoginViolation> beans = new ArrayList<LoginViolation>();
		
		// Only records within the resolved query limit are reported; the exceed flag
		// tells the report whether more records were returned.
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(userQueryLimit != null ? userQueryLimit.intValue() : 0);

		for (int i = 0; i < au.length; i++)
		{
			// Rows at or past the limit are skipped but still counted in au.length; with 101 rows
			// and a limit of 100, 100 are processed and the exceed check sees 101.
			if (i < resolvedQueryRecordLimit)
			{
				Audit auditRecord = au[i];
				List<AuditAttribute> auditAttrList = auditAttrs.get(auditRecord.getId());
				auditRecord.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
				// The segment check can drop rows, so the bean count may be below both the limit
				// and the row count.
				if (ReportSegmentRepository.checkUserHasSegmentRight(segUUIDs, auditRecord))
				{
					beans.add(new LoginViolation(auditRecord, locale, isCSV));
				}
			}
		}
		
		boolean exceed = isReturnRecordsExceedLimit(au.length, resolvedQueryRecordLimit);
		
		final JRBeanArrayDataSource jds = new JRBeanArrayDataSource(beans.toArray());
		ReportDataSource rds = new ReportDataSource(jds, exceed);
		
		// For CSV the bean data source is replaced by a CSV one built from the same beans, and its
		// exceed flag is always false.
		if (isCSV)
		{
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			for (LoginViolation bean : beans)
			{
				csvBeans.add(bean);
			}
			JRDataSource jrds = createCSVDataSource(csvBeans, "com.galtenex.am.report.LoginViolationReport$LoginViolation", LoginViolation.FIELD_NAMES);
			rds = new ReportDataSource(jrds, false);
		}
		return rds;
	}

	/**
	 * Splits the raw code string on commas without trimming and drops empty pieces; each call
	 * replaces codes and eventTypes. For example "10000, 10001" gives ["10000", " 10001"].
	 */
	private void convertViolationTypeToQryList(String violationTypes)
	{
		if (violationTypes != null && violationTypes.length() > 0)
		{
			eventTypes = new ArrayList<EnumConstant.EventTypeTO>();
			codes = new ArrayList<String>();

			violationTypes.replaceAll("Lbl_", "").trim();

			while (violationTypes.length() > 0 || violationTypes.equals("All"))
			{
				int firstComaOccurence = (violationTypes.indexOf(",") == -1) ? violationTypes
						.length()
						: violationTypes.indexOf(",");
				String code = "";
				if (firstComaOccurence != violationTypes.length())
				{
					code = violationTypes.substring(0, firstComaOccurence);
					violationTypes = violationTypes.substring(
							firstComaOccurence + 1, violationTypes.length());
				}
				else
				{
					code = violationTypes;
					violationTypes = "";
				}

				if (code.length()>0) {
					codes.add(code);
				}
			}
		}
	}

	/**
	 * Each trimmed code is looked up in the exception code map, and the translated label of each
	 * hit is joined with ", ". Codes missing from the map are dropped, so if none are known the
	 * result is empty. An empty input gives the translated "Lbl_All".
	 */
	private String convertOptionValuesToOptionNames(String violationTypes) {
		List<String> list = convertViolationTypeToList(violationTypes);
		StringBuffer optionNames = new StringBuffer();
		SortedMap<String, String> map = ReportUtil.getExceptionCodeMap();

		if (list.size() > 0)
		{
			Iterator<String> iter = list.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				String value = map.get(key);
				if (value != null)
				{
					String translatedValue = ServerLabelManager.getProperty(getLocale(), value);
					if (optionNames.length() > 0) {
						optionNames.append(", ");
					}
					optionNames.append(translatedValue);
				}
			}
		} else {
			String translatedValue = ServerLabelManager.getProperty(getLocale(), "Lbl_All");
			optionNames.append(translatedValue);
		}
		
		return optionNames.toString();
	}

	/**
	 * Splits on commas and trims each piece, skipping blanks; "a, ,b" gives ["a","b"].
	 */
	private List<String> convertViolationTypeToList(String violationTypes)
	{
		List<String> list = new ArrayList<String>();

		if (violationTypes != null && violationTypes.length() > 0)
		{
			while (violationTypes.length() > 0)
			{
				int firstOccurence = violationTypes.indexOf(",");
				String event = "";
				if (firstOccurence != -1)
				{
					event = violationTypes.substring(0, firstOccurence).trim();
					violationTypes = violationTypes.substring(
							firstOccurence + 1, violationTypes.length());
				}
				else
				{
					event = violationTypes.trim();
					violationTypes = "";
				}
				if (event.length()>0) {
					list.add(event);
				}
			}
		}
		
		return list;
	}

	/**
	 * Row bean for the Jasper and CSV data sources. Most getters pass through to the audit
	 * adapter, and the getter names match FIELD_NAMES.
	 */
	public static class LoginViolation extends ReportDataObject implements IReportDataObject
	{
		private SimpleReportModule.AuditObjectAdapter audit;
		private Audit au;
		private String locale;

		/**
		 * The audit's attributes are loaded through the server context at construction, before any
		 * getter is called.
		 */
		LoginViolation(Audit auditRecord, String locale, boolean isCSV)
		{
			this.locale = locale;
			setLineSeparatorByReportFormat(isCSV);
			this.au = auditRecord;
			this.audit = new SimpleReportModule.AuditObjectAdapter(auditRecord);
			au.retrieveAttributesSelectively(J2seServerContext.getInstance());
			setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * Sorted and unmodifiable; each name has to match a getter property of this bean for the
		 * CSV data source.
		 */
		public static final Set<String> FIELD_NAMES = Collections
				.unmodifiableSet(new TreeSet<String>(Arrays.asList(
					"reportedTime",
					"realActorId",
					"ipAddress",
					"id",
					"type",
					"message",
					"category",
					"attr5Char64",
					"attr6Char64",
					"clientType",
					"clientId",
					"serverId"
				)));		
		
		public String getReportedTime()
		{
			return audit.getReportedTime();
		}

		public String getType()
		{
			return audit.getType();
		}

		public String getServerId()
		{
			return audit.getServerId();
		}

		public String getRealActorId()
		{
			return audit.getRealActorId();
		}

		public String getIpAddress()
		{
			return audit.getIpAddress();
		}

		public String getId()
		{
			return audit.getId();
		}

		public String getCategory()
		{
			return audit.getCategory();
		}

		public String getAttr5Char64()
		{
			return audit.getAttr5Char64();
		}

		/**
		 * Joins a labelled realm id section and a labelled app id section, putting the line
		 * separator between the label and value and between sections; returns "-" when both are
		 * null.
		 */
		public String getAttr6Char64()
		{
			StringBuffer strbuf = new StringBuffer();
			if (audit.getAttr6Char64() != null)
			{
				strbuf.append("(");
				strbuf.append(ServerLabelManager.getProperty(locale, "Lbl_Rpt_RealmId"));
				strbuf.append(")");
				strbuf.append(getLineSeparator());
				strbuf.append(audit.getAttr6Char64());
			}
			if (audit.getAppId() != null)
			{
				if (strbuf.length() > 0) {
					strbuf.append(getLineSeparator());
				}
				strbuf.append("(");
				strbuf.append(ServerLabelManager.getProperty(locale, "Lbl_TokenProperty.appId"));
				strbuf.append(")");
				strbuf.append(getLineSeparator());
				strbuf.append(audit.getAppId());
			}
			return (strbuf.toString().length()>0) ? strbuf.toString() : "-";
		}

		public String getClientId()
		{
			return audit.getClientId();
		}

		public String getClientType()
		{
			return audit.getClientType();
		}

		public String getMessage()
		{
			// Builds "<message or ->/ " followed by the separator and the result code name, or "-"
			// without a separator; a null message and null code name give "-/ -".
			StringBuffer message = new StringBuffer(audit.getMessage() != null ? audit.getMessage() : "-");
			message.append("/ ");
			String resultCodeName = audit.getResultCodeName();
			if (audit.getResultCodeName() != null)
			{
				message.append(getLineSeparator());
				message.append(resultCodeName);
			}
			else
			{
				message.append("-");
			}
			return message.toString();
		}
	}

}
