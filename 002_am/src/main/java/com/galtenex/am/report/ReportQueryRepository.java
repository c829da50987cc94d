/*
 * Builds and runs a parameterised query over Audit records for a user-activity and event report.
 * The nested query class first reads a map of numbered report parameters into fields, and rewrites
 * several map entries into localised display labels. getQueriesResult then appends where-clauses
 * to one StringBuilder and positional values to one list, always in step. Along the way it
 * resolves segment ids into segment UUIDs, narrows them by the authorized segments, and passes the
 * finished text with a row limit to ReportService. The segment helpers and the outer authorization
 * filter all append to that same builder and list, and return them wrapped in QueryStringParams.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.dto.util.ReportUtil.WildCardSearchField;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportQueryRepository {

	static IQueryService qs = J2seServerContext.getInstance()
			.getQueryService();
	static ISegmentService ss =  J2seServerContext.getInstance()
	.getSegmentService();
	

	/**
	 * Meant for one report run: the constructor reads the parameters, then getQueriesResult builds
	 * and runs the query. getQueryString and getQueryParams only return content after
	 * getQueriesResult has run, because both fields stay null until then.
	 */
	public static class EventsCumUserActivitiesReportQuery {

		/**
		 * Comes from "01_USER_ID". A single entry may carry asterisk wildcards; two or more
		 * entries are matched exactly.
		 */
		private List<String> userIdList;

		private String agentUserId;

		private String eventStart;

		private String eventEnd;

		private EventResult eventResult;

		private String userStore;

		private String agentUserStore;

		private String actorIPAddress;

		/**
		 * Each store and id-list pair (agent, actor, target) is resolved by getSegmentUUID_IDMap
		 * into segment UUIDs. A null or empty store leaves that dimension without a segment
		 * condition.
		 */
		private String agentSegmentStore;
		private List<String>  agentSegmentIdList;
		private String actorSegmentStore;
		private List<String>  actorSegmentIdList;
		private String targetSegmentStore;
		private List<String>  targetSegmentIdList;
		
		/**
		 * Stays null unless the constructor received a non-empty set; null means no authorization
		 * narrowing is applied anywhere.
		 */
		private  Set<String>  authorizedSegmentUUIdSet;
		
		private String targetId;
		
		private String targetUserStore;
		
		/**
		 * Parsed from "10_QUERY_LIMIT"; a non-numeric value makes the constructor throw
		 * NumberFormatException. Null means the ReportService default limit is used.
		 */
		private Integer userQueryLimit;
		
		private boolean includeSystemUser;

		private boolean isCSV;
		
		/**
		 * Filled from getCatEventSets in setParameters; while these lists are empty, no category
		 * or type condition is added.
		 */
		private List<EventTypeTO> eventList= new ArrayList<EventTypeTO>();
		private List<EventCategoryTO> categoryList= new ArrayList<EventCategoryTO>();

		
		private String locale;
		private String orderByQuery;

		/**
		 * Selectors for getSegmentQueryStringParams that pick which Audit segment column gets the
		 * condition.
		 */
		private static final String Query_ACTOR_SEGMENT = "ACTOR_SEGMENT";
		private static final String Query_TARGET_SEGMENT = "TARGET_SEGMENT";
		private static final String Query_AGENT_SEGMENT = "AGENT_SEGMENT";
		
		private static CachedObjectRepository cr  = J2seServerContext.getInstance()
				.getCachedObjectRepository();

		
		/**
		 * Rebuilt from scratch by each getQueriesResult call. Every "?" appended here needs
		 * exactly one entry in queryParams, at the same position, because binding is positional.
		 */
		private StringBuilder queryString;
		private List queryParams;
		
		static private IQueryService queryService = J2seServerContext
				.getInstance().getQueryService();
		
		/**
		 * The dummy store id followed by a colon; findDummyStoreSegmentIdById puts it in front of
		 * each segment id before matching realActorSegmentUUID values.
		 */
		private static String ACTOR_SEGMENT_STORE_PREFIX = IUserStore.DUMMY_USERSTORE_ID+":";

		/**
		 * Parses params at once and also rewrites entries of that same map with display labels.
		 * orderByQuery is appended verbatim at the end of the query.
		 */
		public EventsCumUserActivitiesReportQuery(Map<String, String> params,
				String locale, String orderByQuery,
				HashSet<String>  authorizedSegUUIDs) {

			isCSV = false;
			this.locale = locale;
			setParameters(params,authorizedSegUUIDs);
			this.orderByQuery = orderByQuery;
		}
		
		public boolean isCSV() {
			return isCSV;
		}
		
		public String getQueryString(){
			return  queryString.toString();
		}

		public List getQueryParams(){
			return queryParams;
		}

		/**
		 * Returns 0 when no limit parameter was supplied.
		 */
		public int getUserQueryLimit(){
			if(userQueryLimit != null){
				return userQueryLimit;
			}else{
				return 0;
			}
		}

		/**
		 * Only values containing "Lbl" are treated as label keys and translated for the locale;
		 * every other value passes through unchanged.
		 */
		private String checkIsLabelTranslate(String value) {
			if (value != null && value.indexOf("Lbl") > -1)
				return ServerLabelManager.getProperty(locale, value);
			else
				return value;
		}
		

		/**
		 * Returns null when a requested segment id list resolves to no segment. Returns an empty
		 * array, without querying, when selected segments do not overlap the authorized ones.
		 * Callers must handle both cases.
		 */
		public Audit[] getQueriesResult() {
			
			StopWatch w = StopWatch.getInstance();

			// Format 2010-02-24 23:59:59
			SimpleDateFormat calendarDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			final String QUERY_BASE_findAudit = "from Audit aud ";
			final String QUERY_BASE_findAudit_realActorId = "and aud.realActorId like ? ";
			final String QUERY_BASE_findAudit_result = "and aud.result = ? ";
			final String QUERY_BASE_findAudit_realActorUserStore = "and aud.realActorUserStore = ? ";
			final String QUERY_BASE_findAudit_actorId = "and aud.actorId = ? ";
			final String QUERY_BASE_findAudit_actorUserStore = "and aud.actorUserStore = ? ";
			final String QUERY_BASE_findAudit_clientIPAddr = "and aud.actorIpAddress = ? ";


			List<Object> queryParamsForAgent = new ArrayList<Object>();

			// query options (record limit)
			Map<String, String> params = new HashMap<String, String>();

			// Resets both fields, so each call starts from a fresh query and fresh parameters.
			queryParams = new ArrayList<Object>();
			queryString = new StringBuilder(QUERY_BASE_findAudit);
			// This fixed first condition lets every later fragment begin with "and".
			queryString.append("where aud.realActorId is not null ");
			
			// The first element opens the IN list with its own placeholder, and each further
			// element adds ", ?" plus a parameter, so placeholders and values stay equal in
			// number.
			if(categoryList.size()>0){
				queryString.append(" and aud.category in (?  ");
				queryParams.add(categoryList.get(0));
				for(int i=1;i<categoryList.size();i++){
					if(categoryList.get(i)!=EventCategoryTO.UCM){
						queryString.append(",?");
						queryParams.add(categoryList.get(i));
					}	
				}
			 	queryString.append(") ");
			
			}
			
			if(eventList.size()>0){
				
				queryString.append(" and aud.type in (?  ");
				
				queryParams.add(eventList.get(0));
				for(int i=1;i<eventList.size();i++){
					queryString.append(", ?");
					queryParams.add(eventList.get(i));
					
				}
			 	queryString.append(") ");	
			}
					
					
			// A single user id goes through asterisk conversion and is matched with LIKE, e.g.
			// "adm*" binds "adm%". Two or more ids are bound exactly in an IN list, with no
			// conversion.
			if (userIdList != null && userIdList.size() > 0) {
				if (userIdList.size() == 1) {
					String user = ReportUtil.replaceAsterikWithPercentage(userIdList
							.get(0));
					if (user != null) {
						queryString.append(QUERY_BASE_findAudit_realActorId);
						queryParams.add(user);
					}
				}else {
					
					queryString.append("and aud.realActorId in (?  ");
					
					queryParams.add(userIdList.get(0));
					for(int i=1;i<userIdList.size();i++){
						queryString.append(", ?");
						queryParams.add(userIdList.get(i));
						
					}
				 	queryString.append(") ");
				}
			}
			
			// The anonymous user is always excluded. The system user is excluded too, unless
			// "02_INCLUDE_SYSTEM_USER" contained "Yes".
			queryString.append("and aud.realActorId not in ('$ANONYMOUS-USER' ");
					
			if(!includeSystemUser){
				queryString.append(", '$SYSTEM-USER') ");
			}
			else{
				queryString.append(") ");
			}


			// An empty value or AbstractReport.ASTERIC means no agent filter; any other value is
			// matched exactly, not as a pattern.
			if (agentUserId != null && agentUserId.length() > 0 && !agentUserId.equals(AbstractReport.ASTERIC)) {
				queryString.append(QUERY_BASE_findAudit_actorId);
				queryParams.add(agentUserId);
			}

			// For this store and the others, the literal "All" means no store condition.
			if (agentUserStore != null && agentUserStore.length() > 0
					&& !agentUserStore.equals("All")) {
				queryString.append(QUERY_BASE_findAudit_actorUserStore);
				queryParams.add(agentUserStore);
			}

			if (userStore != null && userStore.length() > 0
					&& !userStore.equals("All")) {
				queryString.append(QUERY_BASE_findAudit_realActorUserStore);
				queryParams.add(userStore);
				
			}
			
			
			// Each resolver returns null when ids were given but none resolved, and the report
			// then returns null. An empty map means no segment ids were requested for that
			// dimension.
			Map<String,String> actorSegmentUUID_IDMap =getSegmentUUID_IDMap(actorSegmentIdList, actorSegmentStore);
			if(actorSegmentUUID_IDMap==null){
				return null;
			}
			
			Map<String,String> agentSegmentUUID_IDMap = getSegmentUUID_IDMap(agentSegmentIdList, agentSegmentStore);
			if(agentSegmentUUID_IDMap == null){
				return null;
			}
			
			
			Map<String,String> targetSegmentUUID_IDMap =getSegmentUUID_IDMap(targetSegmentIdList, targetSegmentStore);
			if(targetSegmentUUID_IDMap == null){
				return null;
			}
			
			// Appends the segment conditions in place. A null result means a dimension's chosen
			// segments share nothing with the authorized set, so an empty report is returned.
			QueryStringParams q = null;
		    q = this.prepareFilteringQueryForSegments(actorSegmentUUID_IDMap,agentSegmentUUID_IDMap,targetSegmentUUID_IDMap);
		    if(q == null){
			   return new Audit[0];
			}
		   
			

			// Binds the enum value of the result, not the EventResult object.
			if (eventResult != null) {
				queryString.append(QUERY_BASE_findAudit_result);
				queryParams.add(eventResult.getEnumValue());
			}

			if (actorIPAddress != null && actorIPAddress.length() > 0) {
				queryString.append(QUERY_BASE_findAudit_clientIPAddr);
				queryParams.add(actorIPAddress);
			}
			
			// If asterisk conversion changed the id, it held a wildcard and is matched with LIKE,
			// e.g. "srv*" binds "srv%". Otherwise "srv1" is matched with equality.
			if (targetId != null && targetId.length() > 0 && !targetId.equals(AbstractReport.ASTERIC)) {
	
				String tId = ReportUtil.replaceAsterikWithPercentage(targetId);
				if(!targetId.equals(tId)){
					queryString.append("and aud.targetId like ? ");
					queryParams.add(tId);
				}
				else{
					queryString.append("and aud.targetId = ? ");
					queryParams.add(targetId);
				}

			}
			
			if (targetUserStore != null && targetUserStore.length() > 0
					&& !targetUserStore.equals("All")) {
				queryString
				.append("and aud.targetUserStore = ? ");
				queryParams.add(targetUserStore);
			}

			try {

				// Both bounds are inclusive. A date text that does not fit the pattern stops the
				// report with a JavaRuntimeException that wraps the ParseException.
				if (eventStart != null && eventStart.length() > 0) {
					queryString.append("and aud.reportedTime >= ? ");
					queryParams.add(calendarDateFormat.parse(eventStart));
				}
				if (eventEnd != null && eventEnd.length() > 0) {
					queryString.append("and aud.reportedTime <= ? ");
					queryParams.add(calendarDateFormat.parse(eventEnd));
				}

			} catch (ParseException e) {

				throw new SystemException.JavaRuntimeException(
						"Exception while parse report calendar date. "
								+ e.getMessage(), e);

			}
			
			// Appended after every condition, so it must be an ordering clause that fits directly
			// after the trailing space of the last fragment.
			queryString.append(orderByQuery);
			

			// Requests one row more than the limit, e.g. a limit of 500 sends "501" as
			// persistence.query.limit. Without a user limit, ReportService.getQueryRecordLimit
			// must return a numeric string, or parseInt throws.
			if(userQueryLimit != null){
				params.put("persistence.query.limit", new Integer(userQueryLimit + 1).toString());
			}else{
				params.put("persistence.query.limit", new Integer(Integer.parseInt(ReportService.getQueryRecordLimit()) + 1).toString());
			}
			
			w.lapse("EventsCumUserActivitiesReportQuery.queryAudit");

			J2seServerContext.getInstance().getReportService();
			// Runs the finished text with its positional parameters and the limit option; a null
			// list below becomes an empty array.
			List<IAudit> listResult = ReportService.queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);
			
			w.lapse("EventsCumUserActivitiesReportQuery.queryAudit.returned");
			
			return listResult != null ? listResult
					.toArray(new Audit[0]) : new Audit[0];
			
		}
		
				
		/**
		 * Returns null to signal an empty report. Otherwise it returns a wrapper around the same
		 * builder and list held in the fields, which it keeps updated after every step.
		 */
		private QueryStringParams prepareFilteringQueryForSegments( Map<String,String> actorSegmentUUID_IDMap, Map<String,String> agentSegmentUUID_IDMap,Map<String,String> targetSegmentUUID_IDMap ){
			QueryStringParams q=null;
			
			// The authorization set alone filters all three segment columns only when no segments
			// were chosen in any dimension. When segments were chosen, the intersections below
			// narrow them instead.
			if(authorizedSegmentUUIdSet != null && authorizedSegmentUUIdSet.size()>0
					&&  (actorSegmentUUID_IDMap.size() == 0) && (agentSegmentUUID_IDMap.size()==0) && (targetSegmentUUID_IDMap.size()==0)		 ){
		    	 						
				q = filterByAuditSegmentAuthorizationChecking(queryString,queryParams, authorizedSegmentUUIdSet);
				queryString = q.getQueryString();
				queryParams = q.getQueryParams();
		    }
			// Intersects the chosen actor segments with the authorized set. An empty selection
			// passes through, so only the store-based clause, if any, is added.
			Set<String> matchedAuthorizedActorSegments = mapAuthorizedSegmentsWithUserSegmentsCriteria(actorSegmentUUID_IDMap.keySet(),authorizedSegmentUUIdSet );
			if(matchedAuthorizedActorSegments== null){
				return null;
			}
			
		    // Reassigning the fields changes nothing in practice, because the helper appends to
		    // the same builder and list it received.
		    q = getSegmentQueryStringParams( queryString,queryParams,matchedAuthorizedActorSegments,actorSegmentStore,Query_ACTOR_SEGMENT );
		    queryString = q.getQueryString();
			queryParams = q.getQueryParams();
			
			
			//======================= AGENT_SEGMENT ====================
		    Set<String> matchedAuthorizedAgentSegments = mapAuthorizedSegmentsWithUserSegmentsCriteria(agentSegmentUUID_IDMap.keySet(),authorizedSegmentUUIdSet );	
		    // Agent segments follow the same rule as actor segments: no overlap with the
		    // authorized set ends the report as empty.
		    if(matchedAuthorizedAgentSegments== null){
				return null;
			}
			
			q = getSegmentQueryStringParams( queryString,queryParams,matchedAuthorizedAgentSegments,agentSegmentStore,Query_AGENT_SEGMENT);
			queryString = q.getQueryString();
			queryParams = q.getQueryParams();

			
			//======================= TARGET_SEGMENT ====================
			Set<String> matchedAuthorizedTargetSegments = mapAuthorizedSegmentsWithUserSegmentsCriteria(targetSegmentUUID_IDMap.keySet(),authorizedSegmentUUIdSet );
			// Target segments are checked last; their clause is also matched against the
			// targetSegmentUUIDs audit attribute.
			if(matchedAuthorizedTargetSegments== null){
				return null;
			}
						
		    q = getSegmentQueryStringParams( queryString,queryParams,matchedAuthorizedTargetSegments,targetSegmentStore,Query_TARGET_SEGMENT);
		    queryString = q.getQueryString();
			queryParams = q.getQueryParams();
		    
			return q;
		}
		
		/**
		 * Pairs a query builder with its positional parameter list. It holds references, so
		 * appends made through the wrapper are seen by every other holder of the same objects.
		 */
		public static class   QueryStringParams  {
			StringBuilder 	queryString;
			List 			queryParams ;
			public QueryStringParams (StringBuilder queryString, List queryParams){
				this.queryParams = queryParams;
				this.queryString = queryString;
			}
			
			public StringBuilder getQueryString(){
				return this.queryString;
			} 
			public List  getQueryParams(){
				return this.queryParams;
			}
		}
		
		/**
		 * With no selection, the selection is returned as given. With no authorization set, the
		 * selection is returned unchanged. Otherwise only selected UUIDs that are also authorized
		 * are kept, or null if none are. E.g. selected {a,b} and authorized {b,c} give {b};
		 * selected {a} and authorized {c} give null.
		 */
		private  Set<String>  mapAuthorizedSegmentsWithUserSegmentsCriteria( Set<String> userSelectedSegmentUUIDs, Set<String> authorizedSegmentUUIDs ){
			
			if(userSelectedSegmentUUIDs!= null && userSelectedSegmentUUIDs.size()>0){
			   if(authorizedSegmentUUIDs == null || authorizedSegmentUUIDs.size()<=0){
				   return userSelectedSegmentUUIDs;
			   }else{
				   //map the segmentUUIDs that should exist between user entered criteria and seg auth.
				   Set<String> authorizedSegmentSAfterFiltering = new HashSet<String>();
				   for( String selectedSegmentUUID : userSelectedSegmentUUIDs){
					   if(authorizedSegmentUUIDs.contains(selectedSegmentUUID)){
						   authorizedSegmentSAfterFiltering.add(selectedSegmentUUID);  
					   }
				   }  
				   if(authorizedSegmentSAfterFiltering.size() == 0 ){
					   return null;
				   }else{
					   return authorizedSegmentSAfterFiltering;
				   }
			   }
			}else{
				//user does not selected any segment criteria.
				return userSelectedSegmentUUIDs;
			}
									
		}


		
		/**
		 * Only keys present with content change fields. Several map entries are overwritten with
		 * localised display strings, so the caller's map is changed.
		 */
		private void setParameters(Map<String, String> params,
				HashSet<String>  authorizedSegmentUUIdSet) {
			if (params.get("01_USER_ID") != null) {
				String userIds = params.get("01_USER_ID");
				userIdList = ReportUtil.convertCommaStringToList(userIds);	
			}
			if (params.get("04_START_DATE") != null) {
				eventStart = params.get("04_START_DATE");
			}
			if (params.get("05_END_DATE") != null) {
				eventEnd = params.get("05_END_DATE");
			}

			// The empty map is replaced at once by the getCatEventSets result. Each entry's
			// category set and event type set are merged into categoryList and eventList.
			Map<Set<EventCategoryTO>,Set<EventTypeTO>> catEventListMap = new HashMap<Set<EventCategoryTO>,Set<EventTypeTO>>();
			catEventListMap = J2seServerContext.getInstance()
					.getReportService().getCatEventSets(params.get("06_EVENT_CATEGORY"),"-", "All-All");
			if (catEventListMap!=null && catEventListMap.size() > 0) {
				for( Map.Entry<Set<EventCategoryTO>,Set<EventTypeTO>> entry:catEventListMap.entrySet()){
					eventList.addAll(entry.getValue());
					categoryList.addAll(entry.getKey());
				}
			} 
			
			// Runs after getCatEventSets, so the raw category text is parsed before it is replaced
			// with labels.
			convertCatEventConstIntoLblValues("06_EVENT_CATEGORY",params);

			// Blank or asterisk-only values leave the IP filter off. The stored address is the
			// untrimmed value.
			if (params.get("03_CLIENT_IP_ADDRESS") != null
					&& !params.get("03_CLIENT_IP_ADDRESS").trim().equals("")
					&& !params.get("03_CLIENT_IP_ADDRESS").trim().equals(AbstractReport.ASTERIC)
					&& !params.get("03_CLIENT_IP_ADDRESS").trim().equals(AbstractReport.ASTERIC)) {
				actorIPAddress = params.get("03_CLIENT_IP_ADDRESS");
			}

			if (params.get("07_EVENT_RESULT") != null && params.get("07_EVENT_RESULT").length() > 0) {
				String lblResult = params.get("07_EVENT_RESULT");
				// Label form: the one character after the first underscore names the result, e.g.
				// "Lbl_Xyz" yields "X", and the map entry becomes the localised label. Plain form
				// uses the first character of the trimmed text.
				if (lblResult.indexOf("Lbl_") != -1) {
					String result = lblResult.substring(lblResult.indexOf("_")+1, lblResult.indexOf("_") + 2 );
						eventResult = EventResult.valueOf(result);
					String resultValue = ServerLabelManager.getProperty(locale, lblResult);
					params.put("07_EVENT_RESULT", resultValue);
				} else {
					eventResult = EventResult.valueOf(lblResult.trim().substring(0, 1));
				}
			}

			if (params.get("00_USER_STORE") != null
					&& params.get("00_USER_STORE").length() > 0) {
				userStore = params.get("00_USER_STORE");
				// The raw store id stays in the field for querying; only the map entry is
				// rewritten for display.
				params.put("00_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(userStore,locale)));
			}

			if (params.get("02_INCLUDE_SYSTEM_USER") != null
					&& params.get("02_INCLUDE_SYSTEM_USER").length() > 0) {
				String includeSystemUser = params.get("02_INCLUDE_SYSTEM_USER");
				// Any value containing "Yes" includes system users. The map entry is then replaced
				// by its label for the locale.
				if(includeSystemUser.indexOf("Yes")!= -1){
					this.includeSystemUser = true;
				}else{
					this.includeSystemUser = false;
				}
				
				params.put("02_INCLUDE_SYSTEM_USER", ServerLabelManager.getProperty(locale, includeSystemUser));
			}
			
			if (params.get("98_AGENT_USER_ID") != null
					&& params.get("98_AGENT_USER_ID").length() > 0) {
				agentUserId = params.get("98_AGENT_USER_ID");
			}
			
			if (params.get("99_AGENT_USER_STORE") != null
					&& params.get("99_AGENT_USER_STORE").length() > 0) {
				agentUserStore = params.get("99_AGENT_USER_STORE");
				params.put("99_AGENT_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(agentUserStore,locale)));
			}

			// CSV output is chosen only by the exact value "CSV".
			if (params.get("format") != null
					&& params.get("format").length() > 0
					&& params.get("format").equals("CSV")) {
				isCSV = true;
			}
			
			if (params.get("08_TARGET_USER_STORE") != null
					&& params.get("08_TARGET_USER_STORE").length() > 0) {
				targetUserStore = params.get("08_TARGET_USER_STORE");
				params.put("08_TARGET_USER_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(targetUserStore,locale)));
			}
			
			if (params.get("09_TARGET_ID") != null
					&& params.get("09_TARGET_ID").length() > 0) {
				targetId = params.get("09_TARGET_ID");
			}
			
			if (params.get("10_QUERY_LIMIT") != null
					&& params.get("10_QUERY_LIMIT").length() > 0) {
				userQueryLimit = Integer.parseInt(params.get("10_QUERY_LIMIT"));
			}
			
			
			// Segment stores keep their raw value for the query and get a translated display value
			// in the map, as user stores do.
			if (params.get("97_AGENT_SEGMENT_STORE") != null
					&& params.get("97_AGENT_SEGMENT_STORE").length() > 0) {
				agentSegmentStore = params.get("97_AGENT_SEGMENT_STORE");
				params.put("97_AGENT_SEGMENT_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(agentSegmentStore,locale)));
			}
			
			// Comma-separated segment ids, each of which may carry asterisk wildcards that
			// getSegmentUUID_IDMap resolves.
			if (params.get("96_AGENT_SEGMENT_ID") != null
					&& params.get("96_AGENT_SEGMENT_ID").length() > 0) {
				String segmentIds = params.get("96_AGENT_SEGMENT_ID");
				agentSegmentIdList =ReportUtil.convertCommaStringToList(segmentIds);	
			}
			
			
			if (params.get("95_ACTOR_SEGMENT_STORE") != null
					&& params.get("95_ACTOR_SEGMENT_STORE").length() > 0) {
				actorSegmentStore = params.get("95_ACTOR_SEGMENT_STORE");
				params.put("95_ACTOR_SEGMENT_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(actorSegmentStore,locale)));
			}
			
			if (params.get("94_ACTOR_SEGMENT_ID") != null
					&& params.get("94_ACTOR_SEGMENT_ID").length() > 0) {
				String segmentIds = params.get("94_ACTOR_SEGMENT_ID");
				actorSegmentIdList =ReportUtil.convertCommaStringToList(segmentIds);	
			}
			
			if (params.get("93_TARGET_SEGMENT_STORE") != null
					&& params.get("93_TARGET_SEGMENT_STORE").length() > 0) {
				targetSegmentStore = params.get("93_TARGET_SEGMENT_STORE");
				params.put("93_TARGET_SEGMENT_STORE", checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(targetSegmentStore,locale)));
			}
			
			if (params.get("92_TARGET_SEGMENT_ID") != null
					&& params.get("92_TARGET_SEGMENT_ID").length() > 0) {
				String segmentIds = params.get("92_TARGET_SEGMENT_ID");
				targetSegmentIdList =ReportUtil.convertCommaStringToList(segmentIds);	
			}
			
			// An empty set is not stored, so the field stays null and no authorization filter
			// applies.
			if(authorizedSegmentUUIdSet != null && authorizedSegmentUUIdSet.size()>0){
				this.authorizedSegmentUUIdSet = authorizedSegmentUUIdSet;
			}

		}
		
		
		
		/**
		 * Maps segment UUID to segment id. The map is empty when no store or no ids are given,
		 * which means no filter. It is null when ids were given but none resolved, which callers
		 * turn into a null report.
		 */
		public static Map<String,String> getSegmentUUID_IDMap(List<String>  segmentIdLIst, String segmentStore){
			
			Map<String,String> segmentUUID_IDMap = new HashMap<String,String>();

			if(segmentStore != null && segmentStore.length()> 0 ){

				// For the dummy store, UUIDs are read from audit records, so each value found
				// serves as both key and value.
				if (segmentStore.equals(IUserStore.DUMMY_USERSTORE_ID)) {

					if (segmentIdLIst != null && segmentIdLIst.size() > 0) {
						StopWatch w = StopWatch.getInstance();
						List<String>  segmentIds = findDummyStoreSegmentIdById(
								segmentIdLIst);

						for (String id : segmentIds) {
							segmentUUID_IDMap.put(id, id);
						}
						
						if(segmentUUID_IDMap.size() == 0 ){
							return null;
						}
						w.reset();
					}

				} else {
					if (segmentIdLIst != null && segmentIdLIst.size() > 0) {
						StopWatch w = StopWatch.getInstance();
						// A wildcard id is searched with a LIKE criterion on segment id within the
						// store. Every id, wildcard or not, is also looked up exactly with
						// getUUID. Matches from both paths go into the map keyed by UUID, so the
						// same segment found twice stays one entry.
						for (String id : segmentIdLIst) {
							String id1 = ReportUtil.replaceAsterikWithPercentage(id);
							if (id1.indexOf('%') != -1) {
								// ============ Wild Card Searching for Segment ID
								Conjunction criteria = Restrictions.conjunction();
								// Parsed from the raw id with its asterisks, giving the keyword
								// and match mode for the LIKE criterion.
								WildCardSearchField wf = WildCardSearchField.parse(id);
								criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));
								SegmentRepository ss = new SegmentRepository(J2seServerContext.getInstance());
								w.lapse("EventsCumUserActivitiesReportQuery.getSegmentUUIDsByIdPercentage");
								Collection<ISegment> segments = ss.listSegments(
										J2seServerContext.getInstance().getServerSession(),
										segmentStore, criteria, null);
								w.lapse("EventsCumUserActivitiesReportQuery.getSegmentUUIDsByIdPercentage.returned");

								if (segments != null && segments.size() > 0) {
									for (ISegment s : segments) {
										segmentUUID_IDMap.put(s.getUUID(), s.getId());
									}
								}
							}
							// ======= Exact Value matching for Segment ID
							w.lapse("EventsCumUserActivitiesReportQuery.getSegmentUUIDById");
							// Uses the raw id, not the converted id1, so an exact segment id is
							// found even when the loop above also ran.
							String uuid = cr.getUUID(ObjectClass.Segment, id,segmentStore);
							w.lapse("EventsCumUserActivitiesReportQuery.getSegmentUUIDById.returned");
							if (uuid != null) {
								segmentUUID_IDMap.put(uuid, id);
							}

						}
						// Ids were requested but nothing matched; null tells the caller the report
						// has no rows to show.
						if(segmentUUID_IDMap.size() == 0 ){
							return null;
						}
						w.reset();
					}
				}// end of else for segment stores other than the dummy store
			} // end of if condition for segment store
			return segmentUUID_IDMap;
		}
		

		/**
		 * Splits ids into wildcard and exact groups after asterisk conversion. It then reads
		 * distinct realActorSegmentUUID values from Audit, with ACTOR_SEGMENT_STORE_PREFIX in
		 * front of each id. Exact ids share one query, and each wildcard id runs its own LIKE
		 * query. Results are appended in that order and may repeat across wildcard queries.
		 */
		public static List<String>  findDummyStoreSegmentIdById(List<String>  segmentIds) {
			List<String> segmentIdsWithAsterik = new ArrayList<String>();
			List<String> segmentIdsWithoutAsterik = new ArrayList<String>();
			List results = new ArrayList();
			List<String>  listResult = new ArrayList<String>();
			String id;

			for (String segmentId : segmentIds) {
				id = ReportUtil.replaceAsterikWithPercentage(segmentId);

				// After "*" has been replaced with "%", this check finds the wildcard ids.
				if (id.indexOf("%") != -1)
					segmentIdsWithAsterik.add(id);
				else
					segmentIdsWithoutAsterik.add(id);
			}

			Map params = new HashMap();
			params.put("persistence.query.limit", null);
			String queryString ="select distinct realActorSegmentUUID from Audit where realActorSegmentUUID ";

			StringBuilder qsb = new StringBuilder();
			List qParams = new ArrayList();

			if (segmentIdsWithoutAsterik.size() > 0) {
				qsb.append(queryString);

				for (String segmentId : segmentIdsWithoutAsterik) {
					// One id binds "= ?". E.g. ids [s1,s2] produce "in (?  , ?) " with the prefix
					// in front of s1 and s2.
					if (segmentIdsWithoutAsterik.size() == 1) {
						qsb.append(" = ? ");
						qParams.add(ACTOR_SEGMENT_STORE_PREFIX+ segmentIdsWithoutAsterik.get(0));
					} else {
						qsb.append(" in (?  ");
						qParams.add(ACTOR_SEGMENT_STORE_PREFIX+ segmentIdsWithoutAsterik.get(0));
						for (int i = 1; i < segmentIdsWithoutAsterik.size(); i++) {
							qsb.append(", ?");
							qParams.add(ACTOR_SEGMENT_STORE_PREFIX+ segmentIdsWithoutAsterik.get(i));

						}
						qsb.append(") ");
						// the in-clause already covers every id
						break;
					}
				}

				J2seServerContext.getInstance().getReportService();
				results = ReportService.queryAuditAndAuditAttribute(qsb.toString(), qParams, params);
				
				if (results != null && results.size() > 0)
					listResult.addAll(results);

			}

			// The builder and list are cleared and restarted, so text and values from the exact-id
			// query do not leak into the wildcard queries.
			if (segmentIdsWithAsterik.size() > 0) {
				if (qsb.length() > 0) {
					qsb.delete(0, qsb.length());
				}

				qParams.clear();
				qsb.append(queryString);
				boolean first = true;

				// Each pass binds only the current id's pattern to the single "like ?".
				for (String segmentId : segmentIdsWithAsterik) {
					// "like ?" is appended only on the first pass, so the text keeps one
					// placeholder for every pass.
					if (first) {
						qsb.append("like ?");
					}
					if (!first && qParams.size() > 0) {
						qParams.clear();
					}
					qParams.add(ACTOR_SEGMENT_STORE_PREFIX+ segmentId);
					
					// Uses the same options map, holding a null limit entry, as the exact-id
					// query.
					results = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), qsb.toString(), qParams, params);
					if (results != null && results.size() > 0)
						listResult.addAll(results);

					first = false;
				}
			}
			return listResult;
		}
			
			/**
			 * Rewrites one comma-separated parameter for display. Entries containing the USOClient
			 * category name or the Authz type name are split at the first dash, and each part is
			 * replaced by its "default"-locale label, with an "All" event kept as is. These
			 * entries move to the end of the list; others stay. The list is rejoined with commas
			 * ((char) 44) and written back.
			 */
			private void convertCatEventConstIntoLblValues(String paramKey, Map<String, String> params){
					
				String catEventStr = params.get(paramKey);
				List<String> list = ReportUtil.convertCommaStringToList(catEventStr);
				
				String eachCatEvent="";
				String cat="";
				String event="";
				

				StringBuffer eachCatEventStrBff= new StringBuffer();
				
				List<String> translatedList = new ArrayList<String>();
				Iterator<String> iter = list.iterator();
				while (iter.hasNext()) {
					eachCatEvent = iter.next();
					 if( eachCatEvent !=null 
							 && (eachCatEvent.indexOf(EventCategoryTO.USOClient.name()) != -1 
									 || eachCatEvent.indexOf(EventTypeTO.Authz.name()) != -1 ) ){
						 
						 // The buffer is reused, so it is emptied before each matched entry.
						 if(eachCatEventStrBff.length()> 0 ){
							 eachCatEventStrBff.delete(0,eachCatEventStrBff.length()); 
						 }
						 
						 // Each matched entry needs a dash: text before it is the category, text
						 // after it the event.
						 int dash = eachCatEvent.indexOf("-");
						 cat = eachCatEvent.substring(0, dash).trim();
						 event = eachCatEvent.substring(dash+1,eachCatEvent.length()).trim();
						 String eventLabelValue = event;
						 if(!event.equals("All")){
							 eventLabelValue = ServerLabelManager.getProperty("default",  "Lbl_Rpt_EventType_" + event );
						 }
						 String catLabelValue = ServerLabelManager.getProperty("default",  "Lbl_Rpt_Category_" + cat );

						 eachCatEventStrBff.append(catLabelValue.trim());
						 eachCatEventStrBff.append("-");
						 eachCatEventStrBff.append(eventLabelValue);
						 
						 // Removal goes through the iterator, and the translated text is added
						 // only after the loop, so the list is never changed during iteration.
						 iter.remove();
						 translatedList.add(eachCatEventStrBff.toString());
					 }
				}
				list.addAll(translatedList);
				String paramValue = ReportUtil.convertListToCommaStr(list,(char) 44);
				params.put(paramKey,paramValue);
			}
		
		/**
		 * Appends one segment condition for the chosen column, based on the store. "No User Store"
		 * gives "is null"; "DefaultStore" gives the listed UUIDs or, with none, values without a
		 * colon. The dummy store gives the listed UUIDs or values starting "DummyUserStore:"; any
		 * other store gives the listed UUIDs or "<store>:%". An empty, null or "All" store appends
		 * nothing.
		 */
		public static QueryStringParams getSegmentQueryStringParams( StringBuilder queryString, List<String> queryParams, Set<String> segmentUUIDList, String segmentStore, String queryType){
			
			List segmentUUIdList = new ArrayList<String>(segmentUUIDList);
			
			String querySegmentUUID = null;
			
			if(queryType.equals(Query_ACTOR_SEGMENT)){
				querySegmentUUID = "aud.realActorSegmentUUID";
			}else if(queryType.equals(Query_AGENT_SEGMENT)){
				querySegmentUUID = "aud.actorSegmentUUID";
			}else if(queryType.equals(Query_TARGET_SEGMENT)){
				querySegmentUUID = "aud.targetSegmentUUID";
			}
			
			QueryStringParams q = null;
			
			if(segmentStore != null && segmentStore.length()>0 && !segmentStore.equals("All")){
				queryString.append("and ");
				 
				// Target conditions get their own parentheses, so the attribute-subquery
				// alternative stays inside a single "and" term.
				if(queryType.equals(Query_TARGET_SEGMENT)){
					queryString.append("( ");
				}
				
				if(segmentStore.equals("No User Store")){
					q = noUserStoreQueryStringParams( queryString,  querySegmentUUID,  queryParams);					
				}else if(segmentStore.equals("DefaultStore")){
					q = defaultStoreQueryStringParams( queryString,  querySegmentUUID,  queryParams, segmentUUIdList);
				}else if(segmentStore.equals(UserStore.DUMMY_USERSTORE_ID) ){
					q = dummyUserStoreQueryStringParams( queryString,  querySegmentUUID,  queryParams, segmentUUIdList);
				}else{
					q = externalUserStoreQueryStringParams( queryString,  querySegmentUUID,  queryParams, segmentUUIdList,  segmentStore) ;
				}
				 // With "No User Store" or no selected UUIDs, the attribute subquery is skipped.
				 if(queryType.equals(Query_TARGET_SEGMENT) && !segmentStore.equals("No User Store") && segmentUUIdList.size() > 0){		
					 // E.g. store "S1" with UUIDs [u1,u2] gives "and ( aud.targetSegmentUUID in (?
					 // , ?) or (select count(*) ...)>0 ) " bound to u1, u2, "targetSegmentUUIDs",
					 // u1, u2.
					 q = queryTargetSegmentAtAuditAttribute(q,segmentUUIdList);
				}
				 
				 if(queryType.equals(Query_TARGET_SEGMENT)){
					 q.queryString.append(") ");
				}
				 
				 return q;
			}else{// no segment store selected: query stays unchanged
				
				// No store or "All": the builder and list are returned wrapped as they came in.
				q = new QueryStringParams( queryString, queryParams);
				
				return q;
				
			}

		}
		
		/**
		 * Appends an "or" term that matches audits whose AuditAttribute named "targetSegmentUUIDs"
		 * has a value in the list. It binds the name first, then each UUID, and expects a
		 * non-empty list, since one value placeholder is always written.
		 */
		private static QueryStringParams queryTargetSegmentAtAuditAttribute(QueryStringParams  q, List  segmentUUIdList) {
			
			q.queryString.append( "or  (select count(*) from AuditAttribute s where aud.serverId = s.serverId and aud.id =s.auditId and s.name = ? and s.value in ( ? ");
			 q.queryParams.add("targetSegmentUUIDs");
			for(int i = 0 ; i< segmentUUIdList.size() ;i++){
				if(i == 0){
					q.queryParams.add((String) segmentUUIdList.get(0));
				}else{
					q.queryString.append(", ?");
					q.queryParams.add((String) segmentUUIdList.get(i));
				}
			}
			 q.queryString.append("))>0 ");
			 return q;
		}

		
		/**
		 * Listed UUIDs match exactly: one uses "=", more use IN. With none, a store "S1" binds
		 * "S1:%", so any segment of that store matches.
		 */
		private static QueryStringParams externalUserStoreQueryStringParams( StringBuilder queryString, String querySegmentUUID, List queryParams, List segmentUUIdList,
				String segmentStore) {
			
			if(segmentUUIdList != null && segmentUUIdList.size()>0){
				
				 if(segmentUUIdList.size()==1){
					 queryString.append(querySegmentUUID).append(" = ? ");
					 queryParams.add(segmentUUIdList.get(0));
				 }else{
					 queryString.append(querySegmentUUID).append(" in (?  ");
					 queryParams.add(segmentUUIdList.get((0)));
					 
					 for(int i=1; i<segmentUUIdList.size();i++){
								
						 queryString.append(", ?");
						 queryParams.add(segmentUUIdList.get(i));
								
					}
					 queryString.append(") ");
				 }
			}else{
				queryString.append(querySegmentUUID).append(" like ? ");
				queryParams.add(segmentStore + ":%");
			}
			 return new QueryStringParams( queryString, queryParams);
		}

		private static QueryStringParams dummyUserStoreQueryStringParams( StringBuilder queryString, String querySegmentUUID, List queryParams, List segmentUUIdList) {
			if(segmentUUIdList != null && segmentUUIdList.size()>0){
				
				 if(segmentUUIdList.size()==1){
					 queryString.append(querySegmentUUID).append(" = ? ");
					 queryParams.add(segmentUUIdList.get(0));
				 }else{
					 queryString.append(querySegmentUUID).append(" in (?  ");
					 queryParams.add(segmentUUIdList.get((0)));
					 
					 for(int i=1; i<segmentUUIdList.size();i++){
								
						 queryString.append(", ?");
						 queryParams.add(segmentUUIdList.get(i));
								
					}
					 queryString.append(") ");
				 }
			}else{
				// A literal pattern, so no parameter is added here.
				queryString.append(querySegmentUUID).append(" like 'DummyUserStore:%' ");
			}
			 return new QueryStringParams( queryString, queryParams);
		}

		private static QueryStringParams noUserStoreQueryStringParams( StringBuilder queryString, String querySegmentUUID, List queryParams ) {
		
			// Adds no parameter; it matches only audits with no segment UUID in that column.
			queryString.append(querySegmentUUID).append(" is null ");
			 return new QueryStringParams( queryString, queryParams);
		}

		private static QueryStringParams defaultStoreQueryStringParams( StringBuilder queryString, String querySegmentUUID, List queryParams, List segmentUUIdList ) {
			 if(segmentUUIdList != null && segmentUUIdList.size()>0){
				 
				 if(segmentUUIdList.size()==1){
  					 queryString.append(querySegmentUUID).append(" = ? ");
  					 queryParams.add(segmentUUIdList.get(0));
  				 }else{
  					queryString.append(querySegmentUUID).append(" in (?  ");
					queryParams.add(segmentUUIdList.get((0)));
						
						for(int i=1; i<segmentUUIdList.size();i++){
								
							queryString.append(", ?");
							queryParams.add(segmentUUIdList.get(i));
								
						}
					 queryString.append(") ");					 
  				 }
			 }else{
				 // Adds no parameter; it matches UUID values that contain no colon, unlike the
				 // "<store>:" values matched for other stores.
				 queryString.append(querySegmentUUID).append(" not like '%:%' ");
			 }
			 return new QueryStringParams( queryString, queryParams);
		}
		
		

	}//End of EventsCumUserActivitiesReportQuery
	
	
	/**
	 * Shortcut that filters all three segment columns at once.
	 */
	public static EventsCumUserActivitiesReportQuery.QueryStringParams filterByAuditSegmentAuthorizationChecking(StringBuilder queryString,List<Object> queryParams, Set<String> authorizedSegmentUUIdSet) {
		return filterByAuditSegmentAuthorizationChecking(true, true, true, queryString, queryParams, authorizedSegmentUUIdSet);
	}
	
	
	/**
	 * Appends " and ( ... ) " restricting the audit to authorized segments in the chosen columns.
	 * Column terms are joined with "and" when the policy is "High_Security", otherwise with "or".
	 * The set must be non-empty, because its first element is always bound. Returns a wrapper over
	 * the same builder and list.
	 */
	public static EventsCumUserActivitiesReportQuery.QueryStringParams filterByAuditSegmentAuthorizationChecking(
			boolean filterRealActorSegment,
			boolean filterActorSegment,
			boolean filterTargetSegment,
			StringBuilder queryString,List<Object> queryParams, Set<String> authorizedSegmentUUIdSet){
		
		
			String auditRightCheckingPolicy = ReportSegmentRepository.getAuditRightCheckingOfAuditPolicy();
			String  andOrClause = " or ";
			if(auditRightCheckingPolicy.equals("High_Security")){
				andOrClause = " and ";
			}
			
			// Copying to a list makes every IN list bind the same elements in the same order.
			List segmentUUIdList = new ArrayList<String>(authorizedSegmentUUIdSet);
			
			if(filterRealActorSegment || filterActorSegment || filterTargetSegment ){
				queryString.append(" and (");// segment filter group started
			}
			
			
			if(filterRealActorSegment){
				queryString.append("aud.realActorSegmentUUID in ( ?");
				queryParams.add(segmentUUIdList.get(0));				
				for(int i=1;i < segmentUUIdList.size();i++){
					queryString.append(", ?");
					queryParams.add(segmentUUIdList.get(i));
				}
				queryString.append(") ");
			}
			
			if(filterActorSegment){
				
				if(filterRealActorSegment){
					queryString.append(andOrClause);		
				}
				
				queryString.append("aud.actorSegmentUUID in ( ?");
				queryParams.add(segmentUUIdList.get(0));				
				for(int i=1;i < segmentUUIdList.size();i++){
					queryString.append(", ?");
					queryParams.add(segmentUUIdList.get(i));
				}
				queryString.append(") ");
							
			}
			
			if(filterTargetSegment){
			
				if(filterRealActorSegment || filterActorSegment){
					queryString.append(andOrClause);
				}
				
				// With {a,b}, all flags and "or", the full text is " and (aud.realActorSegmentUUID
				// in ( ?, ?) or aud.actorSegmentUUID in ( ?, ?) or (aud.targetSegmentUUID in ( ?,
				// ?)  or (select ...))>0 )) ". It is bound to a, b, a, b, a, b,
				// "targetSegmentUUIDs", a, b.
				queryString.append("(aud.targetSegmentUUID in ( ?");
				queryParams.add(segmentUUIdList.get(0));				
				for(int i=1;i < segmentUUIdList.size();i++){
					queryString.append(", ?");
					queryParams.add(segmentUUIdList.get(i));
				}
				queryString.append(")  ");	
				
				queryString.append("or  (select count(*) from AuditAttribute s where aud.serverId = s.serverId and aud.id =s.auditId and s.name = ? and s.value in ( ? ");
				queryParams.add("targetSegmentUUIDs");
				queryParams.add(segmentUUIdList.get(0));
				
				
				for(int i=1;i < segmentUUIdList.size();i++){
					queryString.append(", ?");
					queryParams.add(segmentUUIdList.get(i));
				}
				queryString.append("))>0 )");
				
			}
			
			// Closes the group opened above under the same condition, so the parentheses always
			// balance.
			if(filterRealActorSegment || filterActorSegment || filterTargetSegment ){
				queryString.append(") ");// segment filter group end
			}
		
			return new EventsCumUserActivitiesReportQuery.QueryStringParams(queryString,queryParams);
			
	
	}

}
