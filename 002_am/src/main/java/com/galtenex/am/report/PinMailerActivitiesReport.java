/*
 * Produces the Pin Mailer Activities report as a JasperReports data source. setParameters must run
 * first: it copies the numbered request parameters into fields and rewrites several of them into
 * display form. getDataSource then resolves the creator users and queries matching pin mailer UUID
 * and content UUID pairs. It can keep only pin mailers whose content UUID is a user found in the
 * chosen segments. It then loads the full records in batches of 900 and collects them as
 * PinMailerActivities beans in one TreeMap, so the sort holds across batches. Referenced UUIDs
 * become ids through the shared UUID_IdMap, which each bean reads when rendered.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.pinmailer.PinMailer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ReportParamTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

public class PinMailerActivitiesReport extends AbstractReport{
	/**
	 * Store whose users count as creators. retrieveCreatorUsers needs it non-null and compares it
	 * with IUserStore.DOMAIN_STORE_ID.
	 */
	private String creatorUserStore;
	/**
	 * Explicit creator ids from 01_CREATOR_USER_ID. When null or empty, every user of
	 * creatorUserStore counts as a creator.
	 */
	private List<String> creatorUserIdList;	
	/**
	 * LIKE pattern of the form store:%, set by retrieveCreatorUsers only when all users of a
	 * non-default store are creators. When non-null it takes the place of the creator IN list in
	 * the query.
	 */
	private String allCreatorInOneUserStore;
	/**
	 * Set by retrieveCreatorUsers when all users of the default store are creators. The query then
	 * matches creators whose value has no colon.
	 */
	private boolean allCreatorInDefaultStore = false;
	/**
	 * Content UUID to id, built from uuid;id entries. The keys feed the contentUUID IN filter.
	 */
	private Map<String, String> contentUUID_IdMap = new HashMap<String, String> ();
	private List<String> allContentUUID = new ArrayList<String>();
	private String pinMailerId;
	private String workflowType;
	private List<String> status;
	private boolean allStatus = false;
	/**
	 * TRUE for the ended-only choice, null when an explicit status list is given, and false by
	 * default. The query reads it only when there is no status list and allStatus is false.
	 */
	private Boolean isEnded = false;
	private String contentType;
	private String contentStore;
	private String fromStsLastChgDate;
	private String toStsLastChgDate;
	private String moduleId;
	private String sortedOrder;
	/**
	 * Segment UUIDs to filter by. getDataSource extends it with descendants when recursive, or
	 * fills it from getAllowedSegUUIDs when it is empty.
	 */
	private HashSet<String> segmentUUIDsSet = new HashSet<String>();
	private String segmentStoreId;	
	private boolean segmentIsRecursive = false;	
	
	/**
	 * Creator key to user id. For a non-default store loaded in full, keys take the form
	 * store:uuid.
	 */
	private Map<String, String> creatorUUID_IdMap = new HashMap<String, String> (); 
	/**
	 * Cache of UUID to id for every UUID referenced by loaded pin mailers. It grows batch by batch
	 * and is shared by reference with every bean.
	 */
	private Map<String, String> UUID_IdMap = new HashMap<String, String> ();
	private List<EnumConstant.EventTypeTO> eventList = new ArrayList<EnumConstant.EventTypeTO>();
	private List<EnumConstant.EventCategoryTO> categoryList = new ArrayList<EnumConstant.EventCategoryTO>();
	/**
	 * SimpleDateFormat is not thread-safe, so each use of this shared static instance, to parse
	 * or to format, is synchronized on it.
	 */
	private static SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
	private static final String QUERY_findPinMailer = "from PinMailer ";	
	private static final String QUERY_findPinMailer_id = "and id = ?";
	private static final String QUERY_findPinMailer_workflowType = "and workflowType = ? "; 
	private static final String QUERY_findPinMailer_ended = "and isEnded = ? ";
	private static final String QUERY_findPinMailer_contentType = "and contentType = ? "; 
	private static final String QUERY_findPinMailer_modifiedTime = "and modifiedTime = ? ";
	
	private RealmRepository realm = RealmRepository.getInstance();
	private GenericRepository gr = new GenericRepository();	
	
	private boolean isCSV = false;
	
	static Logger logger = Logger.getLogger(PinMailerActivitiesReport.class);
	/**
	 * Lapse marks set around each query are printed by callStopWatchToPrintLog only on the path
	 * that returns matched beans.
	 */
	private StopWatch sw = StopWatch.getInstance();	
	
	private SegmentRepository sr = new SegmentRepository(J2seServerContext.getInstance());
	/**
	 * Localized labels of the three sort choices, loaded at the start of getDataSource.
	 * sortedOrder is compared with these, so they are null before that call.
	 */
	private String paramSortedByPinMailerId;
	private String paramSortedByDateAsc;
	private String paramSortedByDateDesc;
	
	public PinMailerActivitiesReport() {}	
	
	@Override
	public String getName() {
		return "Pin Mailer Activities Report";
	}

	/**
	 * Reads each numbered parameter into a field and, for several, writes a display value back
	 * into params. Content and segment entries of the form uuid;id become a comma list of ids, and
	 * an empty or literal "null" choice becomes a real null. Keys are handled in numeric order,
	 * which matters because 11_SEGMENT_STORE must be set before 12_USER_SEGMENT_ID resolves plain
	 * segment ids against it.
	 */
	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);		
		if(params.get("00_USER_STORE") != null)
		{
			// The raw store id is kept before the parameter is overwritten with its translated
			// display value.
			creatorUserStore = params.get("00_USER_STORE");
			params.put("00_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(creatorUserStore, getLocale())));
		}	
		if(params.get("01_CREATOR_USER_ID") != null)
		{
			String userIds = params.get("01_CREATOR_USER_ID");
			creatorUserIdList = ReportUtil.convertCommaStringToList(userIds);
		}	
		if(params.get("02_PIN_MAILER_ID") != null && params.get("02_PIN_MAILER_ID").length() > 0)
		{
			this.pinMailerId = params.get("02_PIN_MAILER_ID");
		}
		
		if(params.get("03_WORK_FLOW_TYPE") != null &&
				params.get("03_WORK_FLOW_TYPE").length() > 0 && 
				!params.get("03_WORK_FLOW_TYPE").equals("null")){
			this.workflowType = params.get("03_WORK_FLOW_TYPE");
		}else{
			params.put("03_WORK_FLOW_TYPE", null);
		}
		// One parameter carries an ended choice, an all-status choice or a comma list of statuses.
		// Only the list case leaves status non-null, and it sets isEnded to null because the query
		// never reads isEnded when a list is present.
		if(params.get("04_STATUS_OR_ENDED") != null && params.get("04_STATUS_OR_ENDED").length() > 0)
		{			
			String stsOrEnded = params.get("04_STATUS_OR_ENDED");
			if(stsOrEnded.equals(ReportParamTO.PinMailerStatus.EndedPinMailers.name())){
				this.isEnded = Boolean.TRUE;
				status = null;
			}
			else if(stsOrEnded.equals(ReportParamTO.PinMailerStatus.AllStatus.name())){
				this.status = null;
				this.allStatus = true;
			}else{
				this.isEnded = null;
				status = ReportUtil.convertCommaStringToList(stsOrEnded);
			}
		}
		if(params.get("05_CONTENT_TYPE") != null 
				&& params.get("05_CONTENT_TYPE").length() > 0
				&& !params.get("05_CONTENT_TYPE").equals("null"))
		{
			this.contentType = params.get("05_CONTENT_TYPE");
		}else{
			params.put("05_CONTENT_TYPE", null);
		}
		if(params.get("06_CONTENT_ID") != null)
		{	
			// Entries arrive as comma-separated uuid;id pairs. The map's values are joined back
			// with commas so the report header shows ids rather than UUIDs.
			String contentUUIDIds = params.get("06_CONTENT_ID");
			if(contentUUIDIds != null && contentUUIDIds.length() > 0){				
				List UUIDIdList = TypeUtil.stringSplit(contentUUIDIds , ",");
				contentUUID_IdMap = ReportUtil.convertUUIDIdListToUUIDIdMap(UUIDIdList, ";");
				//convert to comma string and store into params
				String contentIds = ReportUtil.convertListToCommaStr(new ArrayList<String>(contentUUID_IdMap.values()), ",");
				params.put("06_CONTENT_ID", contentIds); 
			}
		}	
		if(params.get("07_STATUS_LAST_CHG_DATE_FROM") != null 
				&& params.get("07_STATUS_LAST_CHG_DATE_FROM").length() > 0)
		{
			this.fromStsLastChgDate = params.get("07_STATUS_LAST_CHG_DATE_FROM");			
		}		
		if(params.get("08_STATUS_LAST_CHG_DATE_TO") != null 
				&& params.get("08_STATUS_LAST_CHG_DATE_TO").length() > 0)
		{
			this.toStsLastChgDate = params.get("08_STATUS_LAST_CHG_DATE_TO");			
		}
		if(params.get("09_MODULE_ID") != null 
				&& params.get("09_MODULE_ID").length() > 0
				&& !params.get("09_MODULE_ID").equals("null"))
		{
			this.moduleId = params.get("09_MODULE_ID");			
		}else{
			params.put("09_MODULE_ID", null);
		}
		if(params.get("10_SORTED_ORDER") != null && params.get("10_SORTED_ORDER").length() > 0){
			this.sortedOrder = checkOptionValueIsLabel("10_SORTED_ORDER", params.get("10_SORTED_ORDER"), params);
		}
		if(params.get("11_SEGMENT_STORE") != null)
		{
			if(params.get("11_SEGMENT_STORE").length() > 0)
			this.segmentStoreId = params.get("11_SEGMENT_STORE");			
		}
		if(params.get("12_USER_SEGMENT_ID") != null)
		{			
			String segmentUUIDIds = params.get("12_USER_SEGMENT_ID");
			String[] isRecursiveSeparatedStr = null;
			// checking whether is recursive in server side.
			if(segmentUUIDIds.indexOf("|true")!=-1){
				segmentUUIDIds = segmentUUIDIds.substring(0,segmentUUIDIds.indexOf("|"));
				segmentIsRecursive  = true;
			}
			else if(segmentUUIDIds.indexOf("|false")!=-1){
				segmentUUIDIds = segmentUUIDIds.substring(0,segmentUUIDIds.indexOf("|"));
				segmentIsRecursive  = false;
			}
			
			if(segmentUUIDIds != null && segmentUUIDIds.length() >0) // segment ids is available
			{				
				List<String> UUIDIdList = new ArrayList<String>();
				// A single entry is wrapped in a one-element list so both cases share the code
				// below.
				if(segmentUUIDIds.indexOf(",")!=-1){						
					UUIDIdList = TypeUtil.stringSplit(segmentUUIDIds, ",");
				}
				else
				{
					UUIDIdList = TypeUtil.listAdd(UUIDIdList, new String[]{segmentUUIDIds});
				}	
				Map<String, String> segmentUUIDMap = new HashMap<String, String>();
				// Entries holding a ; are uuid;id pairs, so the UUIDs come from the value itself.
				// Otherwise each entry is an id looked up in segmentStoreId; for example "a,b"
				// causes two getUUID lookups.
				if(segmentUUIDIds.indexOf(";") != -1)
				{
					segmentUUIDMap = ReportUtil.convertUUIDIdListToUUIDIdMap(UUIDIdList, ";");
					String segmentIds = ReportUtil.convertListToCommaStr(new ArrayList<String>(segmentUUIDMap.values()), ",");
					segmentUUIDsSet.addAll(segmentUUIDMap.keySet());
					params.put("12_USER_SEGMENT_ID",segmentIds);
				}
				else
				{
					for (String id : UUIDIdList){
						String uuid = cr.getUUID(EnumConstant.ObjectClass.Segment, id, segmentStoreId);
						segmentUUIDsSet.add(uuid);
					}		
				}	
			}
		}
		// Only the exact value CSV switches to the CSV data source. Any other format keeps the
		// bean array source.
		if(params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")){
			isCSV = true;			
		}		
		
	}

	@Override
	public String getDescription() {		
		return "Pin Mailer Activities Report";
	}

	/**
	 * The sort labels are loaded first because both the query's order by and the bean keys compare
	 * sortedOrder with them. Descendant segments are added before filtering when the choice is
	 * recursive. retrieveCreatorUsers must run before filterPinMailerByCriteria, since it sets the
	 * two all-creator flags that pick the creator condition.
	 */
	@Override
	public ReportDataSource getDataSource() {
		paramSortedByPinMailerId = ServerLabelManager.getProperty(getLocale(), "Lbl_PinMailerId");
		paramSortedByDateAsc = ServerLabelManager.getProperty(getLocale(), "Lbl_PinMailerActivitiesRpt_Sorted_By_Status_Last_Changed_Date_Asc");
		paramSortedByDateDesc = ServerLabelManager.getProperty(getLocale(), "Lbl_PinMailerActivitiesRpt_Sorted_By_Status_Last_Changed_Date_Desc");
		this.callStopWatchToStartTracking(sw);
		if (segmentIsRecursive)
			segmentUUIDsSet.addAll(ReportSegmentRepository.getDescendantSegmentUUIDsBySegment(segmentUUIDsSet));
		creatorUUID_IdMap = retrieveCreatorUsers(creatorUserStore);					
		
		List<PinMailerActivities> beans = new ArrayList<PinMailerActivities>();
		
		// no creator found, return an empty report
		if (allCreatorInOneUserStore == null && !allCreatorInDefaultStore && ((creatorUUID_IdMap != null && creatorUUID_IdMap.size() == 0) ||  creatorUUID_IdMap == null)) {
			JRBeanArrayDataSource jds = new JRBeanArrayDataSource(beans.toArray());	
			return new ReportDataSource(jds, false);			
		}				
			
		Collection results = filterPinMailerByCriteria();
		sw.lapse("queryAudit.returned");		
		
		Map<String, String> pinMailerUUIDContentUUIDMap = convertResultsToPinMailerUUIDContentUUIDMap(results);
		// From here on only the pin mailer UUID to content UUID map is needed, so the raw result
		// rows are released.
		if(pinMailerUUIDContentUUIDMap != null && pinMailerUUIDContentUUIDMap.size() > 0)
		{
			if (results != null)
			{
				results.clear();
				results = null;
			}
			// With no segment chosen, the allowed segments are used instead. If that set is also
			// empty, segment filtering is skipped and every queried pin mailer is kept.
			if(segmentUUIDsSet == null || segmentUUIDsSet.size() <= 0){
				segmentUUIDsSet = getAllowedSegUUIDs();
			}
			Set<String> contentUUIDFilteredBySegment = new HashSet<String>();			
			Set<String> filteredPinMailers = null;
			if(segmentUUIDsSet != null && segmentUUIDsSet.size() > 0){				
				// First gathers the content UUIDs that are users in any chosen segment, then keeps
				// only pin mailers whose content UUID is among them. This step empties
				// pinMailerUUIDContentUUIDMap.
				getFilteredUsersFilterBySegments(pinMailerUUIDContentUUIDMap.values(), contentUUIDFilteredBySegment);
				filteredPinMailers = filteredPinMailerWithUserSegment(pinMailerUUIDContentUUIDMap, contentUUIDFilteredBySegment);
			}		
			else{		
				filteredPinMailers = pinMailerUUIDContentUUIDMap.keySet();
			}
			if(contentUUIDFilteredBySegment != null){
				contentUUIDFilteredBySegment.clear();
				contentUUIDFilteredBySegment = null;
			}
			if(filteredPinMailers != null && filteredPinMailers.size() > 0){
				SortedMap<String,PinMailerActivities> collections = retrieveAndProcessPinMailerByBatches(filteredPinMailers);			
				// TreeMap keys sort ascending: by id, or by formatted modified time plus id, whose
				// fixed-width yyyy-MM-dd HH:mm:ss text sorts in time order. The descending date
				// choice walks the key list backwards, so the order holds across all batches
				// whatever the query's own order by.
				if(sortedOrder == null || sortedOrder.equalsIgnoreCase(paramSortedByDateAsc) || sortedOrder.equalsIgnoreCase(paramSortedByPinMailerId))
				{
					beans.addAll(collections.values());
				}				
				else
				{
					List<String> keyList = new ArrayList<String>(collections.keySet());
					for (int i = collections.keySet().size()-1 ; i > -1; i--)
					{
						beans.add(collections.get(keyList.get(i)));
					}
				}
				filteredPinMailers.clear();
				filteredPinMailers = null;
			}
			// Jasper reads the bean properties from this data source; the CSV path swaps in a
			// source restricted to FIELD_NAMES.
			JRDataSource jr = populateReportBeansToDataSource(beans, isCSV);
			this.callStopWatchToPrintLog(sw, logger);		
			return new ReportDataSource(jr, false);	
		}
		else{
			// No pin mailer matched the criteria, so an empty bean array data source is returned.
			JRBeanArrayDataSource jds = new JRBeanArrayDataSource(beans.toArray());	
			return new ReportDataSource(jds, false);
		}		
	}
	
		
	/**
	 * Splits the UUIDs into batches of 900 to keep each IN list bounded, and merges each batch's
	 * beans into one TreeMap. Example: 2000 UUIDs give times 2, so two batches of 900 are taken
	 * from the list head, endCount reaches 1800, and a last call handles the remaining 200. With
	 * exactly 1800 the remainder call is skipped; with 500 one call handles all.
	 */
	private SortedMap<String, PinMailerActivities> retrieveAndProcessPinMailerByBatches(Collection contentUUIDs)
	{
		int limit = 900;
		long times = (contentUUIDs.size()) / limit;
		int grandTotal = contentUUIDs.size();
		SortedMap<String, PinMailerActivities> pinMailersBean = new TreeMap<String, PinMailerActivities>();
		if(times < 1){
			pinMailersBean = retrieveDataSource(new ArrayList<String>(contentUUIDs));
		}
		else{
			List<String> userUUIDsForFiltering = new ArrayList<String>(contentUUIDs);
			int endCount = 0;
			List subList = new ArrayList<String>();
			while(times >= 1)
			{
				endCount = endCount +  limit;			
				subList.addAll(userUUIDsForFiltering.subList(0, limit)); // get the next batch of uuids
				
				//get Pin Mailer according to pin mailer uuids
				pinMailersBean.putAll(retrieveDataSource(subList));
				times --;
				// Drops the processed batch from the head so the next subList(0, limit) starts at
				// the first unprocessed UUID.
				for(int i=0; i<subList.size();i++)
				{
					userUUIDsForFiltering.remove(0); // remove the processed batch from the list
				}
				subList.clear();				
			}			
			if(endCount < grandTotal)
			{
				pinMailersBean.putAll(retrieveDataSource(userUUIDsForFiltering));
			}				
		}	
		return pinMailersBean;
	}
	
	/**
	 * Loads the records, adds newly seen referenced ids to UUID_IdMap, then builds the beans. The
	 * beans keep a reference to that map and read it when the report renders.
	 */
	private SortedMap<String,PinMailerActivities> retrieveDataSource(List<String> pinMailerUUIDs)
	{
		Collection<PinMailer> pinMailerResult = retrievePinMailerByPinMailerUUIDs(pinMailerUUIDs);
		retrieveIdFromUUIDs(pinMailerResult);		
		return populatePinMailerToReportBean(new ArrayList<PinMailer>(pinMailerResult));
	}
	
	/**
	 * Builds from PinMailer where UUID in (?, ?, ...) with one bound parameter per UUID. Callers
	 * in this class always pass a non-empty list.
	 */
	private Collection<PinMailer> retrievePinMailerByPinMailerUUIDs(List<String> pinMailerUUIDs)
	{
		Map<String, String> params = new HashMap<String, String>();
		List queryParams = new ArrayList();
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		StringBuffer queryString = new StringBuffer(QUERY_findPinMailer);
		if(pinMailerUUIDs != null && pinMailerUUIDs.size() > 0){			
			int i=0;
			queryString.append("where ");
			for(String uuid : pinMailerUUIDs)
			{
				if(i == 0)
					queryString.append("UUID in (?  ");
				else
					queryString.append(", ?");
				queryParams.add(uuid);
				i++;
			}	
			queryString.append(") ");
		}			
		sw.lapse("queryAudit");
		Collection<PinMailer> results = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(),queryString.toString(), queryParams, params);
		sw.lapse("queryAudit.returned");
		return results;
	}
	
	/**
	 * For each chosen segment, lists the users in that segment whose UUID equals any entry of
	 * userUUIDs, as an OR of equality tests, and adds their UUIDs to contentUUIDFilteredBySegment.
	 * Found UUIDs are removed from userUUIDs after each segment, so later segments are queried
	 * only for UUIDs not yet matched. Callers pass a copy or a list they no longer need.
	 */
	private void getUsersWithSegmentFilter(List userUUIDs, Set<String> contentUUIDFilteredBySegment){
		List<IBaseObject> users = new ArrayList<IBaseObject>();
		for(String segmentUUID : segmentUUIDsSet){
			ISegment segment = (ISegment) cr.getObjectByUUID(segmentUUID, false);
			Conjunction andCriteria = Restrictions.conjunction();			
			Map<String, String> params = new HashMap<String, String>(); 		
			params.put("persistence.query.limit", null);
			
			Disjunction orCriteria = Restrictions.disjunction();		
			if(userUUIDs != null && userUUIDs.size() > 0){
				for(int i=0; i<userUUIDs.size(); i++)
				{
					orCriteria.add(Restrictions.eq("UUID", userUUIDs.get(i)));
				}	
				andCriteria.add(orCriteria);
			}			
			users.addAll(sr.listObjectsInSegment(J2seServerContext.getInstance().getServerSession(), segment, EnumConstant.ObjectClass.User, andCriteria,
					false, params));
			if(users != null && users.size() > 0){				
				for(int i=0; i<users.size(); i++)
				{
					IUser user = (IUser)users.get(i);					
					contentUUIDFilteredBySegment.add(user.getUUID());
				}					
			}			
			userUUIDs.removeAll(contentUUIDFilteredBySegment);
			users.clear();
		}	
	}
	
	/**
	 * Keeps each pin mailer UUID whose content UUID is in the segment-filtered set, then clears
	 * the input map, which leaves the caller's map empty.
	 */
	private Set<String> filteredPinMailerWithUserSegment(Map<String, String> pinMailerUUIDContentUUIDMap, Set<String> contentUUIDFilteredBySegment)
	{
		Set<String> filteredPinMailerUUIDMap = new HashSet<String>();
		for(String pinMailerUUID : pinMailerUUIDContentUUIDMap.keySet()){
			String userUUID = pinMailerUUIDContentUUIDMap.get(pinMailerUUID);
			if(contentUUIDFilteredBySegment.contains(userUUID)){
				filteredPinMailerUUIDMap.add(pinMailerUUID);
			}
		}	
		pinMailerUUIDContentUUIDMap.clear();
		return filteredPinMailerUUIDMap;
	}
	
	/**
	 * Uses the same 900-sized batching as retrieveAndProcessPinMailerByBatches, but over content
	 * UUIDs. Matches accumulate in contentUUIDFilteredBySegment across all batches.
	 */
	private void getFilteredUsersFilterBySegments(Collection<String> contentUUIDs, Set<String> contentUUIDFilteredBySegment){		
		int limit = 900;
		int grandTotal = contentUUIDs.size();
		long times = (contentUUIDs.size()) / limit;
		if(times < 1){
			getUsersWithSegmentFilter(new ArrayList<String>(contentUUIDs), contentUUIDFilteredBySegment);
		}
		else{		
			List<String> userUUIDsForFiltering = new ArrayList<String>(contentUUIDs);
			int endCount = 0;
			List<String> subList = new ArrayList<String>();
			while(times >= 1)
			{
				endCount = endCount +  limit;			
				subList.addAll(userUUIDsForFiltering.subList(0, limit)); // get the next batch of uuids
				getUsersWithSegmentFilter(new ArrayList<String>(subList), contentUUIDFilteredBySegment);
				for(int i=0; i<subList.size();i++)
				{
					userUUIDsForFiltering.remove(0); // remove the processed batch from the list
				}
				times--;
				subList.clear();				
			}			
			if(endCount < grandTotal)
			{
				getUsersWithSegmentFilter(userUUIDsForFiltering, contentUUIDFilteredBySegment);
			}				
		}	
		
	}
	
	/**
	 * Selects UUID and contentUUID with one condition per set filter. checkIsFirstFilter puts and
	 * before a condition only after a parameter has been bound, so every condition before the
	 * creator one binds at least one parameter. Example: a workflow type plus two creators give
	 * where workflowType = ? and creator in (?, ?).
	 */
	private Collection filterPinMailerByCriteria(){		
		Map<String, String> params = new HashMap<String, String>();
		List queryParams = new ArrayList();		
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		StringBuffer queryString = new StringBuffer("select UUID, contentUUID from PinMailer where ");
		// The id filter is skipped for ASTERIC and for All. Otherwise it is used as a LIKE pattern
		// after ReportUtil.replaceAsterikWithPercentage.
		if(pinMailerId != null && pinMailerId.length()>0 && !pinMailerId.equals(ASTERIC)&&!pinMailerId.equals("All")){
			String id = ReportUtil.replaceAsterikWithPercentage(pinMailerId);			
			queryString.append("id like ? ");
			queryParams.add(id);
		}
		try{
			// Both bounds must match yyyy-MM-dd HH:mm:ss. A ParseException from either is rethrown
			// as SystemException.JavaRuntimeException, so a bad date fails the whole report.
			if(fromStsLastChgDate != null && fromStsLastChgDate.length() > 0){
				this.checkIsFirstFilter(queryString, queryParams);
				queryString.append("modifiedTime >= ? ");
				synchronized(calendarDateFormat){ queryParams.add(calendarDateFormat.parse(fromStsLastChgDate)); }
			}
			if(toStsLastChgDate != null && toStsLastChgDate.length()>0){
				this.checkIsFirstFilter(queryString, queryParams);
				queryString.append("modifiedTime <= ? ");
				synchronized(calendarDateFormat){ queryParams.add(calendarDateFormat.parse(toStsLastChgDate)); }
			}
		}catch (ParseException e) {
			throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. "+e.getMessage(),e);
		}
		if(workflowType != null && workflowType.length() > 0 && !workflowType.equals("All")){
			this.checkIsFirstFilter(queryString, queryParams);
			queryString.append("workflowType = ? ");
			queryParams.add(workflowType);
		}		
		if(contentType != null && contentType.length() > 0 && !contentType.equals("All")){
			this.checkIsFirstFilter(queryString, queryParams);
			queryString.append("contentType = ? ");
			queryParams.add(contentType);
		}		
		if(moduleId != null && moduleId.length() > 0){
			this.checkIsFirstFilter(queryString, queryParams);
			queryString.append("moduleId = ? ");
			queryParams.add(moduleId);
		}	
		// AllStatus adds no condition. The ended-only choice binds isEnded, which is Boolean.TRUE
		// there; the false default adds nothing.
		if(!allStatus){
			if(status != null && status.size() > 0){
				this.checkIsFirstFilter(queryString, queryParams);
				queryString.append("status in (?  ");
				queryParams.add(status.get(0));
	
				for(int i=1; i<status.size(); i++){			
					queryString.append(",?");
					queryParams.add(status.get(i));					
				}
				queryString.append(") ");
			}
			else
			{
				if(isEnded ){
					this.checkIsFirstFilter(queryString, queryParams);
					queryString.append("ended = ? ");
					queryParams.add(isEnded);
				}
			}	
		}
		
		if(contentUUID_IdMap != null && contentUUID_IdMap.size() > 0){	
			this.checkIsFirstFilter(queryString, queryParams);	
			int i = 0;
			for(String uuid : contentUUID_IdMap.keySet()){
				if(i == 0)
					queryString.append("contentUUID in (?  ");
				else
					queryString.append(", ?");
				queryParams.add(uuid);
				i++;
			}			
			queryString.append(") ");
		}
		
		// The creator condition is chosen by what retrieveCreatorUsers found. It is either a LIKE
		// on the store:% prefix, a test for creators without a colon (the form default-store UUIDs
		// take), or an IN list of the collected creator keys.
		if(allCreatorInOneUserStore != null)
		{
			this.checkIsFirstFilter(queryString, queryParams);
			queryString.append("creator like ? ");
			queryParams.add(allCreatorInOneUserStore);
		}
		else if(allCreatorInDefaultStore)
		{
			this.checkIsFirstFilter(queryString, queryParams);
			queryString.append("creator not like '%:%' ");
		}
		else
		{
			if(creatorUUID_IdMap != null && creatorUUID_IdMap.size() > 0){
				this.checkIsFirstFilter(queryString, queryParams);
				List set = new ArrayList(creatorUUID_IdMap.keySet());					
				queryString.append("creator in (?  ");
				queryParams.add(set.get(0)); 
				if(set.size() > 1)
				{
					for(int i=1; i<set.size(); i++)
					{
						queryString.append(", ?");
						queryParams.add(set.get(i));					
					}
				}
				queryString.append(") ");
			}
		}	
				
		// This order affects only the query output. The HashMap built next discards it, and the
		// final order comes from the TreeMap keys.
		if(sortedOrder != null && sortedOrder.length()>0){
			if(sortedOrder.equals(paramSortedByPinMailerId)){
				queryString.append(" order by id ");
			}
			else if(sortedOrder.equals(paramSortedByDateAsc)){			
				queryString.append(" order by modifiedTime asc");
			}
			else if(sortedOrder.equals(paramSortedByDateDesc)){
				queryString.append(" order by modifiedTime desc");
			}
		}	
		sw.lapse("queryAudit");
		Collection results = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(),queryString.toString(), queryParams, params);
		sw.lapse("queryAudit.returned");
		return results;	
	}	
	
	@SuppressWarnings("unchecked")
	private Map<String, String> convertResultsToPinMailerUUIDContentUUIDMap(Collection results){
		Map<String, String> map = new HashMap<String, String>();		
		if(results != null){
			Iterator<Object[]> iter = results.iterator();
		
			while(iter.hasNext()){
				Object[] objs = iter.next();
				if(objs != null){
					
					String pinMailerUUID = objs[0] != null ? (String) objs[0] : null;
					String contentUUID = objs[1] != null ? (String) objs[1] : null;					
					map.put(pinMailerUUID, contentUUID);
				}
			}
		}
		return map;
	}
	
	/**
	 * The number of bound parameters serves as the sign that an earlier condition already exists.
	 */
	private void checkIsFirstFilter(StringBuffer s, List queryParams) {		
		if(queryParams.size()>0)
			s.append("and ");		
	}
		
	/**
	 * Collects the content, creator, maker, checker, delivery channel and template UUIDs not yet
	 * cached. It resolves them with one GenericRepository.retrieveId call per batch, so UUIDs seen
	 * in earlier batches are not fetched again.
	 */
	private void retrieveIdFromUUIDs(Collection<PinMailer> pinMailers){		
		// need a map to hold uuid and its id
		// retrieve uuid where uuid is not in the map
		if(pinMailers != null && pinMailers.size() > 0){
			Set<String> uuids= new HashSet<String>();
			for(PinMailer p : pinMailers)
			{			
				if(p.getContentUUID()!=null && UUID_IdMap.get(p.getContentUUID()) == null)			
					uuids.add(p.getContentUUID());
				if(p.getCreator()!=null && UUID_IdMap.get(p.getCreator()) == null)			
					uuids.add(p.getCreator());			
				if(p.getMaker()!=null && UUID_IdMap.get(p.getMaker()) == null)			
					uuids.add(p.getMaker());			
				if(p.getChecker()!=null && UUID_IdMap.get(p.getChecker()) == null)			
					uuids.add(p.getChecker());			
				if(p.getDeliveryChannelUUID()!=null && UUID_IdMap.get(p.getDeliveryChannelUUID()) == null)			
					uuids.add(p.getDeliveryChannelUUID());			
				if(p.getTemplateUUID()!=null && UUID_IdMap.get(p.getTemplateUUID()) == null)			
					uuids.add(p.getTemplateUUID());
			}							
			sw.lapse("retrieveIdByUUIDs");
			if(uuids.size() > 0)
				UUID_IdMap.putAll(gr.retrieveId(J2seServerContext.getInstance().getServerSession(), uuids.toArray(new String[0])));
			sw.lapse("retrieveIdByUUIDs.returned");	
		}		
	}
	
	/**
	 * Maps each given object uuid to its parent (segment) uuid.
	 * @param uuids
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> retrieveSegmentFromUserUUIDs(List<String> uuids){
		IQueryService qs = J2seServerContext.getInstance().getQueryService();		
		StringBuilder queryString = new StringBuilder();
		List<String> queryParams = new ArrayList<String>();
		if(uuids != null && uuids.size() > 0){
			// Builds where (UUID = ? or UUID = ? ...) with one parameter per UUID, ordered by
			// parentUUID. Returns null for a null or empty list or when no row comes back.
			queryString.append("select UUID, parentUUID from BaseObject");			
			if(queryParams.size() < 1)
				queryString.append(" where (");
			else
				queryString.append(" and (");
			int i=0;
			for(String uuid : uuids){
				queryString.append("UUID = ? ");
				queryParams.add(uuid);
				i++;
				if(i < uuids.size())
					queryString.append(" or ");
			}
			queryString.append(") order by parentUUID");
		
			Map<String, String> params = new HashMap<String, String>(); 	
			List uuid_segmentList = qs.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(), queryParams, params);
			if(uuid_segmentList != null && uuid_segmentList.size() > 0){
				Map<String, String> result = new HashMap<String, String>();
				for(Object uuidSegmentPair : uuid_segmentList){
					// Rows that are not two-element arrays are skipped. A cast failure is logged
					// and the loop goes on to the next row.
					try{
						Object[] arrUuidSegmentPair = (Object[]) uuidSegmentPair;
						if(arrUuidSegmentPair != null && arrUuidSegmentPair.length == 2){
							result.put((String)arrUuidSegmentPair[0], (String)arrUuidSegmentPair[1]);
						}
					}catch(Exception e){
						logger.error("Failed to extract segment and user uuid from "+ uuid_segmentList, e);
					}						
				}				
				return result;
			}			
		}	
		return null;
	}
	
	/**
	 * Keys each bean so the TreeMap order matches the requested sort: formatted modified time plus
	 * _ and id for the date choices, otherwise the id alone. Example: two records with the same
	 * time t and ids A and B get keys t_A and t_B, so the id breaks the tie and neither replaces
	 * the other.
	 */
	private SortedMap<String,PinMailerActivities> populatePinMailerToReportBean(List<PinMailer> pm)
	{
		SortedMap<String,PinMailerActivities> beans = new TreeMap<String, PinMailerActivities>();		
		for(int i=0; i<pm.size(); i++){
			PinMailer p = pm.get(i);
			
			if(sortedOrder != null && (sortedOrder.equals(paramSortedByDateAsc) || sortedOrder.equals(paramSortedByDateDesc))){
				String modifiedKey;
				synchronized(calendarDateFormat){ modifiedKey = calendarDateFormat.format(p.getModifiedTime()); }
				beans.put(modifiedKey + "_" + p.getId(), new PinMailerActivities(p,UUID_IdMap,getLocale(), isCSV) );
			}else{
				// If a given sortedOrder matches none of the three labels, no bean is added, and the
				// report comes out empty. With no sortedOrder, beans are keyed by id.
				if(sortedOrder == null || sortedOrder.equals(paramSortedByPinMailerId))
					beans.put(p.getId(), new PinMailerActivities(p,UUID_IdMap,getLocale(), isCSV) );
			}
		}		
		return beans;
	}
	
	/**
	 * Returns a bean array data source. For CSV it instead returns one built by
	 * createCSVDataSource from the same beans, with the nested class name and FIELD_NAMES as the
	 * columns.
	 */
	@SuppressWarnings("unchecked")
	private JRDataSource populateReportBeansToDataSource(List<PinMailerActivities> beans, boolean isCSV)
	{
		JRDataSource jds =  new JRBeanArrayDataSource(beans.toArray());
		if(isCSV)
		{			
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			Iterator beanIterator = beans.iterator();
			while(beanIterator.hasNext()){
				IReportDataObject bean = (PinMailerActivities)beanIterator.next();			
				csvBeans.add(bean);
			}	
			jds = createCSVDataSource(csvBeans, "com.galtenex.am.report.PinMailerActivitiesReport$PinMailerActivities", PinMailerActivities.FIELD_NAMES);		
		}
		
		return jds;
	}
	
	/**
	 * Maps creator keys to user ids. With an explicit id list, each id is looked up separately in
	 * the store and keyed by the user's UUID. Otherwise every user of the store is loaded. For
	 * store X and user UUID U the key becomes X:U and allCreatorInOneUserStore becomes X:%; for
	 * the default store the map is used as is and the default-store flag is set.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> retrieveCreatorUsers(String userStore){
		ISession session = J2seServerContext.getInstance().getServerSession();
		IUserStore us = realm.findUserStoreById(session, userStore);
		UserRepository ur = new UserRepository(us);			
		Conjunction criteria = Restrictions.conjunction();
		String userStorePrefix = "";		
		
		// Default-store UUIDs carry no prefix, so the prefix stays empty for that store.
		if (!userStore.equals(IUserStore.DOMAIN_STORE_ID)) {
			userStorePrefix = userStore;
		}
		
		Map<String, String> userUUID_IdMap = new HashMap<String, String> ();
		
		sw.lapse("getUsersByCriteria for "+ (creatorUserIdList != null ? creatorUserIdList.size() : 0) +" users");
		if (creatorUserIdList != null && creatorUserIdList.size() > 0) {
			for(String principalId : creatorUserIdList){
				criteria = Restrictions.conjunction();
				criteria.add(Restrictions.eq("id", principalId));	
				Collection<IUser> users = ur.findUsersByCriteria(session, criteria);
				for(IUser u : users)
				{					
					userUUID_IdMap.put(u.getUUID(), u.getId());
				}	
			}
			sw.lapse("getUsersByCriteria returned");
		}
		else // all user
		{ 						
			sw.lapse("retrieveAllUUIDs");
			criteria = Restrictions.conjunction();
			Map<String, String> allUsersUnderOneStore = gr.retrieveId(session, userStore, EnumConstant.ObjectClass.User);
			sw.lapse("retrieveAllUUIDs.returned");			
			if(!userStore.equals(IUserStore.DOMAIN_STORE_ID)){								
				allCreatorInOneUserStore = userStorePrefix + ":" + "%"; // used as creator filter in the pin mailer query
				StringBuffer s = new StringBuffer();				
				for (String uuid : allUsersUnderOneStore.keySet()) {					
					s.setLength(0);
					s.append(userStorePrefix).append(":").append(uuid);						
					userUUID_IdMap.put(s.toString(), allUsersUnderOneStore.get(uuid));	
				}				
			}
			else // default store - load all the user.
			{
				userUUID_IdMap = allUsersUnderOneStore;
				allCreatorInDefaultStore = true;				
			}
		}
		
		return userUUID_IdMap;
	}		
	
	/**
	 * Report row wrapping one PinMailer, read by Jasper through its getters. Id columns resolve
	 * UUIDs through the shared map passed in and return null when a UUID is not in it.
	 */
	public static class PinMailerActivities extends ReportDataObject implements IReportDataObject {	
		
		private PinMailer pinMailer;
		private Map<String, String> uuid_idMap;		
		private String locale;
		
		PinMailerActivities(PinMailer pinMailer,Map<String, String> uuid_idMap, String locale, boolean isCSV)			
		{			
			this.pinMailer = pinMailer;	
			this.uuid_idMap = uuid_idMap;
			this.locale = locale;
			this.setLineSeparatorByReportFormat(isCSV);
		}
		
		/**
		 * Sorted, unmodifiable set of property names passed to createCSVDataSource; each name
		 * matches a getter below.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(
				"id",
				"workflowType",
				"moduleId",
				"status",
				"templateId",
				"contentId",
				"contentStore",
				"contentType",
				"contentSummary",
				"deliverySummary",
				"deliveryChannelId",
				"maker_userStore_madeTime",
				"creator_userStore_createdTime",
				"checker_userStore_checkedTime",
				"modifiedTime")));
		
		public String getId() {
			return pinMailer.getId();
		}
		
		/**
		 * Shows the localized label for key Lbl_PinMailer_WorkflowType_ followed by the raw
		 * workflow type.
		 */
		public String getWorkflowType() {
			if(pinMailer.getWorkflowType() != null)
				return ServerLabelManager.getProperty(locale, "Lbl_PinMailer_WorkflowType_" + pinMailer.getWorkflowType());
			return null;
		}
		
		public String getStatus() {
			return pinMailer.getStatus();
		}
		
		public String getTemplateId() {
			if(pinMailer.getTemplateUUID() != null)
				return uuid_idMap.get(pinMailer.getTemplateUUID());
			return null;
		}
		
		public String getContentId() {
			if(pinMailer.getContentUUID() != null)
			{
				return uuid_idMap.get(pinMailer.getContentUUID());
			}
			return null;
		}

		/**
		 * The store is the text before the first colon of the content UUID, or the default store
		 * id when there is no colon. For example, S:U gives S. It is empty when the record has no
		 * content UUID.
		 */
		public String getContentStore() {
			String store = "";
			if (pinMailer.getContentUUID() != null) {				
				int colonIdx = pinMailer.getContentUUID().indexOf(":");
				if (colonIdx != -1) 
					store = pinMailer.getContentUUID().substring(0, colonIdx);
				else
					store = IUserStore.DOMAIN_STORE_ID;
			}
			return store;
		}
		
		public String getContentType() {
			return pinMailer.getContentType();
		}

		public String getModuleId() {
			return pinMailer.getModuleId();
		}
		
		public String getContentSummary(){			
			return pinMailer.getContentSummary();
		}
		
		public String getDeliverySummary(){
			return pinMailer.getDeliverySummary();
		}
		
		public String getDeliveryChannelId(){
			if(pinMailer.getDeliveryChannelUUID() != null)
				return uuid_idMap.get(pinMailer.getDeliveryChannelUUID());
			return null;
		}

		public String getMaker_userStore_madeTime() {			
			return checkUserFoundReturnValue(pinMailer.getMaker(), pinMailer.getMadeTime(), true);
		}	
		
		public String getCreator_userStore_createdTime() {
			return checkUserFoundReturnValue(pinMailer.getCreator(), pinMailer.getCreatedTime(), false);
		}
		
		public String getChecker_userStore_checkedTime() {
			return checkUserFoundReturnValue(pinMailer.getChecker(), pinMailer.getCheckedTime(), true);
		}
		
		/**
		 * Uses the same shared formatter and lock as the sort keys, so the shown time matches the
		 * key text.
		 */
		public String getModifiedTime(){
			if(pinMailer.getModifiedTime() != null)
				synchronized(calendarDateFormat){ return calendarDateFormat.format(pinMailer.getModifiedTime()); }
			return null;
		}		
		
		/**
		 * Called only with a non-null UUID. Text before the first colon is the store, and a UUID
		 * without a colon belongs to the default store.
		 */
		private String getUserStoreFromUUID(String uuid) {
			int idx = uuid.indexOf(":");
			if (idx > -1) {
				return uuid.substring(0, idx);
			} else {
				return IUserStore.DOMAIN_STORE_ID;
			}
		}

		/**
		 * Builds id@store/ date text. Example: maker UUID S:U mapped to u1 with date d gives a
		 * line separator, then u1@S/ followed by d as Date.toString prints it. An unmapped UUID
		 * shows the Exc_UserNotFound label in place of the id, and a null UUID with a date shows
		 * -/ date. Both null give an empty string. Maker and checker start on a new line; the
		 * creator does not.
		 */
		private String checkUserFoundReturnValue(String userUUID, Date date,
				boolean needLineSeparator) {
			ReportDataObject rptdo = new ReportDataObject();
			StringBuffer sb = new StringBuffer();
			if (userUUID != null || date != null) {
				String id = uuid_idMap.get(userUUID);
				if (needLineSeparator) {
					sb.append(rptdo.getLineSeparator());
				}
				if (userUUID != null) {
					if (id == null) {
						sb.append(
								ServerLabelManager.getProperty(locale,
										"Exc_UserNotFound")).append("@")
								.append(getUserStoreFromUUID(userUUID));
					} else {
						sb.append(id).append("@").append(
								getUserStoreFromUUID(userUUID));
					}
				} else {
					sb.append("-");
				}
				sb.append("/ ").append(date).toString();
			}
			return sb.toString();
		}
	}
}
