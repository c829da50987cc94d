/*
 * Builds a token inventory report grouped by token group, with one row per token holding its
 * serial number, vendor, model and status, plus its holder and assignment actor when these are
 * found. getDataSource drives the work in a fixed order. resolveTokenGroupValuesByTokenGroupIds
 * picks the token groups the caller's segments may see and fills beanMap with one bean per token
 * UUID. The assignment lookup then adds holder data and returns holder/token pairs, which the
 * audit lookup uses to add actor data. The filled beanMap is sorted and wrapped in a Jasper bean
 * data source or a CSV data source; setParameters must run first, since every query reads the
 * fields it sets.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.tokenmgmt.ITokenStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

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
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

/**
 * The Assignment Report generator class 
 */
public class TokenInventoryDetailByTokenGroupReport extends AbstractReport {

	/**
	 * Fixed report title; it does not depend on the parameters or the locale.
	 */
	@Override
	public String getName() {

		return "Token Assignment Report";
	}

	/**
	 * Lower bound of the serial range; it is prefixed as "<vendor>-<serial>" with each group's
	 * vendor id before it is compared with token ids.
	 */
	private String fromTokenSerialNum;

	private String toTokenSerialNum;

	/**
	 * Token group id patterns from the comma-separated parameter; null when the parameter is
	 * absent, in which case groups are fetched with a null pattern.
	 */
	private List<String> tokenGroupIdList;

	/**
	 * Token model pattern in LIKE form, with asterisks replaced by percent signs; null when not
	 * given.
	 */
	private String tokenModel; 

	/**
	 * Starts empty rather than null so the status filter in queryTokenByCriteriaAndTokenGroup can
	 * call size() when no status parameter was given; empty means no status filter.
	 */
	private List<String> tokenStatusList=new ArrayList<String>();

	/**
	 * Sort choice resolved through checkOptionValueIsLabel; when sorting, it is compared with the
	 * localized assignee-id label.
	 */
	private String sortedOrder;
	/**
	 * Repository bound to the system token store, used to fetch token group details.
	 */
	private ReportTokenRepository tr = new ReportTokenRepository(ITokenStore.SYSTEM_STORE);
	/**
	 * Shared by all instances and obtained once, when the class is loaded.
	 */
	private static IQueryService queryService = J2seServerContext.getInstance().getQueryService();
	static Logger logger = Logger.getLogger(TokenAssignmentReport.class);
	/**
	 * Timing helper; lapse markers bracket each query so the log printed at the end of
	 * getDataSource shows the query times.
	 */
	private StopWatch sw=StopWatch.getInstance();
	/**
	 * Set by setParameters when the format parameter is exactly "CSV"; each bean also receives it
	 * for its line separator setting.
	 */
	private boolean isCSV = false;
	/**
	 * Maps a group UUID to {token group id, vendor id (discriminator1)}; each entry is filled
	 * before that group's tokens are queried, because bean creation reads the group id from it.
	 */
	private Map<String, String[]> tokenGroupIdentityMap;
	/**
	 * Maps a token UUID to its report bean; created by the group and token step, then enriched in
	 * place by the assignment and audit steps.
	 */
	private Map<String, TokenInventoryDetailByTokenGroup> beanMap;



	/**
	 * Sets the report parameters
	 */
	public void setParameters(Map<String, String> params) {

		// Base parameters are handled first; each key below carries a numeric prefix and is
		// optional.
		super.setParameters(params);

		if(params.get("00_FROM_TOKEN_SERIAL_NUM") != null){
			this.fromTokenSerialNum = params.get("00_FROM_TOKEN_SERIAL_NUM");
		}
		if(params.get("01_TO_TOKEN_SERIAL_NUM") != null){
			this.toTokenSerialNum=params.get("01_TO_TOKEN_SERIAL_NUM");
		}
		String groupIds = null;

		groupIds = params.get("02_TOKEN_GROUP_ID") == null ? null : params
				.get("02_TOKEN_GROUP_ID");
		// A comma-separated value such as "A,B*" becomes a list; each element becomes a LIKE
		// pattern later, when groups are resolved.
		if(groupIds != null)
			this.tokenGroupIdList = ReportUtil.convertCommaStringToList(groupIds);

		this.tokenModel = params.get("03_TOKEN_MODEL") == null ? null :
			ReportUtil.replaceAsterikWithPercentage(params.get("03_TOKEN_MODEL"));
		String tokenStatus = null;
		if (params.get("04_TOKEN_STATUS") != null)
			tokenStatus=params.get("04_TOKEN_STATUS") == null ? null :
				params.get("04_TOKEN_STATUS");
		if(tokenStatus != null){
			this.tokenStatusList = ReportUtil.convertCommaStringToList(tokenStatus);
			// The caller's map is changed in place: the raw status list is replaced by the value
			// from appendLabelPrefixTranslateValue, so later readers of the map see that value
			// instead of the raw codes.
			if(this.tokenStatusList != null && this.tokenStatusList.size() > 0)params.put("04_TOKEN_STATUS", appendLabelPrefixTranslateValue(this.tokenStatusList));
		}
		if(params.get("05_SORTED_ORDER") != null){
			// The value is trimmed and resolved by checkOptionValueIsLabel before it is stored.
			this.sortedOrder = checkOptionValueIsLabel("05_SORTED_ORDER",params.get("05_SORTED_ORDER").trim(),params);
		}

		// The comparison is case-sensitive, so "csv" keeps the default output.
		if(params.get("format") != null&&params.get("format").length()>0&&params.get("format").equals("CSV"))
			isCSV=true;
	}


