/*
 * Builds a token-group report that counts distinct token serials per status for each token group,
 * vendor and model, split into assigned and unassigned, with totals on the last row of each
 * bucket. setParameters must run first: it reads the filters, picks the token store and rebuilds
 * the repository. getDataSource then resolves the groups and the status list, and runs one query
 * over all group members and one over assigned members. It buckets both results under
 * groupUUID~vendor~model keys and fills zeroed TokenGroupRow beans, one per listed status. The
 * current group's UUID, id and name are held in instance fields that are set per group and read
 * when rows are created.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.tokenmgmt.ITokenStore;
import com.galtenex.am.core.tokenmgmt.TokenStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.EnumConstant.RelationNameTO;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

/**
 * TokenGroupReport provides the number of tokens in each token group.<br>
 * One row per token group, vendor, model and token status, with:<br>
 * <table border="1">
 * <tr><td width="25%" class="important">Token Status</td> <td  width="37.5%" class="important">Count of token assigned</td><td  width="37.5%" class="important">Count of token not assigned</td></tr>
 * </table>
 * The last row of each group/vendor/model carries the totals.
 */
@SuppressWarnings(value={"unchecked", "serial", "unused"})
public class TokenGroupReport  extends AbstractReport
{
	/** parameter name for group name or id */
	private static final String PARAM_GROUP_ID_NAME="1_GROUP_ID_NAME";

	/** parameter name for filter by token model */
	private static final String PARAM_TOKEN_MODEL="2_TOKEN_MODEL";

	/** parameter for filter by token store*/
	private static final String PARAM_TOKEN_STORE= "2_TOKEN_STORE";

	/** parameter name for the source of the list of token status to display on report */
	private static final String PARAM_TOKEN_STATUS_DISPLAY_LIST = "3_TOKEN_STATUS_DISPLAY_LIST";

	// Group ids or names from the comma-separated parameter; null means the lookup runs once with
	// no id.
	private List<String> tokenGroupIdList;
	// UUID, id and name of the group whose rows are being built. They are overwritten per group
	// and read by populateDefaultValue when rows are created, so each row takes whichever group
	// was set last.
	private String tokenGroupId;
	private String tokenGroupUUId;
	private String tokenGroupName;
	private ITokenStore tokenStore ;
	private String tokenModel;
	private String tokenStatusDisplayListSource;
	// Status names used by both query filters and as the rows of each bucket. getDataSource sets
	// this before the queries read it. Each entry must be an ObjectStatus constant name, or
	// valueOf throws IllegalArgumentException.
	private String [] tokenStatusList;
	// Built while tokenStore is still null at field initialization; setParameters replaces it with
	// a repository bound to the selected store.
	private ReportTokenRepository tr = new ReportTokenRepository(tokenStore);

	// Static, so a single repository instance is shared by every report object; both queries go
	// through it.
	static GenericRepository gs = new GenericRepository();
	private StopWatch sw = StopWatch.getInstance();
	private Logger logger = Logger.getLogger(TokenGroupReport.class);
	private boolean isCSV = false;
	// Token groups keyed by UUID and filled by the repository lookups. Its key set is the group
	// filter for both queries, and getGroupDetail reads group details from it.
	private Map<String, IBaseObject> tokenGroupMap = new HashMap();
	// Localized labels of the two status-list options, compared with the translated parameter in
	// setParameters.
	private String Option_GlobalSetting ;
	private String Option_SystemList;

	/**
	 * @return datasource containing the token counts of each token group
	 *
	 * The token model filter is converted from '*' wildcards to SQL '%' wildcards.
	 * All tokens of the groups are queried by (queryTokensOfAllStatusByGroup)
	 * and the assigned ones by (queryAssignedTokensOfAllStatusByGroup);
	 * (getDataSourceOfEachTokenGroup) then builds the rows of each group.
	 */
	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		// Turns '*' into SQL '%' at either end, e.g. "*AB*" becomes "*AB%" and then "%AB%". A
		// blank value or the bare wildcard leaves model null, so no model filter is applied.
		String model = "";
		if(tokenModel != null && tokenModel.length() > 0 && !tokenModel.equals(ASTERIC)){
			model =tokenModel;
			if(tokenModel.trim().endsWith("*")){
			  model = model.substring(0, model.length()-1).concat("%");
			}
			if(tokenModel.trim().startsWith("*")){
				model = "%"+model.substring(1, model.length());
			}
		}else if(tokenModel == null || tokenModel.equals("") || tokenModel.equals(ASTERIC)){
			model = null;
		}
		// Each id is passed together with the map built so far, so every lookup adds to one map of
		// groups; with no ids the lookup gets null instead of an id.
		if(tokenGroupIdList != null && tokenGroupIdList.size() > 0){
			for(String id : tokenGroupIdList){
				id =  ReportUtil.replaceAsterikWithPercentage(id);
				tokenGroupMap = tr.getGroupDetailForDataRetrievalByGroup(session,id,tokenGroupMap);
			}
		}else{
			tokenGroupMap =  tr.getGroupDetailForDataRetrievalByGroup(session,null,tokenGroupMap);
		}
		// Must come before the queries, which read tokenStatusList through the field.
		tokenStatusList = tr.resolveTokenStatusList(tokenStatusDisplayListSource, Option_GlobalSetting, Option_SystemList);
		// Each query runs only once over all selected groups; the split per group happens later in
		// memory.
		Collection queryResult_assignedTokensOfAllStatus = queryAssignedTokensOfAllStatusByGroup(new ArrayList(tokenGroupMap.keySet()), model);
		Collection queryResult_tokenCountOfAllStatus = queryTokensOfAllStatusByGroup(new ArrayList(tokenGroupMap.keySet()), model);

