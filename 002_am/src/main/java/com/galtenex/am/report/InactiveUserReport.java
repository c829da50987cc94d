/*
 * Builds the inactive-user report from the parameters that setParameters reads: a user store,
 * segment and user id patterns, a day threshold and a never-logged-in filtering option.
 * getDataSource computes a cutoff date that many days before server time and collects the UUIDs
 * matching the patterns into a shared candidate list, which later steps shrink as they run. Users
 * whose latest recorded login is before the cutoff are loaded in batches of 1000 and turned into
 * beans. Depending on the option, candidates that never logged in and were created before the
 * cutoff are added. The beans are returned as a Jasper bean collection, or as a CSV data source
 * when CSV output was requested.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

public class InactiveUserReport extends AbstractReport {
	/**
	 * Store id from "00_USER_STORE"; a null value becomes IUserStore.DOMAIN_STORE_ID in
	 * getDataSource, which also sets isDefaultUserStore from it.
	 */
	private String userStore;
	/**
	 * Wildcard pattern for segment ids; for external stores filterSegmentAndUserForExtStore
	 * overwrites it with its asterisk-replaced form.
	 */
	private String segmentId;
	private String userId;
	/**
	 * Day threshold; getDataSource unboxes it, so "03_INACTIVE_DAYS" must have been supplied to
	 * setParameters.
	 */
	private Integer inactiveDays;
	private String filteringOption;

	/**
	 * setParameters sets at most one of these three flags; when none is set, getDataSource builds
	 * no beans and returns an empty data source.
	 */
	private boolean excludeNvrLoginB4 = false;
	private boolean includeNvrLoginB4 = false;
	private boolean onlyNvrLoginB4 = false;
	private boolean isDefaultUserStore = false;
	/**
	 * Candidate UUIDs matching the store and search patterns, filled once per getDataSource run.
	 * filterUserBySegmentIdAndUserId removes users it reports as logged-in-but-inactive, and
	 * filterOutLoginB4ActiveUser_BasedOnLastLoginDate removes users with a recent login, so what
	 * remains feeds the never-logged-in step.
	 */
	private List<String> userUUIDsFilteredByUserSearchCriteria;
	/**
	 * Cutoff instant set at the start of getDataSource and read by every query and by
	 * validateUserNeverLoginForNDays; it must be set before any of them run.
	 */
	private Date minimumDateForCalculation = null;

	/**
	 * Segment UUID to id cache filled while listing external-store segments;
	 * resolveSegmentIdByUserParentUUIDandParentObjCls checks it before doing a per-UUID lookup.
	 */
	private Map<String, String> segmentUUIDCumIdMap = new HashMap <String, String>();
	private boolean isCSV=false;
	
    private RealmRepository realm = RealmRepository.getInstance();
    
	static Logger logger = Logger.getLogger(InactiveUserReport.class);
	private StopWatch w = StopWatch.getInstance();
	/**
	 * Shared static formatter; SimpleDateFormat keeps mutable state, so the bean constructors lock
	 * on it, and its pattern is also passed to the external store as the timestamp string format.
	 */
	private static SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private SegmentRepository sr = new SegmentRepository(J2seServerContext.getInstance());
		
	/**
	 * ONE_DAY_IN_MS works out to 60,000 × 60 × 24 = 86,400,000.
	 */
	private static final long ONE_MINUTE_IN_MS = 60000;
	private static final long ONE_HOUR_IN_MS = ONE_MINUTE_IN_MS * 60;
	private static final long ONE_DAY_IN_MS = ONE_HOUR_IN_MS * 24;

	  /**
	   * Passed to ReportDataSource only on the CSV path, and nothing in this class sets it to
	   * true.
	   */
	  private boolean isResultExceedQueryLimit = false;

	  /**
	   * Runs the whole report. The cutoff and store must be fixed first, and the candidate list
	   * must be filled before any branch, because every branch reads and removes from it.
	   */
	  @Override
		public ReportDataSource getDataSource() {

		long minimumTime = serverTime ;		
		// inactiveDays is multiplied by a long, so the product is computed in long arithmetic;
		// with 30 days the cutoff is serverTime minus 2,592,000,000 ms.
		minimumTime = serverTime - ( (inactiveDays * ONE_DAY_IN_MS) );
		minimumDateForCalculation = new Date(minimumTime);
		
		 if(userStore == null) userStore = IUserStore.DOMAIN_STORE_ID;
		 if(IUserStore.DOMAIN_STORE_ID.equals(userStore)) isDefaultUserStore=true;
		
		callStopWatchToStartTracking(w);
		userUUIDsFilteredByUserSearchCriteria = filterSegmentAndUserByUserStore();
			
		SortedMap <String,InactiveUserBean> userIdCumBeans = new TreeMap<String, InactiveUserBean>();
		// Exclude option: only users who have logged in at some time and whose latest login is
		// older than the cutoff.
		if ( excludeNvrLoginB4 ) {
			Map <String,Date> filteredUserUUIDWithLastLoginDate = filterUsersByLastLoginDateAndSearchCriteria(true);
			userIdCumBeans = bindProcessAndPopulateDataToBeanByBatches(filteredUserUUIDWithLastLoginDate, true);
			filteredUserUUIDWithLastLoginDate = null;
		}
		else if ( includeNvrLoginB4 ) {
			Map <String,Date> filteredInactiveUsersLoginBefore = filterUsersByLastLoginDateAndSearchCriteria(true);
			userIdCumBeans = bindProcessAndPopulateDataToBeanByBatches(filteredInactiveUsersLoginBefore, true);					
			filterOutLoginB4ActiveUser_BasedOnLastLoginDate();
			userIdCumBeans.putAll(getFilteredUsersWhomNvrLoginWithCreatedTimeLessThanNDays(
								userUUIDsFilteredByUserSearchCriteria));
			filteredInactiveUsersLoginBefore = null;
		}
		else if ( onlyNvrLoginB4 ) {
		  // The returned map is discarded; the call runs only for its side effect of removing
		  // logged-in-but-inactive users from the candidate list before the recent-login removal.
		  filterUsersByLastLoginDateAndSearchCriteria(true); //userUUIDsFilteredByUserSearchCriteria remove LoginB4
			filterOutLoginB4ActiveUser_BasedOnLastLoginDate();
			userIdCumBeans.putAll(getFilteredUsersWhomNvrLoginWithCreatedTimeLessThanNDays(
					                userUUIDsFilteredByUserSearchCriteria));
		}	
		
		
		List<InactiveUserBean>beans= new ArrayList<InactiveUserBean>();
		ReportDataSource rds = null;
		
		// An empty result gives a data source wrapping null instead of an empty bean collection.
		if(userIdCumBeans.size()==0) {
			rds = new ReportDataSource(null, false);
		}
		else {
			if (userIdCumBeans != null && userIdCumBeans.size() > 0) {
				// TreeMap values come out in key order: user id for login-based beans, and
				// "id_uuid" for beans built from created time.
				beans = new ArrayList<InactiveUserBean>(userIdCumBeans.values());
				userIdCumBeans.clear();
			}

      rds = new ReportDataSource(new JRBeanCollectionDataSource(beans), false);
		}
      
		  // The CSV path replaces the data source chosen above, including the empty case, with one
		  // built from the same beans. It names the nested bean class by its binary name and uses
		  // FIELD_NAMES as columns.
		  if(isCSV){
		  List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
		  for(Iterator iterator = beans.iterator(); iterator.hasNext();){
		    IReportDataObject bean = (InactiveUserBean) iterator.next();
		    csvBeans.add(bean);
		    }
		  JRDataSource jds = createCSVDataSource(csvBeans,"com.galtenex.am.report.InactiveUserReport$InactiveUserBean",
          InactiveUserBean.FIELD_NAMES);
          rds = new ReportDataSource(jds, isResultExceedQueryLimit);
		  }
		
		callStopWatchToPrintLog(w, logger);
		return rds;
	}

	/**
	 * Field initializer, so the server time is taken when the report object is constructed, not
	 * when getDataSource runs.
	 */
	private long serverTime = J2seServerContext.getInstance().getServerCurrentLocalTimeMillis();
	
	 /**
	  * Returns the distinct UUIDs that have an "HR" auth state with lastLoginDate after the
	  * cutoff. Store scoping relies on UUID shape: default-store UUIDs contain no colon, while
	  * external ones start with the store id and a colon, so store "ldap1" gives the pattern
	  * "ldap1:%".
	  */
	 private List<String> filterUsers_LoginBeforeButActiveByUserStore () {
	    IQueryService queryService = J2seServerContext.getInstance().getQueryService();
	    List<Object> queryParams = new ArrayList<Object>();
	    StringBuilder queryString = new StringBuilder("select distinct userUUID ");
	    queryString.append("from UserAuthState where type = ? ");
	    queryParams.add("HR");

	    // getDataSource always sets userStore before this runs, so the store clause is always
	    // added here.
	    if ( userStore != null ) {
	      queryString.append("and userUUID ");
	      if (isDefaultUserStore) {
	        queryString.append(" not like ? ");
	        queryParams.add("%:%");
	      } else {
	        queryString.append("like ? ");
	        queryParams.add(userStore + ":%");
	      }
	    }
	    queryString.append("and lastLoginDate is not null ");
	    queryString.append("and lastLoginDate > ? ");
	    queryParams.add(minimumDateForCalculation);
	    queryString.append("order by userUUID ");

	    Map params = new HashMap();
	    params.put("persistence.query.limit", null);
	    
		  // Each lapse pair brackets a query so the timing log printed at the end of getDataSource
		  // shows its duration.
		  w.lapse("filterUsers_LoginBeforeButActiveByUserStore");
	    List<String> results = (List<String>)queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(),
	    		queryParams, params);
		  w.lapse("filterUsers_LoginBeforeButActiveByUserStore.returned");
	    return results;  
	  }
	  

	 
	 /**
	  * Groups "HR" auth states per user and keeps users whose greatest lastLoginDate is before the
	  * cutoff, so a single recent login excludes the user. In SQL, MAX skips nulls, and a user
	  * whose dates are all null has a null MAX that fails the HAVING test. Returns UUID to latest
	  * login, or UUID to null when includeDate is false.
	  */
	 private Map<String, Date> filterUsers_LoginBeforeButNotActive (boolean includeDate) {
		    IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		    List<Object> queryParams = new ArrayList<Object>();
		    StringBuilder queryString = new StringBuilder("select distinct userUUID, ");
		    queryString.append("MAX(lastLoginDate) ");
		    queryString.append("from UserAuthState where type = ? ");
		    queryParams.add("HR");

		    if ( userStore != null ) {
		      queryString.append("and userUUID ");
		      if (isDefaultUserStore) {
		        queryString.append(" not like ? ");
		        queryParams.add("%:%");
		      } else {
		        queryString.append("like ? ");
		        queryParams.add(userStore + ":%");
		      }
		    }
		    
		queryString.append("group by userUUID ");   
		
		queryString.append("HAVING ");
		queryString.append("MAX(lastLoginDate) < ? ");
	    queryParams.add(minimumDateForCalculation);
		    
		    Map params = new HashMap();
		    params.put("persistence.query.limit", null);
		    
			  w.lapse("filterUsers_LoginBeforeButNotActive");
		    Collection results = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(),
		    		queryParams, params);
			  w.lapse("filterUsers_LoginBeforeButNotActive.returned");
			  Map <String,Date> userUUIDLastLoginDateMap = new HashMap <String,Date>();
			  Object[] resultObj;
			  Iterator<Object[]> iter = results.iterator();
			while (iter.hasNext()) {
			    resultObj = iter.next();
			    String userUUID =(String)resultObj[0];
			    Date lastLoginDate = null;
			    
			    if (includeDate) 
			    	lastLoginDate = (Date)resultObj[1];
			    
			  // GROUP BY already makes each UUID unique, so this check keeps the first date per
			  // UUID and never overwrites one.
			  if ( userUUIDLastLoginDateMap.get(userUUID)== null ) 
			  	userUUIDLastLoginDateMap.put(userUUID, lastLoginDate);
			}
			
		    return userUUIDLastLoginDateMap;  
		  }
	  
	  /**
	   * Intersects the inactive-login users with the candidate list; as a side effect, the matched
	   * UUIDs are removed from the shared list.
	   */
	  private Map <String,Date> filterUsersByLastLoginDateAndSearchCriteria (boolean includeDate) {
		  
			Map <String,Date> filteredUsers_LoginBeforeButNotActive 
			= filterUsers_LoginBeforeButNotActive(includeDate) ;
			
				filteredUsers_LoginBeforeButNotActive 
				= filterUserBySegmentIdAndUserId ( filteredUsers_LoginBeforeButNotActive  )   ;				
			
			return filteredUsers_LoginBeforeButNotActive;
		}
	  
	  
	    private Map <String, Date> filterUserBySegmentIdAndUserId (Map <String, Date>
	    		filteredUsers_LoginBeforeButNotActive ) {
	    	
	    Map <String, Date> inactiveUserUUIDsLoginB4= new HashMap <String, Date>();
	    
		// Each UUID found in both is copied with its date and removed from the candidate list, so
		// the later never-logged-in step cannot report the same user again.
		for ( String loginB4UserUUID : 
			 filteredUsers_LoginBeforeButNotActive.keySet() )
		{
			if ( userUUIDsFilteredByUserSearchCriteria.contains(loginB4UserUUID))
			{
				inactiveUserUUIDsLoginB4.put(loginB4UserUUID, filteredUsers_LoginBeforeButNotActive.get(loginB4UserUUID));
				userUUIDsFilteredByUserSearchCriteria.remove(loginB4UserUUID);
			}
		}
		return inactiveUserUUIDsLoginB4;
	    	 
	    }
		    
	    /**
	     * Chooses how candidates are found: an HQL query on User for the default store, or segment
	     * and user lookups through the store for external ones.
	     */
	    private List<String> filterSegmentAndUserByUserStore() {
		 if ( ! isDefaultUserStore )   //external userstore
			return filterSegmentAndUserForExtStore();	
		 else return filterSegmentAndUserForDefaultStore();
	  }

	  
	    /**
	     * With neither pattern set there is no WHERE clause, so every user UUID is returned.
	     * Patterns pass through ReportUtil.replaceAsterikWithPercentage before being bound as LIKE
	     * parameters.
	     */
	    private List<String> filterSegmentAndUserForDefaultStore() 
		  {
		    IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		    List<Object> queryParams = new ArrayList<Object>();
		    StringBuilder queryString = new StringBuilder("select distinct UUID from User ");
		   
		    
		  if ( ( userId != null ) || (segmentId != null))
		    {
		      queryString.append("where ");
		        if ( userId != null) 
		        {
		          queryString.append("id like ? ");
		          String uid = ReportUtil.replaceAsterikWithPercentage(userId);
		          queryParams.add(uid);
		         }
		        if (segmentId != null){
		          // "and" is needed only when the user id condition was already appended.
		          if ( userId != null) 
		            queryString.append("and ");
		          // Restricts users to those whose parent is a segment whose id matches the
		          // pattern, through a sub-select on Segment.
		          queryString.append("parentUUID in (select UUID from Segment where id like ? ");
		          String sid = ReportUtil.replaceAsterikWithPercentage(segmentId);
		          queryParams.add(sid);
		          queryString.append(")");
		          }
		    }

		    Map params = new HashMap();
		    params.put("persistence.query.limit", null);
		    
			  w.lapse("filterSegmentAndUserForDefaultStore");
		    List<String> results = (List<String>)queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(),
		    		queryParams, params);
			  w.lapse("filterSegmentAndUserForDefaultStore.returned");
		    return results;

		  }
		  
		  
		  /**
		   * With a segment pattern, lists the store's segments whose UUID starts with "store:" and
		   * whose id matches, caches each segment's id, and gathers the users directly under each
		   * segment. Without one, it gathers every store user matching the user id pattern.
		   */
		  private  List<String> filterSegmentAndUserForExtStore() {
		      
			
			Map <String, String> params = new HashMap <String, String>();
		    List<String> userUUIDsFilteredBySearchCriteria = new ArrayList<String> ();

		    if ( null != segmentId && segmentId.length() > 0 )
		    {
		    	
		    	segmentId = ReportUtil.replaceAsterikWithPercentage(segmentId);
			    Collection<ISegment> segments = null;
			      
			      Conjunction criteria = Restrictions.conjunction();
			      // Appending ":*" turns the store id into a prefix wildcard so that only this
			      // store's segments match.
			      ReportUtil.WildCardSearchField userStoreSF = ReportUtil.WildCardSearchField.parse(userStore + ":*");
			      criteria.add(Restrictions.like("UUID", userStoreSF.getKeyword(),
			          userStoreSF.getMatchMode()));
			      ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(segmentId);
			      criteria.add(Restrictions.like("id", wf.getKeyword(),	wf.getMatchMode()));
			      
			      
			      
			      params.put("persistence.query.limit", null);
			      w.lapse("listSegments");
			      segments = sr.listSegments(J2seServerContext.getInstance().getServerSession(), userStore, criteria, params);
			      w.lapse("listSegments.returned");
			      
			    	
			      for (ISegment s : segments)
			      {
			    	segmentUUIDCumIdMap.put(s.getUUID(), s.getId());
					userUUIDsFilteredBySearchCriteria.addAll(filterUsersByUserIdAndSegmentUUID(s.getUUID()));		
			      }
		    }
		    else {
			 // segmentuuid is null 	
		    	userUUIDsFilteredBySearchCriteria.addAll(filterUsersByUserIdAndSegmentUUID(null));		    	
		    }
			return 	userUUIDsFilteredBySearchCriteria;  	
		  }


		  
		  

	    /**
	     * Fetches only the UUID column of store users, optionally limited to an exact parent UUID
	     * and a wildcard user id; "persistence.store.id" directs the lookup to userStore. Column 0
	     * of each returned row is the UUID.
	     */
	    private List<String> filterUsersByUserIdAndSegmentUUID(String segmentUUID){
	    	Conjunction criteria = Restrictions.conjunction();
	    	
		      if ( segmentUUID != null )
		    	  criteria.add(Restrictions.like("parentUUID", segmentUUID,
			          LikeExpression.MatchMode.exact));		      
		      if ( null != userId && userId.length() > 0 )
		      {
			        ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(userId);		      
			        criteria.add(Restrictions.like("id", wf.getKeyword(),	wf.getMatchMode()));
		      }		    
		      
		      Map params = new HashMap();
		      params.put("persistence.store.id", userStore);
		      params.put("persistence.query.limit", null);
		    
			  w.lapse("retrieveDetails");
		      Table t = J2seServerContext.getInstance().getQueryService().retrieveDetails(J2seServerContext.getInstance().getServerSession(),
		          EnumConstant.ObjectClass.User, criteria, new String[] {"UUID"}, params);
			  w.lapse("retrieveDetails.returned");
		      int recordsFound = t.getData().length;
		      String[][] s = t.getData();
		      List<String> userUUIDs = new ArrayList<String>();
		      for (int i = 0; i < recordsFound; i++) 
		      {
		        userUUIDs.add(s[i][0]);
		      }
		      
		      return userUUIDs;
		    }


	    
		    /**
		     * Removes from the candidate list every user with an "HR" login after the cutoff.
		     * After the earlier inactive-login removal, what remains is the candidates that
		     * neither login query returned, and these are checked for created time next.
		     */
		    private void filterOutLoginB4ActiveUser_BasedOnLastLoginDate() {
		    	List <String> userUUIDsActiveBasedOnLastLoginDate = filterUsers_LoginBeforeButActiveByUserStore();  
		    	if ((userUUIDsActiveBasedOnLastLoginDate != null) && (userUUIDsActiveBasedOnLastLoginDate.size()>0)){
		    		for (String loginB4User : userUUIDsActiveBasedOnLastLoginDate ) {
		    			if ( userUUIDsFilteredByUserSearchCriteria.contains(loginB4User) ) {
		    				userUUIDsFilteredByUserSearchCriteria.remove(loginB4User);
		    			}
		    		}
		    	}
			}


		    
		    /**
		     * Dispatches the created-time check by store type; both branches key their beans by
		     * "id_uuid".
		     */
		    private SortedMap<String, InactiveUserBean> getFilteredUserUUIDWhom_HaveCreatedTimeLessThanNDays(List<String> potentialInactiveUserUUIDs) {
		    	
		    	SortedMap<String, InactiveUserBean> results =  new TreeMap<String, InactiveUserBean>();
		    	
		    	 if ( isDefaultUserStore )   //default userstore
			    	results = filterDefaultStoreFilteredUsersCreatedTimeLessThanNDays(potentialInactiveUserUUIDs);
			    else
			    	results = filterExternalStoreFilteredUsersCreatedTimeLessThanNDays(potentialInactiveUserUUIDs);
		    	
		    	return results;
			}

		    
			/**
			 * Splits the map's keys into chunks of 1000 and builds beans per chunk. With 2,500
			 * users, times is 2, so two full chunks run, endCount reaches 2000 < 2500, and a last
			 * call handles 500. With exactly 2000 no last call runs; with under 1000 a single call
			 * handles all. A null or empty map gives an empty result.
			 */
			private SortedMap <String, InactiveUserBean> bindProcessAndPopulateDataToBeanByBatches(Map<String,Date> filteredUserUUID_Date, boolean hasLoginBefore) {
				SortedMap<String,InactiveUserBean >  results = new TreeMap<String,InactiveUserBean> ();
				
				if ( (filteredUserUUID_Date != null) && (filteredUserUUID_Date.size() > 0) ) {
						
						int limit = 1000;
						long times = ((filteredUserUUID_Date.size())/limit );
						int endCount =0;
						int grandTotal = filteredUserUUID_Date.size();
						
						
						if ( times < 1 ) //only one loop
						results = bindDataForUsers(filteredUserUUID_Date,hasLoginBefore);
						else {
							List <String> subList = new ArrayList<String>();
							List <String> uuidsList = new ArrayList<String>(filteredUserUUID_Date.keySet());
							while ( times >= 1) {
								endCount +=limit;
								// The chunk is copied into subList before its keys are removed
								// from the head of uuidsList, so the next pass again starts at
								// index 0.
								subList.addAll(uuidsList.subList(0, limit));
								results.putAll( 
										bindDataForUsers( createNewMapBasedOnKeys(subList, filteredUserUUID_Date), hasLoginBefore));
								// drop the processed batch from the head of uuidsList
								for( int i=0; i < subList.size(); i++){
									uuidsList.remove(0);
								}
								subList.clear();
								times--;
							}
							if ( (endCount) < (grandTotal))
							results.putAll( 
									bindDataForUsers( createNewMapBasedOnKeys(uuidsList, filteredUserUUID_Date), hasLoginBefore));						
						}
				
				}
				return results;
			}
			
			
			
			/**
			 * Builds a sub-map for the given keys; a key absent from the source maps to null.
			 */
			private Map <String, Date> createNewMapBasedOnKeys(List<String> keys, 
					Map <String, Date> map) {
				Map <String, Date> returnedMap = new HashMap <String, Date> ();
				for (String key : keys ) {
					returnedMap.put(key, map.get(key));
				}
				return returnedMap;
				
			}


			/**
			 * Copies one batch's beans into a fresh TreeMap for the caller to merge.
			 */
			private SortedMap<String, InactiveUserBean> bindDataForUsers(
					Map<String, Date> filteredUserUUIDWithDate, boolean hasLoginBefore) {
				SortedMap <String, InactiveUserBean> results; 
				results = new TreeMap<String, InactiveUserBean>();
				results.putAll(bindDataProcessAndPopulateDataToBean (filteredUserUUIDWithDate, hasLoginBefore));
		    	return results;
			}



			/**
			 * Loads the IUser objects for the batch, then decides per user. With hasLoginBefore,
			 * every loaded user becomes a bean with the latest login from the map and the days
			 * since it. Otherwise, a bean is built only if validateUserNeverLoginForNDays passes,
			 * and the days count from creation. Entries are keyed by user id.
			 */
			private SortedMap<String, InactiveUserBean> bindDataProcessAndPopulateDataToBean(
					Map<String, Date> filteredUserUUIDWithDate, boolean hasLoginBefore) {
				SortedMap<String, InactiveUserBean> userUUIDCumBeans = new TreeMap<String, InactiveUserBean>();
				Collection<IUser> uncompleteUserList = bindData(filteredUserUUIDWithDate, hasLoginBefore);
				boolean inactiveUser = false;
				
				for (IUser user : uncompleteUserList) {
					inactiveUser = false;	
					//user's base attribute
					String id = user.getId();
					String uuid = user.getUUID();
					Date modifiedTime = user.getModifiedTime();
					String status = (user.getStatus()!=null)? user.getStatus().name():null;
					//end user's base attribute
					String parentUUID = ( user.getParentUUID() != null)? user.getParentUUID():null;
					EnumConstant.ObjectClass objCls = ( user.getParentObjectClass() != null)? user.getParentObjectClass():null;
					
					Date lastLoginTime = null;
					Date createdTime = null;
					String inactiveDays = "";
						if (hasLoginBefore) {
							lastLoginTime = filteredUserUUIDWithDate.get(uuid);
							// A null login date turns into "-" in calculateInactiveDays.
							inactiveDays = calculateInactiveDays(lastLoginTime,false);
							inactiveUser = true;
						}
						else 
						if (validateUserNeverLoginForNDays(user)){
							inactiveUser = true;
							createdTime = user.getCreatedTime();
							inactiveDays = calculateInactiveDays(createdTime,true);
						}
					
					InactiveUserBean bean = null;
					
					if ( inactiveUser ) {
						bean = new InactiveUserBean( id, 
							  resolveSegmentIdByUserParentUUIDandParentObjCls(parentUUID,objCls),
							  lastLoginTime, modifiedTime,inactiveDays, status,isCSV,getLocale());
					}
					userUUIDCumBeans.put(id, bean);
				//end of finding one user
				}
				return userUUIDCumBeans;
			}

			  /**
			   * ORs one UUID equality per key, so one query handles a whole batch of at most 1000,
			   * then runs it through a UserRepository bound to the store that the realm resolves
			   * for userStore.
			   */
			  private Collection<IUser> bindData(Map<String, Date> filteredUserUUIDWithDate, boolean hasLoginBefore) {
			    Disjunction criteria = Restrictions.disjunction();
			    List<String> userUUIDs = null;

			    if (filteredUserUUIDWithDate != null && filteredUserUUIDWithDate.size() > 0) {
			      userUUIDs = new ArrayList<String>(filteredUserUUIDWithDate.keySet());
			    }
			    if ((userUUIDs != null) && (userUUIDs.size() > 0)) {
			      for (String uuid : userUUIDs) {
			        criteria.add(Restrictions.eq("UUID", uuid));
			      }
			    }

			    w.lapse("findUsersByCriteria");
			    IUserStore us = realm.findUserStoreById(session, userStore);
			    w.lapse("findUsersByCriteria.returned");
			    UserRepository ur = new UserRepository(us);

			    Map params = new HashMap();
			    params.put("persistence.query.limit", null);
			    return ur.findUsersByCriteria(session, criteria, params);

			  }
			  
			
			  /**
			   * True only when the created time is known, no failed or successful login is
			   * recorded, and creation is strictly before the cutoff.
			   */
			  private boolean validateUserNeverLoginForNDays(IUser user){		  
				  Date createdTime =  user.getCreatedTime();
				  if ((createdTime != null) 
						  &&(user.getLastFailedLogin() == null) 
						  &&(user.getLastSuccessfulLogin() == null) 
		    		&& (createdTime.getTime() < minimumDateForCalculation.getTime()))
				   return true;
				  return false;
			  }
			  
			  /**
			   * Counts days from the given date to the current JVM time (new Date(), not
			   * serverTime) using TypeUtil.calcDayDiff. A null login date gives "-", and a null
			   * created date gives the "User created time not found" message.
			   */
			  private String calculateInactiveDays(Date userDate, boolean isCreatedTime) {
				  String message= "-";
				  if (isCreatedTime) message="User created time not found";
			  return (userDate != null) ?
			  new Long(TypeUtil.calcDayDiff(new Date().getTime(), userDate.getTime()))
			  .toString() : message;
		    }
			  
		    /**
		     * Only parents of class Segment are resolved: the cache is checked first, then
		     * AuditUtil, and any exception yields the "Id not found from DB" text. A null parent
		     * or a non-segment parent gives "-".
		     */
		    private  String  resolveSegmentIdByUserParentUUIDandParentObjCls(String parentUUID, EnumConstant.ObjectClass parentObjCls) {
				String sId= null;
				if ( (parentUUID != null) && (EnumConstant.ObjectClass.Segment.equals(parentObjCls))) {
					try {
						sId = segmentUUIDCumIdMap.get(parentUUID);
						sId = ( sId!= null)?sId:AuditUtil.getBaseObjectIdByUUId(parentUUID);
					}catch ( Exception e ) {
						sId = "Id not found from DB";
					}
				}
				else sId= "-";
				return sId;
			}
			
		    /**
		     * Batches the never-logged-in candidates in chunks of 1000, using the same arithmetic
		     * as bindProcessAndPopulateDataToBeanByBatches. It works on a copy, so the caller's
		     * list is not consumed. An empty list gives an empty map.
		     */
		    private SortedMap<String, InactiveUserBean> getFilteredUsersWhomNvrLoginWithCreatedTimeLessThanNDays (
					List<String> filteredUserUUIDs) {
				
				SortedMap<String, InactiveUserBean> results = new TreeMap<String, InactiveUserBean>();
				
				if (filteredUserUUIDs.size() > 0 ) {
				
					int limit=1000;
					int grandTotal =  filteredUserUUIDs.size() ;
					long times = ((filteredUserUUIDs.size())/limit); 
					List<String> filteredUsers =new ArrayList<String>(filteredUserUUIDs);
					
					
					if ( times <1){ //size less limit
					results.putAll(getFilteredUserUUIDWhom_HaveCreatedTimeLessThanNDays(filteredUsers));
					}
					else { 
						int endCount = 0;
						List <String> subList =new ArrayList<String>();
						while (times >=1 )
						{
							endCount+=limit;
							subList.addAll(filteredUsers.subList(0, (limit)));
							// Clearing subList after the call is fine, because the callee has
							// already built and run its query from the list.
							results.putAll(getFilteredUserUUIDWhom_HaveCreatedTimeLessThanNDays(subList));
							
							// drop the processed batch from the head of filteredUsers
							for( int i=0; i < subList.size(); i++){
								filteredUsers.remove(0); 
							}
							subList.clear();
							times--;
						}
						
						if ( (endCount) < (grandTotal))
							results.putAll(getFilteredUserUUIDWhom_HaveCreatedTimeLessThanNDays(filteredUsers));
					}
			
				}
				
				return results;
			}
		
			/**
			 * Selects default-store users created before the cutoff whose UUID is in the batch. It
			 * does not check logins itself; it relies on the candidate list having already lost
			 * every user with a login record. With a null or empty list, no UUID clause is added.
			 */
			private SortedMap<String, InactiveUserBean> filterDefaultStoreFilteredUsersCreatedTimeLessThanNDays(List<String> potentialInactiveUserUUIDs) {
				IQueryService queryService = J2seServerContext.getInstance().getQueryService();
			    List<Object> queryParams = new ArrayList<Object>();
				 StringBuilder queryString = new StringBuilder(
				 "select distinct UUID, id, createdTime, status, modifiedTime, parentUUID, parentObjectClass " +
				 "from User where createdTime < ?");
				queryParams.add(minimumDateForCalculation);
				 if ( (potentialInactiveUserUUIDs != null) && (potentialInactiveUserUUIDs.size() >0)) {
					 // One UUID uses "=". More than one builds one placeholder each, so three
					 // UUIDs give "in (?  , ?, ?)" with three bound values.
					 if (potentialInactiveUserUUIDs.size() ==1 ) {
						 queryString.append("and UUID = ? ");
						 queryParams.add(potentialInactiveUserUUIDs.get(0));
					 }
					 else {
						queryString.append("and UUID in (?  ");	 
						queryParams.add(potentialInactiveUserUUIDs.get(0));
					for ( int i = 1; i < potentialInactiveUserUUIDs.size(); i++) {
					  queryString.append(", ?");
					  queryParams.add(potentialInactiveUserUUIDs.get(i));
					}
					  queryString.append(") ");
					 }
				 }
				 
				 Map params = new HashMap();
				 params.put("persistence.query.limit",null);
				 
				  w.lapse("filterDefaultStoreFilteredUsersCreatedTimeLessThanNDays");
				 Collection results = queryService.findByQuery(
				 J2seServerContext.getInstance().getServerSession(),queryString.toString(), queryParams, params);
				  w.lapse("filterDefaultStoreFilteredUsersCreatedTimeLessThanNDays.returned");
				  
				  Object[] resultObj;
				  Iterator<Object[]> iter = results.iterator();
				  
				  /**loop result setup **/
				  SortedMap<String, InactiveUserBean> inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays = new TreeMap<String, InactiveUserBean>();
				   while (iter.hasNext()) {
					   resultObj = iter.next();
					   
					   // Column positions follow the select list order: UUID, id, createdTime,
					   // status, modifiedTime, parentUUID, parentObjectClass.
					   String userUUID =(String) resultObj[0];
					   String userId = (String)resultObj[1];
					   Date createdTime = (Date)resultObj[2];
					   EnumConstant.ObjectStatus status = (EnumConstant.ObjectStatus)resultObj[3];
					   Date modifiedDate = (Date)resultObj[4];
					   String parentUUID =(String)resultObj[5];
					   EnumConstant.ObjectClass parentObjectClass =(EnumConstant.ObjectClass)resultObj[6];
					   
					   Date lastLoginDate = null;
					   String inactiveDays = calculateInactiveDays(createdTime,true);
					   
					   // The key "id_uuid" skips a second bean if the same user appears twice, and
					   // sorts the beans by id first.
					   if ( inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays.get(userId+"_"+userUUID)== null )
						{
					     InactiveUserBean bean =
					    		 new InactiveUserBean( userId, 
					    		 resolveSegmentIdByUserParentUUIDandParentObjCls(parentUUID,parentObjectClass)
					    		 ,lastLoginDate,modifiedDate,inactiveDays, status.name(),isCSV,getLocale());
					     
					     inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays.put(userId+"_"+userUUID, bean);
						}
				   }
				 
				
				  
				return inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays;
			}



			 /**
			  * Asks the external store for users in the batch whose created time is before the
			  * cutoff or is null. The null-created users therefore appear, with the "created time
			  * not found" text as their day count. Timestamps come back as strings in
			  * calendarDateFormat's pattern, and every parent is treated as a Segment.
			  */
			 private SortedMap<String, InactiveUserBean> filterExternalStoreFilteredUsersCreatedTimeLessThanNDays(List<String> potentialInactiveUserUUIDs) {
				 IQueryService queryService = J2seServerContext.getInstance().getQueryService();
				 
			     Conjunction criteria =
			          Restrictions.conjunction();
			     
			     Disjunction userUUIDSubCriteria =
			                	Restrictions.disjunction();
			     
			     if ((potentialInactiveUserUUIDs != null) 
			    		 && (potentialInactiveUserUUIDs.size() > 0)) {
					  for ( String uuid : potentialInactiveUserUUIDs ) {
						  userUUIDSubCriteria.add(Restrictions.eq("UUID", uuid));
					  }
					  criteria.add(userUUIDSubCriteria);
				  }
			     Disjunction dateSubCriteria =
			                	Restrictions.disjunction();
			     dateSubCriteria.add(Restrictions.lt(
			    		 "createdTime", minimumDateForCalculation));
			     dateSubCriteria.add(Restrictions.eq("createdTime", null));
			     criteria.add(dateSubCriteria);
			     

				 Map <String, String> params = new HashMap <String, String>();
				 params.put
				 ("persistence.timestamp.string_format", calendarDateFormat.toPattern());
				 params.put("persistence.query.limit", null);
				 params.put("persistence.store.id", userStore);
				 
				 w.lapse("filterExternalStoreFilteredUsersCreatedTimeLessThanNDays for " + potentialInactiveUserUUIDs.size() + " users");
				 Table t =  queryService.retrieveDetails(J2seServerContext.getInstance().getServerSession(),
						 EnumConstant.ObjectClass.User, criteria,
				  new String[]{ "id", "UUID", "createdTime" , "modifiedTime", "parentUUID", "status" }, params);
				 w.lapse("filterExternalStoreFilteredUsersCreatedTimeLessThanNDays.returned");
				
				 // Each row follows the requested column order: 0 id, 1 UUID, 2 createdTime, 3
				 // modifiedTime, 4 parentUUID, 5 status.
				 int recordsFound = t.getData().length;
				 String[][] s = t.getData();
				 SortedMap<String,InactiveUserBean> inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays = new TreeMap<String, InactiveUserBean>();
				 EnumConstant.ObjectClass parentObjectClass = EnumConstant.ObjectClass.Segment;
				 
				 for (int i = 0; i < recordsFound; i++)
				 {


					  String userId = s[i][0];
					  String userUUID = s[i][1];
					  String createdTimeStr = s[i][2];
					  String status = s[i][5];
					  String modifiedDateStr = s[i][3];
					  String parentUUID = s[i][4];

					  
					  Date lastLoginDate = null;
					  Date createdTime = null;
					  if (createdTimeStr!= null) {
						   
						      try {
								// A new formatter per parse avoids the shared static one. A parse
								// failure is logged and treated like a missing created time.
								createdTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(createdTimeStr);
							} catch (ParseException e) {
								logger.error("error parsing createdtime", e);
								createdTime = null;
							}
				    }
					  String inactiveDays = calculateInactiveDays(createdTime,true);
					   
					   if ( inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays.get(userId+"_"+userUUID)== null )
						{
					     // This constructor takes the modified time as the store's string
					     // unchanged. A null parent gives a null segment id, which the bean shows
					     // as "-".
					     InactiveUserBean bean =
					    		 new InactiveUserBean( userId, 
					    		 ((parentUUID!= null)?
					    		 (resolveSegmentIdByUserParentUUIDandParentObjCls(parentUUID,parentObjectClass)):null)
					    		 ,lastLoginDate,modifiedDateStr,inactiveDays, status,isCSV,getLocale());
					     
					     inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays.put(userId+"_"+userUUID, bean);
						}
				    
					  
					}
				 
				return inactiveUsersBeans_NvrLoginWithCreatedLessThanNDays;
			}

		    @Override
		  public String getDescription() {
		    return "Inactive User Report";
		  }

		  @Override
		  public String getName() {
		    return "Inactive User Report";
		  }

		  /**
		   * Reads the report parameters. An empty string counts as absent, so its pattern is
		   * skipped. The store entry in params is rewritten with its translated display label,
		   * which mutates the caller's map.
		   */
		  @Override
		  public void setParameters(Map<String, String> params) {
		    super.setParameters(params);
		    
		    // If the store key is missing, userStore stays null and getDataSource falls back to
		    // the default store.
		    if (params.get("00_USER_STORE") != null)
			  {
				  userStore = (params.get("00_USER_STORE") != null)
							&& (params.get("00_USER_STORE").length() > 0) ?
							params.get("00_USER_STORE"): null;
						params
						    .put(
						        "00_USER_STORE",
						        checkIsLabelTranslate(ReportUtil
						            .checkAndTranslateUserStoreConstant(userStore,getLocale())));
					
			  }
		    
		    if (params.get("01_SEGMENT_ID") != null)
			  {
				  segmentId = (params.get("01_SEGMENT_ID") != null)
							&& (params.get("01_SEGMENT_ID").length() > 0) ?
							params.get("01_SEGMENT_ID"): null;
			  }

		    if (params.get("02_USER_ID") != null)
			  {
				  userId = (params.get("02_USER_ID") != null)
							&& (params.get("02_USER_ID").length() > 0) ?
							params.get("02_USER_ID"): null;
			  }
		    
		    if (params.get("03_INACTIVE_DAYS") != null)
			  {		    	
		    // Must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		    inactiveDays = Integer.parseInt(params.get("03_INACTIVE_DAYS"));
			  }
		    String Option_excludeNvrLoginB4 = ServerLabelManager.getProperty(getLocale(),
				"Lbl_InactiveUserRpt_UserLoginOption_Exclude");
		    String Option_includeNvrLoginB4 = ServerLabelManager.getProperty(getLocale(),
					"Lbl_InactiveUserRpt_UserLoginOption_Include");
		    String Option_onlyNvrLoginB4 = ServerLabelManager.getProperty(getLocale(),
					"Lbl_InactiveUserRpt_UserLoginOption_Only");

		    // The option is matched against this locale's label texts. The else-if chain sets at
		    // most one flag, and an unmatched value leaves all three false.
		    if (params.get("04_FILTERING_OPTION") != null)
			  {
		    	filteringOption = checkOptionValueIsLabel("04_FILTERING_OPTION",params.get("04_FILTERING_OPTION"),params);
		    	if (filteringOption.equals(Option_excludeNvrLoginB4))
		    		excludeNvrLoginB4 = true;
		    	else		    	
		    	if (filteringOption.equals(Option_includeNvrLoginB4))
		    		includeNvrLoginB4 = true;
		    	else
		    	if (filteringOption.equals(Option_onlyNvrLoginB4))
		    		onlyNvrLoginB4 = true;
			  }
		    // Only the exact, case-sensitive value "CSV" switches to CSV output.
		    if (params.get("format") != null && params.get("format").length() > 0 &&
		        params.get("format").equals("CSV"))
		      isCSV= true;
		  }

		  /**
		   * Orders beans by user id using case-sensitive String.compareTo.
		   */
		  private static final Comparator<InactiveUserBean> COMPARATOR = new Comparator<InactiveUserBean>() {
		    @Override
		    public int compare(InactiveUserBean u1, InactiveUserBean u2) {
		      return u1.getUserId().compareTo(u2.getUserId());
		    }
		  };

		
		
		/**
		 * One report row, with every value held as a display string. FIELD_NAMES lists the
		 * properties exposed through the getters below.
		 */
		public static class InactiveUserBean extends ReportDataObject implements IReportDataObject
		{
		    String userId;
		    String segmentId;
		    String lastLoginTime;
		    String lastModifiedTime;
		    String inactiveDays;
		    String status;
		    String locale;


		    /**
		     * Formats both dates under the lock on the shared formatter; a null date or segment id
		     * is shown as "-".
		     */
		    public InactiveUserBean(String userId, String segmentId, Date lastLoginTime,
		        Date lastModifiedTime, String inactiveDays, String status, boolean isCSV, String locale)
		    {
			      if (segmentId != null) 
				        this.segmentId = segmentId;
			      else this.segmentId = "-"; 
			      synchronized (calendarDateFormat) {
			      this.lastLoginTime = (lastLoginTime != null) ? calendarDateFormat.format(lastLoginTime):
					  "-";
			      this.lastModifiedTime = (lastModifiedTime != null) ?
			          calendarDateFormat.format(lastModifiedTime) : "-";
			      }
			      this.inactiveDays = inactiveDays;
			      this.status = status;
			      this.userId = userId;
			      this.locale = locale;
			      setLineSeparatorByReportFormat(isCSV);
		    }
		    
		    /**
		     * Used when the store already returns the modified time as a formatted string, so only
		     * the login date is formatted.
		     */
		    public InactiveUserBean(String userId, String segmentId, Date lastLoginTime,
		        String lastModifiedTime, String inactiveDays, String status, boolean isCSV, String locale)
		    {
			      if (segmentId != null) 
			        this.segmentId = segmentId;
			      else this.segmentId = "-"; 
			      synchronized (calendarDateFormat) {
			      this.lastLoginTime = (lastLoginTime != null) ? calendarDateFormat.format(lastLoginTime):
					  "-";
			      }
			      this.lastModifiedTime = (lastModifiedTime != null) ?
			          lastModifiedTime : "-";
			      this.inactiveDays = inactiveDays;
			      this.status = status;
			      this.userId = userId;
			      this.locale = locale;
			      setLineSeparatorByReportFormat(isCSV);
		    }
		    
		    /**
		     * Held in a TreeSet, so the names are alphabetical, and wrapped so callers cannot
		     * modify them.
		     */
		    public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(
		        Arrays.asList(new String[] {"userId", "segmentId", "status",
		            "lastLoginTime", "lastModifiedTime", "inactiveDays"})));
		    
		    public String getUserId() {
		      return userId;
		    }
		    
		    
		    public String getSegmentId() {
		      return segmentId;
		    }

		    /**
		     * Shows the raw status through the label table, so a status stored as ABC is looked up
		     * under "Lbl_ABC" in the bean's locale.
		     */
		    public String getStatus() {
		    	return ServerLabelManager.getProperty(locale, "Lbl_" + status);
		      }
		    	
		    public String getLastLoginTime() {
		      return lastLoginTime;
		    }
		    public String getLastModifiedTime() {
		      return lastModifiedTime;
		    }
		    public String getInactiveDays() {
		      return inactiveDays;
		    }
		}
	}