	/**
	 * Gets the data source by executing the query
	 * Sorts and manages the output as new data source
	 */
	public ReportDataSource getDataSource() {
		// Timing starts here and is printed just before the return.
		callStopWatchToStartTracking(sw);
		// Both maps are recreated on each call, so a second call carries no rows over from the
		// first.
		beanMap=new HashMap<String, TokenInventoryDetailByTokenGroup>();
		tokenGroupIdentityMap=new HashMap<String, String[]>();;
		// Fills tokenGroupIdentityMap and, as a side effect, beanMap with one bean per matching
		// token.
		tokenGroupIdentityMap=resolveTokenGroupValuesByTokenGroupIds();

		// Assignments are looked up only for tokens already in beanMap; the result holds one
		// {holderUUID, tokenUUID} pair per assignment row.
		List<String[]> assignedUserUUIDTokenUUIDs=bindTokenAssignmentsToBeansByBatches(new ArrayList<String>(beanMap.keySet()));
		// Must follow the assignment step, because the audit match compares against each bean's
		// holder UUID and assignment time, which that step sets.
		bindTokenAssignmentAuditsToBeansByBatches(assignedUserUUIDTokenUUIDs);
		//Sort beans
		List<TokenInventoryDetailByTokenGroup> beans=convertRawMapToSortedReportBeans(beanMap);
		// Default data source over the sorted beans; it is replaced below when CSV output is
		// requested.
		JRDataSource jds=new JRBeanArrayDataSource(beans.toArray());

		if(isCSV){
			List<IReportDataObject> lBeans=new ArrayList<IReportDataObject>();
			for(Iterator iterator=beans.iterator();iterator.hasNext();){
				TokenInventoryDetailByTokenGroup bean=(TokenInventoryDetailByTokenGroup)iterator.next();
				lBeans.add(bean);
			}
			// The class name and FIELD_NAMES tell the CSV data source which bean type and which
			// properties to export.
			jds=createCSVDataSource( lBeans,"com.galtenex.am.report.TokenInventoryDetailByTokenGroupReport$TokenInventoryDetailByTokenGroup", TokenInventoryDetailByTokenGroup.FIELD_NAMES);
		}
		callStopWatchToPrintLog(sw,logger);
		return new ReportDataSource(jds,false);
	}


	/**
	 * Get Assignments and set into the Token Group Beans containing Segment and Vendor info
	 * return assignedUserUUIDs
	 *
	 * @param tokenUUIDs token Uuids
	 * @return assigned User Uuids
	 */
	private List<String[]> bindTokenAssignmentsToBeansByBatches(List<String> tokenUUIDs){


		List<String[]> assignedUserUUIDs=new ArrayList<String[]>();
		if(tokenUUIDs.size()>0){
			// Token UUIDs go into the query's in-list in batches of at most 1000. For 2500 UUIDs,
			// times is 2: two full batches are taken from the head of a working copy, endCount
			// reaches 2000, and the remaining 500 form a last batch. With exactly 2000 no last
			// batch runs, since endCount equals grandTotal; below 1000 a single query covers
			// everything.
			int limit=1000;
			int grandTotal=tokenUUIDs.size();
			long times=tokenUUIDs.size()/limit;
			List<String> uuidList = new ArrayList<String>();
			// The working copy is trimmed from the front after each batch, so its head always
			// holds the next unqueried UUIDs; the caller's list is not touched.
			uuidList.addAll(tokenUUIDs);
			tokenUUIDs=null;
			if(times<1){
				List<String> tas=findTokenAssignmentsByTokenUUIDs(uuidList);
				if(tas!=null&&tas.size()>0){
					assignedUserUUIDs.addAll(setAssignedUserDataIntoBeans(tas));
				}
			}
			else{

				int startCount=0;
				int endCount=0;
				List<String> subList=new ArrayList<String>();
				// Run sub list
				while(times>=1){
					endCount+=limit;

					// The batch is copied into subList because uuidList is shortened afterwards,
					// and a view would change as its elements are removed.
					subList.addAll(uuidList.subList(0, limit));
					List<String> tas=findTokenAssignmentsByTokenUUIDs(subList);
					if(tas!=null&&tas.size()>0){
						assignedUserUUIDs.addAll(setAssignedUserDataIntoBeans(tas));
					}

					times=times-1;
					startCount=endCount;
					// Removes exactly the batch just queried from the head of the copy.
					for(int i=0;i<subList.size();i++){
						uuidList.remove(0);
					}
					subList.clear();
				}
				// last sublist
				if(endCount<grandTotal){
					List<String> tas=findTokenAssignmentsByTokenUUIDs(uuidList);
					if(tas!=null&&tas.size()>0){
						assignedUserUUIDs.addAll(setAssignedUserDataIntoBeans(tas));
					}
				}
			}}
		return assignedUserUUIDs;
	}


