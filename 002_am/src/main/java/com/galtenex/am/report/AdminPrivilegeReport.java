/*
 * Builds an admin-privilege report that lists, for the users or the groups of one user store, each
 * admin privilege whose role id contains a requested role id. setParameters must run first: it
 * resolves the localized user and group labels and reads the store, principal type, principal-id
 * patterns and role id, and it writes display labels back into the parameter map. getDataSource
 * then validates the input and picks one of four retrieval paths (user or group, with or without
 * id patterns). Each path narrows principal UUIDs by query, loads the principals in batches of
 * 500, turns each matching privilege into an AdminRoleBeanCollection row and sorts the rows. For
 * users, privileges inherited from groups are read from a per-run cache that the group-member scan
 * fills. The rows become a Jasper bean data source, or a CSV data source when the format is CSV.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IPrincipal.IPrivilege;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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

/**
 * One instance holds the parameters of a single report run. Fields set in setParameters are read
 * by every retrieval method, so an instance is configured first and only then asked for its data
 * source.
 */
public class AdminPrivilegeReport extends AbstractReport {

    /**
     * Filled from the comma-separated 2_PRINCIPAL_ID parameter; each entry is matched as a like
     * pattern against principal ids, not against UUIDs.
     */
    private List<String> principalIdList;	 // empty means no principalId filtering

    /**
     * Raw store id from 0_USER_STORE. It is compared with IUserStore.DOMAIN_STORE_ID and
     * "DefaultStore", and it is used as the "store:" UUID prefix in
     * getPrincipalUUIDListWithAssignedRoles.
     */
    private String userStore;

    /**
     * Holds one of the localized labels Option_User or Option_Group, not a literal word, and stays
     * null when the parameter matches neither.
     */
    private String principalType; // either user or group

    /**
     * Localized label for Lbl_User, set at the start of setParameters. Every branch compares
     * principalType with this label or with Option_Group, so setParameters has to run before
     * getDataSource.
     */
    private String Option_User;

    private String Option_Group;

    /**
     * After getDataSource has run, the '*' characters are removed and the value is used as a
     * substring filter on role ids in populatePrivilegeToBean.
     */
    private String adminRoleId;

    /**
     * Used only in the principal-id branches for non-domain stores, to find the store that backs a
     * UserRepository.
     */
    private RealmRepository realm = RealmRepository.getInstance();

    static Logger logger = Logger.getLogger(AdminPrivilegeReport.class);

    /**
     * The lapse calls bracket each query and batch, and callStopWatchToPrintLog at the end of
     * retrieveData logs the collected timings.
     */
    private StopWatch w = StopWatch.getInstance();

    /**
     * Set by setParameters when format is "CSV"; it switches getDataSource to a CSV data source
     * and each bean's line separator.
     */
    private boolean isCSV = false;

    /**
     * Maps a group UUID to that group's own admin privileges. The user path creates it fresh
     * before scanning group members and fills it only for groups with at least one member that
     * passes the filter. getInheritedAdminPrivileges reads it while beans are built, and it is
     * cleared after the batches. It stays null until a user run, and group runs never touch it.
     */
    private Map<String, List<IPrivilege>> cachedGroupOwnAdminPrivilege = null;


    /**
     * Returns null when principalType or userStore is missing, or when a non-empty role id matches
     * no role. It returns a data source with a null Jasper source when no row is produced, and
     * otherwise a bean or CSV source over the sorted rows.
     */
    @Override
    public ReportDataSource getDataSource() {
        // start validation

        if ( (principalType != null) && (userStore != null) ) {
            List<String> adminRoleUUIDs = null;
        	// A role id that matches no role by the like query ends the report with null, before
        	// any principal is loaded.
        	if (adminRoleId != null && adminRoleId.length() > 0 ) {
        		// process this into UUID list
        		adminRoleUUIDs = this.getRoleUUIDsByRoleId(adminRoleId);
        		if (adminRoleUUIDs == null) {
        			return null;
        		}
			}
            // Removing '*' turns the pattern into a plain substring. For example, "ADM*" becomes
            // "ADM", which populatePrivilegeToBean finds with indexOf in a role id such as
            // "ADM_USER".
            if (adminRoleId != null) {
                adminRoleId = adminRoleId.replace("*","");
            }

        } else {
            return null;
        }
        // end validation

        List<AdminRoleBeanCollection> beans = new ArrayList();

        // userStore is known to be non-null here, but an empty store id skips retrieval, so no
        // rows are produced.
        if (userStore != null && userStore.length() > 0) {

            beans.addAll(retrieveData(userStore));
        }

        ReportDataSource rds = null;

        // No rows gives a data source with a null Jasper source rather than an empty bean
        // collection.
        if (beans.size() == 0) {
            rds = new ReportDataSource(null, false);
        }
        else {

            JRDataSource jds = new JRBeanCollectionDataSource(beans);
            rds = new ReportDataSource(jds, false);
        }

        // For CSV the bean source built above is replaced; the rows are the same objects, only
        // typed as IReportDataObject.
        if (isCSV && beans.size() > 0) {
            List<IReportDataObject> csvBeans = new ArrayList();
            Iterator beanIterator = beans.iterator();

            while (beanIterator.hasNext()) {
                IReportDataObject bean = (IReportDataObject) beanIterator.next();
                csvBeans.add(bean);
            }

            // The nested class is named in binary form with '$'. The column set is taken from the
            // first bean's FIELD_NAMES, which is the same set for every bean.
            JRDataSource jds =
                createCSVDataSource(csvBeans, "com.galtenex.am.report.AdminPrivilegeReport$AdminRoleBeanCollection", beans.get(0).FIELD_NAMES);
            rds = new ReportDataSource(jds, false);
        }

        return rds;
    }

