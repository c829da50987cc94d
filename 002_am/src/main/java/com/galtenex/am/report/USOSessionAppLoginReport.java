/*
 * Lists users whose sessions ended by logout, expiry or idle timeout, with one row per user taken
 * from that user's latest matching audit record. setParameters must run first: it fills the filter
 * fields and the event type list. getDataSource then builds a query string whose positional values
 * are added to queryParams in the same order as their placeholders, and fetches audits with their
 * attributes. createAuditDataSource reduces these to one record per user, looks up each user for
 * name, dates and app login time, and returns bean rows or a CSV data source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class USOSessionAppLoginReport extends AbstractReport {

	private List<String> userIdList;
	private String eventStart;
	private String eventEnd;
	/**
	 * Never null as set here, so getDataSource always adds a result filter with this value.
	 */
	private EventResult eventResult = EventResult.SUCCESSFUL;
	/**
	 * Non-zero, so getDataSource adds a client type filter; zero would drop that filter.
	 */
	private int clientType = 0x0004;
	private String userStore;
	private boolean isCSV = false;
	/**
	 * While false, the system user is excluded along with the anonymous user.
	 */
	private boolean includeSystemUser = false;
	private List<EnumConstant.EventTypeTO> eventList = new ArrayList<EnumConstant.EventTypeTO>();

	/**
	 * Parses the start and end date strings; input not in this pattern makes getDataSource throw.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	// Used in findAudit query
	private final static String QUERY_BASE_findAudit = "from Audit ";
	/**
	 * Each fragment starts with "and" so it can follow the where clause, and holds exactly one
	 * placeholder that needs one matching entry in queryParams.
	 */
	private final static String QUERY_BASE_findAudit_realActorId = "and realActorId like ? ";
	private final static String QUERY_BASE_findAudit_result = "and result = ? ";
	private final static String QUERY_BASE_findAudit_realActorUserStore = "and realActorUserStore = ? ";
	private final static String QUERY_BASE_findAudit_clientType = "and clientType = ? ";
	private Logger logger = Logger.getLogger(USOSessionAppLoginReport.class);
	private StopWatch sw = StopWatch.getInstance();
	

	/**
	 * Sorting by id first means the later keys only order records that share an id.
	 */
	public String getOrderByQuery() {
		return "order by id, reportedTime, realActorId asc";
	}

	@SuppressWarnings("unchecked")
	public void setParameters(Map<String, String> parameters) {
		super.setParameters(parameters);

		// Process parameters
		if (parameters.get("1_USER_ID") != null) {
			String userIds = parameters.get("1_USER_ID");
			// With one entry the ID is later treated as a pattern; with several entries each must
			// match exactly.
			userIdList = ReportUtil.convertCommaStringToList(userIds);
		}
		if (parameters.get("2_START_DATE") != null) {
			eventStart = parameters.get("2_START_DATE");
		}
		if (parameters.get("3_END_DATE") != null) {
			eventEnd = parameters.get("3_END_DATE");
		}
		
		// The untranslated store value is kept for the query, while the caller's map gets the
		// translated label in its place for display.
		if (parameters.get("0_USER_STORE") != null && (parameters.get("0_USER_STORE").length() > 0)) {
			userStore = parameters.get("0_USER_STORE");

			parameters.put("0_USER_STORE", checkIsLabelTranslate(ReportUtil
					.checkAndTranslateUserStoreConstant(this.userStore,
							this.getLocale())));
		}
		// These three end-of-session types are appended on every call and become the type filter.
		eventList.add(EnumConstant.EventTypeTO.Logout);
		eventList.add(EnumConstant.EventTypeTO.Expired);
		eventList.add(EnumConstant.EventTypeTO.IdleTimeout);
		
		// Only the exact value "CSV" turns on CSV output.
		if (parameters.get("format") != null
				&& parameters.get("format").length() > 0
				&& parameters.get("format").equals("CSV")) {
			isCSV = true;
		}

	}

	public String getName() {
		return "USO Session App Login Report";
	}
	
	@Override
	public String getDescription() {
		return "USO Session App Login Report";
	}

	@SuppressWarnings("unchecked")
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		// params carries query options, while queryParams holds the positional values in
		// placeholder order.
		Map params = new HashMap();
		List queryParams = new ArrayList();

		IQueryService qs;
		qs = J2seServerContext.getInstance().getQueryService();

		// Build query string
		StringBuffer queryString = new StringBuffer(QUERY_BASE_findAudit);
		queryString.append("where realActorId is not null ");

		// With the three default types this gives "type in (?  , ?, ?)" and adds Logout, Expired,
		// IdleTimeout in that order.
		if (eventList.size() > 0) {
			queryString.append(" and type in (?  ");
			queryParams.add(eventList.get(0));
			for (int i = 1; i < eventList.size(); i++) {
				queryString.append(", ?");
				queryParams.add(eventList.get(i));
			}
			queryString.append(") ");
		}
		
		if (userIdList != null && userIdList.size() > 0) {
			if (userIdList.size() == 1) {
				// A single ID is matched with like after ReportUtil converts its asterisks, so
				// "adm*" can match every ID starting with "adm"; a null result adds no user
				// filter.
				String user = ReportUtil.replaceAsterikWithPercentage(userIdList.get(0));
				if (user != null) {
					queryString.append(QUERY_BASE_findAudit_realActorId);
					queryParams.add(user);
				}
			} else {
	
				// For three IDs this gives "in (?  , ?, ?)" with the three IDs as values, with no
				// wildcard handling.
				queryString.append("and realActorId in (?  ");
				queryParams.add(userIdList.get(0));
				for (int i = 1; i < userIdList.size(); i++) {
					queryString.append(", ?");
					queryParams.add(userIdList.get(i));
				}
				queryString.append(") ");
			}
		}

		// The list stays open so that the branch below can either add the system user or just
		// close it.
		queryString.append("and realActorId not in ('$ANONYMOUS-USER' ");

		// Add parameter for eliminating anonymous and system user.
		if (!includeSystemUser) {
			queryString.append(", '$SYSTEM-USER') ");
		} else {
			queryString.append(") ");
		}

		// "All" and empty both mean no store filter.
		if (userStore != null && userStore.length() > 0 && !userStore.equals("All")) {
			queryString.append(QUERY_BASE_findAudit_realActorUserStore);
			queryParams.add(userStore);
		}
		
		if (this.eventResult != null) {
			queryString.append(QUERY_BASE_findAudit_result);
			queryParams.add(eventResult.getEnumValue());
		}

		if (this.clientType != 0) {
			queryString.append(QUERY_BASE_findAudit_clientType);
			queryParams.add(new Integer(this.clientType));
		}

		try {
			// Each date bound is inclusive; a missing or empty bound leaves that side open.
			if (eventStart != null && eventStart.length() > 0) {
				queryString.append("and reportedTime >= ? ");
				queryParams.add(calendarDateFormat.parse(this.eventStart));
			}

			if (eventEnd != null && eventEnd.length() > 0) {
				queryString.append("and reportedTime <= ? ");

				queryParams.add(calendarDateFormat.parse(this.eventEnd));
			}
		} catch (ParseException pe) {
			// A malformed date is rethrown unchecked with the parse message attached.
			throw new SystemException.JavaRuntimeException(
					"Exception while parse report calendar date. "
							+ pe.getMessage(), pe);
		}

		queryString.append(getOrderByQuery());
		// Caps how many records the query returns.
		params.put("persistence.query.limit", ReportService.getQueryRecordLimit());

		sw.lapse("queryAudit");
		J2seServerContext.getInstance().getReportService();
	    List<IAudit> listResult = ReportService.queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);
	    sw.lapse("queryAudit.returned");

	    Audit[] audit = listResult.toArray(new Audit[0]);
		JRDataSource jr = createAuditDataSource(audit, getLocale(), getAllowedSegUUIDs(), isCSV);
		
		callStopWatchToPrintLog(sw, logger);
		return new ReportDataSource(jr, Boolean.FALSE); //no return records exceed limit
	}
	

	/**
	 * Builds one row per user from that user's latest matching audit record.
	 */
	private JRDataSource createAuditDataSource(Audit[] audits, String locale, 
			HashSet<String> segUUIDs, boolean isCSV) {
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(audits);
		List<USOSessionAppLoginRow> beans = new ArrayList<USOSessionAppLoginRow>();
		
		Map<String, Audit> auditsByUserIdWithAppLogin = new HashMap<String, Audit>();
		List<String> userIds = new ArrayList<String>();
		
		IUserStore store = IUserStore.SYSTEM_STORE;
		// Starts as the domain store; the loop replaces it with each non-domain store it meets, so
		// the last one seen is used for every user lookup, e.g. audits from stores A, domain, B
		// give B.
		String userStore = IUserStore.DOMAIN_STORE_ID;
		
		for (int i = 0; i < audits.length; i++) {
			Audit audit = audits[i];
			
			if (!audits[i].getRealActorUserStore().equals(IUserStore.DOMAIN_STORE_ID))
			{

				userStore = audits[i].getRealActorUserStore();
				
			}
			
			//complete all static fields and keep only required fields as defined in criteria for this report
			List<AuditAttribute> auditAttrList = auditAttrs.get(audit.getId());		
			// The audit must be completed before the segment check, which receives this same
			// audit.
			audit.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
			
			// Records outside the allowed segments are dropped before the latest-per-user choice,
			// so they never become a user's row.
			if (!ReportSegmentRepository.checkUserHasSegmentRight(segUUIDs, audit)) {

				continue;
			}
			String userId = audit.getRealActorId();
			
			//only keep latest audit record of each user
			if (!auditsByUserIdWithAppLogin.containsKey(userId)) {
				
				auditsByUserIdWithAppLogin.put(userId, audit);
				
				if (!userIds.contains(userId)) {
				
					userIds.add(userId);

				}
			} else {
				Audit old = auditsByUserIdWithAppLogin.get(userId);
				// Replaces the kept record only when strictly newer; with equal times the record
				// seen first stays.
				if (old.getReportedTime().before(audit.getReportedTime())) {
					auditsByUserIdWithAppLogin.put(userId, audit);
				}

			}
		}
		
		
		IQueryService serverQueryService = J2seServerContext.getInstance().getQueryService();
		ISession serverSession = J2seServerContext.getInstance().getServerSession();
		
		
		int num = 0;
		
		Map params = new HashMap();
		// Every user lookup is made against this single store.
		params.put("persistence.store.id", userStore);
		
		String userNotFoundMsg = ServerLabelManager.getProperty(getLocale(), "Exc_UserNotFound");
		
		for (String userId : userIds) {

			Audit audit = auditsByUserIdWithAppLogin.get(userId);
			
			IUser user = null;
			
			// A failed lookup is logged and the row is still built, showing the user-not-found
			// label.
			try {
				user = serverQueryService.findUserById(serverSession, userId, params);
				
				if (user != null) {
					
					// The fuller user returned here is the one whose name, dates and attributes
					// fill the row.
					user = serverQueryService.getCompleteUser(serverSession, user, null, params);
				}
			} catch (QueryException e) {
				logger.warn("User Id " + userId, e);
			}
			
			USOSessionAppLoginRow bean = new USOSessionAppLoginRow(audit, locale, isCSV);
			
			if (user != null) {
				
				bean.setUserName(user.getName()); 
				bean.setUserCreatedTime(user.getCreatedTime());
				bean.setLastLoginTime(user.getLastSuccessfulLoginDate());
				bean.setUsoAppLoginTime(getUsoAppLoginFromUserAttr(user));
			} else {
			
				bean.setUserName(userNotFoundMsg);
				
			}
			
			// Rows are numbered from 1 in the order of userIds, e.g. the third user gets "3".
			++num;
			bean.setNum(num + "");

			beans.add(bean);
		}
		
		// Bean data source for non-CSV output; it is replaced below when CSV is requested.
		JRDataSource jds = new JRBeanArrayDataSource(beans.toArray());

		if (isCSV) {
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			
			Iterator iterator = beans.iterator();
			while(iterator.hasNext()){
				IReportDataObject bean=(USOSessionAppLoginRow)iterator.next();
				csvBeans.add(bean);
			}
			// The name uses the nested class form with "$", so it must follow any rename or move
			// of the row class.
			jds = createCSVDataSource(
					csvBeans,
					"com.galtenex.am.report.USOSessionAppLoginReport$USOSessionAppLoginRow",
					USOSessionAppLoginRow.FIELD_NAMES);
		}

		return jds;
	}
	
	/**
	 * Retrieve the latest USO app login time from user's uso attributes
	 * 
	 * @param user
	 * @return null if there are no ESSO attributes or no readable app login time
	 */
	@SuppressWarnings("unchecked")
	private Date getUsoAppLoginFromUserAttr(IUser user) {
		JSONObject essoAttr = user.getAttributeJSONValue(IUser._DEF_ESSOAttributeStorage.getName());
		Date usoLastLoginTime = null;

		if (essoAttr != null) {
		
			// Each key is an app id whose value is an object holding "%lastLoginTime" as epoch
			// milliseconds.
			Iterator<String> keys = essoAttr.keys();
			while (keys.hasNext()) {
				String appId = keys.next();
				
				try {
					JSONObject appInfo = essoAttr.getJSONObject(appId);
					long lastLogin = appInfo.getLong("%lastLoginTime");
					
					Date appLastLoginTime = new Date(lastLogin);
					// Keeps the latest time across apps, e.g. apps at 1000 and 5000 ms give 5000.
					usoLastLoginTime = (usoLastLoginTime == null)?appLastLoginTime:(appLastLoginTime.before(usoLastLoginTime)?usoLastLoginTime:appLastLoginTime);
					
				} catch (Exception e) {
					//do nothing
				}
					
			}
			
		}
		
		return usoLastLoginTime;

	}

	/**
	 * One report row: audit fields come through the adapter, and createAuditDataSource fills the
	 * user fields through the setters before the row is added.
	 */
	public static class USOSessionAppLoginRow extends ReportDataObject implements IReportDataObject {
		private SimpleReportModule.AuditObjectAdapter audit;
		String num;
		String userName;
		Date userCreatedTime;
		Date lastLoginTime; //uis latest login time
		Date usoAppLoginTime;
		USOSessionAppLoginRow(Audit a, String locale, boolean isCSV) {
			audit = new SimpleReportModule.AuditObjectAdapter(a); 
			setLineSeparatorByReportFormat(isCSV);
		}
		
		/**
		 * Property names passed to createCSVDataSource; each one has a getter in this class.
		 */
		public final static Set<String> FIELD_NAMES = Collections
				.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[]{
						"reportedTime", "userId", "userName", "userCreatedTime",
						"realmId", "lastLoginTime", "usoAppLoginTime", "num"
				})));
		
		public String getReportedTime() {
			return audit.getReportedTime();
		}
		
		public String getLastLoginTime() {
			// Null dates print as an empty string; the others use the adapter's calendar format.
			return (lastLoginTime != null)?audit.calendarFormat.format(lastLoginTime):"";
		}
		
		public String getLoginModuleId(){
			return audit.getAttr5Char64();
		}
		
		/**
		 * The realm comes from a different attribute column for each category; categories other
		 * than these two give null.
		 */
		public String getRealmId() {
			if (audit.getCategory().equals(EnumConstant.EventCategoryTO.Authentication.name())) {
				return audit.getAttr6Char64();
			} else if (audit.getCategory().equals(EnumConstant.EventCategoryTO.Session.name())) {
				return audit.getAttr7Char64();
			}
			
			return null;
		}
		
		public String getUserCreatedTime() {
			return (userCreatedTime != null)?audit.calendarFormat.format(userCreatedTime):"";
		}

		public void setUserCreatedTime(Date userCreatedTime) {
			this.userCreatedTime = userCreatedTime;
		}
		
		public String getUserId() {
			return audit.getRealActorId();
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}


		public String getUsoAppLoginTime() {
			return (usoAppLoginTime != null)?audit.calendarFormat.format(usoAppLoginTime):"";
		}
		
		public String getNum() {
			return num;
		}

		public void setNum(String num) {
			this.num = num;
		}

		public void setLastLoginTime(Date lastLoginTime) {
			this.lastLoginTime = lastLoginTime;
		}

		public void setUsoAppLoginTime(Date usoAppLoginTime) {
			this.usoAppLoginTime = usoAppLoginTime;
		}

	}
}