	/**
	 * Retrieves audit and audit attributes by search criteria of Assignment Event
	 * and User-Token assignment
	 * return audit list
	 *
	 * @param userUUIDTokenUUIDArrayList user and token Uuids in [String array] form
	 * @return audits
	 */
	private List<Audit> findTokenAssignmentAuditsByUserUUIDsAndTokenUUIDs(List<String[]> userUUIDTokenUUIDArrayList){

		// Index 0 holds the holder UUIDs and index 1 the token UUIDs, in the same pair order.
		List[] userUUIDTokenUUIDListArray=convertArrayOfUserUUIDAndTokenUUIDToArrayofUserUUIDListAndTokenUUIDList(userUUIDTokenUUIDArrayList);

		StringBuilder queryString=new StringBuilder();
		List queryParams=new ArrayList();

		queryString.append("from Audit where type = ? ");

		// Only assignment events are selected.
		queryParams.add(EnumConstant.EventTypeTO.valueOf(EnumConstant.EventTypeTO.Assign.name())); 

		// The two in-lists are built independently, so an audit matches when its token is any
		// batch token and its attr6 user is any batch holder, not only its own pair;
		// bindTokenAssignmentAuditToBeans narrows this by comparing the bean's holder with the
		// audit target.
		if(userUUIDTokenUUIDListArray[1].size()>0){ // audit param 5

			queryString.append("and attr5Char64 in (?  ");
			queryParams.add(userUUIDTokenUUIDListArray[1].get(0));
			for(int i=1;i<userUUIDTokenUUIDListArray[1].size();i++){
				queryString.append(",?");
				queryParams.add(userUUIDTokenUUIDListArray[1].get(i));
			}
			queryString.append(") ");
		}
		if(userUUIDTokenUUIDListArray[0].size()>0){ // audit param 6
			queryString.append("and attr6Char64 in (?  ");
			queryParams.add(userUUIDTokenUUIDListArray[0].get(0));
			for(int i=1;i<userUUIDTokenUUIDListArray[0].size();i++){
				queryString.append(",?");
				queryParams.add(userUUIDTokenUUIDListArray[0].get(i));
			}
			queryString.append(") ");
		}     
		// Newest audits come first. Each accepted audit overwrites the bean's actor fields, so the
		// oldest accepted audit for a token is the one left on the bean.
		queryString.append("order by reportedTime desc ");

		Map<String, String> params = new HashMap<String, String>();
		// Caps the audit rows returned for one batch at 10000.
		params.put("persistence.query.limit", "10000");
		sw.lapse("queryAudit");
		J2seServerContext.getInstance().getReportService();
		List<Audit> listAudit=ReportService.queryAuditAndAuditAttribute(queryString.toString(),queryParams,params);
		sw.lapse("queryAudit.returned");
		queryString.delete(0, queryString.length());
		queryParams.clear();
		return listAudit;
	}

	/**
	 * Sets the actor data of the given assignment audits into the Token Inventory Detail By Token Group beans
	 * matched by token uuid and holder uuid.
	 *
	 * @param listAudit list of the audits
	 */
	private void bindTokenAssignmentAuditToBeans(List<Audit> listAudit){
		// Audits are keyed back to beans by the token UUID in attr5Char64. An audit is applied
		// only when the caller's segment rights cover it, it was reported within fifteen minutes
		// either side of the assignment's creation time, and its target equals the bean's holder
		// UUID.
		if((listAudit!=null&&listAudit.size()>0)&&listAudit!=null){
			String tokenUUID=null;
			for(Audit audit:listAudit){
				tokenUUID=audit.getAttr5Char64();
				TokenInventoryDetailByTokenGroup bean=beanMap.get(tokenUUID);
				if(ReportSegmentRepository.checkUserHasSegmentRight(getAllowedSegUUIDs(),audit)){ // then check the audit is within 15 mins of the assignment
					// Every queried token comes from a bean that the assignment step has already
					// marked, so a bean is expected for each returned audit.
					if(withinFifteenMinutes(bean.getReportedTimeAsDateFormat(),audit.getReportedTime())){
						if(bean.getHolderUUID()!=null&&bean.getHolderUUID().equals(audit.getTargetUUID())){
							bean.setActorId(audit.getActorId());
							// Segment UUIDs are only overwritten with non-null values, so a later
							// audit without one keeps the earlier value.
							if(audit.getActorSegmentUUID()!=null)bean.setActorSegmentUUID(audit.getActorSegmentUUID());
							bean.setRealActorId(audit.getRealActorId());
							// Display form is "realActorId@userStore"; getRealActorIdForRptDisplay
							// shows a placeholder when this is never set.
							bean.setRealActorIdForRptDisplay(audit.getRealActorId()+"@"+audit.getRealActorUserStore());
							if(audit.getRealActorSegmentUUID()!=null)bean.setRealActorSegmentUUID(audit.getRealActorSegmentUUID());
							beanMap.put(tokenUUID, bean);
						}
					}
				}
			}
		}


	}