    /**
     * Dispatches on principalType and on whether id patterns were given. A principalType equal to
     * neither label falls through and returns an empty list, after the stopwatch logs.
     */
    private List<AdminRoleBeanCollection> retrieveData(String userStore) {

        List<AdminRoleBeanCollection> beans = new ArrayList();
    	callStopWatchToStartTracking(w);

    	if (principalType.equals(Option_User) ) {

        	// A null list and an empty list both mean that no id filtering is applied.
        	if ((principalIdList != null && principalIdList.size() == 0) ||  principalIdList ==  null) {
        		beans = getFilteredUserBeansWith_NoPrincipalIdFiltering();
        	} else {
        		beans = getFilteredUserBeansWith_PrincipalIdFiltering();
        	}

    	} else if (principalType.equals(Option_Group) ) {

    		if ((principalIdList != null && principalIdList.size() == 0) || principalIdList == null) {
        		beans = getFilteredGroupBeansWith_NoPrincipalIdFiltering();
    		} else {
    			beans = getFilteredGroupBeansWith_PrincipalIdFiltering();
    		}
    	}
    	callStopWatchToPrintLog(w, logger);

		return beans;
    }

// get group branch no principal id filtering
    private List<AdminRoleBeanCollection> getFilteredGroupBeansWith_NoPrincipalIdFiltering() {
    	// make a reusable method by passing it null
    	return getFilteredGroupBeansByBatchFilterByGroupUUIdList(null);
    }

 // get user branch no principal id filtering
	private List<AdminRoleBeanCollection> getFilteredUserBeansWith_NoPrincipalIdFiltering() {
    	// make a reusable method by passing it null
    	return getFilteredUserBeansByBatchFilterByUserUUIdList(null);
	}


	/**
	 * A null groupUUIDs means every group of the store that holds privileges; a non-null list
	 * restricts the result to those UUIDs. The method finds the group UUIDs that carry privilege
	 * attributes, loads them in batches of 500, builds one row per matching privilege and returns
	 * the rows sorted.
	 */
	private List<AdminRoleBeanCollection> getFilteredGroupBeansByBatchFilterByGroupUUIdList(List<String> groupUUIDs) {
	  	// principal id list filtering branch, it is based on the group uuid filtered result
    	w.lapse("retrieveGroupUUIDsWithAssignedRoles");
        Set<String> tempSet = new HashSet<String>();
        Set<String> filteredGroupUUIDSet = new HashSet<String>();

        // Above 900 UUIDs, it does not pass them as query placeholders. It fetches every
        // privileged group of the store and intersects the result in memory, so the IN list never
        // exceeds 900 entries.
        if (groupUUIDs != null && groupUUIDs.size() > 900) { // remember to lower the contains query

    		tempSet.addAll(getPrincipalUUIDListWithAssignedRoles(null, Option_Group, userStore));

    		for (String queriedGroup : tempSet) {
    			if (groupUUIDs.contains(queriedGroup)) {
    				filteredGroupUUIDSet.add(queriedGroup);
    			}
    		}
    	} else {
    		filteredGroupUUIDSet.addAll(getPrincipalUUIDListWithAssignedRoles(groupUUIDs, Option_Group, userStore));
        }
        w.lapse("retrieveGroupUUIDsWithAssignedRoles.returned");

        // The caller's list is emptied; both callers pass either null or a fresh copy.
        if (groupUUIDs != null) {
        	groupUUIDs.clear();
        }

        // start batch get group and build beans
        SortedMap<String, List<AdminRoleBeanCollection>> results = new TreeMap<String, List<AdminRoleBeanCollection>>();
        List<AdminRoleBeanCollection> returnBeans = new ArrayList<AdminRoleBeanCollection>();
        int endCount = 0;
        int grandTotal = filteredGroupUUIDSet.size();

        List<String> groupUUIDsForQuery = new ArrayList<String>();

        // The set is copied into a list so that batches can be cut with subList.
        groupUUIDsForQuery.addAll(filteredGroupUUIDSet);
        filteredGroupUUIDSet.clear();
        filteredGroupUUIDSet = null;

      // for batch filtering
        grandTotal = groupUUIDsForQuery.size();

        w.lapse("getCompleteUGroupByUUIDs for " + grandTotal +  " groups");
        // Batching example: 1234 UUIDs give times = 2, so two batches of 500 are loaded, endCount
        // ends at 1000 and the remaining 234 are loaded after the loop. With exactly 1000 UUIDs,
        // endCount equals grandTotal and no tail batch runs.
        int limit = 500;
        long times = groupUUIDsForQuery.size()/limit;

        // Fewer than 500 UUIDs, including none, are loaded in one call.
        if(times <1){
        	results.putAll(getGroupUUIdGroupMapByGroupUUIDs(groupUUIDsForQuery));
        	for (String uuid : results.keySet()){
        		returnBeans.addAll(results.get(uuid));
        	}
            results.clear();
        } else {
        	endCount = 0;
        	List subList = null;
            while(times >= 1) {
               	endCount += limit;
               	// subList is a view of the list. getGroupUUIdGroupMapByGroupUUIDs clears the list
               	// it receives, which removes this batch from groupUUIDsForQuery, so the next
               	// subList(0, limit) holds the next 500.
               	subList = groupUUIDsForQuery.subList(0,limit);

    	    	results.putAll(getGroupUUIdGroupMapByGroupUUIDs(subList));

    	    	groupUUIDsForQuery.remove(subList);
        		for (String uuid : results.keySet()){
            		returnBeans.addAll(results.get(uuid));
            	}
                results.clear();
     	        times--;
        	}
            // After the full batches, only the tail that is shorter than limit is left in
            // groupUUIDsForQuery, and it is loaded as a whole.
            if (endCount < grandTotal) {
            	subList = groupUUIDsForQuery.subList(0,groupUUIDsForQuery.size());

    	    	results.putAll(getGroupUUIdGroupMapByGroupUUIDs(groupUUIDsForQuery));

        		for (String uuid : results.keySet()){
            		returnBeans.addAll(results.get(uuid));
            	}
                results.clear();
     	    }
        }

        w.lapse("getCompleteUGroupByUUIDs for " + grandTotal +  " groups.return");
        // Rows were added batch by batch in UUID order; this sort puts them in the report order
        // set by COMPARATOR_REPORT_BEAN.
        sortBeansByPrincipalIdRoleIdEntitlementAndDelegationType(returnBeans);
        return returnBeans;
	}


