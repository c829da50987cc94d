/*
 * Produces a report of users with failed logins. It reads UserAuthState rows of type L, filtered
 * by account status, fail count and user store, and keys them by user and login module. It then
 * loads the matching users in batches, either per segment or across the whole store, and maps each
 * login module to its realms. For each user, login module and realm it emits one row carrying the
 * latest failed login in that realm. setParameters must run before getDataSource, because it fills
 * the fields and flags that the query builders read. Rows are sorted by user id and returned
 * either as a bean data source or, for the CSV format, as a CSV data source over FIELD_NAMES.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

/**
 * Holds the parsed report parameters as fields. setParameters sets at most one of the three
 * comparison flags, and hasSegment chooses which user lookup runs for each batch.
 */
public class UserBadLoginReport extends AbstractReport {
	private String userStore;
	private String segmentId;
	private String userId;
	private String badLoginAttemptsFilter;
	/**
	 * Parsed with Integer.parseInt, so a non-numeric parameter throws NumberFormatException in
	 * setParameters.
	 */
	private Integer badLoginAttempts;
	private String loginModuleAcctStatus;
	private boolean hasSegment = false;
	private boolean equal = false;
	private boolean greaterThan = false;
	private boolean greaterThanAndEqual = false;
	/**
	 * Built from the comma-separated status parameter; retrieveBadLoginUserByQuery binds one
	 * placeholder per entry.
	 */
	private List<String> loginModuleAcctStatusList;
	private boolean isCSV = false;
	private RealmRepository realm = RealmRepository.getInstance();
	static Logger logger = Logger.getLogger(InactiveUserReport.class);
	private StopWatch w = StopWatch.getInstance();
	/**
	 * Static, so it is fetched once when the class loads and shared by every report instance.
	 */
	private static IQueryService queryService = J2seServerContext.getInstance().getQueryService();
	private SegmentRepository sr = new SegmentRepository(J2seServerContext.getInstance());
	private boolean isResultExceedQueryLimit = false;

	/**
	 * Builds the report in five steps: query the auth states, key them by user UUID and login
	 * module UUID, look up the
	 * matching users, map login modules to realms, then emit one row per user, login module and
	 * realm. The StopWatch brackets the whole run so each lapse logged below is timed against it.
	 */
	public ReportDataSource getDataSource() {
		// start StopWatch class to record track reported time for each real
		// lapse record
		callStopWatchToStartTracking(w);

		// 1. Query DB
		List queryResult = retrieveBadLoginUserByQuery();

		// 2.Query DB return results, populate UUID and BadLoginCount to bean
		Map<String, UserBadLoginBean> userUUIDBeans = populateQueryResultToBean(queryResult);

		// 3.Filter UUIDs based on search criterias (UserId, Segment),
		// return a Map of UserIdentity
		Map<String, UserIdentity> userIdentityBean = new HashMap<String, UserIdentity>();
		// Bean keys combine user UUID and login module UUID, so one user can own several beans;
		// this set reduces them to distinct user UUIDs for the lookup.
		Set<String> badLoginUserUUIDs = new HashSet<String>();
		for (UserBadLoginBean b : userUUIDBeans.values()) {
			badLoginUserUUIDs.add(b.userUUID);
		}
		userIdentityBean = getFilteredUsersWithSearchCriteria(badLoginUserUUIDs);

		// 4.Get LoginModule_UUID and Realm Ids Map from database
		Map<String, Set<String>> loginModuleUUID_RealmIdsMap = retrieveRealmIdsBasedOnUserBadLoginBean(userUUIDBeans);

		// 5.Filter field User.badLoginCount, bracket by the logic of LoginEvents
		// values and bind value for other fields
		userUUIDBeans = filterBeansAndBindDataForFilteredUsers(userUUIDBeans,
				userIdentityBean, loginModuleUUID_RealmIdsMap);

		userIdentityBean = null;

		// Start to create ReportDataSource
		List<UserBadLoginBean> beans = new ArrayList<UserBadLoginBean>();
		ReportDataSource rds = null;
		// With no rows the data source wraps null rather than an empty collection.
		if (userUUIDBeans.size() == 0) {
			rds = new ReportDataSource(null, false);
		} else {
			if (userUUIDBeans != null && userUUIDBeans.size() > 0) {
				beans = new ArrayList<UserBadLoginBean>(userUUIDBeans.values());

				userUUIDBeans.clear();

				// Sorts by user id; the composite-key order of the TreeMap is not kept.
				Collections.sort(beans, COMPARATOR);
			}

			rds = new ReportDataSource(new JRBeanCollectionDataSource(beans),
					false);
		}

		// If it is CSV report, push all data in rds and marked it as CSV
		if (isCSV) {
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();

			// beans is still empty when there were no rows, so in that case the CSV source gets no
			// records.
			for (Iterator iterator = beans.iterator(); iterator.hasNext();) {
				IReportDataObject bean = (UserBadLoginBean) iterator.next();

				csvBeans.add(bean);
			}

			JRDataSource jds = createCSVDataSource(csvBeans,
					"com.galtenex.am.report.UserBadLoginReport$UserBadLoginBean",
					UserBadLoginBean.FIELD_NAMES);
			rds = new ReportDataSource(jds, false);
		}

		// Stop StopWatch track
		callStopWatchToPrintLog(w, logger);

		return rds;
	}