	/**
	 * Splits the given user and token uuid pairs into a user uuid list (index 0) and a token uuid list (index 1)
	 *
	 * @param arrayList User and Token uuids
	 * @return List array
	 */
	private List[] convertArrayOfUserUUIDAndTokenUUIDToArrayofUserUUIDListAndTokenUUIDList(List<String[]> arrayList){
		// Order is kept, so position i of both lists comes from the same pair; null or empty input
		// gives two empty lists.
		List[] list=new List[2];
		List<String> userUUIDList=new ArrayList<String>();
		List<String> tokenUUIDList=new ArrayList<String>();

		if(arrayList!=null&&arrayList.size()>0){
			for(String[] s:arrayList){
				userUUIDList.add(s[0]);
				tokenUUIDList.add(s[1]);
			}
		}
		list[0]=userUUIDList;
		list[1]=tokenUUIDList;
		return list;
	}

	/**
	 * Adds the searched token group id with segment rights to the list 
	 * and converts searched tokens without users assigned
	 * return token group map
	 */

	private Map<String,String[]> resolveTokenGroupValuesByTokenGroupIds(){

		// The map is passed into each repository call and handed back, so groups from all id
		// patterns collect in one map keyed by group UUID, and a group matched by two patterns
		// appears once.
		Map<String,IBaseObject> tokenGroupMap = new HashMap<String, IBaseObject>();
		if(this.tokenGroupIdList != null && this.tokenGroupIdList.size() >0){
			for(String id : this.tokenGroupIdList){
				id = ReportUtil.replaceAsterikWithPercentage(id);
				tokenGroupMap = tr.getGroupDetailForDataRetrievalByGroup(J2seServerContext.getInstance().getServerSession(), id, tokenGroupMap);
			}

		}else{
			// Without group ids, a single call is made with a null pattern.
			tokenGroupMap = tr.getGroupDetailForDataRetrievalByGroup(J2seServerContext.getInstance().getServerSession(), null, tokenGroupMap);
		}
		//  -- ******Check the segment rights here for tokens******
		boolean hasSegmentRight=false;
		// The caller's allowed segments are widened to all of their descendant segments.
		HashSet<String> allowedSegUUIDs=ReportSegmentRepository.getDescendantSegmentUUIDsBySegment(getAllowedSegUUIDs());
		if(tokenGroupMap !=null && tokenGroupMap.size() >0){
			IBaseObject tg=null;

			for(String groupUUID : tokenGroupMap.keySet()){
				hasSegmentRight=false;
				tg = tokenGroupMap.get(groupUUID);
				// A null or empty descendant set permits every group. Otherwise a group qualifies
				// only when its parent is a Segment whose UUID is in the set, so a group with no
				// parent or a non-segment parent is skipped.
				if(allowedSegUUIDs!=null&&allowedSegUUIDs.size()>0){
					if(tg.getParentObjectClass()!=null&&(tg.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment))&&tg.getParentUUID()!=null){
						if(allowedSegUUIDs.contains(tg.getParentUUID()))hasSegmentRight=true;
					}
				}
				else
					hasSegmentRight=true;

				if(hasSegmentRight)
				{

					// Must be stored before the token query, which reads element 0 of this entry
					// when it builds each bean.
					tokenGroupIdentityMap.put(groupUUID, new String[]{tg.getId(),tg.getDiscriminator1()});  // tokenGroupId, tokenVendorId (discriminator1)

					// One token query runs per permitted group, with the group's vendor id used to
					// prefix the serial range bounds.
					queryTokenByCriteriaAndTokenGroup(groupUUID,tg.getDiscriminator1());
				}
			}
		}