	/**
	 * Same flow as the group variant, with one extra step. Besides users that hold privilege
	 * attributes themselves, it adds users whose groups hold privileges, and it fills
	 * cachedGroupOwnAdminPrivilege so that createBeans can add the inherited rows.
	 */
	private List<AdminRoleBeanCollection> getFilteredUserBeansByBatchFilterByUserUUIdList(List<String> userUUIDs) {
	  	// principal id list filtering branch, it is based on the user uuid filtered result
    	w.lapse("retrieveUserUUIDsWithAssignedRoles");
    	Set<String> filteredUserUUIDSet = new HashSet<String>();
    	Set<String> queryTempSet;
    	int filteredUserUUIDsSize = 0;
    	int queryTempSetSize = 0;

        // Above 900 UUIDs, every privileged user of the store is fetched and intersected in memory
        // instead of building an IN list.
        if (userUUIDs != null && userUUIDs.size() > 900) { // remember to lower the contains query

        	filteredUserUUIDsSize = userUUIDs.size();
    		queryTempSet = new HashSet<String>();
    		queryTempSet.addAll(getPrincipalUUIDListWithAssignedRoles(null, Option_User, userStore));
    		queryTempSetSize = queryTempSet.size();

    		// The loop runs over the smaller collection. Lookups go into the list userUUIDs in the
    		// first case and into the hash set in the second.
    		if ( queryTempSetSize < filteredUserUUIDsSize ) {
	    		for (String queriedUser : queryTempSet) {
	    			if (userUUIDs.contains(queriedUser)) {
	    				filteredUserUUIDSet.add(queriedUser);
	    			}
	    		}
    		} else {
	    		for (String filteredUser : userUUIDs) {
	    			if (queryTempSet.contains(filteredUser)) {
	    				filteredUserUUIDSet.add(filteredUser);
	    			}
	    		}
    		}

    		queryTempSet.clear();
    	} else {
    		 filteredUserUUIDSet.addAll(getPrincipalUUIDListWithAssignedRoles(userUUIDs, Option_User, userStore));
        }
        w.lapse("retrieveUserUUIDsWithAssignedRoles.returned");

        // The cache must exist before the member scan, because that scan puts into it. A new map
        // per call keeps groups from an earlier run out of this one.
        cachedGroupOwnAdminPrivilege = new HashMap<String, List<IPrivilege>>();

        // add users who get admin roles through their groups
        filteredUserUUIDSet.addAll(getUserUUIDListWithInternalAndExternalUserStoreGroupAdminRoles(userUUIDs));

        if (userUUIDs != null) {
        	userUUIDs.clear();
        }

        // start batch get user and build beans
        SortedMap<String, List<AdminRoleBeanCollection>> results = new TreeMap<String, List<AdminRoleBeanCollection>>();
        List<AdminRoleBeanCollection> returnBeans = new ArrayList<AdminRoleBeanCollection>();
        int startCount = 0;
        int endCount = 0;
        int grandTotal = filteredUserUUIDSet.size();

        List<String> userUUIDsForQuery = new ArrayList<String>();

        userUUIDsForQuery.addAll(filteredUserUUIDSet);
        filteredUserUUIDSet.clear();
        filteredUserUUIDSet = null;

      // for batch filtering
        grandTotal = userUUIDsForQuery.size();

        w.lapse("getCompleteUserByUUIDs for " + grandTotal +  " users");
        int limit = 500;
        long times = userUUIDsForQuery.size()/limit;

        if(times <1){
        	results.putAll(getUserUUIdUserMapByUserUUIDs(userUUIDsForQuery));
        	for (String uuid : results.keySet()){
        		returnBeans.addAll(results.get(uuid));
        	}
            results.clear();
        } else {
        	endCount = 0;
        	List subList = null;
            while(times >= 1) {
               	endCount += limit;
               	subList = userUUIDsForQuery.subList(0,limit);

    	    	results.putAll(getUserUUIdUserMapByUserUUIDs(subList));

    	    	userUUIDsForQuery.remove(subList);
            	startCount = endCount;

        		for (String uuid : results.keySet()){
            		returnBeans.addAll(results.get(uuid));
            	}
                results.clear();
     	        times--;
        	}
            if (endCount < grandTotal) {
            	subList = userUUIDsForQuery.subList(0,userUUIDsForQuery.size());

    	    	results.putAll(getUserUUIdUserMapByUserUUIDs(userUUIDsForQuery));

        		for (String uuid : results.keySet()){
            		returnBeans.addAll(results.get(uuid));
            	}
                results.clear();
     	    }
        }

        w.lapse("getCompleteUserByUUIDs for " + grandTotal +  " users.return");
        // Cleared only after every batch, because createBeans reads the cache while each batch is
        // turned into rows.
        cachedGroupOwnAdminPrivilege.clear();

        sortBeansByPrincipalIdRoleIdEntitlementAndDelegationType(returnBeans);
        return returnBeans;
	}

// start principal id list filtering branches
	private List<AdminRoleBeanCollection> getFilteredGroupBeansWith_PrincipalIdFiltering() {
    	// Turns each id pattern into group UUIDs and then reuses the batch path with that UUID
    	// list.
    	Set<String> filteredGroupUUIDs = new HashSet<String>();

    	// For the domain store, one query per pattern selects group UUIDs by id with a like match.
    	if (userStore.equals(IUserStore.DOMAIN_STORE_ID)) {
    		List<String> results = null;
    		for (String principalId: principalIdList) {
    			results = getDefaultStoreGroupUUIDByPrincipalId(principalId);
    			if (results != null) {
    				filteredGroupUUIDs.addAll(results);
    			}
    		}
    	} else {

	    	// Other stores are searched through a UserRepository with a like restriction on the
	    	// group id.
	    	IUserStore us = realm.findUserStoreById(J2seServerContext.getInstance().getServerSession(), userStore);
	        UserRepository ur = new UserRepository(us);

	        w.lapse("retrieveCompleteGroupsByIds for " + principalIdList.size() + " groups");

	        Conjunction criteria = null;
	        Collection<IGroup> uncompleteGroupList = null;

	        IGroup g  = null;
	        for (String principalId : principalIdList) {
	        	criteria = Restrictions.conjunction();

	       		// The parser splits the pattern into a keyword and a match mode for
	       		// Restrictions.like.
	       		ReportUtil.WildCardSearchField wf =
		        	ReportUtil.WildCardSearchField.parse(principalId);

	         	criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));

		        uncompleteGroupList = ur.findGroupsByCriteria(J2seServerContext.getInstance().getServerSession(), criteria);
		        Iterator<IGroup> iter = uncompleteGroupList.iterator();

		        while(iter.hasNext()){
		        	g = iter.next();
		        	// load the complete group when only a partial one was returned
		        	if(g != null && ! g.isComplete()){

		                 // A partial search result is reloaded by UUID, and a null reload is
		                 // skipped by the check below.
		                 g = cr.getGroupByUUID(g.getUUID(), true);

		            }

		            if(g != null) {
		            	filteredGroupUUIDs.add(g.getUUID());
		            }
		    	}
	        }
    	}

        w.lapse("retrieveCompleteGroupsByIds count.returned" + filteredGroupUUIDs.size());

        // This early return is required. An empty list passed on would reach
        // getPrincipalUUIDListWithAssignedRoles with no IN clause and fall back to every
        // privileged group of the store, so patterns that match nothing would report all groups.
        if (filteredGroupUUIDs.size() == 0) {
        	return new ArrayList<AdminRoleBeanCollection>();
        }

        return getFilteredGroupBeansByBatchFilterByGroupUUIdList(new ArrayList<String>(filteredGroupUUIDs));
	}

	/**
	 * User counterpart of the group method: patterns are resolved to user UUIDs, and an empty
	 * result returns no rows.
	 */
	private List<AdminRoleBeanCollection> getFilteredUserBeansWith_PrincipalIdFiltering() {
    	Set<String> filteredUserUUIDs = new HashSet<String>();
    	List<String> results = null;

    	if (userStore.equals(IUserStore.DOMAIN_STORE_ID)) {
    		for (String principalId : principalIdList) {
    			results = getDefaultStoreUserUUIDByPrincipalId(principalId);
    			if (results != null) {
    				filteredUserUUIDs.addAll(results);
    				// The query result has already been copied into the set, so it is cleared.
    				results.clear();
    			}
    		}
    	} else {
    	    IUserStore us = realm.findUserStoreById(session, userStore);

    	    UserRepository ur = new UserRepository(us);

    	    w.lapse("retrieveCompleteUsersByIds for " + principalIdList.size() + " users");

	        Conjunction  criteria = null;
	        Collection<IUser> uncompleteUserList = null;

	        IUser user = null;
	        ReportUtil.WildCardSearchField wf = null;

	        for (String principalId : principalIdList) {
	        	criteria = Restrictions.conjunction();

	       		wf = ReportUtil.WildCardSearchField.parse(principalId);

	        	criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));

		        // Search results are used only for their UUIDs; users are not reloaded here,
		        // because getUserUUIdUserMapByUserUUIDs loads complete users later.
		        uncompleteUserList = ur.findUsersByCriteria(session, criteria);
		        Iterator<IUser> iter = uncompleteUserList.iterator();

		        while(iter.hasNext()){
		        	user = iter.next();
		        	if(user != null){
		        		filteredUserUUIDs.add(user.getUUID());
		            }
		    	}
		        if (uncompleteUserList != null) {
		        	uncompleteUserList.clear();
		        }
	        }
	        w.lapse("retrieveCompleteUsersByIds count.returned" + filteredUserUUIDs.size());
    	}


        // As in the group branch, this prevents an empty list from being read as no filtering,
        // which would report every privileged user.
        if (filteredUserUUIDs.size() == 0) {
        	return new ArrayList<AdminRoleBeanCollection>();
        }

        return getFilteredUserBeansByBatchFilterByUserUUIdList(new ArrayList<String>(filteredUserUUIDs));
	}

	/**
	 * Runs one like query on group ids after replaceAsterikWithPercentage has rewritten the
	 * pattern. It returns null instead of an empty list, and the caller skips null.
	 */
	private List<String> getDefaultStoreGroupUUIDByPrincipalId(String principalId) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();

		List<Object> queryParams = new ArrayList<Object>();

		StringBuilder queryString = new StringBuilder("select distinct UUID from Group where  ");

		queryString.append(" id like ? ");

		String principalIdWithPercentageSign = ReportUtil.replaceAsterikWithPercentage(principalId);

		queryParams.add(principalIdWithPercentageSign);

		w.lapse("getDefaultStoreGrouplUUIDListWithUserIdFiltering");
		List listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(),
				queryParams, null);
		w.lapse("getDefaultStoreGrouplUUIDListWithUserIdFiltering.returned");

    	if (listResult != null && listResult.size() > 0 ) {
    		return listResult;
    	}
    	return null;
	}

	/**
	 * Same query as the group variant but on User; it returns null when nothing matches.
	 */
	private List<String> getDefaultStoreUserUUIDByPrincipalId(String principalId ) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();

		List<Object> queryParams = new ArrayList<Object>();

		StringBuilder queryString = new StringBuilder( "select distinct UUID from User where  ");

		queryString.append(" id like ? ");

		String principalIdWithPercentageSign = ReportUtil.replaceAsterikWithPercentage(principalId);

		queryParams.add(principalIdWithPercentageSign);

		w.lapse("getDefaultStoreUserlUUIDListWithUserIdFiltering");
		List listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(),
				queryParams, null);
		w.lapse("getDefaultStoreUserlUUIDListWithUserIdFiltering.returned");

    	if (listResult != null && listResult.size() > 0 ) {
    		return listResult;
    	}
    	return null;
	}
