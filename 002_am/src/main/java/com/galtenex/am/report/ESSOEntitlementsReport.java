/*
 * Builds the data for a tabular report of single sign-on entitlements held by users or groups in
 * one user store, with one row per entitlement profile. setParameters must run first: it stores
 * the user store, the principal type (as a localized label), the id patterns, the application
 * filter and the CSV flag, and writes display labels back into the parameter map. getDataSource
 * then calls retrieveData, which finds the principals holding entitlements through attribute
 * queries and group membership. createBeans expands each principal's entries into BeanCollection
 * rows, which are wrapped either as a bean data source or as a CSV data source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.esso.IESSOEntitlement;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.CurrentESSOUserTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Table;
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
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class ESSOEntitlementsReport extends AbstractReport {
	
	/**
	 * Id patterns parsed from the comma-separated "2_PRINCIPAL_ID" parameter; null or empty means
	 * every entitled principal in the store is reported.
	 */
	private List<String> principalIdList;
	/**
	 * Raw user store id from "0_USER_STORE"; the parameter map itself is rewritten with a display
	 * label, but this field keeps the id used in queries.
	 */
	private String userStore;
	/**
	 * Holds the localized label equal to Option_User or Option_Group, so every branch on the
	 * principal type compares labels rather than a constant.
	 */
	private String principalType;
	/**
	 * Localized labels for the two principal types, resolved in setParameters from the report
	 * locale; they stay null until that call.
	 */
	private String Option_User;
	private String Option_Group;
	
	/**
	 * Application filter with every "*" removed, so it is matched as a plain substring, both in
	 * the query and in createBeans.
	 */
	private String applicationId;
	
	private static final String PROFILE_NAME = "profilename";
	private static final String UID = "uid";
	private static final String Password_Sharing_HisHerOwn = "His/her own"; 
	private static final String Password_Sharing_LinkTo = "Link to : "; 
	private RealmRepository realm = RealmRepository.getInstance();
	
	/**
	 * sw collects timing marks (lapse) across one run; it is started in getDataSource and its log
	 * is printed at the end of retrieveData.
	 */
	static Logger logger =  Logger.getLogger(ESSOEntitlementsReport.class);
	private StopWatch sw = StopWatch.getInstance();
	private boolean isCSV = false;
	
	public ESSOEntitlementsReport() {
		
	}
	
	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		if (principalType != null && userStore != null) {
			List<BeanCollection> beans = new ArrayList<BeanCollection>();
			
			if(userStore != null && userStore.length() > 0){
				beans.addAll(retrieveData(userStore));
			}
			
			ReportDataSource rds = null;
			
			if (beans.size() == 0) {
				rds = new ReportDataSource(null, false);
			} else {
				rds = new ReportDataSource(new JRBeanCollectionDataSource(beans), false);
			}
			
			// For CSV output the bean source is replaced by one built from the same beans, named
			// by the nested class's binary name and restricted to FIELD_NAMES; this happens even
			// when there are no beans.
			if(isCSV){
				List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
				Iterator iterator = beans.iterator();
				while (iterator.hasNext()) {
					IReportDataObject bean = (BeanCollection) iterator.next();
					csvBeans.add(bean);
				}
				JRDataSource jds = createCSVDataSource(csvBeans,
						"com.galtenex.am.report.ESSOEntitlementsReport$BeanCollection", FIELD_NAMES);
				rds = new ReportDataSource(jds, false);
			}
			
			return rds;
		} else {
			return null;
		}

	}
	
	/**
	 * Collects the report rows for one user store, taking the user or group branch according to
	 * principalType; a type matching neither label yields an empty list.
	 */
	private List<BeanCollection> retrieveData(String userStore){
		List<BeanCollection> beans = new ArrayList<BeanCollection>();
 
		// Server session
		ISession session = J2seServerContext.getInstance().getServerSession();
		
		IUserStore us = realm.findUserStoreById(session, userStore);
		UserRepository ur = new UserRepository(us);
		
		List<String> principalUUIDs = new ArrayList<String>();
		
		//user
		if(principalType.equals(Option_User)){
			//user and group to be process seperately 
			SortedMap<String, IUser> id_UserMap = new TreeMap<String, IUser>();

			// With no id patterns, every user in the store holding an entitlement attribute is
			// loaded, then users entitled only through a group are merged in.
			if ((principalIdList != null && principalIdList.size() == 0)  || principalIdList == null) {
				principalUUIDs = getPrincipalUUIDListWithEntlm(
						null, Option_User, userStore) ;
				sw.lapse("getPrincipalByShortLiveCache for "+ principalUUIDs.size() +" users");
				if(principalUUIDs != null && principalUUIDs.size() > 0){
					for(String uuid : principalUUIDs){
						IUser user = (IUser) UserRepository.getPrincipalByShortLiveCache(uuid) ;
						if(user != null){
							id_UserMap.put(user.getId(), user);
						}
					}	
				}
				
				sw.lapse("getPrincipalByShortLiveCache returned");
				
				// putAll replaces any entry with the same user id, so a user found both directly
				// and through a group is still reported once.
				id_UserMap.putAll(getUserUUIDListWithInternalAndExternalUserStoreGroupEntlm(
						null)); 
			} else { 
				// Keyed by UUID, so a user matched by several patterns, such as "a*" and "ab*"
				// both matching "abc", is kept once.
				SortedMap<String, IUser> unfilteredMap = new TreeMap<String, IUser>();
				
				sw.lapse("findUsersByCriteria for "+ principalIdList.size() +" users");
				for (String principalId : principalIdList) {
					Conjunction criteria = Restrictions.conjunction();
					// Each pattern may carry wildcards; WildCardSearchField splits it into a
					// keyword and a match mode for the like restriction on "id".
					ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(principalId);
					criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));
					
					Collection<IUser> uncompleteUserList = ur.findUsersByCriteria(session, criteria);
					Iterator<IUser> iter = uncompleteUserList.iterator();
					while(iter.hasNext()) {
						IUser user = iter.next();
						if(user != null) {
							user = (IUser) UserRepository.getPrincipalByShortLiveCache(user.getUUID());
							if(user != null){
								unfilteredMap.put(user.getUUID(), user);
							}
						} 
					}
				}
				
				sw.lapse("findUsersByCriteria returned");
				
				// Narrows the matched users to those with an entitlement attribute; an empty list
				// makes the query cover the whole store, but the lookups in the empty map below
				// then add nothing.
				principalUUIDs = getPrincipalUUIDListWithEntlm(
						unfilteredMap.size() > 0 ? new ArrayList<String>(unfilteredMap.keySet()): new ArrayList<String>(), Option_User, userStore) ;
				for(String uuid : principalUUIDs){
					IUser u =  unfilteredMap.get(uuid);
					if(u!=null){
						id_UserMap.put(u.getId(), u);
					}
				}
				
				// Only group-derived users whose UUID was matched by the patterns are added, so
				// the id filter also applies to group entitlements.
				id_UserMap.putAll(getUserUUIDListWithInternalAndExternalUserStoreGroupEntlm(
						new ArrayList<String>(unfilteredMap.keySet())));
				
			}
			
			for (IUser u : id_UserMap.values()) {
				// The user is passed as both principal and user so the row gets an account status
				// and a "Group(id)" source for group-granted entries.
				beans.addAll(createBeans(u, u));
			}
			
		}else if(principalType.equals(Option_Group)){
			//group
			SortedMap<String, IGroup> id_GroupMap = new TreeMap<String, IGroup>();
			
			// Same two ways as for users, except group members are not expanded: only groups
			// holding entitlement attributes themselves are listed.
			if ((principalIdList != null && principalIdList.size() == 0)  || principalIdList == null) {
				principalUUIDs = getPrincipalUUIDListWithEntlm(
						null, Option_Group, userStore) ;
				sw.lapse("getGroupByUUID for " + principalUUIDs.size() +" grps");
				for(String uuid : principalUUIDs){
					IGroup grp = cr.getGroupByUUID(uuid,true) ;
					if(grp != null){
						id_GroupMap.put(grp.getId(), grp);
					}
				}
				
				sw.lapse("getGroupByUUID returned");
			} else {
				SortedMap<String, IGroup> unfilteredMap = new TreeMap<String, IGroup>();
				
				sw.lapse("findGroupsByCriteria for "+ principalIdList.size() +" grps");
				
				for (String principalId : principalIdList) {
					Conjunction criteria = Restrictions.conjunction();
					ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(principalId);
					criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));
					
					Collection<IGroup> uncompleteGroupList = ur.findGroupsByCriteria(session, criteria);
					
					for(IGroup g : uncompleteGroupList ){
						IGroup group = cr.getGroupByUUID(g.getUUID(),true) ;
						if(group != null){
							unfilteredMap.put(group.getUUID(), group);
						}
					}
				}
				
				sw.lapse("findGroupsByCriteria returned");
				
				principalUUIDs = getPrincipalUUIDListWithEntlm(
						unfilteredMap.size() > 0 ? new ArrayList<String>(unfilteredMap.keySet()) : new ArrayList<String>(), Option_Group, userStore) ;
				for(String uuid : principalUUIDs){
					IGroup u =  unfilteredMap.get(uuid);
					if(u!=null){
						id_GroupMap.put(u.getId(), u);
					}
				}
				

			}
			
			for (IGroup group : id_GroupMap.values()) {
				// A null user leaves the status empty and keeps entitledBy as the bare object
				// class.
				beans.addAll(createBeans(group, null));
			}
			
		}
		
		callStopWatchToPrintLog(sw, logger);
		
		return beans;
	}

	/**
	 * Returns users of the selected store, keyed by id, who are members of any group holding an
	 * entitlement attribute; a null filter accepts every member, otherwise only listed UUIDs pass.
	 */
	private Map<String, IUser> getUserUUIDListWithInternalAndExternalUserStoreGroupEntlm(
			List<String> filteredUserUUIds) {
		List<String> groupUUIdsWithIntendedUserStoreGroupEntitlm = new ArrayList<String>();
		
		// For the domain store only groups of that store are searched; for any other store groups
		// in all stores are searched, because members of the selected store may belong to groups
		// elsewhere.
		if(userStore.equals(IUserStore.DOMAIN_STORE_ID)){
			groupUUIdsWithIntendedUserStoreGroupEntitlm = getPrincipalUUIDListWithEntlm(
					null, Option_Group, userStore) ;
		}else{
			groupUUIdsWithIntendedUserStoreGroupEntitlm = getPrincipalUUIDListWithEntlm(
					null, Option_Group, null) ;
		}
		
		
		Map<String, IUser> users = new HashMap<String, IUser>();
		GenericRepository.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		// The query limit is put as null for the member lookups.
		params.put("persistence.query.limit", null);
		
		for(String groupUUID : groupUUIdsWithIntendedUserStoreGroupEntitlm){
			sw.lapse("retrieveMembersDetails");
			// Asks for the single "UUID" column, so column 0 of each record is the member's UUID.
			Table table = J2seServerContext.getInstance().getQueryService()
					.retrieveMembersDetails(J2seServerContext.getInstance().getServerSession(),
							groupUUID, new String[] { "UUID" },
							params);
			sw.lapse("retrieveMembersDetails.returned");
			int recordsFound = table.getData().length;
			String[][] records = table.getData();
			
			sw.lapse("getPrincipalByShortLiveCache for "+recordsFound+ "users");
			for (int i = 0; i < recordsFound; ++i) {
				String uuid = records[i][0] ;
				
				IUser user = (IUser) UserRepository.getPrincipalByShortLiveCache(uuid) ;
				if(user == null){
					continue;
				}
				String us = ((user.getUserStore()).getId());
				// Members from other stores are dropped here, which is what keeps cross-store
				// groups from adding foreign users.
				if(us.equals(userStore) && (filteredUserUUIds == null || filteredUserUUIds.contains(user.getUUID()))){
					users.put(user.getId(), user);
				}
			}
			sw.lapse("getPrincipalByShortLiveCache.returned");
			
		}
		
		return users;
	}
	
	/**
	 * Returns distinct UUIDs of principals of the given type owning an entitlement attribute,
	 * optionally limited to the given UUIDs, or else to one store, and to an application. Example:
	 * UUIDs [a, b] give "ee.UUID in (?  ,?) " with parameters a and b, then the object class.
	 */
	private List<String> getPrincipalUUIDListWithEntlm(List<String> principalUUIDList, String principalType, String userStore) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		List<Object> queryParams = new ArrayList<Object>();
		
		StringBuilder queryString = new StringBuilder("select distinct ee.UUID from Attribute ee where ee.UUID ");
		if (principalUUIDList != null && principalUUIDList.size() > 0) {
			queryString.append("in (?  ");
			queryParams.add(principalUUIDList.get(0));
			for (int i = 1; i < principalUUIDList.size(); ++i) {
				queryString.append(",?");
				queryParams.add(principalUUIDList.get(i));
			}

			queryString.append(") ");
		} else {
			// Without a UUID list the store is matched on the UUID prefix: other stores use
			// "store:%", the domain store takes UUIDs with no colon at all, and a null store
			// matches every UUID.
			if(userStore != null){
				if(userStore.equals(IUserStore.DOMAIN_STORE_ID)){
					queryString.append(" not like ? ");
					queryParams.add("%:%");
				}else {
					queryString.append("like ? ");
					queryParams.add(userStore + ":%");
				}
			}else{
				queryString.append("is not null ");
			}
			
			
		}
		queryString.append("and ee.name like '_ESSOEntitlements_%' ");	
		queryString.append("and ee.objectClass = ? ");
		
		// This parameter fills the objectClass placeholder added just above, so it must follow any
		// UUID or store parameters in order.
		if(principalType.equals(Option_Group)) {
			queryParams.add(EnumConstant.ObjectClass.Group);
		} else if (principalType.equals(Option_User)) {
			queryParams.add(EnumConstant.ObjectClass.User);
		}
		
		if(applicationId != null && applicationId.length() > 0 ) {
			// The application id is matched anywhere in the stored value: "mail" becomes "%mail%".
			queryString.append("and ee.stringValueForPersistence like ? ");
			StringBuilder appId = new StringBuilder("%");
			appId = appId.append(applicationId).append("%");
			queryParams.add(appId.toString());
		}

		sw.lapse("getPrincipalUUIDListWithEntlm");
		List<String> listResult = queryService.findByQuery(
				J2seServerContext.getInstance()
				.getServerSession(), queryString.toString(),
				queryParams, null);	
		sw.lapse("getPrincipalUUIDListWithEntlm.returned");
		
		return listResult;
	}
	
	/**
	 * Turns a principal's entitlement entries into rows, with one row per numbered profile in an
	 * entry, or one row with empty profile fields when the entry has no profile.
	 */
	private List<BeanCollection> createBeans(IPrincipal principal, IUser user) {
		if(principal == null) {
			return null;
		}
		
		List<BeanCollection> beans = new ArrayList<BeanCollection>();
		
		Collection<IPrincipal.ESSOEntitlementEntry> coll = null;
		coll = principal.getESSOEntitlementEntries(null);
		IPrincipal.ESSOEntitlementEntry[] entries = coll.toArray(new IPrincipal.ESSOEntitlementEntry[0]);
		
		for (IPrincipal.ESSOEntitlementEntry entry : entries) {
			
			String appId = entry.entitledResource.getId();
			
			// The equals test is covered by the indexOf test; an entry is kept when its
			// application id contains the filter and either its granting principal or its resource
			// passes the segment check.
			if((applicationId == null || appId.equals(applicationId) || appId.indexOf(applicationId) != -1) 
					&& (checkUserGroupHasSegmentRight(entry.entitledPrincipal) || checkUserGroupHasSegmentRight(entry.entitledResource))) {
				// Example: attributes "uid.1", "profilename.1", "uid.2" give profiles 1 and 2, so
				// two rows, the second with a null profile name.
				SortedMap<Integer, List<String>> profileMap = getSortedMapKeySet(entry.attributes);
				
				if(profileMap.size() > 0) {
					Integer[] keys = profileMap.keySet().toArray(new Integer[0]);
					for(Integer key : keys) {
						List<String> profile = profileMap.get(key);
						String profilename = null;
						String uid = null;
						Iterator<String> iter = profile.iterator();
						while(iter.hasNext()) {
							String profileElementKey = iter.next();
							// The "profilename" test runs first, so a key containing both words is
							// read as the profile name.
							if(profileElementKey.indexOf(PROFILE_NAME) != -1) {
								profilename = String.valueOf(entry.attributes.get(profileElementKey));
							} else if(profileElementKey.indexOf(UID) != -1) {
								uid = String.valueOf(entry.attributes.get(profileElementKey));
							}
						}
						if(uid == null && profilename == null) {// no profile name neither user id exist
							BeanCollection attr = new BeanCollection(principal, entry.entitledResource, entry.entitlement, "", "", user, key,entry.entitledPrincipal, isCSV);
							beans.add(attr);
						} else {
							BeanCollection attr = new BeanCollection(principal, entry.entitledResource, entry.entitlement, profilename, uid, user, key,entry.entitledPrincipal, isCSV);
							beans.add(attr);
						}
					}
				} else { // when there is no profile attributes
					BeanCollection attr = new BeanCollection(principal, entry.entitledResource, entry.entitlement, "", "", user, null,entry.entitledPrincipal, isCSV);
					beans.add(attr);
				}
			}
		}

		// beans is never null at this point, so the list built above is returned as is.
		return (beans != null ? beans : new ArrayList<BeanCollection>());
	}

	@Override
	public String getDescription() {
		return "User Entitlements Report";
	}

	@Override
	public String getName() {
		return "User Entitlements Report";
	}
	
	@Override
	public void setParameters(Map<String,String> params){
		super.setParameters(params);
		
		Option_User = ServerLabelManager.getProperty(super.getLocale(),"Lbl_User");
		Option_Group = ServerLabelManager.getProperty(super.getLocale(),"Lbl_Group");
		
		if(params.get("0_USER_STORE") != null){
			userStore = params.get("0_USER_STORE");
			// The raw store id is saved before the map entry is replaced with its translated label
			// for display.
			params.put("0_USER_STORE", super.checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(userStore, super.getLocale())));
		}
		
		if(params.get("1_PRINCIPAL_TYPE") != null){
			String lblPrincipalType = params.get("1_PRINCIPAL_TYPE");
			// Matching is by substring and "User" is tested first, so a value containing both
			// words selects the user type; a value containing neither leaves principalType
			// unchanged and writes it back into the map.
			if(lblPrincipalType.indexOf("User") != -1){
				principalType = Option_User;
			}else if(lblPrincipalType.indexOf("Group") != -1){
				principalType = Option_Group;
			}
			params.put("1_PRINCIPAL_TYPE",principalType);
		}
		
		if(params.get("2_PRINCIPAL_ID") != null){
			String principalIds = params.get("2_PRINCIPAL_ID");
			principalIdList= ReportUtil.convertCommaStringToList(principalIds);
		}
		
		if(params.get("3_APPLICATION_ID") != null){
			applicationId = params.get("3_APPLICATION_ID");
			// Example: "*mail*" becomes "mail".
			applicationId = applicationId.replace("*", "");
		}
		String reportTitle = "";
		String id = "";
		String name = "";
		String accountStatus = "";
		String reportName = "";
		
		// Title, report name and column labels depend on the resolved type; only the user report
		// has an account status column, so the group report puts an empty label.
		if(principalType != null && principalType.equals(Option_Group)) {
			reportTitle = ServerLabelManager.getProperty(super.getLocale(),"Lbl_GroupEntitlementsRpt_Title");
			reportName = "GroupESSOEntitlementsReport";
			id = ServerLabelManager.getProperty(super.getLocale(),"Lbl_GroupId");
			name = ServerLabelManager.getProperty(super.getLocale(),"Lbl_Group_Name");
		} else if (principalType != null && principalType.equals(Option_User)) {
			reportTitle = ServerLabelManager.getProperty(super.getLocale(),"Lbl_UserEntitlementsRpt_Title");
			reportName = "UserESSOEntitlementsReport";
			id = ServerLabelManager.getProperty(super.getLocale(),"Lbl_UserId");
			name = ServerLabelManager.getProperty(super.getLocale(),"Lbl_User_Name");
			accountStatus = ServerLabelManager.getProperty(super.getLocale(),"Lbl_AccountStatus");
		}
		
		params.put("Report_Title", reportTitle);
		params.put("principalId", id);
		params.put("principalName", name);
		params.put("Lbl_AccountStatus", accountStatus);
		params.put("report",reportName.replaceAll(" ", "").trim()) ;
		
		if(params.get("format") != null && params.get("format").length()>0){
			if(params.get("format").equals("CSV")){
				// Only the exact value "CSV" sets the flag, and nothing here clears it once it is
				// set.
				isCSV = true;
			}
		}
	}
	
	/**
	 * Groups attribute keys by profile number: each key containing "uid" gives the number after
	 * its first dot, and every key containing that number's digits joins its list. Example:
	 * "uid.1" and "profilename.1" become {1: [uid.1, profilename.1]}.
	 */
	private SortedMap<Integer, List<String>> getSortedMapKeySet(Map<String, Object> maps) {
		
		String[] strArray = maps.keySet().toArray(new String[0]);
		List<Integer> listProfilesKeys = new ArrayList<Integer>();
		for(String key : strArray) {
			if(key.indexOf(UID) != -1) {//only include the keys contains uid
				int beginIndex = key.indexOf(".");
				String seq = key.substring(beginIndex+1, key.length());
				// A "uid" key whose text after the dot is not an integer throws
				// NumberFormatException.
				listProfilesKeys.add(new Integer(seq));
			}
		}
		SortedMap<Integer, List<String>> profileMap = new TreeMap<Integer, List<String>>();
		for(int i = 0; i< listProfilesKeys.size(); i++) {
			Integer seq = listProfilesKeys.get(i);
			List<String> listItem = new ArrayList<String>();
			for(String key : strArray) {
				if(key.indexOf(seq.toString()) != -1) {
					listItem.add(key);
				}
			}
			
			profileMap.put(seq, listItem);
		}
		
		return profileMap;
		
	}
	
	/**
	 * Bean property names exposed to the CSV data source; each matches a getter of BeanCollection.
	 */
	public final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
			new TreeSet<String>(
			Arrays.asList(new String[] { "profileName", "userId","prnId", "prnName", "appId","appName","prnDescription", "prnStatus","appPwdSharing","profileSeq","entitledBy","segmentId"}))
			);
	
	/**
	 * One report row: the principal, the application, how its password is shared, one profile, the
	 * source of the entitlement and the principal's segment.
	 */
	public class BeanCollection extends ReportDataObject implements IReportDataObject {
		String prnId;
		String prnName;
		String prnDescription;
		String prnStatus;
		String appId;
		String appName;
		String appPwdSharing;
		String profileName;
		String userId;
		Integer profileSeq;
		String entitledBy;
		/**
		 * Stays "-" unless the principal's parent is a segment that can be found.
		 */
		String segmentId = "-";
		
		public BeanCollection(IPrincipal prn, IESSOResource resource, IESSOEntitlement entitlement, String profileName, String userId, IUser user, Integer profileSeq , IPrincipal entitledPrincipal, boolean isCSV) {
			this.prnId = prn.getId();
			this.prnName = prn.getName();
			this.prnDescription = prn.getDescription();
			if(user != null) {
				// Status comes from the user argument, so group rows have no status.
				this.prnStatus = user.getStatus() == null ? null:user.getStatus().name();
			} else {
				this.prnStatus = null;
			}
			this.appId = resource.getId();
			this.appName = resource.getName();
			
			// "His/her own" when the sharing principal is the current-user marker, or is this
			// principal in a user report; "This group" when it is this principal in a group
			// report; a group's name when a group shares with a user; otherwise the field stays
			// null.
			if(CurrentESSOUserTO.isCurrentUserUUID(entitlement.getPasswordSharingPrincipal().getUUID()) ||
					((entitlement.getPasswordSharingPrincipal().getUUID().equals(prn.getUUID())) && (ESSOEntitlementsReport.this.principalType.equals(ESSOEntitlementsReport.this.Option_User)))) {
				this.appPwdSharing = Password_Sharing_HisHerOwn;
			}else if(CurrentESSOUserTO.isCurrentUserUUID(entitlement.getPasswordSharingPrincipal().getUUID()) ||
					((entitlement.getPasswordSharingPrincipal().getUUID().equals(prn.getUUID())) && (ESSOEntitlementsReport.this.principalType.equals(ESSOEntitlementsReport.this.Option_Group)))) {
				this.appPwdSharing = "This group";
			}else if(entitlement.getPasswordSharingPrincipal().getObjectClass().equals(EnumConstant.ObjectClass.Group) && (ESSOEntitlementsReport.this.principalType.equals(ESSOEntitlementsReport.this.Option_User))) {
				this.appPwdSharing = entitlement.getPasswordSharingPrincipal().getName();
			}
			// Both values pass through the formatters; empty or null strings are returned
			// unchanged.
			this.userId = formatFieldValue(userId);
			this.profileName = formatFieldName(profileName);
			this.profileSeq = profileSeq;
			
			this.entitledBy = entitledPrincipal.getObjectClass().toString();
			// A group-granted entry reads as the object class text plus the group id in
			// parentheses, but only for user rows.
			if(entitledPrincipal.getObjectClass().equals(EnumConstant.ObjectClass.Group)) {
				if(user != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(entitledPrincipal.getObjectClass().toString()).append("(").append(entitledPrincipal.getId()).append(")");
					this.entitledBy = builder.toString();
				}
			}
			
			// Only the first segment returned for the parent UUID is used.
			if(prn.getParentObjectClass() != null && prn.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment) && prn.getParentUUID() != null){
				List<ISegment> list = ReportSegmentRepository.getSegmentBySegmentUUId(prn.getParentUUID());
				if(list != null && list.size() > 0 && list.get(0) != null) {
					this.segmentId = list.get(0).getId();
				}
			}						
			
			this.setLineSeparatorByReportFormat(isCSV);
		}
		
		public String getSegmentId() {
			return segmentId;
		}

		public String getEntitledBy() {
			return entitledBy;
		}

		public Integer getProfileSeq() {
			return profileSeq;
		}

		public String getProfileName() {
			return profileName;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public String getPrnId() {
			return prnId;
		}

		public String getPrnName() {
			return prnName;
		}
		
		public String getPrnDescription() {
			return prnDescription;
		}

		public String getPrnStatus() {
			return prnStatus;
		}

		public String getAppId() {
			return appId;
		}

		public String getAppName() {
			return appName;
		}

		public String getAppPwdSharing() {
			return appPwdSharing;
		}

		/**
		 * Example: "profilename.1" becomes "Profilename 1" and then "Profile 1"; any value
		 * starting "uid" becomes "User Id"; dots become spaces and "%" is removed.
		 */
		private String formatFieldName(String fieldName) {
			if (fieldName == null || fieldName.trim().length() == 0) { return fieldName; }
			fieldName =  fieldName.replace(".", " ");
			fieldName =  fieldName.replace("%","");
			fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1).toLowerCase();
			if (fieldName.indexOf("Uid") == 0) { fieldName = "User Id"; }
			fieldName = fieldName.replace("Profilename", "Profile");
			return fieldName;
		}
		
		/**
		 * Replaces the "$LINKTO$" token with "Link to : ", so a linked value reads as a link to
		 * another account.
		 */
		private String formatFieldValue(String fieldValue) {
			if (fieldValue == null || fieldValue.trim().length() == 0) { return fieldValue; }
			fieldValue = fieldValue.replace("$LINKTO$", Password_Sharing_LinkTo);
			return fieldValue;
		}
	}
}