		return tokenGroupIdentityMap;
	}

	/**
	 * Sorts bean map by token group id, tokenSerialNum and assignee id  
	 * return beans
	 *
	 * @param map Hash map for Report beans
	 * @return report beans
	 */
	private List<TokenInventoryDetailByTokenGroup> convertRawMapToSortedReportBeans(Map<String, TokenInventoryDetailByTokenGroup> map){ 


		List<TokenInventoryDetailByTokenGroup> beans=new ArrayList<TokenInventoryDetailByTokenGroup>();
		// Localized label for the assignee-id option; sortedOrder is compared with it in the
		// report's locale.
		String Option_AssigneeId=ServerLabelManager.getProperty(getLocale(), "Lbl_TokenAssignmentRpt_AssigneeId");
		// TreeMap keys sort as plain strings, group id first. For group "G1", holder "u1@s1" and
		// serial "0042", the assignee-order key is "G1~u1@s1~0042" and the default key is
		// "G1~0042". An unassigned token has a null holder id, which is concatenated as "null".
		// When beans share a key, only the last one put is kept.
		SortedMap<String,TokenInventoryDetailByTokenGroup> returnedMap=new TreeMap<String,TokenInventoryDetailByTokenGroup>(); 
		if(map!=null&map.size()>0){
			HashSet<String> targetSegmentSet=new HashSet<String>();
			for(String key:map.keySet()){
				targetSegmentSet.clear();
				TokenInventoryDetailByTokenGroup ta=map.get(key);
				targetSegmentSet.add(ta.getHolderSegmentUUID());

				// Without a sort order, or with one matching neither label, the tokens go by serial number.
				if(sortedOrder!=null&&sortedOrder.equals(Option_AssigneeId))returnedMap.put(ta.getTokenGroupId()+"~"+ta.getHolderId()+"~"+ta.getTokenSerialNum(), ta);
				else returnedMap.put(ta.getTokenGroupId()+"~"+ta.getTokenSerialNum(), ta);
			}
		}
		// Iterating the sorted key set yields the beans in key order.
		if(returnedMap!=null&&returnedMap.size()>0){
			for(String key:returnedMap.keySet()){
				beans.add(returnedMap.get(key));
			}
		}                                                                                                                                      
		return beans;
	}
	/**
	 * Queries the tokens of the given token group by token, token status and token model criteria
	 * and puts a report bean for each token into the bean map
	 *
	 * @param tokenGroupUUID Uuid for Token Group
	 * @param tokenVendor tokenVendor
	 */
	private void queryTokenByCriteriaAndTokenGroup(String tokenGroupUUID, String tokenVendor){

		Map<String, String> params = new HashMap<String, String>();
		List<Object> queryParams=new ArrayList<Object>();
		// For each token in a group, selects the group UUID, token id, token UUID, model value and
		// status, joining the MemberOf relation to the token and to its "_Model" attribute through
		// the token UUID.
		StringBuffer queryString = new StringBuffer("select tg.object2UUID, t.id, tg.object1UUID, tm.stringValueForPersistence,  t.status ");
		queryString.append("from TwoWayRelation tg, Attribute tm, Token t ");

		queryString.append("where tg.name = ? ");           queryParams.add(EnumConstant.RelationNameTO.MemberOf.name()); // token relationgroup

		queryString.append("and tg.object2Class = ? ");     queryParams.add(EnumConstant.ObjectClass.TokenGroup);

		queryString.append("and tm.name = ? ");             queryParams.add("_Model"); // token model

		// With a null or empty group UUID the group filter is dropped, and tokens of every group
		// are returned.
		if(tokenGroupUUID!=null&&tokenGroupUUID.length()>0)
		{
			queryString.append("and tg.object2UUID = ? ");   queryParams.add(tokenGroupUUID);
		}

		// join condition
		queryString.append("and tg.object1UUID = t.UUID and tg.object1UUID = tm.UUID ");


		// tokenModel already holds percent wildcards from setParameters.
		if(tokenModel!=null&&tokenModel.length()>0)
		{
			queryString.append("and tm.stringValueForPersistence like ? ");   queryParams.add(tokenModel);
		}

		// Each status becomes one placeholder; for "A,B" the clause reads "and t.status in (?  ,?)
		// ".
		if(this.tokenStatusList.size()>0){
			queryString.append("and t.status in (?  ");
			queryParams.add(this.tokenStatusList.get(0));

			for(int i=1;i<this.tokenStatusList.size();i++){
				queryString.append(",?");
				queryParams.add(this.tokenStatusList.get(i)); 
			}
			queryString.append(") ");
		}
		// Token ids have the form "<vendorId>-<serialNum>", so the bound is built the same way.
		// The comparison is on strings: with vendor V, the bound "V-100" ranks above "V-099" but
		// below "V-99".
		if(fromTokenSerialNum!=null&&fromTokenSerialNum.length()>0){
			queryString.append("and t.id >= ? "); 
			StringBuilder fromTokenSerialNumValue = new StringBuilder();
			fromTokenSerialNumValue.append(tokenVendor)
			.append("-")
			.append(fromTokenSerialNum);
			queryParams.add(fromTokenSerialNumValue.toString());
		}
		if(toTokenSerialNum!=null&&toTokenSerialNum.length()>0){
			queryString.append("and t.id <= ? "); 
			StringBuilder toTokenSerialNumValue = new StringBuilder();
			toTokenSerialNumValue.append(tokenVendor)
			.append("-")
			.append(toTokenSerialNum);
			queryParams.add(toTokenSerialNumValue.toString());

		}
		// Rows come back grouped by group UUID and ordered by token id within each group.
		queryString.append("order by tg.object2UUID, t.id");



		sw.lapse("queryTokenByCriteriaAndTokenGroup");
		List listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(), queryParams, params);
		sw.lapse("queryTokenByCriteriaAndTokenGroup.returned");



		Map<TokenInventoryDetailByTokenGroup,IBaseObject> returnedMap=new HashMap<TokenInventoryDetailByTokenGroup,IBaseObject>();

		if(listResult!=null && listResult.size()>0){
			TokenInventoryDetailByTokenGroup t=null;
			for (int i=0; i<listResult.size(); i++){
				Object[] obj = (Object[])listResult.get(i);
				// 0-TGRelation.object2UUID, 1-token.id, 2-TGRelation.object1UUID, 3-tokenModel.stringValueForPersistence,
				//  4-token.status
				String groupUUID=obj[0]!=null?(String)obj[0]:null;
				String vendorSerialNum=obj[1]!=null?(String)obj[1]:null;
				String tokenUUID=obj[2]!=null?(String)obj[2]:null;
				String model=obj[3]!=null ?(String)obj[3]:null;
				EnumConstant.ObjectStatus status=obj[4]!=null ?(EnumConstant.ObjectStatus)obj[4]:null;


				// token id is "<vendorId>-<serialNum>"
				int j=vendorSerialNum.indexOf('-');
				String vendorId=null;
				String tokenSerialNum=null;
				if(j>-1){
					vendorId=vendorSerialNum.substring(0,j);
					tokenSerialNum=vendorSerialNum.substring(j+1,vendorSerialNum.length());}    
				// Holder, actor and time fields start null and are filled by the assignment and
				// audit steps; the status is stored by its enum name.
				t=new TokenInventoryDetailByTokenGroup(tokenGroupIdentityMap.get(groupUUID)[0], null, null, null,tokenSerialNum ,vendorId,model,
						status.name(), null,  null, null, null, null, null, null, null,isCSV,getLocale());
				// Keyed by token UUID, so a token found in two groups keeps the bean from the
				// group queried last.
				beanMap.put(tokenUUID,t);
			} 
		}

	}

	
	/**
	 * Find all token and token assignments from token group by token uuid
	 *
	 * @param tokenUUIDs Uuid for Token Detail
	 * @return List result
	 */
	private List<String> findTokenAssignmentsByTokenUUIDs(List<String> tokenUUIDs){
		Map<String, String> params = new HashMap<String, String>();
		List<Object> queryParams=new ArrayList<Object>();
		// Returns raw rows of {token UUID (object1UUID), holder UUID (object2UUID), creation time}
		// for TokenAssignment relations.
		StringBuffer queryString = new StringBuffer("select object1UUID, object2UUID, createdTime ");
		queryString.append("from TwoWayRelation ");

		queryString.append("where name = ? ");           
		queryParams.add(EnumConstant.RelationNameTO.TokenAssignment.name()); // assignment relation

		// Callers only pass non-empty lists; an empty list would leave out the in-clause and
		// select every assignment relation.
		if(tokenUUIDs.size()>0){
			queryString.append("and object1UUID in (?  ");
			queryParams.add(tokenUUIDs.get(0));
			for(int i=1;i<tokenUUIDs.size();i++){
				queryString.append(",?");
				queryParams.add(tokenUUIDs.get(i)); 
			}
			queryString.append(") ");
		}

		sw.lapse("findTokenWithAssignments");
		List listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(), queryParams, params);
		sw.lapse("findTokenWithAssignments.returned");
		return listResult;
	}
	/**
	 * For every token uuid and holder uuid, executes query and sets into the report beans
	 *
	 * @param holderUUIDstokenUUIDs holder and token uuids
	 * @return user token assigned uuids
	 */
	private List<String[]> bindTokenAssignmentAuditsToBeansByBatches(List<String[]> holderUUIDstokenUUIDs){
		List<String[]> assignedUserUUIDs=new ArrayList<String[]>();
		if(holderUUIDstokenUUIDs.size()>0){
			// Uses the same 1000-pair batching as the assignment step: for 1200 pairs, one full
			// batch is queried, endCount becomes 1000, and the last 200 pairs form a final batch.
			int limit=1000;
			int grandTotal=holderUUIDstokenUUIDs.size();
			long times=holderUUIDstokenUUIDs.size()/limit;
			List<String[]> userTokenUUIDList = new ArrayList<String[]>();
			userTokenUUIDList.addAll(holderUUIDstokenUUIDs);
			if(times<1){
				List<Audit> taa=findTokenAssignmentAuditsByUserUUIDsAndTokenUUIDs(userTokenUUIDList);
				if(taa!=null&&taa.size()>0){
					bindTokenAssignmentAuditToBeans(taa);
				}
			}
			else{

				int endCount=0;
				List<String[]> subList=new ArrayList<String[]>();
				// Run sub list
				while(times>=1){
					endCount+=limit;
					// Batches are taken from the head of the passed list itself and then removed
					// from it, so after the loop that list holds only the pairs beyond the last
					// full batch.
					subList.addAll(holderUUIDstokenUUIDs.subList(0, limit));
					List<Audit> taa=findTokenAssignmentAuditsByUserUUIDsAndTokenUUIDs(subList);
					if(taa!=null&&taa.size()>0){
						bindTokenAssignmentAuditToBeans(taa);
					}


					times=times-1;
					for(int i=0;i<subList.size();i++){
						holderUUIDstokenUUIDs.remove(0);
					}
					subList.clear();
				}
				// last sublist
				if(endCount<grandTotal){
					List<Audit> taa=findTokenAssignmentAuditsByUserUUIDsAndTokenUUIDs(holderUUIDstokenUUIDs);
					if(taa!=null&&taa.size()>0){
						bindTokenAssignmentAuditToBeans(taa);
					}
				}
			}}
		return assignedUserUUIDs;
	}

	/**
	 * Shared by every bean; SimpleDateFormat is not thread-safe, so setReportedTime formats under
	 * a lock on it.
	 */
	static SimpleDateFormat calendarFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * process and update given list into report data object
	 *
	 * @param listResult list of the report beans
	 * @return user token assigned uuids
	 */
	@SuppressWarnings("null")
	private List<String[]> setAssignedUserDataIntoBeans(List listResult){
		List<String[]> assignedUserUUIDTokenUUIDs=new ArrayList<String[]>();	

		if(listResult!=null && listResult.size()>0){
			TokenInventoryDetailByTokenGroup t=null;

			for (int i=0; i<listResult.size(); i++){
				// Each row is {token UUID, holder UUID, assignment creation time}, as selected by
				// findTokenAssignmentsByTokenUUIDs.
				Object[] obj = (Object[])listResult.get(i);             
				String tokenUUID=null; Date assignmentTime=null; String holderUUID=null;
				String id=null; String name=null;String holderSegmentUUID;EnumConstant.ObjectClass holderParentClass; EnumConstant.ObjectClass holderObjectClass;
				// order : 0-related object1UUID, 1-related object2UUID, 2-assignment created time

				tokenUUID=obj[0]!=null?(String)obj[0]:null; 							
				holderUUID=obj[1]!=null?(String)obj[1]:null;
				assignmentTime=obj[2]!=null?(Date)obj[2]:null;            


				// One user lookup runs per assignment row.
				IUser user= UserRepository.findUserByUUID(J2seServerContext.getInstance().getServerSession(),holderUUID);
				StringBuffer idBuffer=new StringBuffer();
				id=null; name=null;holderSegmentUUID=null; holderObjectClass=null;
				if(user!=null){
					// The holder id is shown as "userId@userStoreId".
					idBuffer.append(user.getId()).append("@").append(user.getUserStore().getId());
					id=idBuffer.toString();
					name=user.getName();
					holderSegmentUUID=user.getParentUUID();
					holderParentClass=user.getParentObjectClass();

					holderObjectClass=user.getObjectClass();

					// The holder's parent UUID is kept as the segment UUID only when the parent
					// class is Segment; otherwise it is cleared.
					if(holderSegmentUUID!=null){
						if(holderParentClass!=null){
							if(!holderParentClass.equals(EnumConstant.ObjectClass.Segment))holderSegmentUUID=null;
						}else holderSegmentUUID=null;}
					else{ // segment UUID = null but still has assignment 
					}
				}else
				{  // holder not found
					// A missing user still yields a row: the localized not-found label serves as
					// the name and as the id part, followed by the store from
					// getUserStoreFromUUID.
					String userNotFoundMsg=ServerLabelManager.getProperty(getLocale(), "Exc_UserNotFound");
					idBuffer.append(userNotFoundMsg).append("@").append(getUserStoreFromUUID(holderUUID));
					id=idBuffer.toString();
					name=userNotFoundMsg;
					holderSegmentUUID=null;
					holderObjectClass=null;
				}
				// Every row adds its pair whether or not the user was found, so the audit step
				// also searches for holders that could not be resolved.
				assignedUserUUIDTokenUUIDs.add(new String[]{holderUUID,tokenUUID});
				// The bean exists because the queried token UUIDs came from beanMap's keys; if a
				// token has several assignment rows, the holder from the last row stays on the
				// bean.
				t=beanMap.get(tokenUUID);
				t.setAssigned(true);
				// setReportedTime also formats the display string, so it needs a non-null time.
				t.setHolderId(id); t.setHolderIdName(name); t.setReportedTime(assignmentTime);
				t.setHolderSegmentUUID(holderSegmentUUID);
				t.setHolderUUID(holderUUID);
				beanMap.put(tokenUUID,t);
			}

		}
		return assignedUserUUIDTokenUUIDs;
	}

	/**
	 * Compares two given times and sets result to boolean 
	 * return withinTenMins
	 *
	 * @param date1 Given time one
	 * @param date2 Given time two
	 * @return true/false
	 */
	private boolean withinFifteenMinutes(Date date1,Date date2){
		// Compares the absolute difference, so the dates can come in either order. The bound
		// 15*60*1000 = 900000 ms is inclusive: 10:00:00 and 10:15:00 match, but 10:15:01 does not.
		// Both dates must be non-null.
		boolean withinTenMins=false;
		 long diffInMillis = Math.abs(date1.getTime() - date2.getTime());
		if(diffInMillis<=15*60*1000)withinTenMins=true;
		return withinTenMins;
	}

	/**
	 * Report Bean Class
	 */
	public static class TokenInventoryDetailByTokenGroup extends ReportDataObject implements IReportDataObject {
		/**
		 * reportedTimeAsDateFormat holds the Date used for the fifteen-minute match; reportedTime
		 * holds its formatted string for display.
		 */
		Date reportedTimeAsDateFormat; String reportedTime; String holderId;String holderIdName;String tokenSerialNum;String tokenVendorId; String tokenModel; String tokenStatus;
		String realActorId; String realActorIdForRptDisplay; String realActorSegmentUUID;String actorSegmentUUID; String actorId; String holderSegmentUUID;String holderUUID;
		/**
		 * Set once an assignment row is bound; it decides the placeholder text shown for a missing
		 * real actor.
		 */
		boolean assigned=false;
		EnumConstant.ObjectClass holderObjectClass;
		/**
		 * Exposed through getTokenGroupId, whose property name is the one listed in FIELD_NAMES.
		 */
		String tokenGroupdId;
		String locale;

		TokenInventoryDetailByTokenGroup(String tokenGroupdId, Date reportedTime,String holderId,String holderIdName,String tokenSerialNum, String tokenVendorId,
				String tokenModel,String tokenStatus,String realActorId, String realActorIdForRptDisplay,String actorId,String holderSegmentUUID,
				String actorSegmentUUID,String realActorSegmentUUID,EnumConstant.ObjectClass holderObjectClass,String holderUUID,boolean isCSV,String locale)
		{ 
			this.tokenGroupdId=tokenGroupdId; 

			// Only the Date is stored here; the display string stays null until setReportedTime is
			// called, which the assignment step does for assigned tokens.
			this.reportedTimeAsDateFormat=reportedTime; 

			this.holderId=holderId; this.holderIdName=holderIdName; this.tokenSerialNum=tokenSerialNum; this.tokenVendorId=tokenVendorId;
			this.tokenModel=tokenModel;this.tokenStatus=tokenStatus; this.realActorId=realActorId;this.realActorIdForRptDisplay=realActorIdForRptDisplay;
			this.actorId=actorId; this.holderSegmentUUID=holderSegmentUUID;this.realActorSegmentUUID=realActorSegmentUUID;this.actorSegmentUUID=actorSegmentUUID;
			this.holderObjectClass=holderObjectClass;
			this.holderUUID=holderUUID;
			this.locale=locale;
			setLineSeparatorByReportFormat(isCSV);
		}
		/**
		 * Properties exported for CSV output, kept sorted by the TreeSet and wrapped read-only.
		 */
		public final static Set<String> FIELD_NAMES = 
				Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[]{"tokenGroupId","reportedTime","holderId","realActorIdForRptDisplay","tokenStatus","holderIdName","tokenSerialNum","tokenVendorId", "tokenModel"})));

				public void setReportedTime(Date reportedTime){
					this.reportedTimeAsDateFormat=reportedTime;
					synchronized(calendarFormat){
						this.reportedTime=calendarFormat.format(this.reportedTimeAsDateFormat);
					}
				}
				public String getReportedTime(){
					return this.reportedTime;
				}
				public Date getReportedTimeAsDateFormat(){
					return this.reportedTimeAsDateFormat;
				}
				public void setHolderId(String holderId) {
					this.holderId = holderId;
				}
				public String getHolderId() {
					return holderId;
				}
				public String getHolderUUID(){
					return this.holderUUID;
				}
				public void setHolderIdName(String holderIdName) {
					this.holderIdName = holderIdName;
				}
				public String getHolderIdName() {
					return holderIdName;
				}
				public EnumConstant.ObjectClass getHolderObjectClass() {
					return holderObjectClass;
				}

				public void setTokenSerialNum(String tokenSerialNum) {
					this.tokenSerialNum = tokenSerialNum;
				}

				public String getTokenSerialNum() {
					return tokenSerialNum;
				}

				public void setTokenVendorId(String tokenVendorId) {
					this.tokenVendorId = tokenVendorId;
				}

				public String getTokenVendorId() {
					return tokenVendorId;
				}

				public void setTokenModel(String tokenModel) {
					this.tokenModel = tokenModel;
				}

				public String getTokenModel() {
					return tokenModel;
				}

				public void setTokenStatus(String tokenStatus) {
					this.tokenStatus = tokenStatus;
				}
				public String getTokenStatusWithoutTranslation() {
					return tokenStatus;
				}
				/**
				 * Translates the stored status through the locale's labels using the key "Lbl_"
				 * plus the status name; getTokenStatusWithoutTranslation returns the raw name.
				 */
				public String getTokenStatus() {
					return ServerLabelManager.getProperty(locale,"Lbl_"+ tokenStatus);
				}

				public void setActorId(String actorId) {
					this.actorId = actorId;
				}
				public String getActorId() {
					return actorId;
				}
				public void setRealActorId(String realActorId) {
					this.realActorId = realActorId;
				}
				public String getRealActorId() {
					return realActorId;
				}

				public void setRealActorIdForRptDisplay(String realActorIdForRptDisplay) {
					this.realActorIdForRptDisplay = realActorIdForRptDisplay;
				}

				public String getRealActorIdForRptDisplay() {
					// Without a real actor, an assigned token shows "null(Audit table not found)"
					// and an unassigned one shows "-".
					return this.realActorIdForRptDisplay==null?(this.assigned?"null(Audit table not found)":"-"):this.realActorIdForRptDisplay;
				}

				public void setRealActorSegmentUUID(String realActorSegmentUUID) {
					this.realActorSegmentUUID = realActorSegmentUUID;
				}
				public String getRealActorSegmentUUID() {
					return realActorSegmentUUID;
				}
				public void setActorSegmentUUID(String actorSegmentUUID) {
					this.actorSegmentUUID = actorSegmentUUID;
				}
				public String getActorSegmentUUID() {
					return actorSegmentUUID;
				}
				public void setHolderSegmentUUID(String holderSegmentUUID) {
					this.holderSegmentUUID = holderSegmentUUID;
				}
				public void setHolderUUID(String holderUUID) {
					this.holderUUID = holderUUID;
				}
				public String getHolderSegmentUUID() {
					return holderSegmentUUID;
				}

				public void setAssigned(boolean assigned) {
					this.assigned = assigned;
				}

				public String getTokenGroupId() {
					return tokenGroupdId;
				}

	}


	@Override
	public String getDescription() {
		// No description is provided for this report.
		return null;
	}
}