// end principal id list filtering branches

	// lower memory by breaking one shot query into batches / group
	private Map<String,List<AdminRoleBeanCollection>> getGroupUUIdGroupMapByGroupUUIDs(List<String> principalUUIDs){

    	// Loads each UUID of the batch as a group, skips nulls, and maps each group's UUID to its
    	// report rows. The caller reads the rows from the returned map.
    	Map<String, List<AdminRoleBeanCollection>> id_BeanMap = new HashMap<String, List<AdminRoleBeanCollection>>();
    	Map<String, IGroup> id_GroupMap = new HashMap<String,IGroup> ();

    	IGroup g = null;
    	for(String uuid : principalUUIDs){

	        g = cr.getGroupByUUID(uuid, true);

	        if(g != null){
	        	id_GroupMap.put(g.getUUID(), g);
	        }
    	}

    	// Clearing the argument is what drains a subList batch from the caller's backing list.
    	principalUUIDs.clear();

        Iterator<IGroup> ia = id_GroupMap.values().iterator();
        IGroup u = null;
        while(ia.hasNext()){
    		u = ia.next();
    		// A null user makes createBeans add only the group's own privileges, with no status
    		// and no inherited rows.
    		id_BeanMap.put(u.getUUID(), createBeans((Principal)u,null));
    	}

        id_GroupMap.clear();

        return id_BeanMap;
    }

	/**
	 * Loads each UUID as a complete user through UserRepository and maps the user's UUID to its
	 * rows.
	 */
	private Map<String, List<AdminRoleBeanCollection>> getUserUUIdUserMapByUserUUIDs(List<String> principalUUIDs){
    	Map<String, List<AdminRoleBeanCollection>> id_BeanMap = new HashMap<String, List<AdminRoleBeanCollection>>();
    	Map<String, IUser> id_UserMap = new HashMap<String,IUser> ();

    	IUser user = null;



    	for(String uuid : principalUUIDs){

	        user = UserRepository.findCompleteUserByUUID(J2seServerContext.getInstance().getServerSession(), uuid);

	        if(user != null){
	        	id_UserMap.put(user.getUUID(), user);
	        }
    	}

    	principalUUIDs.clear();

        Iterator<IUser> ia = id_UserMap.values().iterator();
        IUser u = null;
        while(ia.hasNext()){
    		u = ia.next();
    		// The user is passed both as principal and as user, so its rows get a status and also
    		// its group-inherited privileges.
    		id_BeanMap.put(u.getUUID(), createBeans((Principal)u,u));
    	}

        id_UserMap.clear();

        return id_BeanMap;

    }

	/**
	 * Returns the UUIDs of members of privileged groups that belong to the target store and, when
	 * a list is given, are in that list. As a side effect it caches each such group's own admin
	 * privileges.
	 */
	private Set<String> getUserUUIDListWithInternalAndExternalUserStoreGroupAdminRoles(List<String> UserUUIdsToBeFiltered) {
    	List<String> groupUUIdsWithIntendedUserStoreGroupAdminRoles = new ArrayList<String>();


        w.lapse("groupUUIdsWithIntendedUserStoreGroupAdminRoles");
        // For the domain store, only domain-store groups are scanned. For other stores, a null
        // store drops the UUID filter, so privileged groups from any store are scanned and their
        // members are filtered by store below.
        if (userStore.equals(IUserStore.DOMAIN_STORE_ID)) {
    	    groupUUIdsWithIntendedUserStoreGroupAdminRoles = getPrincipalUUIDListWithAssignedRoles(null, Option_Group, userStore);
    	} else {
    		groupUUIdsWithIntendedUserStoreGroupAdminRoles = getPrincipalUUIDListWithAssignedRoles(null, Option_Group, null);
    	}
        w.lapse("groupUUIdsWithIntendedUserStoreGroupAdminRoles.returned");

        Set<String> filteredUserUUIDs = new HashSet<String>();

    	boolean criteriaIsDefaultStore = false;

    	// With the literal store id "DefaultStore", members whose UUID carries an empty store id
    	// are also accepted.
    	if ( userStore.equals("DefaultStore")) {
    		criteriaIsDefaultStore = true;
    	}

    	Table t = null;
    	Group group = null;
        String[][] s = null;
        String userUUid = null;
        String userStoreId = null;
    	// A null limit is put under persistence.query.limit for the members query.
    	Map<String, String> params = new HashMap();
    	params.put("persistence.query.limit", null);
    	int recordsFound = 0;

        for (String groupUUID : groupUUIdsWithIntendedUserStoreGroupAdminRoles) {
        	w.lapse("getGroup");
            group = (Group) cr.getGroupByUUID(groupUUID, true);

    		w.lapse("retrieveMembersDetails");
    		if (group != null) {

    			t = J2seServerContext.getInstance().getQueryService().retrieveMembersDetails(J2seServerContext.getInstance().getServerSession(),
    				group.getUUID(),
					new String[] {"UUID"},
				  params);

    	        w.lapse("retrieveMembersDetails.returned");

    	        // Each table row is one member, and column 0 holds the UUID requested in the
    	        // columns array.
    	        recordsFound = t.getData().length;
    	        s = t.getData();
    	        w.lapse("filter " + recordsFound+ " users in group");

    			for (int i = 0; i < recordsFound; i++ ) {
    				userUUid = s[i][0]; // first dimension is the user index, first column is the uuid

    		        userStoreId = UUIDUtil.getUserStoreId(userUUid);

    		        // cross system, check for both domain store and the intended user store
       	        	if ( ( (UserUUIdsToBeFiltered == null) ||
       	        			(UserUUIdsToBeFiltered != null && UserUUIdsToBeFiltered.contains(userUUid)) )
    		    			&&
    	        		((criteriaIsDefaultStore && (userStoreId.length() == 0)) || (userStoreId.equals(userStore))) ) {


           				// A group's privileges are cached once, on its first member that passes
           				// the store and list filter. Groups with no such member stay out of the
           				// cache, so getInheritedAdminPrivileges ignores them.
           				if (cachedGroupOwnAdminPrivilege.get(groupUUID) == null ) {
           					cachedGroupOwnAdminPrivilege.put(groupUUID, group.getOwnAdminPrivileges());
           				}

           				filteredUserUUIDs.add(userUUid);
    		        }
    			}
    			w.lapse("filter " + recordsFound+ " users in group.returned");
    		}
    	}

        return filteredUserUUIDs;
    }

    /**
     * Builds a query for distinct UUIDs of Attribute entries of the given object class whose name
     * is like '_Privileges%'. The UUID filter is chosen in this order: an IN list when UUIDs are
     * given, otherwise a store-prefix match, otherwise any non-null UUID.
     */
    private List<String> getPrincipalUUIDListWithAssignedRoles(List<String> principalUUIDList, String principalType,
    		String userStore) {
    	IQueryService queryService = J2seServerContext.getInstance().getQueryService();

    	List<Object> queryParams = new ArrayList<Object>();

    	StringBuilder queryString = new StringBuilder( "select distinct ee.UUID from Attribute ee where ee.objectClass = ? " );

    	// A principalType matching neither label adds no parameter, although the query still has
    	// its objectClass placeholder.
    	if (principalType.equals(Option_Group)) {
   			queryParams.add(EnumConstant.ObjectClass.Group);
    	} else if (principalType.equals(Option_User)) {
   			queryParams.add(EnumConstant.ObjectClass.User);
    	}


    	queryString.append("and ee.UUID ");

    	// For example, three UUIDs produce "in (?  ,?,?) " with those three values added as
    	// parameters in order.
    	if (principalUUIDList != null && principalUUIDList.size() >0) {

        	queryString.append("in (?  ");
        	queryParams.add(principalUUIDList.get(0) );

        	 for (int i=1; i < principalUUIDList.size(); i++) {
        		 queryString.append(",?");
        		 queryParams.add(principalUUIDList.get(i) );
        	 }
        	 queryString.append(") ");

    	} else if (userStore != null) {
    		// Domain-store UUIDs are selected as those without ':' ("not like %:%"); any other
    		// store selects UUIDs starting with "store:".
    		if (userStore.equals(IUserStore.DOMAIN_STORE_ID)) {

    			queryString.append(" not like ? ");

            	queryParams.add("%:%" );
    		} else {
    			queryString.append("like ? ");
            	queryParams.add(userStore + ":%" );
    		}
    	} else {
    		// Reached only when there is neither a UUID list nor a store, as in the user path's
    		// group lookup for non-domain stores.
    		queryString.append("is not null ");
    	}

    	queryString.append("and ee.name like '_Privileges%' ");

    	List<String> listResult = new ArrayList<String>();

		w.lapse("getPrincipalUUIDListWithAssignedRoles");

		listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(),
				queryString.toString(),
				queryParams, null);

        w.lapse("getPrincipalUUIDListWithAssignedRoles.returned");

        return listResult;
    }

    /**
     * Finds role UUIDs whose id is like the pattern after replaceAsterikWithPercentage has
     * rewritten it. getDataSource uses a null result to stop the report.
     */
    private List<String> getRoleUUIDsByRoleId(String roleId) {
    	IQueryService queryService = J2seServerContext.getInstance().getQueryService();

    	List<Object> queryParams = new ArrayList<Object>();

    	StringBuilder queryString = new StringBuilder( "select distinct UUID from Role where  ");

    	queryString.append(" id like ? ");

		String principalIdWithPercentageSign = ReportUtil.replaceAsterikWithPercentage(roleId);
		queryParams.add(principalIdWithPercentageSign);

		w.lapse("getRoleUUIDsByRoleId");
		List listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(),
		queryParams, null);
		w.lapse("getRoleUUIDsByRoleId.returned");

	    	if (listResult != null && listResult.size() > 0 ) {
	    		return listResult;
	    	}
	    	return null;
	}


    /**
     * Collects the cached own privileges of each group the principal belongs to. Groups that are
     * missing from the cache add nothing, so only privileged groups with a matching member count.
     */
    private List<IPrivilege> getInheritedAdminPrivileges(Principal p) {

    	List<IPrivilege> privs = new ArrayList<IPrivilege>();
        Collection<IGroup> gg = p.getGroups();

        for (IGroup g : gg) {
        	// groups without admin privileges are not cached
        	List<IPrivilege> groupPrivs = cachedGroupOwnAdminPrivilege.get(g.getUUID());
        	if (groupPrivs != null) {
        		privs.addAll(groupPrivs);
        	}
        }

        return privs;
    }

    /**
     * Returns an empty list when checkUserGroupHasSegmentRight rejects the principal. Otherwise it
     * returns rows for its own privileges and, for users only, rows for privileges inherited from
     * groups, with own rows listed first.
     */
    private List<AdminRoleBeanCollection> createBeans(Principal principal, IUser user) {
    	if(principal == null)
    		return null;

        // handle the principal without application role assigned
        List<AdminRoleBeanCollection> appRolesBeanCol = new ArrayList();

    	if (checkUserGroupHasSegmentRight(principal)) {

    		appRolesBeanCol.addAll(populatePrivilegeToBean(principal, user, principal.getOwnAdminPrivileges(), false));

    		if(user != null){
    			appRolesBeanCol.addAll(populatePrivilegeToBean(principal, user, getInheritedAdminPrivileges(principal), true));
        	}
       	}

    	return (appRolesBeanCol != null) ? appRolesBeanCol : new ArrayList();
    }

    /**
     * Sorts the given list in place and returns the same list.
     */
    private List<AdminRoleBeanCollection> sortBeansByPrincipalIdRoleIdEntitlementAndDelegationType (List<AdminRoleBeanCollection> beans) {
        w.lapse("sortBeansByPrincipalIdRoleIdEntitlementAndDelegationType for " + beans.size() + " principals");

        if (beans != null && beans.size() > 0) { // defence
            Collections.sort(beans, COMPARATOR_REPORT_BEAN);
        }

        w.lapse("sortBeansByPrincipalIdRoleIdEntitlementAndDelegationType for " + beans.size() + " principals.return");
        return beans;
    }

    /**
     * Makes one row per privilege whose role id contains adminRoleId. A null adminRoleId yields no
     * rows, while an empty one matches every role because indexOf("") is 0.
     */
    private List<AdminRoleBeanCollection> populatePrivilegeToBean(Principal principal, IUser user, List<IPrivilege> privileges, boolean isInherited) {

    	List<AdminRoleBeanCollection> beans = new ArrayList();

    	AdminRoleBeanCollection attr = null;

        for (IPrivilege entry : privileges) {

            if (adminRoleId != null &&
            		(entry.getRole().getId().equals(adminRoleId) || entry.getRole().getId().indexOf(adminRoleId) != -1)) {

                attr = new AdminRoleBeanCollection(principal, user, entry, isInherited, isCSV);
                beans.add(attr);
            }
        }

        return beans;
    }

	@Override
	public String getDescription() {
		return "Admin Privilege Report";
	}

	@Override
	public String getName() {
		return "Admin Privilege Report";
	}

 	/**
 	 * Reads the numbered parameters into fields and rewrites the map for display. The store value
 	 * becomes a translated label, the principal type becomes the localized label, and title,
 	 * column labels and report name are added.
 	 */
 	@Override
 	public void setParameters(Map<String, String> params) {
		super.setParameters(params);

		Option_User = ServerLabelManager.getProperty(getLocale(), "Lbl_User");
		Option_Group = ServerLabelManager.getProperty(getLocale(), "Lbl_Group");


		// The field keeps the raw store id for queries, while the map entry is replaced with its
		// translated label for the report header.
		if (params.get("0_USER_STORE") != null) {
			userStore = params.get("0_USER_STORE");
			params.put("0_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(userStore, getLocale())));

    	}

 	  	if (params.get("1_PRINCIPAL_TYPE") != null) {

			String lblPrincipalType = params.get("1_PRINCIPAL_TYPE");

			// A match is by substring of the given text: any value containing "User" picks the
			// user label, even when it also contains "Group".
			if (lblPrincipalType.indexOf("User") != -1) {
				principalType = Option_User;
			} else if(lblPrincipalType.indexOf("Group") != -1) {
				principalType = Option_Group;
			}

			params.put("1_PRINCIPAL_TYPE",  principalType);
 		}

 	 	if (params.get("2_PRINCIPAL_ID") != null) {

 	 		String principalIds = params.get("2_PRINCIPAL_ID");

 	 		// The comma string becomes the pattern list; an empty result later counts the same as
 	 		// no filtering.
 	 		this.principalIdList  = ReportUtil.convertCommaStringToList(principalIds);
 		}

 	 	if (params.get("3_ADMIN_ROLE_ID") != null) {
 	 		adminRoleId = params.get("3_ADMIN_ROLE_ID");
 		}

 	 	// assign report title labels and report name based on principalType
 	 	// and add them to the param map for report generation
 	 	String reportTitle = "";
 	 	String id = "";
 	 	String name = "";
 	 	String accountStatus = "";
 	 	String reportName = "";

 	 	// principalType is null when 1_PRINCIPAL_TYPE is absent or matches neither label, and the
 	 	// title labels then stay empty.
 	 	if (principalType != null && principalType.equals(Option_Group)) {

 	 		// Only the user branch sets an account-status label; for groups the column label stays
 	 		// empty.
 	 		reportTitle =	ServerLabelManager.getProperty(getLocale(), "Lbl_GroupAdminPrivilegeRpt_Title");
 	 		reportName = "AdminPrivilegeReport";
            id = ServerLabelManager.getProperty(getLocale(), "Lbl_GroupId");
            name =	ServerLabelManager.getProperty(getLocale(), "Lbl_Group_Name");

 	 	} else if (principalType != null && principalType.equals(Option_User)) {

 	 		reportTitle =	ServerLabelManager.getProperty(getLocale(), "Lbl_UserAdminPrivilegeRpt_Title");
 	  		reportName = "AdminPrivilegeReport";
 	 		id = ServerLabelManager.getProperty(getLocale(), "Lbl_UserId");
 	 		name = ServerLabelManager.getProperty(getLocale(), "Lbl_User_Name");
 	 		accountStatus = ServerLabelManager.getProperty(getLocale(), "Lbl_AccountStatus");
 	 	}

 	 	params.put("Report_Title", reportTitle); // this is the report title
 	 	params.put("principalId", id);
 	 	params.put("principalName", name);
 	 	params.put("Lbl_AccountStatus", accountStatus);
 	 	params.put("report", reportName);
 	 	// Only the exact value "CSV" switches the output; isCSV is not reset by this method.
 	 	if (params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")) {
 	 		isCSV = true;
 	 	}
 	}


   	/**
   	 * One report row: a principal paired with one admin privilege, flattened into strings for the
   	 * Jasper fields and the CSV columns.
   	 */
   	public class AdminRoleBeanCollection extends ReportDataObject implements IReportDataObject{

    	String prnId;
    	String prnName;
    	String prnDescription;
    	String prnStatus;
    	String roleId;
    	String roleName;
    	String delegationType = null;
    	String restrictedTokenGroupIds;
    	String restrictedSegmentIds;
    	String entitledBy;
    	String prnSegmentId = "-";

    	/**
    	 * Copies the principal and role fields and resolves segment and token-group UUIDs to ids.
    	 * It marks the row as own or inherited and finds the principal's parent segment id, with
    	 * "-" for any missing value.
    	 */
    	public AdminRoleBeanCollection(IPrincipal prn, IUser user, IPrivilege privilege, boolean isInherited, boolean isCSV) {
    		prnId = prn.getId();
    		prnName = prn.getName();
    		prnDescription = prn.getDescription();

    		IRole role = privilege.getRole();
    		// Only users have a status; group rows keep a null status.
    		if (user != null) {
    			prnStatus = (user.getStatus() == null) ? null : user.getStatus().name();
    		} else {
    			prnStatus = null;
    		}

    		roleId = role.getId();
    		roleName = role.getName();

 	    	delegationType = privilege.getDelegationType();

 	    	// start restrictedSegment processing
 	    	StringBuffer segmentIds = new StringBuffer();

            if (privilege.getSegmentUUIDs() != null && privilege.getSegmentUUIDs().size() > 0) {
            	String id = null;
                for (String uuid : privilege.getSegmentUUIDs()) {
               		// The marker is written as the text "user's own segment" and is not looked up.
               		if (uuid.equals("$_CURRENT_USER_SEGMENT_$")) {
               			segmentIds.append("user's own segment");
               			continue;
               		}

               		try {
               			id = cr.getId(EnumConstant.ObjectClass.Segment, uuid);
               		} catch (Exception e) {
               			logger.warn("Segment with uuid=" + uuid + " not found");
               		}

                    if ( id != null) {
                        if (segmentIds.length() > 0) {
                        	segmentIds.append(", ");
                        }
                        segmentIds.append(id);
                    }
                }
            }

            // For example, two resolvable segment UUIDs give "S1, S2"; none gives "-".
            restrictedSegmentIds = (segmentIds.length() > 0) ? segmentIds.toString() : "-";

            // start tokenGroup processing
            StringBuffer tokenGroupIds = new StringBuffer();


            // Token groups are resolved like segments; a failed lookup is logged as a warning and
            // skipped.
            if (privilege.getTokenGroupUUIDs() != null
                    && privilege.getTokenGroupUUIDs().size() > 0) {

	    		String id = null;
	    		for (String uuid : privilege.getTokenGroupUUIDs()) {

	    			try {
		    			id = cr.getId(EnumConstant.ObjectClass.TokenGroup, uuid);
	                } catch (Exception e) {
	                	logger.warn("TokenGroup with uuid=" + uuid + " not found");
	                }
	    			if ( id != null) {
			              if(tokenGroupIds.length() > 0) {
			            	  tokenGroupIds.append(", ");
			              }

		                  tokenGroupIds.append(id);
	    			}
	            }
	    	}

	    	restrictedTokenGroupIds = (tokenGroupIds.length() > 0) ? tokenGroupIds.toString() : "-";

	    	// Inherited rows name the group that owns the privilege, for example "Inherited(G1)";
	    	// own rows read "Own".
	    	if ( isInherited) {
	    		StringBuilder s = new StringBuilder();
	    		s.append("Inherited").append("(").append(privilege.getOwner().getId()).append(")");
	    		entitledBy = s.toString();
	    	} else {
	    		entitledBy = "Own";
	    	}

	    	// The segment id is filled only when the principal's parent is a segment and the
	    	// lookup returns a first element.
	    	if (prn.getParentObjectClass() != null &&
    			(prn.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment) && prn.getParentUUID() != null)) {
    			List<ISegment> list = ReportSegmentRepository.getSegmentBySegmentUUId(prn.getParentUUID());
		        if (list!= null && list.size()>0 && list.get(0) != null) {
		        	prnSegmentId = list.get(0).getId();
		        }
	    	}

	    	// The line separator depends on whether the row goes to CSV or to the Jasper report.
	    	setLineSeparatorByReportFormat(isCSV);
    	}

        // field names used for the csv dump
        public final Set<String> FIELD_NAMES =
            Collections.unmodifiableSet(new TreeSet<String>(
                Arrays.asList(
                    new String[] {
                            "restrictedTokenGroupIds",
                            "prnId",
                            "prnName",
                            "roleId",
                            "roleName",
                            "prnDescription",
                            "prnStatus",
                            "delegationType",
                            "entitledBy",
                            "prnSegmentId",
                            "restrictedSegmentIds"
                            }
                    )
                )
            );

    	public String getPrnSegmentId() {
 			return prnSegmentId;
 		}

 		public String getEntitledBy() {
 			return entitledBy;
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

		public String getRoleId() {
			return roleId;
		}

		public String getRoleName() {
			return roleName;
		}

		public String getDelegationType() {
			return delegationType;
		}

		public String getRestrictedTokenGroupIds() {
 			return restrictedTokenGroupIds;
 		}

		public String getRestrictedSegmentIds() {
 			return restrictedSegmentIds;
 		}
 	}

   	 /**
   	  * Orders rows by principal id, then role id, then entitledBy, then delegation type. Within
   	  * one principal and role, "Inherited(...)" rows sort before "Own" because 'I' precedes 'O'.
   	  */
   	 private static final Comparator<AdminRoleBeanCollection> COMPARATOR_REPORT_BEAN = new Comparator<AdminRoleBeanCollection>()
     {
        @Override
        public int compare(AdminRoleBeanCollection o1, AdminRoleBeanCollection o2)
         {
     	   int result = o1.getPrnId().compareTo(o2.getPrnId());
     	   if (result != 0) {
     		   return result;
 	         }

     	   result =  o1.getRoleId().compareTo(o2.getRoleId());
     	   if (result != 0) {
     		   return result;
 	         }

     	   result =    o1.getEntitledBy().compareTo(o2.getEntitledBy());
     	   if (result != 0) {
     		   return result;
 	         }

     	   result =  o1.getDelegationType().compareTo(o2.getDelegationType());
     	   if (result != 0) {
     		   return result;
 	         }
         	// Reached only when all four keys are equal, so result is 0 here.
         	return result;
         }
     };
}