	/**
	 * Joins the three maps into output rows. A raw bean is dropped when its user was not returned
	 * by the lookup or its login module has no realms. Otherwise, each failed login event whose
	 * realm is one of the module's realms becomes a candidate row. Example: user U with module M
	 * in realms R1 and R2, and failed events at 10:00 in R1 and at 11:00 and 12:00 in R2, yields
	 * two rows: U_M_R1 at 10:00 and U_M_R2 at 12:00.
	 */
	private Map<String, UserBadLoginBean> filterBeansAndBindDataForFilteredUsers(
			Map<String, UserBadLoginBean> unfilteredUserBean,
			Map<String, UserIdentity> filteredUserUUIDs,
			Map<String, Set<String>> loginModuleUUID_RealmIdsMap) {
		Map<String, UserBadLoginBean> filteredBean = new TreeMap<String, UserBadLoginBean>();

		// A null or empty identity map yields an empty result, and the report then has no rows.
		if (filteredUserUUIDs != null && filteredUserUUIDs.size() > 0) {

			for (Iterator iterator2 = unfilteredUserBean.values().iterator(); iterator2
					.hasNext();) {
				UserBadLoginBean u = (UserBadLoginBean) iterator2.next();

				String userUUID = u.userUUID;

				final UserIdentity userIdentity = filteredUserUUIDs
						.get(userUUID);
				if (userIdentity == null) {
					continue;
				}
				Set<String> realmIds = loginModuleUUID_RealmIdsMap.get(u
						.getLoginModuleUUID());

				if (realmIds != null) {
					for (Iterator iterator = realmIds.iterator(); iterator
							.hasNext();) {
						String realmId = (String) iterator.next();

						for (IUser.LoginEvent l : userIdentity
								.getFailedLoginEvents()) {
							if (l.realmId != null && l.realmId.equals(realmId)) {
								// Count and status come from the auth-state row, user id and
								// segment from the identity, and the time from this event.
								UserBadLoginBean bean = new UserBadLoginBean(
										userIdentity.getUserId(),
										userIdentity.getSegmentId(),
										cr.getId(
												EnumConstant.ObjectClass.LoginModule,
												u.getLoginModuleUUID()),
										realmId, u.getBadLoginCount(),
										u.getLoginModuleAcctStatus(),
										l.time, isCSV);

								// The composite key user_module_realm gives each realm of a login
								// module its own row.
								StringBuilder sb = new StringBuilder(userUUID)
										.append("_")
										.append(u.getLoginModuleUUID())
										.append("_").append(l.realmId);

								// keep only the latest failed login per user, login module and realm
								if (filteredBean.get(sb.toString()) == null) {
									filteredBean.put(sb.toString(), bean);
								} else {
									UserBadLoginBean oldbean = filteredBean
											.get(sb.toString());
									// after is strict, so on equal times the bean stored first
									// stays.
									if (bean
											.getlastFailedLoginDate()
											.after(oldbean.lastFailedLogin)) {
										filteredBean.put(sb.toString(), bean);
									}
								}
							}
						}
					}
				}
			}
		}

		return filteredBean;
	}