		Map<String,List<TokenGroupRow>> reportMap = new HashMap<String,List<TokenGroupRow>>();

		reportMap.putAll(getDataSourceOfEachTokenGroup(tokenGroupMap, queryResult_tokenCountOfAllStatus, queryResult_assignedTokensOfAllStatus, model));
		Collection<TokenGroupRow> tbColl = new ArrayList<TokenGroupRow>();

		// Flattening follows HashMap iteration, so buckets come out unsorted, while rows inside a
		// bucket keep status-list order.
		for(String key : reportMap.keySet()){
			List<TokenGroupRow> r = reportMap.get(key);
			tbColl.addAll(r);
		}
		callStopWatchToPrintLog(sw,logger);
		ReportDataSource rds = new ReportDataSource(new JRBeanCollectionDataSource(tbColl),false);
		// CSV output replaces the bean source with one built from the same rows. It is named by
		// the nested class's binary name and uses the columns in FIELD_NAMES.
		if(isCSV){
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			Iterator tbIter = tbColl.iterator();
			while(tbIter.hasNext()){
				IReportDataObject bean = (TokenGroupRow)tbIter.next();
				csvBeans.add(bean);
			}
			JRDataSource jds = createCSVDataSource(csvBeans, "com.galtenex.am.report.TokenGroupReport$TokenGroupRow",TokenGroupRow.FIELD_NAMES);
			rds = new ReportDataSource(jds,false);
		}
		return rds;
	}

	/**
	 * Groups the query rows by group, vendor and model.
	 * @param results query rows of: groupUUID, tokenId (vendor-serial), model, tokenStatus, count
	 * @param tokenGroupUUId only rows of this group are kept, if not null
	 * @param tokenModel only rows matching this model (may contain '%' wildcards) are kept, if not null
	 * @return map with key = groupUUID ~ vendor ~ model and value = map of token status to the set of serial numbers
	 */
	private Map<String,Map<EnumConstant.ObjectStatus,Set<String>>> populateResultGroupVendorModelMap(Collection<Object[]>results, String tokenGroupUUId, String tokenModel){
		// Rows that pass both filters are merged into per-bucket maps. Counts later come from set
		// sizes, so a serial seen twice for the same status counts once.
		Map<String,Map<EnumConstant.ObjectStatus,Set<String>>>groupVendorModelMap = new HashMap<String,Map<EnumConstant.ObjectStatus,Set<String>>>();
		if(results != null && results.size()>0){
			if(results!=null){
				Map<EnumConstant.ObjectStatus,Set<String>>statusCountMap = new HashMap<EnumConstant.ObjectStatus,Set<String>>();
				boolean filterGroup =true;
				boolean filterModel =true;
				Iterator<Object[]> iter = results.iterator();
				while(iter.hasNext()){
					 Object[]statusCountObj=iter.next();
					 if(statusCountObj!=null){
						 filterGroup =true;
						 filterModel =true;
							String groupUUID = (String)statusCountObj[0];
							String vendorSerial= (String)statusCountObj[1];
							// Splits the token id at the first '-': "V1-12345" gives vendor "V1"
							// and serial "12345". With no dash the vendor is empty and the whole
							// id becomes the serial.
							int j = vendorSerial.indexOf('-');
							String vendor = "";
							if(j>-1){
									vendor = vendorSerial.substring(0,j);
							}
							String serialNum = vendorSerial.substring(j+1,vendorSerial.length());
							String model =   (String)statusCountObj[2];
							EnumConstant.ObjectStatus status =(EnumConstant.ObjectStatus)statusCountObj[3];
							Integer count = (Number)statusCountObj[4] == null ? new Integer(0) : new Integer(((Number)statusCountObj[4]).intValue());
							// A non-null group UUID drops rows of other groups; this is how one
							// shared result set is split per group.
							if(tokenGroupUUId!=null && !groupUUID.equals(tokenGroupUUId)){
								filterGroup =false;
							}
							if(tokenModel!=null){
								// Matches the way the queries' like filter was built. With filter
								// "AB%", trimModel is "AB" and model "ABC" passes by prefix. "%AB"
								// passes models ending in "AB", and "%AB%" passes any model
								// containing "AB".
								if(tokenModel.indexOf('%')!=-1){
									boolean startsWith = tokenModel.startsWith("%");
									boolean endsWith = tokenModel.endsWith("%");
									int lastIndex = tokenModel.length();
									int firstIndex =0;
									if(endsWith){
										lastIndex = tokenModel.lastIndexOf("%");
									}
									if(startsWith){
										firstIndex=tokenModel.indexOf("%")+1;
									}
									String trimModel = tokenModel.substring(firstIndex,lastIndex);
									// When both ends are wildcards, both flags stay true, so the
									// check below never drops a row that passed the contains test.
									if(startsWith&&endsWith ){
										if(model.indexOf(trimModel)==-1){
											filterModel=false;
										}
									}else{
										if(startsWith){
											startsWith=model.endsWith(trimModel);
										}
										if(endsWith){
											endsWith=model.startsWith(trimModel);
										}
									}
									if(!startsWith && !endsWith){
										filterModel=false;
									}
								}else if(!tokenModel.equals(model)){
									filterModel=false;
								}
							}
							if(filterGroup && filterModel){
								// Key format groupUUID~vendor~model; populateDefaultValue splits
								// it back at the '~' characters.
								String key = groupUUID+"~"+vendor+"~"+model;
								Set<String> serialNumSet = new HashSet<String>();
								// A new key gets a fresh status map. An existing key reuses its
								// map and, if present, the serial set for this status, so serials
								// accumulate across rows.
								if(!groupVendorModelMap.containsKey(key)){
									statusCountMap = new HashMap<EnumConstant.ObjectStatus,Set<String>>();
								}else{
									statusCountMap=groupVendorModelMap.get(key);
									if(statusCountMap.get(status)!=null){
										serialNumSet=statusCountMap.get(status);
									}
								}
								serialNumSet.add(serialNum);
								statusCountMap.put(status, serialNumSet);
								groupVendorModelMap.put(key, statusCountMap);
							}
					 }
				}
			}
		}
		return groupVendorModelMap;
	}

	/**
	 * Groups the assigned tokens of the query result for the given group and model
	 * @param assignedTokensOfAllStatusResult result of queryAssignedTokensOfAllStatusByGroup
	 * @param groupUUId
	 * @param model
	 * @return Map<groupUUID~vendor~model, Map<tokenStatus, serial numbers>>
	 */
	private Map<String,Map<EnumConstant.ObjectStatus,Set<String>>> getAssignedTokensOfAllStatusByGroup(Collection assignedTokensOfAllStatusResult, String groupUUId, String model){
		// Null or empty input yields an empty map, which generateDataSource reads as zero assigned
		// for every status.
		Map<String, Map<EnumConstant.ObjectStatus,Set<String>>> assignedGroupVendorModelMap = new HashMap<String, Map<EnumConstant.ObjectStatus,Set<String>>>();
		if(assignedTokensOfAllStatusResult != null  && assignedTokensOfAllStatusResult.size() >0){
			assignedGroupVendorModelMap = populateResultGroupVendorModelMap(assignedTokensOfAllStatusResult,groupUUId,model);
		}
		return assignedGroupVendorModelMap;
	}

	/**
	 * Query the assigned tokens which are in the token groups
	 *
	 * <p>Tokens are joined to their group via the MemberOf relation, to the assignment via the TokenAssignment relation
	 * and to their model via the _Model attribute
	 *
	 * @param tokenGroupUUIDs
	 * @param model
	 * @return groupUUID, tokenId, tokenModel, tokenStatus, count
	 */
	private Collection queryAssignedTokensOfAllStatusByGroup(List<String> tokenGroupUUIDs, String model) {
		// Values are appended in the same order as the placeholders they bind, so each clause must
		// add its text and its values together.
		List<Object> reportParams = new ArrayList<Object>();
		// Joins on the token UUID: ta ties the token to an assignment, tg to its group, tm is its
		// model attribute and t is the token itself. As a result only tokens that have an
		// assignment appear.
		StringBuffer queryString = new StringBuffer("select tg.object2UUID, t.id, ");
		queryString.append("tm.stringValueForPersistence, t.status, count(*) ")
				   .append("from TwoWayRelation  ta,  TwoWayRelation tg,  Attribute tm, Token t ")
				   .append("where ta.object1UUID = tg.object1UUID and ta.object1UUID = tm.UUID and ta.object1UUID = t.UUID ")
				   .append("and ta.name = ? ").append("and tg.name = ? ").
				   append("and tg.object1Class = ? and tg.object2Class = ? ");
		reportParams.add(RelationNameTO.TokenAssignment.name());
		reportParams.add(RelationNameTO.MemberOf.name());
		reportParams.add(ObjectClass.Token.toString());
		reportParams.add(ObjectClass.TokenGroup.toString());

		// A null or empty group list adds no group clause, so members of every group are returned;
		// otherwise there is one placeholder per UUID.
		if(tokenGroupUUIDs != null && tokenGroupUUIDs.size() > 0 ){
			queryString.append("and tg.object2UUID in (?  ");
			reportParams.add(tokenGroupUUIDs.get(0));
			for(int i = 1; i < tokenGroupUUIDs.size(); i++){
				queryString.append(", ?");
				reportParams.add(tokenGroupUUIDs.get(i));
			}
			queryString.append(") ");
		}
		queryString.append(" and tm.name = ? ");
		reportParams.add("_Model");
		// model already carries '%' wildcards from getDataSource; null skips this filter.
		if( model != null ){
			queryString.append(" and tm.stringValueForPersistence like ? ");
			reportParams.add(model);
		}
		// valueOf turns each status name into the enum value to bind; an empty list adds no
		// clause, so all statuses are returned.
		if(tokenStatusList != null && tokenStatusList.length > 0 ){
			queryString.append("and t.status in (?  ");
			reportParams.add(ObjectStatus.valueOf(tokenStatusList[0]));
			for(int i = 1; i < tokenStatusList.length; i++){
				queryString.append(", ?");
				reportParams.add(ObjectStatus.valueOf(tokenStatusList[i]));
			}
			queryString.append(") ");
		}
		// Grouping by token id yields one row per token, model and status, and
		// populateResultGroupVendorModelMap reads each row as one serial.
		queryString.append("group by tg.object2UUID, t.id, tm.stringValueForPersistence, t.status ");
		queryString.append("order by tg.object2UUID, t.id, tm.stringValueForPersistence, t.status");
		sw.lapse("getAssignedTokensOfAllStatusByGroup");
		// Runs as a View action on the Report object class in the server session.
		Collection results=	gs.findByQuery(J2seServerContext.getInstance().getServerSession(),
					AdminOperationTO.ActionTO.View,
					ObjectClass.Report,null, queryString.toString(),
					reportParams, false, null);
		sw.lapse("getAssignedTokensOfAllStatusByGroup.returned");
		return results;
	}

	/**
	 * Query All tokens which are in token group
	 * @param tokenGroupUUIDs
	 * @param model
	 * @return groupUUID, tokenId, tokenModel, tokenStatus, count
	 */
	private Collection queryTokensOfAllStatusByGroup(List<String> tokenGroupUUIDs, String model) {
		 // Same query as queryAssignedTokensOfAllStatusByGroup without the assignment join, so
		 // every member token is counted. Values bind in the order: relation name, two classes,
		 // group UUIDs, "_Model", model, statuses.
		 List<Object> reportParams = new ArrayList<Object>();
		 StringBuffer queryString = new StringBuffer("select tg.object2UUID,  t.id, ");
		 queryString.append("tm.stringValueForPersistence, t.status, count(*) from TwoWayRelation tg, Attribute tm, Token t ");
		 queryString.append("where tg.object1UUID =tm.UUID and tg.object1UUID =t.UUID and tg.name=? and tg.object1Class = ? ");
		 queryString.append("and tg.object2Class = ? ");
		 reportParams.add(RelationNameTO.MemberOf.name());
		 reportParams.add(ObjectClass.Token.toString());
		 reportParams.add(ObjectClass.TokenGroup.toString());
			if(tokenGroupUUIDs != null && tokenGroupUUIDs.size() >0 ){
				queryString.append("and tg.object2UUID in (?  ");
				reportParams.add(tokenGroupUUIDs.get(0));
				for(int i = 1; i < tokenGroupUUIDs.size(); i++){
					queryString.append(", ?");
					reportParams.add(tokenGroupUUIDs.get(i));
				}
				queryString.append(") ");
			}
			queryString.append("and tm.name =? ");
			reportParams.add("_Model");
			if(model != null){
				queryString.append(" and tm.stringValueForPersistence like ? ");
				reportParams.add(model);
			}

			if(tokenStatusList != null && tokenStatusList.length> 0 ){
				queryString.append("and t.status in (?  ");
				reportParams.add(ObjectStatus.valueOf(tokenStatusList[0]));
				for(int i = 1; i < tokenStatusList.length; i++){
					queryString.append(", ?");
					reportParams.add(ObjectStatus.valueOf(tokenStatusList[i]));
				}
				queryString.append(") ");
			}
			queryString.append(" group by tg.object2UUID, t.id, tm.stringValueForPersistence, t.status");
			queryString.append(" order by tg.object2UUID, t.id, tm.stringValueForPersistence, t.status");


			sw.lapse("getTokensOfAllStatusByGroup");
		Collection results =gs.findByQuery(J2seServerContext.getInstance().getServerSession(),
					AdminOperationTO.ActionTO.View,
					ObjectClass.Report,null,queryString.toString(),reportParams, false, null);
		sw.lapse("getTokensOfAllStatusByGroup.returned");
		return results;
	}

	/**
	 *
	 * @param tokensOfAllStatusResult result of queryTokensOfAllStatusByGroup
	 * @param groupUUId the token group uuid to keep
	 * @param model the token model to keep
	 * @return A map with key = groupUUID ~ tokenVendor ~ tokenModel and value = map contains the status of the tokens in this group with its respective vendor-model
	 */
	private Map<String,Map<EnumConstant.ObjectStatus,Set<String>>> getTokensOfAllStatusByGroup(Collection tokensOfAllStatusResult, String groupUUId, String model){
		// An empty or null result gives an empty map, which means no buckets and therefore no
		// rows.
		Map<String,Map<EnumConstant.ObjectStatus,Set<String>>> groupVendorModelMap = new HashMap<String, Map<EnumConstant.ObjectStatus,Set<String>>>();
		if(tokensOfAllStatusResult != null && tokensOfAllStatusResult.size() > 0){
			groupVendorModelMap = populateResultGroupVendorModelMap(tokensOfAllStatusResult,groupUUId,model);
		}
		return groupVendorModelMap;
	}

	/**
	 * Builds the report rows of one token group
	 * @param tokensOfAllStatusResult result of queryTokensOfAllStatusByGroup
	 * @param assignedTokensOfAllStatus result of queryAssignedTokensOfAllStatusByGroup
	 * @param groupUUId
	 * @param model
	 * @return map with key = groupUUID ~ vendor ~ model and value = one row per token status
	 */
	public Map<String, List<TokenGroupRow>> generateDataSource(Collection tokensOfAllStatusResult,Collection assignedTokensOfAllStatus, String groupUUId, String model){

		// Both result sets are filtered to this group and model. Buckets come only from
		// tokenCountOfAllStatus, so a group/vendor/model with no member tokens gets no rows.
		Map<String,Map<EnumConstant.ObjectStatus,Set<String>>> tokenCountOfAllStatus =  getTokensOfAllStatusByGroup(tokensOfAllStatusResult,groupUUId,model);
		Map<String,Map<EnumConstant.ObjectStatus,Set<String>>> assignedTokenStatusCount = getAssignedTokensOfAllStatusByGroup(assignedTokensOfAllStatus,groupUUId,model);

		// Starts each bucket with one zeroed row per status in tokenStatusList, so statuses
		// without tokens still show zeros.
		Map<String, List<TokenGroupRow>> reportMap= populateDefaultValue(tokenCountOfAllStatus);

		Map<String, int[]> tokenCountByStatus = new HashMap();

		for(String key : tokenCountOfAllStatus.keySet()){
			tokenCountByStatus =  new HashMap<String, int[]>();
			Map<EnumConstant.ObjectStatus,Set<String>> allStatusMaps = tokenCountOfAllStatus.get(key);
			Map<EnumConstant.ObjectStatus,Set<String>> assignedStatusMaps = assignedTokenStatusCount.get(key);
			// For each status, assigned is the assigned serial count and unassigned is total minus
			// assigned: 5 member serials with 2 assigned give 2 and 3.
			for(EnumConstant.ObjectStatus status : allStatusMaps.keySet().toArray(new ObjectStatus[0])){
				int totalTokens =allStatusMaps.get(status)== null ? 0 : allStatusMaps.get(status).size();
				int assignedTokens=0;
				if(assignedStatusMaps!=null){
					assignedTokens = assignedStatusMaps.get(status)== null ? 0 : assignedStatusMaps.get(status).size();
				}

				int unassignedTokens = 0;
				unassignedTokens = totalTokens-assignedTokens;
				int [] tokenAssUnassCount = new int []{assignedTokens, unassignedTokens};
				tokenCountByStatus.put(status.toString(), tokenAssUnassCount);

			}
			List<TokenGroupRow> col = reportMap.get(key);
			int totalAll = 0;
			int totalAssigned = 0;
			int totalUnassigned = 0;
			int count =0;
			// Walks the status keys by index; keySet order is stable here because the map is not
			// changed inside the loop.
			for(int i = 0; i < tokenCountByStatus.keySet().size(); i++){
		   	   String status = (String) tokenCountByStatus.keySet().toArray()[i];
		   	   EnumConstant.ObjectStatus s = EnumConstant.ObjectStatus.valueOf(status);
		   	   int [] assignedAndUnassigned = tokenCountByStatus.get(status);
		   	   Integer tokenAssigned = (assignedAndUnassigned[0] == 0 ? new Integer(0) : new Integer(assignedAndUnassigned[0]));
		   	   Integer tokenUnassigned = (assignedAndUnassigned[1] == 0 ? new Integer(0) : new Integer(assignedAndUnassigned[1]));
		   	   // Finds the row by raw status name, not by the translated label.
		   	   TokenGroupRow row = getInstanceByStatus(col, s);
		   	   row.setTokenAssigned(tokenAssigned);
			   row.setTokenUnassigned(tokenUnassigned);
			   row.setTokenTotalNumber(new Integer(tokenAssigned.intValue() + tokenUnassigned.intValue()));

			   totalAssigned += tokenAssigned.intValue();
			   totalUnassigned += tokenUnassigned.intValue();
			   // the totals go on the last row of this group/vendor/model
			   if(count == tokenCountByStatus.keySet().size()-1){
				   // Index tokenStatusList.length - 1 is the bucket's last row, whichever status
				   // was counted last. For example, counts 2/3 and 1/0 give totalAssigned 3,
				   // totalUnassigned 3 and totalAll 6.
				   TokenGroupRow lastRow = col.get(tokenStatusList.length -1 );
				   totalAll = totalAssigned + totalUnassigned;
				   lastRow.setTotalAll(new Integer(totalAll));
				   lastRow.setTotalAssigned(new Integer(totalAssigned));
				   lastRow.setTotalUnassigned(new Integer(totalUnassigned));
			   }
			   count+=1;
			}


		}


		return reportMap;
	}

	// Copies the UUID, id and name of the group stored under groupUUID into the current-group
	// fields. An unknown UUID leaves them unchanged, so rows keep the group set before.
	private void getGroupDetail(String groupId, String groupUUID){
		IBaseObject tokenGroup = tokenGroupMap.get(groupUUID);
		if(tokenGroup != null ){
			tokenGroupUUId = tokenGroup.getUUID();
			tokenGroupId = tokenGroup.getId();
			tokenGroupName = tokenGroup.getName();
		}
	}

	// Splits each key back into group UUID, vendor and model at the first two '~'; the model is
	// everything after the second one.
	private Map<String, List<TokenGroupRow>> populateDefaultValue(Map<String, Map<EnumConstant.ObjectStatus,Set<String>>> batchVendorModelMap) {
		 Map<String,List<TokenGroupRow>> reportMapByGroupVendorModel=  new HashMap<String, List<TokenGroupRow>>();
		 Integer defaultValue = new Integer(0);
		 int idx = 0;
		 if(batchVendorModelMap.size() >0){
			 for(String key: batchVendorModelMap.keySet()){
				List<TokenGroupRow> colByVendorModel = new ArrayList();
				idx=0;
				int firstDash = key.indexOf("~");
				String batchUUID = key.substring(0,firstDash);
				int secDash = key.indexOf("~",firstDash+1);
				String vendor = key.substring(firstDash+1, secDash);
				String model = key.substring(secDash+1, key.length());
				// Keeps only the text after the first ':', e.g. "X:abc" gives "abc". Without ':',
				// indexOf returns -1 and the whole trimmed value remains.
				int tokenBatchPrefix = batchUUID.indexOf(":");
				 batchUUID = batchUUID.substring(tokenBatchPrefix+1,batchUUID.length()).trim();
				// Sets the current-group fields that the row constructor below reads.
				getGroupDetail(null,batchUUID);
				// Rows are added in status-list order, and generateDataSource relies on this order
				// to put the totals on the last row.
				for(String status: tokenStatusList){
			     	 TokenGroupRow t = new TokenGroupRow(tokenGroupUUId, tokenGroupId,tokenGroupName, vendor, model, status,  defaultValue,defaultValue,defaultValue,defaultValue,defaultValue,defaultValue, isCSV,getLocale());
			     	 colByVendorModel.add(idx, t);
			     	 idx++;
				 }
			     reportMapByGroupVendorModel.put(key, colByVendorModel);
			 }
		 }
		 return reportMapByGroupVendorModel;
	}

	// Linear search by raw status name; returns null when no row has that status.
	private TokenGroupRow getInstanceByStatus(List<TokenGroupRow> col, EnumConstant.ObjectStatus status){
		for(TokenGroupRow row : col){
			if(row.getTokenStatusWithoutTranslation().equals(status.name())){
				return row;
			}

		}

		return null;
	}

	/**
	 * Add each group to data source
	 * @param coll token groups by uuid
	 * @param queryResult_tokenCountOfAllStatus
	 * @param queryResult_assignedTokenStatusCount
	 * @param model
	 */
	private  Map<String, List<TokenGroupRow>> getDataSourceOfEachTokenGroup(Map<String, IBaseObject> coll,Collection queryResult_tokenCountOfAllStatus, Collection
		queryResult_assignedTokenStatusCount, String model) {
		// Calls generateDataSource once per group over the full result sets, each time filtered to
		// that group's UUID. Bucket keys start with the group UUID, so putAll from different
		// groups does not overwrite earlier entries.
		Map<String, List<TokenGroupRow>> map =new HashMap<String, List<TokenGroupRow>>();
		for(String groupUUID: coll.keySet()){
			IBaseObject tokenGroup = coll.get(groupUUID);
			tokenGroupUUId = tokenGroup.getUUID();
			tokenGroupId = tokenGroup.getId();
			tokenGroupName = tokenGroup.getName();
			map.putAll(generateDataSource(queryResult_tokenCountOfAllStatus, queryResult_assignedTokenStatusCount,tokenGroupUUId, model));
		}
		return map;
	}

  /**
   * bean TokenGroupRow used within TokenGroup report
   */

	public static class TokenGroupRow extends ReportDataObject implements IReportDataObject{

		/**
		 * Report bean with one instance per status of a group/vendor/model bucket;
		 * JRBeanCollectionDataSource reads its values through getters named after these fields.
		 */
		private String tokenGroupUUId;
		private String tokenGroupId;
		private String tokenGroupName;
		private String tokenVendor;
		private String tokenModel;
		/**
		 * Raw ObjectStatus name: getTokenStatus translates it for display, while
		 * getTokenStatusWithoutTranslation is used for matching.
		 */
		private String tokenStatus;
		private Integer tokenAssigned;
		private Integer tokenUnassigned;
		/**
		 * These totals stay zero except on the bucket's last row, where generateDataSource writes
		 * the sums.
		 */
		private Integer totalAssigned;
		private Integer totalUnassigned;
		private Integer totalAll;
		private Integer tokenTotalNumber;
		private String locale;

		/**
		 * The argument order differs from the field order: tokenTotalNumber comes before the three
		 * totals.
		 */
		public TokenGroupRow(String tokenGroupUUId,String tokenGroupId,
				String tokenGroupName, String tokenVendor, String tokenModel,
				String tokenStatus, Integer tokenAssigned, Integer tokenUnassigned, Integer tokenTotalNumber, Integer totalAssigned, Integer totalUnassigned,Integer totalAll ,boolean isCSV, String locale) {
			super();
			this.tokenGroupUUId = tokenGroupUUId;
			this.tokenGroupId = tokenGroupId;
			this.tokenGroupName = tokenGroupName;
			this.tokenVendor = tokenVendor;
			this.tokenModel = tokenModel;
			this.tokenStatus = tokenStatus;
			this.tokenAssigned = tokenAssigned;
			this.tokenUnassigned = tokenUnassigned;
			this.tokenTotalNumber = tokenTotalNumber;
			this.totalAll =totalAll;
			this.totalAssigned = totalAssigned;
			this.totalUnassigned = totalUnassigned;
			this.locale = locale;
			// The CSV flag is passed only to the inherited setter and is not stored in the row.
			setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * Sorted, unmodifiable set of bean properties written as CSV columns; tokenGroupUUId is
		 * not among them.
		 */
		public  final static Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>
		 (Arrays.asList("tokenAssigned","tokenGroupId", "tokenModel", "tokenStatus", "tokenTotalNumber","tokenUnassigned", "tokenVendor", "totalAssigned", "totalUnassigned", "totalAll","tokenGroupName")));

		public void setTokenTotalNumber(Integer tokenTotalNumber) {
			this.tokenTotalNumber = tokenTotalNumber;
		}

		public Integer getTokenTotalNumber() {
			return tokenTotalNumber;
		}

		public Integer getTotalAll() {
			return totalAll;
		}

		public void setTotalAll(Integer totalAll) {
			this.totalAll = totalAll;
		}

		public Integer getTotalAssigned() {
			return totalAssigned;
		}

		public void setTotalAssigned(Integer totalAssigned) {
			this.totalAssigned = totalAssigned;
		}

		public Integer getTotalUnassigned() {
			return totalUnassigned;
		}

		public void setTotalUnassigned(Integer totalUnassigned) {
			this.totalUnassigned = totalUnassigned;
		}

		public String getTokenGroupId() {
			return tokenGroupId;
		}

		public String getTokenGroupUUId() {
			return tokenGroupUUId;
		}

		public String getTokenGroupName() {
			return tokenGroupName;
		}

		public String getTokenVendor() {
			return tokenVendor;
		}

		public String getTokenModel() {
			return tokenModel;
		}

		public String getTokenStatusWithoutTranslation() {
			return tokenStatus;
		}

		public String getTokenStatus() {
			// Looks up the label "Lbl_" plus the raw status under the row's locale.
			return ServerLabelManager.getProperty(locale, "Lbl_" + tokenStatus);
		}

		public void setTokenAssigned(Integer tokenAssigned) {
			this.tokenAssigned = tokenAssigned;
		}

		public Integer getTokenAssigned() {
			return tokenAssigned;
		}

		public void setTokenUnassigned(Integer tokenUnassigned) {
			this.tokenUnassigned = tokenUnassigned;
		}

		public Integer getTokenUnassigned() {
			return tokenUnassigned;
		}
	}

	@Override
	public String getDescription() {
		// Both name and description return the fully qualified class name.
		return this.getClass().getName();
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void setParameters(Map<String, String> params) {
		// The superclass call comes first, and getLocale is used right after it for the option
		// labels.
		super.setParameters(params);
		Option_GlobalSetting = ServerLabelManager.getProperty(getLocale(),"Lbl_Rpt_FilterByGlobalSettingTokenStatusDisplay");
		Option_SystemList = ServerLabelManager.getProperty(getLocale(),"Lbl_All");
		// A missing store parameter selects ITokenStore.SYSTEM_STORE, and the repository is
		// rebuilt so that later lookups use the chosen store.
		tokenStore =  params.get(PARAM_TOKEN_STORE)==null? ITokenStore.SYSTEM_STORE:new TokenStore(params.get(PARAM_TOKEN_STORE));
		tr = new ReportTokenRepository(tokenStore);
		// Writes a translated display value back into the caller's map after the raw value has
		// been used above.
		params.put(PARAM_TOKEN_STORE, checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(params.get(PARAM_TOKEN_STORE),getLocale())));
		// Absent means tokenGroupIdList stays null, and getDataSource then looks up with no id.
		String groupIds = params.get(PARAM_GROUP_ID_NAME)==null? null: params.get(PARAM_GROUP_ID_NAME);
		if(groupIds != null){
			tokenGroupIdList = ReportUtil.convertCommaStringToList(groupIds);
		}
		tokenModel=params.get(PARAM_TOKEN_MODEL)==null? null: params.get(PARAM_TOKEN_MODEL);
		
		// Only the exact string "CSV" turns on CSV mode; the flag is read when rows are built and
		// in getDataSource.
		if(params.get("format")!=null && params.get("format").length()>0 && params.get("format").equals("CSV")){
			isCSV = true;
		}
		// The option value is compared with the two localized labels. A label that matches neither
		// leaves tokenStatusDisplayListSource unchanged, and that value is still written back to
		// params.
		if(params.get(PARAM_TOKEN_STATUS_DISPLAY_LIST)!=null && params.get(PARAM_TOKEN_STATUS_DISPLAY_LIST).length()>0){
			String translatedLabel = checkOptionValueIsLabel(PARAM_TOKEN_STATUS_DISPLAY_LIST, params.get(PARAM_TOKEN_STATUS_DISPLAY_LIST),params);
			if(translatedLabel.equals(Option_GlobalSetting)){
				tokenStatusDisplayListSource	= Option_GlobalSetting;
			}else if(translatedLabel.equals(Option_SystemList)){
				tokenStatusDisplayListSource =Option_SystemList;
			}
			params.put(PARAM_TOKEN_STATUS_DISPLAY_LIST,tokenStatusDisplayListSource);
		}else{
			// With no value, the global-setting option is the default, and the choice is written
			// back to params.
			tokenStatusDisplayListSource	= Option_GlobalSetting;
			params.put(PARAM_TOKEN_STATUS_DISPLAY_LIST,tokenStatusDisplayListSource);
		}
	}

}
