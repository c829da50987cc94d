/*
 * Builds a user login report: setParameters stores the filter values (user store, user ids,
 * account status, group store, group, realm, format), and getDataSource then picks one of four
 * bind paths depending on whether the user-id and group-id filters are empty. Each path finds
 * users or authentication states and turns each accepted pairing of user and realm state into a
 * UserAuthReportBean. The beans are sorted and wrapped in a Jasper bean-array data source, or in a
 * CSV data source when the format is CSV. listUserAuthState and findUsersByUUIDAndGroupUUID build
 * positional query strings whose values go into the shared queryParams field, and one stopwatch
 * times the run. setParameters must run first, since getDataSource reads these fields directly.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.UserAuthState;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

public class UserLoginReport extends AbstractReport {

	/**
	 * Server context whose session is used for group lookups and for the single-id criteria query.
	 */
	private BaseServerContext context = J2seServerContext.getInstance();
	/**
	 * One stopwatch shared by every bind method, so each lapse message lands in the same log
	 * printed at the end of getDataSource.
	 */
	private StopWatch sw = StopWatch.getInstance();
	private Logger logger = Logger.getLogger(UserLoginReport.class);
	/**
	 * True only when the format parameter is exactly "CSV". It picks the CSV data source and is
	 * passed to every bean to set its line separator.
	 */
	private boolean isCSV = false;
	/**
	 * Reassigned by each query builder; its values line up one-for-one, in order, with the '?'
	 * placeholders of the query just built.
	 */
	private List queryParams;
	private String userStoreId;
	/**
	 * Comma-separated user ids. A single entry may carry '*' wildcards.
	 */
	private String userIds;
	private String groupStoreId;
	private String groupId;
	private String realmId;
	/**
	 * Either "All" or the name of an ObjectStatus constant, because the filters pass it to
	 * ObjectStatus.valueOf.
	 */
	private String accStatus;
	private final String QUERY_BASE_findObject = "from BaseObject";
	private final String QUERY_USER_findUserState = "from UserAuthState";
	/**
	 * Subquery that selects the first side of a two-way relation. findUsersByUUIDAndGroupUUID
	 * restricts the second side to a group UUID to get that group's members.
	 */
	private final String SUB_QUERY_relation2 = "select object1UUID from TwoWayRelation";
	private final String SUB_QUERY_BaseObject = "select UUID from BaseObject";

	@Override
	public String getName() {
		return "UserLoginReport";
	}

	@Override
	public String getDescription() {
		return "User Login Report";
	}

	@Override
	public void setParameters(Map<String, String> params) {

		// Each raw value is copied into its field before the map entry is overwritten, so the
		// fields keep ids while the map holds display text.
		super.setParameters(params);

		if (params.get("00_USER_STORE") != null) {
			userStoreId = params.get("00_USER_STORE");
			// The user store entry is replaced by its translated label. userStoreId still holds
			// the raw id used for matching.
			params.put("00_USER_STORE", checkIsLabelTranslate(ReportUtil
					.checkAndTranslateUserStoreConstant(userStoreId, getLocale())));
		}

		if (params.get("01_USER_ID") != null) {
			userIds = params.get("01_USER_ID");
		}
		if (params.get("02_ACCOUNT_STATUS") != null) {
			accStatus = params.get("02_ACCOUNT_STATUS");
			// Account status is reduced to its single value and replaced in the map by a
			// translated label.
			params.put("02_ACCOUNT_STATUS", 
					appendLabelPrefixTranslateValue(TypeUtil.listSingleValue(accStatus)));			
		}
		if (params.get("03_GROUP_STORE") != null) {
			groupStoreId = params.get("03_GROUP_STORE");
		}

		if (params.get("04_GROUP_ID") != null) {
			groupId = params.get("04_GROUP_ID");
		}
		if (params.get("05_REALM_ID") != null) {
			realmId = params.get("05_REALM_ID");
		}
		// Any other non-empty format, such as "PDF", leaves isCSV false.
		if (params.get("format") != null && params.get("format").length() > 0) {
			if (params.get("format").equals("CSV")) {
				isCSV = true;
			}
		}
	}

	@Override
	public ReportDataSource getDataSource() {

		callStopWatchToStartTracking(sw);

		List<UserAuthReportBean> usersBean = new ArrayList<UserAuthReportBean>();

		// These entries become the type and realm clauses in listUserAuthState and are passed to
		// the query service calls. Type "R" is fixed for every path.
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "R");
		params.put("realm", realmId);

		// The four branches cover every combination of empty and non-empty filters. For example,
		// userIds "jdoe" with groupId "" goes to bindUserWhenUserNotEmpty. Empty means length
		// zero.
		if (userIds.length() == 0 && groupId.length() == 0) {
			bindUserWhenUserAndGroupEmpty(usersBean, realmId,params);
		} else if (userIds.length() != 0 && groupId.length() == 0) {
			bindUserWhenUserNotEmpty(usersBean, realmId, params);
		} else if (userIds.length() == 0 && groupId.length() != 0) {
			bindUserWhenGroupNotEmpty(usersBean, realmId,params);
		} else if (userIds.length() != 0 && groupId.length() != 0) {
			bindUserWhenUserAndGroupNotEmpty(usersBean, realmId,params);
		}

		sw.lapse("bind users returned");
		callStopWatchToPrintLog(sw, logger);

		// Sorting uses UserAuthReportBean.compareTo: user id, then store, then realm.
		Collections.sort(usersBean);
		ReportDataSource rds = new ReportDataSource(new JRBeanArrayDataSource(usersBean.toArray()), false);

		// In CSV mode the bean data source built above is replaced by a CSV one over the same
		// sorted beans.
		if (isCSV) {
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();

			for (Iterator iterator = usersBean.iterator(); iterator.hasNext();) {
				UserAuthReportBean bean = (UserAuthReportBean) iterator.next();
				csvBeans.add(bean);
			}
			JRDataSource jrds;

			// The class name uses the '$' binary form of the nested bean class, and FIELD_NAMES
			// gives the columns.
			jrds = createCSVDataSource(csvBeans, "com.galtenex.am.report.UserLoginReport$UserAuthReportBean", UserAuthReportBean.FIELD_NAMES);
			rds = new ReportDataSource(jrds,false);
		}
		return rds;
	}

	/**
	 * Resolves the group in the group store, lists its members, keeps only those whose id passes
	 * isUserIncluded, and adds their rows with isGroupSearch set.
	 */
	private void bindUserWhenUserAndGroupNotEmpty(Collection<UserAuthReportBean> usersBean, String realms,Map<String, String> params) {
		QueryService queryService = new QueryService();

		UserStore groupStore = RealmRepository.getInstance().getCompleteUserStore(groupStoreId);
		UserRepository groupRepository = new UserRepository(groupStore);
		IGroup group = groupRepository.findGroupById(context.getServerSession(), groupId);

		if (group != null) {
			List<User> users = null;
			if (!userStoreId.equals(IUserStore.DOMAIN_STORE_ID)) {

				users = queryService.list_UsersByGroup(session.regenerateSessionToken(), group, params);
				sw.lapse("bind " + users.size() + " users");

			} else {
				// For the domain store, members come from the two-way relation query with only the
				// group UUID as a restriction.
				users = findUsersByUUIDAndGroupUUID(null, group.getUUID());
				sw.lapse("bind " + users.size() + " users"); 
			}

			if (users != null) {
				for (User user : users) {
					if (isUserIncluded(user.getId())) {
						findAndInsertUserAuthStatestoBean(user, realms, usersBean, true, params);
					}
				}
			}
		}
	}


	/**
	 * Starts from authentication states rather than users: every type-R state matching the realm
	 * filter is read, mapped back to its user, and filtered on store, status, group store and
	 * realm.
	 */
	private void bindUserWhenUserAndGroupEmpty(Collection<UserAuthReportBean> usersBean, String realms,Map<String, String> params) {
		List<UserAuthState> usersAuthState = listUserAuthState(null,params);
		QueryService service = new QueryService();
		sw.lapse("bind " + usersAuthState.size() + " users");


		if (usersAuthState != null && usersAuthState.size() > 0) {
			for (UserAuthState userAuthState : usersAuthState) {
				AuthnAccount acc = userAuthState.toAuthnAccount();
				String lastLoginFailedDate = acc.getLastLoginFailureTime() != null ? acc.getLastLoginFailureTime()
						.toString() : "-";
				String lastLoginSuccessDate = acc.getLastLoginSuccessTime() != null ? acc.getLastLoginSuccessTime()
						.toString() : "-";

						// The store is taken from the user UUID before its last ':'. For example,
						// "ldap1:abc" gives "ldap1", while "abc" with no colon gives the domain
						// store id.
						String authUserStore = userAuthState.getUserUUID().contains(":") ? 
								userAuthState.getUserUUID().substring(0,
										userAuthState.getUserUUID().lastIndexOf(":")) : IUserStore.DOMAIN_STORE_ID;

								if (authUserStore.equals(userStoreId)) {
									IUser user = service.find_UserByUUID(session.regenerateSessionToken(), userStoreId, userAuthState
											.getUserUUID());
									if (user != null) {
										String userExtStatus = getExtStatus(user) != null && getExtStatus(user).length() > 0 ? getExtStatus(user)
												: "-";

										// Same status and group-store filter as
										// findAndInsertUserAuthStatestoBean, applied here because
										// this path builds its beans itself.
										if ((accStatus.equals("All") || user.getStatus() == EnumConstant.ObjectStatus.valueOf(accStatus)) 
												&& (groupStoreId.equals("All") || isUserPartOfSelectedUserStore(user))) {

											String segmentId = "-";

											if (user.getParentUUID() != null && user.getParentUUID().length() > 0) {
												IBaseObject segment = QueryUtil.getObject(user.getParentUUID(), false);
												segmentId = segment != null ? segment.getId() : "-";
											}

											IAuthnRealm realm = RealmRepository.getInstance().findAuthnRealmById(
													acc.getRealmId());
											List<String> selectedRealms = ReportUtil.convertCommaStringToList(realms);
											if (realm != null) {

												// A state is kept when there is no realm filter,
												// when its realm id is in the filter, or when its
												// realm is public.
												if (realms.length() <= 0 || selectedRealms.contains(acc.getRealmId())
														|| realm.isPublic()) {

													if (user.getUserStore().getId().equals(userStoreId)) {
														UserAuthReportBean bean = new UserAuthReportBean(user.getId(), user
																.getUserStore().getId(), segmentId, user.getStatus().name(),
																userExtStatus, realm.getName(), realm.getStatus().name(),
																lastLoginSuccessDate, lastLoginFailedDate, isCSV, getLocale());

														usersBean.add(bean);
													}

												}
											}
										}
									}
								}

			}
		}
	}

	/**
	 * A single entry is searched with a like criterion, so wildcards work. A comma list is looked
	 * up id by id.
	 */
	private void bindUserWhenUserNotEmpty(Collection<UserAuthReportBean> usersBean, String realms,Map<String, String> params) {

		QueryService queryService = new QueryService();

		int multiUserId = userIds.indexOf(",");

		if (multiUserId == -1) {
			List<User> users = null;

			// Turns a wildcard pattern such as "jd*" into a like restriction on the user id.
			Conjunction criteria = createConjunctionForCriteriaQuery(userIds);
			users = queryService.find_UsersByCriteria(context.getServerSession().regenerateSessionToken(),
					userStoreId, criteria, params);
			sw.lapse("bind " + users.size() + " users");

			if (users != null) {
				for (Iterator iterator = users.iterator(); iterator.hasNext();) {
					IUser user = (User) iterator.next();
					// Users pass when the group store filter is "All" or when one of their groups
					// lives in that store.
					if(groupStoreId.equals("All") || isUserPartOfSelectedUserStore(user)) {
						findAndInsertUserAuthStatestoBean(user, realms, usersBean, false, params);
					}
				}
			}
		} else {
			// For a list, every '*' is stripped and each entry is matched exactly. For example,
			// "a*,b" looks up "a" and "b".
			userIds = userIds.replace("*", "");
			List<String> ids = ReportUtil.convertCommaStringToList(userIds);
			sw.lapse("bind " + ids.size() + " users");
			for (String id : ids) {
				IUser user = queryService.find_UserById(context.getServerSession().regenerateSessionToken(), userStoreId, id);
				if (user != null && (groupStoreId.equals("All") || isUserPartOfSelectedUserStore(user))) {
					findAndInsertUserAuthStatestoBean(user, realms, usersBean, false, params);
				}

			}

		}
	}

	/**
	 * Same as the user-and-group path, but every member of the group is reported without the
	 * user-id filter.
	 */
	private void bindUserWhenGroupNotEmpty(Collection<UserAuthReportBean> usersBean, String realms, Map<String, String> params) {
		QueryService queryService = new QueryService();
		UserStore groupStore = RealmRepository.getInstance().getCompleteUserStore(groupStoreId);
		UserRepository groupRepository = new UserRepository(groupStore);
		IGroup group = groupRepository.findGroupById(context.getServerSession(), groupId);

		if (group != null) {
			List<User> users = null;
			if (!userStoreId.equals(IUserStore.DOMAIN_STORE_ID)) {

				users = queryService.list_UsersByGroup(J2seServerContext.getInstance().getServerSession()
						.regenerateSessionToken(), group, params);
				sw.lapse("bind " + users.size() + " users");

			} else {
				users = findUsersByUUIDAndGroupUUID(null, group.getUUID()); 
				sw.lapse("bind " + users.size() + " users");
			}

			if (users != null) {
				for (User user : users) {
					findAndInsertUserAuthStatestoBean(user, realms, usersBean, true, params);
				}
			}
		}
	}
	/**
	 * Adds rows for one user when its status and store match the filters: one row per
	 * authentication state whose realm resolves and passes the realm filter. When the user has no
	 * states, it adds placeholder rows with "-" login times for public realms named in the filter,
	 * plus a row of dashes for group searches without a realm filter.
	 */
	public void findAndInsertUserAuthStatestoBean(IUser user, String realms, Collection<UserAuthReportBean> usersBean,
			Boolean isGroupSearch, Map<String, String> params) {

		if ((accStatus.equals("All") || user.getStatus() == EnumConstant.ObjectStatus.valueOf(accStatus))
				&& user.getUserStore().getId().equals(userStoreId)) {

			List<String> uuids = new ArrayList<String>();
			uuids.add(user.getUUID());
			// The query reuses the type and realm clauses from params, so the states returned are
			// already limited to the selected realms.
			List<UserAuthState> userStates = listUserAuthState(uuids,params);

			String segmentId = "-";

			// The segment is the user's parent object. Without a parent, or when the parent can't
			// be found, the column shows "-".
			if (user.getParentUUID() != null && user.getParentUUID().length() > 0) {
				IBaseObject segment = QueryUtil.getObject(user.getParentUUID(), false);
				segmentId = segment != null ? segment.getId() : "-";
			}

			String userExtStatus = getExtStatus(user) != null && getExtStatus(user).length() > 0 ? getExtStatus(user)
					: "-";
			
			if (userStates != null) {
				if (userStates.size() > 0) {
					for (UserAuthState st : userStates) {

						AuthnAccount acc = st.toAuthnAccount();

						String lastLoginFailedDate = acc.getLastLoginFailureTime() != null ? acc
								.getLastLoginFailureTime().toString() : "-";
						String lastLoginSuccessDate = acc.getLastLoginSuccessTime() != null ? acc
								.getLastLoginSuccessTime().toString() : "-";

						IAuthnRealm realm = RealmRepository.getInstance().findAuthnRealmById(acc.getRealmId());

						// The realm filter is re-checked here so that public realms outside the
						// filter are still accepted.
						List<String> selectedRealms = ReportUtil.convertCommaStringToList(realms);
						if (realm != null) {

							if (realms.length() <= 0 || selectedRealms.contains(acc.getRealmId()) || realm.isPublic()) {

								UserAuthReportBean bean = new UserAuthReportBean(user.getId(), user.getUserStore().getId(),
										segmentId, user.getStatus().name(), userExtStatus, realm.getName(), realm.getStatus()
										.name(), lastLoginSuccessDate, lastLoginFailedDate, isCSV, getLocale());
								usersBean.add(bean);
							}
						}
					}
				} else {
					// Only realms named in the filter are considered here. An empty filter yields
					// no public-realm placeholder rows. Ids that match no realm are skipped.
					List<String> realmsIds = ReportUtil.convertCommaStringToList(realms);
					for (String realm : realmsIds) {
						IAuthnRealm realmObj = RealmRepository.getInstance().findAuthnRealmById(realm);
						if (realmObj != null && realmObj.isPublic()) {
							UserAuthReportBean bean = new UserAuthReportBean(user.getId(), user.getUserStore().getId(), segmentId, user.getStatus().name(), 
									userExtStatus, realmObj.getName(), realmObj.getStatus().name(), "-", "-", isCSV, getLocale());

							usersBean.add(bean);
						}
					}
					// Lets a group member with no login history still appear once when no realm
					// filter is set. For example, a new member in group "g" gets a row of dashes.
					if (isGroupSearch && realmId.length() <= 0) {
						UserAuthReportBean bean = new UserAuthReportBean(user.getId(), user
								.getUserStore().getId(), segmentId, user.getStatus().name(),
								userExtStatus, "-", "-", "-", "-", isCSV, getLocale());

						usersBean.add(bean);
					}
				}
			} else {

				// Same placeholder logic for a null result from the query.
				List<String> realmsIds = ReportUtil.convertCommaStringToList(realms);
				for (String realm : realmsIds) {
					IAuthnRealm realmObj = RealmRepository.getInstance().findAuthnRealmById(realm);
					if (realmObj.isPublic()) {
						UserAuthReportBean bean = new UserAuthReportBean(user.getId(), user.getUserStore().getId(), segmentId, user.getStatus().name(), 
								userExtStatus, realmObj.getName(), realmObj.getStatus().name(), "-", "-", isCSV, getLocale());

						usersBean.add(bean);
					}
				}

				if (isGroupSearch && realmId.length() <= 0) {
					UserAuthReportBean bean = new UserAuthReportBean(user.getId(), user.getUserStore().getId(),
							segmentId, user.getStatus().name(), user.getStatus().name(), "-", "-", "-", "-", isCSV,
							getLocale());
					usersBean.add(bean);
				}
			}
		}
	}

	/**
	 * Domain-store users and users without a complete record give an empty string, which callers
	 * show as "-".
	 */
	private String getExtStatus(IUser user) {
		if (!user.getUserStore().getId().equals(IUserStore.DOMAIN_STORE_ID)) {

			IUser completeUser = UserRepository.findCompleteUserByUUID(J2seServerContext.getInstance().getServerSession(),
					user.getUUID());

			if (completeUser != null) {
				return completeUser.getAttributeStringValue("externalStatus");
			}
		}
		return new String();
	}

	/**
	 * Builds and runs the state query. For example, type "R", realm "r1,r2" and uuids ["u1"] give
	 * "from UserAuthState where type=? and authUUID in(select UUID from BaseObject where id in
	 * (?,?)) and userUUID in (?)" with values [R, r1, r2, u1].
	 */
	private List<UserAuthState> listUserAuthState(List<String> uuids, Map<String, String> params) {

		StringBuffer queryString = new StringBuffer(QUERY_USER_findUserState);
		queryParams = new ArrayList();

		IQueryService queryService = J2seServerContext.getInstance().getQueryService();

		if (params.get("type") != null) {
			queryString.append(" where type=?");
			queryParams.add(params.get("type"));
		}
		if (params.get("realm") != null) {
			List<String> realms = ReportUtil.convertCommaStringToList(params.get("realm"));
			if (realms.size() > 0) {

				// Whether queryParams is empty tells whether a where clause already exists, which
				// decides between " where" and " and".
				if (queryParams.size() != 0) {
					queryString.append(" and");
				} else {
					queryString.append(" where");
				}

				// Realm ids are matched through BaseObject ids to get the realm UUIDs stored on
				// each state.
				queryString.append(" authUUID in(").append(SUB_QUERY_BaseObject).append(" where id in (?");
				queryParams.add(realms.get(0));

				for (int i = 1; i < realms.size(); i++) {
					queryString.append(",?");
					queryParams.add(realms.get(i));
				}
				queryString.append("))");
			}
		}
		if (uuids != null && uuids.size() > 0) {

			if (queryParams.size() != 0) {
				queryString.append(" and");
			} else {
				queryString.append(" where");
			}

			queryString.append(" userUUID in (?");
			queryParams.add(uuids.get(0));

			for (int i = 1; i < uuids.size(); i++) {
				queryString.append(",?");
				queryParams.add(uuids.get(i));
			}

			queryString.append(")");

		}
		return (List<UserAuthState>) queryService.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), queryString.toString(), queryParams, params);

	}

	/**
	 * With only a group UUID, this builds "from BaseObject where UUID in (select object1UUID from
	 * TwoWayRelation where object2UUID=?)" with values [groupUUID]. An empty params map is passed
	 * to the query service.
	 */
	private List<User> findUsersByUUIDAndGroupUUID(List<String> userUUIDS, String groupUUID) {
		StringBuffer queryString = new StringBuffer(QUERY_BASE_findObject);
		queryParams = new ArrayList();
		Map<String, String> params = new HashMap<String, String>();

		IQueryService queryService = J2seServerContext.getInstance().getQueryService();

		if (groupUUID != null && !groupUUID.equals("")) {
			queryString.append(" where UUID in (").append(SUB_QUERY_relation2).append(" where object2UUID=?)");
			queryParams.add(groupUUID);
		}
		if (userUUIDS != null && userUUIDS.size() > 0) {
			if (queryParams.size() == 0) {
				queryString.append(" where");
			} else {
				queryString.append(" and");
			}
			queryString.append(" UUID in (?");
			queryParams.add(userUUIDS.get(0));
			for (int i = 1; i < userUUIDS.size(); i++) {
				queryString.append(",?");
				queryParams.add(userUUIDS.get(i));
			}
			queryString.append(")");
		}

		return (List<User>) queryService.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), queryString.toString(), queryParams, params);

	}

	/**
	 * One report row, with values fixed at construction. The status getters translate through
	 * ServerLabelManager with a "Lbl_" key prefix in the stored locale.
	 */
	public static class UserAuthReportBean extends ReportDataObject implements Comparable<UserAuthReportBean>,
	IReportDataObject {
		private final String userId;
		private final String userStore;
		private final String segmentId;
		private final String userAccStatus;
		private final String userExtStatus;
		/**
		 * Callers store the realm name here, or "-" for rows without a realm.
		 */
		private final String realmId;
		private final String realmStatus;
		private final String lastSuccessfullLogin;
		private final String lastFailedLogin;
		private final  String locale;

		public UserAuthReportBean(String userId, String userStore, String segmentId, String userAccStatus,
				String userExtStatus, String realmId, String realmStatus, String lastSuccessfullLogin, String lastFailedLogin,
				boolean isCSV, String locale) {
			this.userId = userId;
			this.userStore = userStore;
			this.segmentId = segmentId;
			this.userAccStatus = userAccStatus;
			this.userExtStatus = userExtStatus;
			this.realmId = realmId;
			this.realmStatus = realmStatus;
			this.lastSuccessfullLogin = lastSuccessfullLogin;
			this.lastFailedLogin = lastFailedLogin;
			this.locale = locale;
			// Sets the line separator for CSV or regular output.
			setLineSeparatorByReportFormat(isCSV);		
		}

		/**
		 * Column names for the CSV data source. The TreeSet iterates them in alphabetical order.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList("userId",
				"userStore", "segmentId", "realmId", "realmStatus", "lastSuccessfullLogin", "lastFailedLogin",
				"userAccStatus", "userExtStatus")));

		/**
		 * @return the userId
		 */
		public String getUserId() {
			return userId;
		}

		/**
		 * @return the userStore
		 */
		public String getUserStore() {
			return userStore;
		}

		/**
		 * @return the segmentId
		 */
		public String getSegmentId() {
			return segmentId;
		}

		/**
		 * @return the userAccStatus
		 */
		public String getUserAccStatus() {
			// Looks up the label key made of "Lbl_" and the status enum name passed by the caller.
			return ServerLabelManager.getProperty(locale, "Lbl_" + userAccStatus);
		}

		/**
		 * @return the realmId
		 */
		public String getRealmId() {
			return realmId;
		}

		/**
		 * @return the realmStatus
		 */
		public String getRealmStatus() {
			return ServerLabelManager.getProperty(locale, "Lbl_" + realmStatus);
		}

		/**
		 * @return the lastSuccessfullLogin
		 */
		public String getLastSuccessfullLogin() {
			return lastSuccessfullLogin;
		}

		/**
		 * @return the lastFailedLogin
		 */
		public String getLastFailedLogin() {
			return lastFailedLogin;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(UserAuthReportBean authBean) {

			// Orders rows by user id, then user store, then the realm value, so one user's rows
			// stay together.
			int cmp = userId.compareTo(authBean.userId);
			if (cmp != 0) {
				return cmp;
			}

			cmp = userStore.compareTo(authBean.userStore);
			return cmp != 0 ? cmp : realmId.compareTo(authBean.realmId);
		}

		/**
		 * @return the userExtStatus
		 */
		public String getUserExtStatus() {
			// "-" and empty values are returned untranslated, since they mark a missing external
			// status.
			if (userExtStatus != null && userExtStatus.length() > 0 && !userExtStatus.equals("-")) {
				return ServerLabelManager.getProperty(locale, "Lbl_" + userExtStatus);
			}
			return userExtStatus;
		}
	}


	/**
	 * Maps wildcards to match modes: "jd*" becomes start match on "jd", "*doe" becomes end match
	 * on "doe", "*doe*" becomes anywhere on "doe", and plain "jdoe" is exact.
	 */
	private Conjunction createConjunctionForCriteriaQuery(String id) {

		Conjunction criteria = Restrictions.conjunction();
		LikeExpression.MatchMode matchMode = LikeExpression.MatchMode.exact;

		String Id = id;
		boolean endWildcard = false;
		boolean startWildcard = false;

		if (Id.trim().endsWith("*")) {
			Id = Id.substring(0, Id.length() - 1);
			matchMode = LikeExpression.MatchMode.start;
			endWildcard = true;
		}

		if (Id.trim().startsWith("*")) {
			Id = Id.substring(1, Id.length());
			matchMode = LikeExpression.MatchMode.end;
			startWildcard = true;
		}

		// a wildcard on both sides means "contains"
		if (endWildcard && startWildcard) {
			matchMode = LikeExpression.MatchMode.anywhere;
		}

		// An empty id leaves the conjunction without restrictions.
		if (id != null && !id.equals("")) {
			criteria.add(Restrictions.like("id", Id, matchMode));
		}

		return criteria;
	}

	/**
	 * Used on group members. A single pattern containing '*' becomes a regex: "j*" becomes "j.*",
	 * which matches "jdoe". Otherwise the id must appear exactly in the comma list.
	 */
	private boolean isUserIncluded(String id) {

		List<String> selectedIds = ReportUtil.convertCommaStringToList(userIds);

		if (!userIds.contains(",") && userIds.contains("*")) {
			String regex = userIds.replace("*", ".*");
			if (id.matches(regex)) {
				return true;
			}
		} else if (selectedIds.contains(id)) {
			return true;
		}

		return false;
	}

	/**
	 * True when any of the user's groups belongs to the store named by groupStoreId. A user with
	 * no groups gives false.
	 */
	private boolean isUserPartOfSelectedUserStore(IUser user) {

		Collection<IGroup> groups = user.getGroups();

		for (IGroup grp : groups) {
			IUserStore usrGrpStore = grp.getUserStore();
			if (usrGrpStore.getId().equals(groupStoreId)) {

				return true;
			}
		}
		return false;
	}

}