	// Get RealmIds base on LoginModule_UUIDs
	private Map<String, Set<String>> getRealmIdsByLoginModuleUUID(
			Set<String> loginModuleUUIDs) {
		StringBuilder querySb = new StringBuilder(
				"Select distinct realm.baseObjectValueForPersistence, authRealm.id  from Attribute realm, AuthnRealm authRealm where realm.UUID = authRealm.UUID ");

		String QUERY_one = "= ? ";

		List<String> UUIDlist = Arrays.asList(loginModuleUUIDs
				.toArray(new String[0]));
		List<String> queryParams = new ArrayList<String>();
		if (UUIDlist != null && UUIDlist.size() > 0) {
			querySb.append("and realm.baseObjectValueForPersistence ");
			queryParams.add("LoginModule:" + UUIDlist.get(0));
			// uuid only contain one
			if (UUIDlist.size() == 1) {
				querySb.append(QUERY_one);
				// uuid contain more than one
			} else {
				querySb.append("in (?  ");
				// avoid the first uuid applied in queryString again
				for (int i = 1; i < UUIDlist.size(); i++) {
					querySb.append(", ?");
					queryParams.add("LoginModule:" + UUIDlist.get(i));
				}
				querySb.append(") ");
			}
		}

		List results = queryService.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), querySb.toString(), queryParams, null);

		Map<String, Set<String>> loginModuleUUID_RealmIdsMap = new HashMap<String, Set<String>>();
		if (results != null && results.size() > 0) {
			Set<String> realmIds = null;
			for (Iterator<Object[]> iter = results.iterator(); iter.hasNext();) {
				Object[] objs = iter.next();
				if (objs != null) {
					// strip the "LoginModule:" prefix
					String loginModuleUUID = objs[0] != null ? ((String) objs[0])
							.substring(12) : null;
					String realmId = objs[1] != null ? (String) objs[1] : null;
					// Groups realm ids into one set per login module; repeated pairs collapse in
					// the set.
					if (loginModuleUUID_RealmIdsMap.get(loginModuleUUID) == null) {
						realmIds = new HashSet<String>();
						realmIds.add(realmId);
						loginModuleUUID_RealmIdsMap.put(loginModuleUUID,
								realmIds);
					} else {
						realmIds = loginModuleUUID_RealmIdsMap
								.get(loginModuleUUID);
						realmIds.add(realmId);
						loginModuleUUID_RealmIdsMap.put(loginModuleUUID,
								realmIds);
					}
				}
			}
		}
		return loginModuleUUID_RealmIdsMap;
	}

	/**
	 * Lists segments in the user store whose id matches the segment wildcard, then lists users in
	 * each segment that match the user id wildcard and any of the given UUIDs. Partial users are
	 * reloaded in full, and each user becomes an identity keyed by UUID with its failed login
	 * events.
	 */
	private Map<String, UserIdentity> getBadLoginUsersByCriteriaWithSegmentFilter(
			List<String> userUUIDs) {

		Map<String, UserIdentity> badLoginUsersWithSegment = new HashMap<String, UserIdentity>();

		List<IBaseObject> users = new ArrayList<IBaseObject>();

		IUserStore us = realm.findUserStoreById(session, userStore);
		new UserRepository(us);
		// Asterisks become percent signs before the wildcard is parsed into keyword and match
		// mode; the field itself keeps the rewritten value.
		segmentId = ReportUtil.replaceAsterikWithPercentage(segmentId);
		Collection<ISegment> segments = null;
		Conjunction andCriteria = Restrictions.conjunction();
		ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(segmentId);
		andCriteria.add(Restrictions.like("id", wf.getKeyword(), wf
				.getMatchMode()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("persistence.query.limit", null);

		// If there are more than one segment, we should list the user by
		// segment one by one
		w.lapse("listSegments");
		segments = sr.listSegments(J2seServerContext.getInstance()
				.getServerSession(), userStore, andCriteria, params);

		w.lapse("listSegments.returned");

		for (ISegment s : segments) {
			// Fresh criteria per segment, so conditions from the previous segment do not
			// accumulate.
			andCriteria = Restrictions.conjunction();
			if (userId != null && userId.length() > 0) {
				wf = ReportUtil.WildCardSearchField.parse(userId);
				andCriteria.add(Restrictions.like("id", wf.getKeyword(), wf
						.getMatchMode()));
			}
			Disjunction orCriteria = Restrictions.disjunction();
			if (userUUIDs != null && userUUIDs.size() > 0) {

				for (int i = 0; i < userUUIDs.size(); i++) {
					orCriteria
							.add(Restrictions.eq("UUID", userUUIDs.get(i)));
				}
				w.lapse("uuids to be filtered:" + userUUIDs.size());
				andCriteria.add(orCriteria);
			}
			// The params map is shared across segments, so it is cleared and the limit entry set
			// again before each listing.
			params.clear();
			params.put("persistence.query.limit", null);
			w.lapse("listObjectsInSegment");
			users.addAll(sr.listObjectsInSegment(session, s,
					EnumConstant.ObjectClass.User, andCriteria, false, params));
			w.lapse("users returned:" + userUUIDs.size());

			w.lapse("listObjectsInSegment.returned");
		}

		if (users != null && users.size() > 0) {

			for (int i = 0; i < users.size(); i++) {
				IUser user = (IUser) users.get(i);
				// A user listed without all its data is reloaded by UUID so that its failed logins
				// can be read.
				if (!user.isComplete()) {
					user = UserRepository.findCompleteUserByUUID(session, user
							.getUUID());
				}
				List<IUser.LoginEvent> failedEvents = user.getFailedLogins();

				UserIdentity u = new UserIdentity(user.getId(),
						cr.getId(EnumConstant.ObjectClass.Segment, user
								.getParentUUID()), failedEvents);

				// Keyed by UUID, so a user returned by more than one segment keeps only the last
				// identity built.
				badLoginUsersWithSegment.put(user.getUUID(), u);
			}
		}
		return badLoginUsersWithSegment;
	}

	/**
	 * Runs one criteria search over the whole user store: an optional user id wildcard, ANDed with
	 * an OR of the given UUIDs. It turns each non-null result into an identity keyed by UUID.
	 */
	private Map<String, UserIdentity> getBadLoginUsersByCriteriaWithoutSegmentFilter(
			List<String> userUUIDs) {
		IUserStore us = realm.findUserStoreById(session, userStore);
		Map<String, UserIdentity> badLoginUsersWithSegment = new HashMap<String, UserIdentity>();

		UserRepository ur = new UserRepository(us);
		Conjunction andCriteria = Restrictions.conjunction();

		Map<String, String> params = new HashMap<String, String>();
		params.put("persistence.query.limit", null);

		if (userId != null && userId.length() > 0) {
			ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(userId);
			andCriteria.add(Restrictions.like("id", wf.getKeyword(), wf
					.getMatchMode()));
		}

		// If there are no segment to search, use UUIDs to filter users

		if (userUUIDs != null && userUUIDs.size() > 0) {
			Disjunction orCriteria = Restrictions.disjunction();
			for (int i = 0; i < userUUIDs.size(); i++) {
				orCriteria.add(Restrictions.eq("UUID", userUUIDs.get(i)));
			}
			w.lapse("uuids to be filtered:" + userUUIDs.size());
			andCriteria.add(orCriteria);
		}
		w.lapse("findUsersByCriteria");
		Collection<IUser> uncompleteUserList = ur.findUsersByCriteria(session,
				andCriteria, params);

		w.lapse("findUsersByCriteria.returned");

		for (Iterator iter = uncompleteUserList.iterator(); iter.hasNext();) {
			IUser user = (IUser) iter.next();
			if (user != null) {
				// Read before any reload. A null or empty parent UUID gives "-" as the segment
				// column.
				String parentUUID = user.getParentUUID();

				if (!user.isComplete()) {
					user = UserRepository.findCompleteUserByUUID(session,
							user.getUUID());
				}
				List<IUser.LoginEvent> failedEvents = user.getFailedLogins();
				UserIdentity u = new UserIdentity(user.getId(),
						parentUUID != null && parentUUID.length() > 0 ? cr
								.getId(
										EnumConstant.ObjectClass.Segment,
										user.getParentUUID())
								: "-", failedEvents);

				badLoginUsersWithSegment.put(user.getUUID(), u);
			}
		}

		return badLoginUsersWithSegment;
	}

	/**
	 * Looks users up in batches of at most 1000 UUIDs so that each UUID disjunction stays bounded.
	 * Example: 2500 UUIDs give times = 2, two batches of 1000 bringing endCount to 2000, then a
	 * last call for the remaining 500. With exactly 2000 UUIDs, endCount equals grandTotal and no
	 * extra call is made.
	 */
	private Map<String, UserIdentity> getFilteredUsersWithSearchCriteria(
			Set<String> userUUIDs) {
		Map<String, UserIdentity> results = new HashMap<String, UserIdentity>();

		// without any uuid retrieved for query, no user lookup is needed
		if (userUUIDs.size() > 0) {
			List<String> userUUIDsForQuery = new ArrayList<String>(userUUIDs);

			int limit = 1000;

			// find times to be query
			long times = userUUIDsForQuery.size() / limit;

			// compare # of items in userUUIDsForQuery with number of times
			int grandTotal = userUUIDsForQuery.size();

			// Fewer than 1000 UUIDs are looked up in one call.
			if (times < 1) {
				// ie. then no sublist is needed, query userUUIDsForQuery
				// directly
				results.putAll(getBadLoginUsersWithOrWithoutSegment(userUUIDsForQuery));

			} else {
				// count the number of elements query
				int endCount = 0;

				List subList = new ArrayList();

				while (times >= 1) {

					endCount += limit;

					// Always copies the first 1000 of the shrinking list and then removes them
					// from the front, so each pass takes the next batch.
					subList.addAll(userUUIDsForQuery.subList(0, limit));

					results.putAll(getBadLoginUsersWithOrWithoutSegment(subList));

					// remove from totalList
					for (int i = 0; i < subList.size(); i++) {
						userUUIDsForQuery.remove(0);
					}

					subList.clear();

					times--;
				}

				// query the elements remaining after the last full sublist
				if (endCount < grandTotal) {
					results.putAll(getBadLoginUsersWithOrWithoutSegment(userUUIDsForQuery));
				}

			}

		}
		return results;

	}

	/**
	 * hasSegment, set from the segment parameter, decides which of the two lookups runs for each
	 * batch.
	 */
	private Map<String, UserIdentity> getBadLoginUsersWithOrWithoutSegment(
			List<String> userUUIDsForQuery) {
		if (hasSegment) {
			return getBadLoginUsersByCriteriaWithSegmentFilter(userUUIDsForQuery);
		} else {
			return getBadLoginUsersByCriteriaWithoutSegmentFilter(userUUIDsForQuery);
		}
	}

	/**
	 * Builds the auth-state query for type L. It appends status, fail-count and user-store
	 * conditions as their parameters are present, binding statuses first and then the attempt
	 * count, so the values line up with the placeholders in order.
	 */
	private List retrieveBadLoginUserByQuery() {
		StringBuilder queryString = new StringBuilder();

		queryString
				.append("select ust.userUUID, ust.authUUID, ust.failCount, ust.status from UserAuthState ust where ust.type ='")
				.append("L").append("' ");

		List<Object> queryParams = new ArrayList<Object>();

		if (loginModuleAcctStatusList != null
				&& loginModuleAcctStatusList.size() > 0) {
			// If only one item selected
			if (loginModuleAcctStatusList.size() == 1) {
				String sts = loginModuleAcctStatusList.get(0);
				if (sts != null) {
					queryString.append("and ust.status = ?  ");
					queryParams.add(sts);
				}
			} else {
				queryString.append("and  ust.status in (?  ");
				queryParams.add(loginModuleAcctStatusList.get(0));
				for (int i = 1; i < loginModuleAcctStatusList.size(); i++) {
					queryString.append(", ?");
					queryParams.add(loginModuleAcctStatusList.get(i));
				}
				queryString.append(") ");
			}
		}
		// Only one flag can be set; without any, no fail-count condition is added and
		// badLoginAttempts is not bound.
		if (equal) {
			queryString.append("and ust.failCount = ? ");
		} else if (greaterThan) {
			queryString.append("and ust.failCount > ? ");
		} else if (greaterThanAndEqual) {
			queryString.append("and ust.failCount >= ? ");
		}

		if (equal || greaterThan || greaterThanAndEqual) {
			queryParams.add(badLoginAttempts);
		}

		// An empty store or "All" adds no store condition. The domain store matches UUIDs without
		// a colon; store S matches UUIDs starting with "S:".
		if (userStore != null && userStore.length() > 0
				&& !userStore.equals("All")) {
			if (userStore.equals(UserStore.DOMAIN_STORE_ID)) {
				queryString.append("and ust.userUUID not like '%:%'");
			} else {
				// escape quotes so the user store id cannot break out of the literal
				queryString.append("and ust.userUUID like '").append(userStore.replace("'", "''"))
						.append(":%'");
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("persistence.query.limit", null);

		w.lapse("retrieveBadLoginUserByQuery");
		List listResult = queryService.findByQuery(J2seServerContext
				.getInstance().getServerSession(), queryString.toString(),
				queryParams, params);
		w.lapse("retrieveBadLoginUserByQuery.returned");

		return listResult;
	}

	/**
	 * Turns each query row of user UUID, module UUID, fail count and status into a raw bean keyed
	 * by user UUID and module UUID. Null cells stay null, and a null or empty result gives an
	 * empty map.
	 */
	private Map<String, UserBadLoginBean> populateQueryResultToBean(
			List queryResult) {

		Map<String, UserBadLoginBean> userUUIDReportBean = new HashMap<String, UserBadLoginBean>();

		if (queryResult != null && queryResult.size() > 0) {

			for (Iterator<Object[]> iter = queryResult.iterator(); iter
					.hasNext();) {

				Object[] objs = iter.next();

				if (objs != null) {

					String userUUID = objs[0] != null ? (String) objs[0] : null;

					String loginModuleUUID = objs[1] != null ? (String) objs[1]
							: null;

					// failCount arrives as an Integer and is stored as a string for display.
					String badLoginCount = objs[2] != null ? ((Integer) objs[2]).toString()
							: null;

					String accountStatus = objs[3] != null ? (String) objs[3]
							: null;

					UserBadLoginBean userBean = new UserBadLoginBean(userUUID,
							loginModuleUUID, null, badLoginCount,
							accountStatus, null);

					// Rows are keyed by user UUID and login module UUID, so each login module
					// of a user keeps its own row and count.
					userUUIDReportBean.put(userUUID + "_" + loginModuleUUID, userBean);
				}
			}
		}

		return userUUIDReportBean;

	}

	@Override
	public String getDescription() {
		return "User Bad Login Report";
	}

	@Override
	public String getName() {
		return "User Bad Login Report";
	}

	/**
	 * Reads the parameters into fields and flags, and rewrites some entries in the given map.
	 */
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);

		if (params.get("00_USER_STORE") != null) {
			userStore = params.get("00_USER_STORE");
			// translate the user store label
			params.put("00_USER_STORE", checkIsLabelTranslate(ReportUtil
					.checkAndTranslateUserStoreConstant(userStore, getLocale())));
		}

		if (params.get("01_SEGMENT_ID") != null) {
			segmentId = params.get("01_SEGMENT_ID");
			// An empty value or "All" in any case means no segment filter.
			if (segmentId == null || segmentId.length() <= 0
					|| (segmentId.equalsIgnoreCase("All"))) {
				hasSegment = false;
			} else {
				hasSegment = true;
			}
		}
		if (params.get("02_USER_ID") != null) {
			userId = params.get("02_USER_ID");
		}
		if (params.get("04_BAD_LOGIN_ATTEMPTS") != null) {
			badLoginAttempts = Integer.parseInt(params
					.get("04_BAD_LOGIN_ATTEMPTS"));
		}

		// The chosen option is compared against the localized labels. If it matches none, all
		// three flags stay false and the fail count is not filtered.
		if (params.get("03_BAD_LOGIN_ATTEMPTS_FILTER") != null) {
			// If the badLoginAttemptsOptions change, need to change it here
			String option_equal = ServerLabelManager.getProperty(getLocale(),
					"Lbl_UserBadLoginRpt_Equal");
			String option_greaterThan = ServerLabelManager.getProperty(
					getLocale(), "Lbl_UserBadLoginRpt_GreaterThan");
			String option_greaterThanAndEqual = ServerLabelManager
					.getProperty(getLocale(),
							"Lbl_UserBadLoginRpt_GreaterThanAndEqual");
			// The purpose of this kind of trick is to judge this string is the
			// label or
			// not.
			badLoginAttemptsFilter = checkOptionValueIsLabel(
					"03_BAD_LOGIN_ATTEMPTS_FILTER",
					params.get("03_BAD_LOGIN_ATTEMPTS_FILTER"), params);
			if (badLoginAttemptsFilter.equals(option_equal)) {
				equal = true;
			} else if (badLoginAttemptsFilter.equals(option_greaterThan)) {
				greaterThan = true;
			} else if (badLoginAttemptsFilter
					.equals(option_greaterThanAndEqual)) {
				greaterThanAndEqual = true;
			}
		}

		if (params.get("05_LOGIN_MODULE_ACCOUNT_STATUS") != null) {
			loginModuleAcctStatus = params.get("05_LOGIN_MODULE_ACCOUNT_STATUS");
			loginModuleAcctStatusList = ReportUtil
					.convertCommaStringToList(loginModuleAcctStatus);
		}

		// Only the exact string "CSV" switches the output to CSV.
		if (params.get("format") != null && params.get("format").length() > 0) {
			if (params.get("format").equals("CSV")) {
				isCSV = true;
			}
		}

	}

	/**
	 * Collects the distinct login module UUIDs of the raw beans, which share modules across users,
	 * for the realm query.
	 */
	private Map<String, Set<String>> retrieveRealmIdsBasedOnUserBadLoginBean(
			Map<String, UserBadLoginBean> userUUIDBeans) {

		// RETRIEVE uuid from User_UUID_bean
		Set<String> loginModuleUUIDs = new HashSet<String>();

		for (Iterator iterator = userUUIDBeans.keySet().iterator(); iterator
				.hasNext();) {
			String userUUID = (String) iterator.next();
			UserBadLoginBean u = userUUIDBeans.get(userUUID);
			loginModuleUUIDs.add(u.getLoginModuleUUID());
		}

		return getRealmIdsByLoginModuleUUID(loginModuleUUIDs);
	}

	/**
	 * Orders output rows by user id for display.
	 */
	private static final Comparator<UserBadLoginBean> COMPARATOR = new Comparator<UserBadLoginBean>() {
		public int compare(UserBadLoginBean u1, UserBadLoginBean u2) {
			return u1.getUserId().compareTo(u2.getUserId());
		}
	};

	/**
	 * Holds the user id, the segment column and the failed login events of one looked-up user,
	 * keyed by user UUID in the lookup maps.
	 */
	private class UserIdentity {
		String userId, segmentId;
		List<IUser.LoginEvent> failedLoginEvents;

		UserIdentity(String userId, String segmentId,
				List<IUser.LoginEvent> failedLoginEvents) {
			this.userId = userId;
			this.segmentId = segmentId;
			this.failedLoginEvents = failedLoginEvents;
		}

		public String getUserId() {
			return userId;
		}

		public String getSegmentId() {
			return segmentId;
		}

		public List<IUser.LoginEvent> getFailedLoginEvents() {
			return failedLoginEvents;
		}
	}

	/**
	 * Shared static formatter; SimpleDateFormat is not thread-safe, so getLastFailedLogin
	 * synchronizes on it.
	 */
	static SimpleDateFormat calendarFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Serves both as the raw auth-state record, with UUIDs set, and as the output row, with ids
	 * set. The CSV writer reads it through the getters named in FIELD_NAMES.
	 */
	public static class UserBadLoginBean extends ReportDataObject implements
			IReportDataObject {
		String userId, segmentId, loginModuleId, userUUID, loginModuleUUID,
				badLoginCount, otherAttrs, loginModuleAcctStatus, realmId;
		Date lastFailedLogin;

		/**
		 * Raw-row form: user and module ids are left unset, and realm and time arrive as null from
		 * populateQueryResultToBean.
		 */
		public UserBadLoginBean(String userUUID, String loginModuleUUID,
				String realmId, String badLoginCount,
				String loginModuleAcctStatus, Date lastFailedLogin) {
			this.userUUID = userUUID;
			this.loginModuleUUID = loginModuleUUID;
			this.badLoginCount = badLoginCount;
			this.realmId = realmId;
			this.loginModuleAcctStatus = loginModuleAcctStatus;
			this.lastFailedLogin = lastFailedLogin;
		}

		/**
		 * Output-row form; the line separator is chosen by report format.
		 */
		public UserBadLoginBean(String userId, String segmentId,
				String loginModuleId, String realmId, String badLoginCount,
				String loginModuleSts, Date lastFailedLogin, boolean isCSV) {
			this.userId = userId;
			this.segmentId = segmentId;
			this.realmId = realmId;
			this.badLoginCount = badLoginCount;
			loginModuleAcctStatus = loginModuleSts;
			this.loginModuleId = loginModuleId;
			this.lastFailedLogin = lastFailedLogin;
			setLineSeparatorByReportFormat(isCSV);
		}

		public String getOtherAttrs() {
			return otherAttrs;
		}

		/**
		 * Returns "-" when the time is null; otherwise formats it under the shared formatter's
		 * lock.
		 */
		public String getLastFailedLogin() {
			if (lastFailedLogin != null) {
				synchronized (calendarFormat) {
					return calendarFormat.format(lastFailedLogin);
				}
			}
			return "-";
		}

		public Date getlastFailedLoginDate() {
			return lastFailedLogin;
		}

		public String getLoginModuleUUID() {
			return loginModuleUUID;
		}

		public String getUserId() {
			return userId;
		}

		public String getSegmentId() {
			return segmentId;
		}

		public String getLoginModuleId() {
			return loginModuleId;
		}

		public String getBadLoginCount() {
			return badLoginCount;
		}

		public String getRealmId() {
			return realmId;
		}

		public String getLoginModuleAcctStatus() {
			return loginModuleAcctStatus;
		}

		/**
		 * A TreeSet, so the CSV fields are held in alphabetical order; the set is unmodifiable.
		 */
		public static final Set<String> FIELD_NAMES = Collections
				.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {
						"userId", "segmentId", "loginModuleId",
						"badLoginCount", "loginModuleAcctStatus", "realmId",
						"lastFailedLogin" })));
	}
}
