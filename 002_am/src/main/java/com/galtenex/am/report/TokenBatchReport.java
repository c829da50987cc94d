/*
 * Builds the token batch report: setParameters reads and normalises the request parameters, then
 * getDataSource finds the batch, model and vendor combinations that match the batch IDs, model
 * pattern and status list, filters each batch by expiry and manufacture time, and counts its
 * tokens per status as assigned or unassigned. Counts come from two grouped queries, one over all
 * tokens and one over tokens in a TokenAssignment relation, which are turned into maps keyed by
 * expiry~UUID~vendor~model. Per-batch values (UUID, vendor, model, name, times, policy) are kept
 * in instance fields that later helpers read, so setParameters must run before getDataSource, and
 * setAttrValues must run before rows are built. The resulting TokenBatchRow beans go into a
 * JasperReports bean data source, or into a CSV data source when the format is CSV.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenStore;
import com.galtenex.am.core.tokenmgmt.TokenBatch;
import com.galtenex.am.core.tokenmgmt.TokenStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.EnumConstant.RelationNameTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

/**
 * Report for token batches whose instance fields carry working state between helper calls, so each
 * call of getDataSource changes fields such as tokenModel, tokenExpiryTime and tokenBatchId that
 * the next helper reads.
 */
public class TokenBatchReport extends AbstractReport {
	/**
	 * Keys into the params map handled by setParameters; the token store, manufacture date, custom
	 * attribute and status display entries are written back there in a translated or default form.
	 */
	private static final String PARAM_BATCH_ID_NAME = "1_BATCH_ID_NAME";
	private static final String PARAM_TOKEN_MODEL = "2_TOKEN_MODEL";
	private static final String PARAM_TOKEN_STORE = "3_TOKEN_STORE";
	private static final String PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE = "4_BATCH_EXPIRY_TIME";
	private static final String PARAM_BATCH_MANUFACTURE_RANGE_DATES = "3_BATCH_MANUFACTURE_DATE";
	private static final String PARAM_INCLUDE_CUSTOM_ATTRIBUTES = "5_INCLUDE_CUSTOM_ATTRIBUTE";
	/**
	 * Keys of the small maps built by setAttrValues, each holding one pair of custom attributes;
	 * populateDefaultValue reads them back by the same literal strings.
	 */
	private static final String PARAM_CUSTOM_ATTR_NAME_1 = "customAttrName1";
	private static final String PARAM_CUSTOM_ATTR_VALUE_1 = "customAttrValue1";
	private static final String PARAM_CUSTOM_ATTR_NAME_2 = "customAttrName2";
	private static final String PARAM_CUSTOM_ATTR_VALUE_2 = "customAttrValue2";
	private static final String PARAM_TOKEN_STATUS_DISPLAY_LIST = "6_TOKEN_STATUS_DISPLAY_LIST";

	/**
	 * Localised labels of the two status display options, resolved in setParameters and compared
	 * against the translated parameter value to pick tokenStatusDisplayListSource.
	 */
	private String Option_GlobalSetting;
	private String Option_SystemList;

	/**
	 * Working fields for the batch being processed: getDataSource sets the UUID, vendor and model
	 * from each result row, and setAttrValues sets the ID, name, dates, vector and policy from the
	 * loaded batch, just before populateDefaultValue copies them into rows.
	 */
	private String tokenBatchId;
	private List<String> tokenBatchIdList;
	private String tokenBatchUUId;
	private String tokenBatchName;
	private String tokenExpiryTime;
	private String tokenVendor;
	private String tokenManufactureDate;
	private String staticVector;
	private String tokenPolicy;
	private boolean includeCustomAttribute;
	private String tokenBatchManufactureStartDate;
	private String tokenBatchManufactureEndDate;
	/**
	 * Months ahead of today for the expiry filter; -1, set when the parameter is missing or empty,
	 * turns the expiry filter off.
	 */
	private Integer noOfMonthsForBatchToExpire;
	private ITokenStore tokenStore;
	private String tokenModel;
	/**
	 * Replaced in setParameters by a repository built for the selected token store, so calls
	 * before setParameters use this initial instance.
	 */
	private ReportTokenRepository tr = new ReportTokenRepository(tokenStore);
	/**
	 * Second-precision format used both to parse the manufacture date bounds and to format a
	 * batch's expiry and manufacture times for display.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat filterDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss S");
	/**
	 * Static, so one repository is shared by every report instance; all queries in this class run
	 * through its findByQuery.
	 */
	static GenericRepository gs = new GenericRepository();
	private Logger logger = Logger.getLogger(TokenBatchReport.class);
	private StopWatch sw = StopWatch.getInstance();
	private boolean isCSV = false;
	/**
	 * Batches loaded by getCompleteBatch, keyed by UUID; it lives as long as this report instance,
	 * so a batch reached first by ID is served from here when later looked up by UUID.
	 */
	private Map<String, TokenBatch> completeBatchCache = new HashMap<String, TokenBatch>();
	private String tokenStatusDisplayListSource;
	/**
	 * Resolved at the start of getDataSource; drives the status IN condition of every token query
	 * and yields one default row per entry, and its last entry's row receives the totals.
	 */
	private String[] tokenStatusList;

	@Override
	public ReportDataSource getDataSource() {
		/*
		 * Start time record
		 */
		callStopWatchToStartTracking(sw);

		// Rows of (batch value with type prefix, model, vendor) gathered from every batch ID
		// pattern before any time filtering.
		Collection<Object[]> results = new ArrayList<Object[]>();
		/*
		 * Convert the '*' wildcards of the token model to '%'.
		 */
		String model = "";
		// '*' at either end of the model becomes '%' for the SQL LIKE in getBatchBasedOnModel.
		// Empty, null or "*" means no model filter.
		if (tokenModel != null && tokenModel.length() > 0 && !tokenModel.equals(ASTERIC)) {
			model = tokenModel;
			// Example: "AB*" becomes "AB%", "*AB" becomes "%AB" and "*AB*" becomes "%AB%"; a '*'
			// in the middle is left as it is.
			if (tokenModel.trim().endsWith("*")) {
				model = model.substring(0, model.length() - 1).concat("%");
			}

			if (tokenModel.trim().startsWith("*")) {
				model = "%" + model.substring(1, model.length());
			}
		} else if (tokenModel == null || tokenModel.equals("") || tokenModel.equals(ASTERIC)) {
			// A null model adds no LIKE condition in getBatchBasedOnModel and skips the Java model
			// check in populateResultBatchVendorModelMap.
			model = null;
		}
		
		//Resolve Token Status List
		tokenStatusList = tr.resolveTokenStatusList(tokenStatusDisplayListSource, Option_GlobalSetting, Option_SystemList);
		
		// Each comma-separated batch ID is handled on its own and the rows are appended, so
		// overlapping patterns can add the same batch twice; with no IDs the query runs without a
		// batch condition.
		if (tokenBatchIdList != null && tokenBatchIdList.size() > 0) {
			for (String id : tokenBatchIdList) {
				id = ReportUtil.replaceAsterikWithPercentage(id);
				if (id != null) {
					// A pattern containing '%' is first expanded to the matching batch IDs with a
					// LIKE query; a pattern that matches nothing adds no rows.
					if (id.indexOf("%") != -1) {
						Collection<String> batchIds = getBatchIdWithPercentageBatchId(id);
						if (batchIds != null && batchIds.size() > 0) {
							results.addAll(getBatchBasedOnModel(new ArrayList<String>(batchIds), model));
						}
					} else {
						results.addAll(getBatchBasedOnModel(TypeUtil.listSingleValue(id), model));
					}
				} else {
					results.addAll(getBatchBasedOnModel(TypeUtil.listSingleValue(id), model));
				}
			}
		} else {
			results.addAll(getBatchBasedOnModel(null, model));
		}
		/*
		 * Loop through return results and apply the expiry time and
		 * manufacture time filters for each batch.
		 */
		Collection<TokenBatchReport.TokenBatchRow> tbColl = new ArrayList<TokenBatchReport.TokenBatchRow>();
		// First pass collects every prefixed batch value so the two count queries below can
		// restrict themselves to these batches in a single IN list each.
		if (results != null && results.size() > 0) {
			List<String> batchOfUUIDsFilteredByModel = new ArrayList<String>();
			Iterator iter = results.iterator();
			while (iter.hasNext()) {
				Object[] objs = (Object[]) iter.next();
				if (objs != null) {
					String batchUUIDWithTokenBatchPrefix = objs[0] != null ? (String) objs[0] : null;
					batchOfUUIDsFilteredByModel.add(batchUUIDWithTokenBatchPrefix);
				}
			}
			/*
			 * Query for each status.
			 */
			
			Collection tokensOfAllStatusResults = queryTokensOfAllStatusByBatch(batchOfUUIDsFilteredByModel);

			/*
			 * For assigned tokens.
			 */
			Collection assignedTokensOfAllStatusResults = queryAssignedTokensOfAllStatusByBatch(batchOfUUIDsFilteredByModel);

			// Second pass decides, row by row, whether the batch passes the time filters and then
			// adds its rows; match is reset per row so one failing batch does not affect the next.
			boolean match = true;
			Iterator allResultIter = results.iterator();
			while (allResultIter.hasNext()) {
				Object[] objs = (Object[]) allResultIter.next();

				match = true;

				if (objs != null) {
					String batchUUID = objs[0] != null ? (String) objs[0] : null;
					int tokenBatchPrefix = batchUUID.indexOf(":");
					// The stored batch value has the form prefix:UUID, so the part after the first
					// ':' is the bare UUID that the time queries compare with b.UUID.
					tokenBatchUUId = batchUUID.substring(tokenBatchPrefix + 1, batchUUID.length()).trim();
					tokenModel = objs[1] != null ? (String) objs[1] : null;
					tokenVendor = objs[2] != null ? (String) objs[2] : null;
					// Vendor is the part of the value before the first '-';
					// sortOutVendorFromTokenId has already cut it this way, so this keeps a value
					// without '-' unchanged.
					int j = tokenVendor.indexOf('-');
					if (j > -1) {
						tokenVendor = tokenVendor.substring(0, j);
					}
					/*
					 * Process the expiry time.
					 */
					if (noOfMonthsForBatchToExpire.intValue() != -1) {
						// The expiry query returns the batch's expiry date only when it falls on
						// or before the cutoff, so an empty result drops the batch.
						List<Object> expiryTimeResult = getBatchBasedOnExpiryTime();
						if (expiryTimeResult == null || expiryTimeResult.size() <= 0) {
							match = false;
						}
					}
					/*
					 * Process the Manufacture time.
					 */
					if (match && (tokenBatchManufactureEndDate != null || tokenBatchManufactureStartDate != null)) {
						// Only run when the batch survived the expiry check; an empty result means
						// the batch has no manufacture time inside the requested range.
						List<Object> manufactureTimeResult = getBatchBasedOnManufactureTime();
						if (manufactureTimeResult == null || manufactureTimeResult.size() <= 0) {
							match = false;
						}
					}
									
					/*
					 * Populate the report rows of the matching batch.
					 */
					if (match) {
						// The map holds every vendor and model key of this batch, plus the "-" key
						// when no token counts were found, with rows built from the current field
						// values.
						SortedMap<String, List<TokenBatchRow>> reportMap = generateDataSource(
								tokensOfAllStatusResults, assignedTokensOfAllStatusResults, tokenBatchUUId, model);
						for (String key : reportMap.keySet()) {
							// Only the key of this row's vendor and model is taken; other keys of
							// the batch are emitted by their own result rows.
							if (key.equals("-") || key.endsWith("~" + tokenVendor + "~" + tokenModel)) {
								List<TokenBatchRow> r = reportMap.get(key);
								tbColl.addAll(r);
							}
						}
					}
				}
			}
		}
		
		/*
		 * Stop the timer and log time consumed information.
		 */
		callStopWatchToPrintLog(sw, logger);
				
		// Default data source over the row beans; in CSV mode it is replaced by one built from the
		// same rows and the field name set.
		ReportDataSource rds = new ReportDataSource(new JRBeanCollectionDataSource(tbColl), false);
		if (isCSV) {
			// The rows are copied into a list of the interface type that createCSVDataSource
			// takes.
			List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
			Iterator tbIter = tbColl.iterator();
			while (tbIter.hasNext()) {
				IReportDataObject bean = (TokenBatchReport.TokenBatchRow) tbIter
						.next();
				csvBeans.add(bean);
			}
			JRDataSource jds = createCSVDataSource(csvBeans,
					"com.galtenex.am.report.TokenBatchReport$TokenBatchRow",
					TokenBatchReport.TokenBatchRow.FIELD_NAMES);
			rds = new ReportDataSource(jds, false);
		}
		return rds;
	}

	/**
	 * Expands a batch ID pattern with '%' into matching TokenBatch IDs through a parameterised
	 * LIKE query, for example "B%" returning every ID starting with B.
	 */
	private Collection<String> getBatchIdWithPercentageBatchId(String batchId) {
		// if user enter a batchId with "%" on the parameter value, returns its
		// corresponding list containing batch IDs
		List<String> reportParams = new ArrayList<String>();
		StringBuffer queryString = new StringBuffer("select id from TokenBatch t ");
		queryString.append("where id like ?");
		reportParams.add(batchId);
		sw.lapse("getBatchIdWithPercentageBatchId");
		Collection results = gs.findByQuery(J2seServerContext.getInstance().getServerSession(),
				ActionTO.View, ObjectClass.Report, null, queryString.toString(),
				reportParams, false, null);
		sw.lapse("getBatchIdWithPercentageBatchId.returned");
		return results;
	}

	/**
	 * Turns grouped token rows (batch value, token ID, model, status, count) into a map from
	 * expiry~UUID~vendor~model to, per status, the set of token serial numbers, keeping only rows
	 * of the given prefixed batch UUID and model pattern; a null batch UUID or model skips that
	 * check.
	 */
	private Map<String, Map<ObjectStatus, Set<String>>> populateResultBatchVendorModelMap(Collection<Object[]> results,String tokenBatchUUId,String tokenModel) {

		Map<String, Map<ObjectStatus, Set<String>>> batchVendorModelMap = new HashMap<String, Map<ObjectStatus, Set<String>>>();
		
		if(results!=null && results.size()>0){
			if(results != null){

				// Replaced for each new key below, so this initial map is never stored.
				Map<ObjectStatus, Set<String>> statusCountMap = new HashMap<ObjectStatus, Set<String>>();

				boolean filterBatch = true;
				boolean filterModel = true;
				Iterator<Object[]> iter = results.iterator();
				while (iter.hasNext()) {
					Object[] statusCountObj = iter.next();
	
					if (statusCountObj != null) {
						filterBatch = true;
						filterModel = true;
						String batchUUID = (String) statusCountObj[0];
						// The token ID holds vendor and serial separated by the first '-'; with no
						// '-' the vendor stays empty and the whole ID is the serial, since
						// substring(0) returns it all.
						String vendorSerial = (String) statusCountObj[1];
						int j = vendorSerial.indexOf('-');
						String vendor = "";
						if (j > -1) {
							vendor = vendorSerial.substring(0, j);
						}
						String serialNum = vendorSerial.substring(j+1, vendorSerial.length());
						String model = (String) statusCountObj[2];
						ObjectStatus status = (ObjectStatus) statusCountObj[3];
						Integer count = (statusCountObj[4] == null ? new Integer(0) : new Integer(((Number)statusCountObj[4]).intValue()));
	
						// Callers pass the UUID with its type prefix so it can be compared
						// directly with the raw stored batch value.
						if(tokenBatchUUId != null && !(batchUUID.equals(tokenBatchUUId))){
							filterBatch = false;
						}
						if(tokenModel != null){
							// Patterns come from getDataSource, where only a leading or trailing
							// '*' was turned into '%'; here they are matched in Java against each
							// row's model.
							if(tokenModel.indexOf('%') != -1){
								boolean startsWith = tokenModel.startsWith("%");
								boolean endsWith = tokenModel.endsWith("%");
								
								int lastIndex = tokenModel.length();
								int firstIndex = 0;
								
								if(endsWith == true){
									lastIndex = tokenModel.lastIndexOf("%");
								}
								
								if(startsWith == true){
									firstIndex = tokenModel.indexOf("%") + 1;
								}
								
								// Example: "%AB%" gives "AB" and keeps any model containing AB;
								// "AB%" keeps models starting with AB, and "%AB" keeps models
								// ending with AB.
								String trimModel = tokenModel.substring(firstIndex, lastIndex);
								
								if(startsWith == true && endsWith== true){
									if (model.indexOf(trimModel) == -1){
										filterModel = false;
									}
								} else{
									if(startsWith == true){
										// For a leading '%' the flag is reused to hold whether the
										// model ends with the remaining text; the trailing case
										// below does the same with startsWith.
										startsWith = model.endsWith(trimModel);
									}
									
									if(endsWith == true){
										endsWith = model.startsWith(trimModel);
									}
								}
								
								// Reached with both flags false when the single-sided test failed,
								// or when the '%' sits only in the middle, so such a row is
								// dropped.
								if(startsWith != true && endsWith != true){
									filterModel = false;
								}
								
							} else{
								// Without '%' the model must match exactly, so "AB" does not keep
								// "ABC".
								if(!tokenModel.equals(model)){
									filterModel = false;
								}
							}
						}
						
						if(filterBatch == true && filterModel == true){
							int tokenBatchPrefix = batchUUID.indexOf(":");
							batchUUID = batchUUID.substring(tokenBatchPrefix + 1, batchUUID.length()).trim();
				
							Set<String> serialNumSet;
							// The first part is the tokenExpiryTime field as it stands when this
							// runs, set by the last setAttrValues call or still null;
							// populateDefaultValue finds the UUID between the first and second
							// '~'.
							String key = tokenExpiryTime + "~" + batchUUID + "~" + vendor + "~" + model;
					
							// A new key gets a fresh status map; an existing one reuses its map
							// and, if present, the serial set for this status.
							if (!batchVendorModelMap.containsKey(key)) {
								serialNumSet = new HashSet<String>();
								statusCountMap = new HashMap<ObjectStatus, Set<String>>();
							} else {
								serialNumSet = new HashSet<String>();
								statusCountMap = batchVendorModelMap.get(key);
								if (statusCountMap.get(status) != null) {
									serialNumSet = statusCountMap.get(status);
								}
							}
							// Sets count distinct serial numbers, so a serial seen twice under the
							// same key and status is counted once.
							serialNumSet.add(serialNum);
							statusCountMap.put(status, serialNumSet);
							batchVendorModelMap.put(key, statusCountMap);
						}
					}
				}
			}
		}	
		
		return batchVendorModelMap;
	}

	/**
	 * Runs the grouped query for tokens that are object1 of a TokenAssignment relation, restricted
	 * to the given batch values and the status list; one row per batch, token ID, model and
	 * status.
	 */
	private Collection queryAssignedTokensOfAllStatusByBatch(List<String> batchOfUUIDsFilteredByModel){
		/*
		 * Query number of tokens for each batch and model on status: assigned
		 * to user.
		 */
		List<Object> reportParams = new ArrayList<Object>();

		StringBuffer queryString = new StringBuffer(
				"select tb.baseObjectValueForPersistence, t.id, ");
		queryString
				.append("tm.stringValueForPersistence, t.status, count(*) ");
		queryString
				.append("from TwoWayRelation ta, Attribute tb,  Attribute tm, Token t ");
		// The relation, the batch attribute, the model attribute and the token are joined on the
		// same UUID, so a token without both attributes or without an assignment is not counted.
		queryString
				.append("where ta.object1UUID = tb.UUID and ta.object1UUID = tm.UUID and ta.object1UUID = t.UUID ");
		queryString.append("and ta.name = ? ");
		queryString.append("and tb.name = ? ");
		reportParams.add(RelationNameTO.TokenAssignment.name());
		reportParams.add("_Batch");

		queryString.append(" and tm.name = ? ");
		reportParams.add("_Model");

		// Adds one placeholder per batch value, for example three values give "in (?, ?, ?)"; an
		// empty or null list leaves all batches in.
		if (batchOfUUIDsFilteredByModel != null && batchOfUUIDsFilteredByModel.size() > 0) {
			queryString.append("and tb.baseObjectValueForPersistence in (?  ");
			reportParams.add(batchOfUUIDsFilteredByModel.get(0));
			for (int i = 1; i < batchOfUUIDsFilteredByModel.size(); i++) {
				queryString.append(", ?");
				reportParams.add(batchOfUUIDsFilteredByModel.get(i));
			}
			queryString.append(") ");
		}

		// Each status name must be a constant of ObjectStatus, since Enum.valueOf throws
		// IllegalArgumentException for an unknown name.
		if (tokenStatusList != null && tokenStatusList.length > 0) {
			queryString.append("and t.status in (?  ");
			reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[0]));
			for (int i = 1; i < tokenStatusList.length; i++) {
				queryString.append(", ?");
				reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[i]));
			}
			queryString.append(") ");
		}

		queryString.append("group by tb.baseObjectValueForPersistence, t.id, tm.stringValueForPersistence, t.status ");
		queryString.append("order by tb.baseObjectValueForPersistence, t.id, tm.stringValueForPersistence, t.status");
		sw.lapse("getAssignedTokensOfAllStatusByBatch");
		Collection results = gs.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), ActionTO.View, ObjectClass.Report, null,
				queryString.toString(), reportParams, false, null);
		sw.lapse("getAssignedTokensOfAllStatusByBatch.returned");
		
		return results;
	}	

	/**
	 * Same mapping as getTokensOfAllStatusByBatch but over the assigned-token rows; returns an
	 * empty map when the query found nothing, so generateDataSource sees zero assigned tokens.
	 */
	private Map<String, Map<ObjectStatus, Set<String>>> getAssignedTokensOfAllStatusByBatch(Collection assignedTokensOfAllStatusResult, String batchUUId,
			String model){
		
		Map<String, Map<ObjectStatus, Set<String>>> assignedbatchVendorModelMap = new HashMap<String, Map<ObjectStatus, Set<String>>>();

		if (batchUUId != null) {
			// Adds the type prefix so the UUID matches the raw stored batch values compared in
			// populateResultBatchVendorModelMap.
			batchUUId = ObjectClass.TokenBatch.toString() + ":" + batchUUId;
		}

		if(assignedTokensOfAllStatusResult != null && assignedTokensOfAllStatusResult.size() > 0) {
			/*
			 * Populate count of each status to HashMap.
			 */
			assignedbatchVendorModelMap =  populateResultBatchVendorModelMap(assignedTokensOfAllStatusResult, batchUUId, model);
		}

		return assignedbatchVendorModelMap;
	}

	/**
	 * Grouped count of all tokens per batch, token ID, model and status for the given batch
	 * values, without the assignment join; the model check is done later in
	 * populateResultBatchVendorModelMap.
	 */
	private Collection queryTokensOfAllStatusByBatch(List<String> batchOfUUIDsFilteredByModel){
		/*
		 * Query number of tokens for each batch and model on status. The token
		 * model is filtered in JAVA instead of SQL.
		 */
		List<Object> reportParams = new ArrayList<Object>();
		StringBuffer queryString = new StringBuffer(
				"select tb.baseObjectValueForPersistence,  t.id, ");
		queryString
				.append("tm.stringValueForPersistence, t.status, count(*) from Attribute tb, Attribute tm, Token t ");
		// The token joins its batch and model attributes by UUID, so a token missing either
		// attribute drops out.
		queryString
				.append("where tb.UUID =tm.UUID and tb.UUID =t.UUID ");
		queryString.append("and tm.name =? and tb.name =? ");
		reportParams.add("_Model");
		reportParams.add("_Batch");

		if (batchOfUUIDsFilteredByModel != null && batchOfUUIDsFilteredByModel.size() > 0) {
			queryString.append("and tb.baseObjectValueForPersistence in (?  ");
			reportParams.add(batchOfUUIDsFilteredByModel.get(0));
			for (int i = 1; i < batchOfUUIDsFilteredByModel.size(); i++) {
				queryString.append(", ?");
				reportParams.add(batchOfUUIDsFilteredByModel.get(i));
			}
			queryString.append(") ");
		}

		if (tokenStatusList != null && tokenStatusList.length > 0) {
			queryString.append("and t.status in (?  ");
			reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[0]));
			for (int i = 1; i < tokenStatusList.length; i++) {
				queryString.append(", ?");
				reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[i]));
			}
			queryString.append(") ");
		}

		queryString.append(" group by tb.baseObjectValueForPersistence, t.id, tm.stringValueForPersistence, t.status");
		queryString.append(" order by tb.baseObjectValueForPersistence, t.id, tm.stringValueForPersistence, t.status");
		sw.lapse("getTokensOfAllStatusByBatch");
		Collection results = gs.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), ActionTO.View, ObjectClass.Report, null,
				queryString.toString(), reportParams, false, null);
		sw.lapse("getTokensOfAllStatusByBatch.returned");
		
		return results;

	}
	/**
	 * Maps the all-token rows of one batch and model pattern to serial number sets per key and
	 * status; an empty or null result gives an empty map, which leads to the "-" placeholder rows.
	 */
	private Map<String, Map<ObjectStatus, Set<String>>> getTokensOfAllStatusByBatch(
			Collection tokensOfAllStatusResults, String batchUUId, String model) {

		Map<String, Map<ObjectStatus, Set<String>>> batchVendorModelMap = new HashMap<String, Map<ObjectStatus, Set<String>>>();
		

		if (batchUUId != null) {
			batchUUId = ObjectClass.TokenBatch.toString() + ":" + batchUUId;

		}
		

		if (tokensOfAllStatusResults != null && tokensOfAllStatusResults.size() > 0) {
			/*
			 * Populate count of each status to HashMap.
			 */
			batchVendorModelMap = populateResultBatchVendorModelMap(
					tokensOfAllStatusResults, batchUUId, model);
		}

		return batchVendorModelMap;

	}

	/**
	 * Builds the rows of one batch: default zero rows per key and status, then per status the
	 * total is the size of the all-token serial set and the assigned count is the size of the
	 * matching assigned set under the same key and status.
	 */
	public SortedMap<String, List<TokenBatchRow>> generateDataSource(Collection tokensOfAllStatusResults,
			Collection assignedTokensOfAllStatusResults, String batchUUId, String model) {
		// Maps retrieved (count of each status) to the list structure of the
		// report using the ExpiryTime + BatchUUID + Vendor + Model as key.
		Map<String, Map<ObjectStatus, Set<String>>> tokenCountOfAllStatus = getTokensOfAllStatusByBatch(tokensOfAllStatusResults, batchUUId, model);
		Map<String, Map<ObjectStatus, Set<String>>> assignedTokenStatusCount = getAssignedTokensOfAllStatusByBatch(assignedTokensOfAllStatusResults, batchUUId, model);

		// Runs before the counting loop because it calls setAttrValues, which loads the batch and
		// sets the fields the rows are built from; it also guarantees one row per status in every
		// key's list.
		SortedMap<String, List<TokenBatchRow>> reportMap = populateDefaultValue(tokenCountOfAllStatus);
		List<TokenBatchRow> colCustAttr = new ArrayList<TokenBatchRow>();
		for (String key : tokenCountOfAllStatus.keySet()) {
			Map<String, int[]> tokenCountByStatus = new HashMap<String, int[]>();
			Map<ObjectStatus, Set<String>> allStatusMaps = tokenCountOfAllStatus.get(key);
			// Null when no token under this key is assigned, in which case every status counts all
			// tokens as unassigned.
			Map<ObjectStatus, Set<String>> assignedStatusMaps = assignedTokenStatusCount.get(key);
			for(ObjectStatus status:allStatusMaps.keySet().toArray(new ObjectStatus[0])){
				int totalTokens = (allStatusMaps.get(status) == null ? 0 : allStatusMaps.get(status).size());
				int assignedTokens = 0;
				if (assignedStatusMaps != null) {
					assignedTokens = (assignedStatusMaps.get(status) == null ? 0 : assignedStatusMaps.get(status).size());
				}
				int unassignedTokens = 0;
				// Example: 10 Active serials of which 3 are assigned give assigned 3, unassigned 7
				// and a row total of 10.
				unassignedTokens = totalTokens - assignedTokens;
				int[] tokenAssUnassCount = { assignedTokens, unassignedTokens };
				tokenCountByStatus.put(status.toString(), tokenAssUnassCount);
			}
			List<TokenBatchRow> col = reportMap.get(key);
			int totalAll = 0;
			int totalAssigned = 0;
			int totalUnassigned = 0;
			int count = 0;
			// Totals add up across all statuses of the key; the order of the HashMap keys does not
			// matter because they are written only after the last status.
			for (int i = 0; i < tokenCountByStatus.keySet().size(); i++) {
				String status = (String) tokenCountByStatus.keySet().toArray()[i];
				ObjectStatus s = ObjectStatus.valueOf(status);
				int[] assignedAndUnassigned = tokenCountByStatus.get(status);
				Integer tokenAssigned = (assignedAndUnassigned[0] == 0 ? new Integer(0) : new Integer(assignedAndUnassigned[0]));
				Integer tokenUnassigned = (assignedAndUnassigned[1] == 0 ? new Integer(0) : new Integer(assignedAndUnassigned[1]));
				// The status queries, when tokenStatusList is non-empty, only return statuses from
				// that list, and those are the statuses of the default rows, which is what lets a
				// row be found here.
				TokenBatchRow row = getInstanceByStatus(col, s);
				row.setTokenAssigned(tokenAssigned);
				row.setTokenUnassigned(tokenUnassigned);
				row.setTokenTotalNumber(new Integer(tokenAssigned.intValue() + tokenUnassigned.intValue()));
				totalAssigned += tokenAssigned.intValue();
				totalUnassigned += tokenUnassigned.intValue();
				if (count == tokenCountByStatus.keySet().size() - 1) {
					// Totals go on the row at the last index of tokenStatusList; for example
					// Active 3/7 and Lost 0/2 give totalAssigned 3, totalUnassigned 9 and totalAll
					// 12 there.
					TokenBatchRow lastRow = col.get(tokenStatusList.length - 1);
					totalAll = totalAssigned + totalUnassigned;
					lastRow.setTotalAll(new Integer(totalAll));
					lastRow.setTotalAssigned(new Integer(totalAssigned));
					lastRow.setTotalUnassigned(new Integer(totalUnassigned));
				}
				count++;
			}//for
		}//for
		return reportMap;

	}
		/**
		 * Loads the batch by UUID, copies its ID, name, policy ID, static vector and formatted
		 * times into the working fields, and when custom attributes are on, groups them in pairs
		 * under the keys "0", "1", and so on; for example custom attributes A, B, C give "0" with
		 * A and B, and "1" with C alone.
		 */
		private Map<String, Map<String, String>> setAttrValues(String key,String batchUUID, SortedMap<String, List<TokenBatchRow>> reportMapByBatchVendorModel) {
        
        Map<String, Map<String, String>> customAttrs = new HashMap<String, Map<String,String>>();
        Map<String, String> custAttrsMap = new HashMap<String, String>();
        
        // Served from completeBatchCache when the batch was already loaded by ID in
        // getBatchBasedOnModel.
        List<TokenBatch> batchList = getCompleteBatch(null, batchUUID);
		int i = 0;
        if (batchList != null && batchList.size() > 0) {
			Iterator<TokenBatch> iter = batchList.iterator();
	        while (iter.hasNext()) {
				List<TokenBatchRow> colCustAttr = new ArrayList<TokenBatchRow>();
				ITokenBatch tokenBatch = iter.next();
				staticVector = tokenBatch.getStaticVector();
				IBaseObject tokenPolicy = tokenBatch
						.getAttributeBaseObjectValue("TokenPolicy") != null ? tokenBatch
						.getAttributeBaseObjectValue("TokenPolicy")
						: null;
				// The policy is stored by its ID, or null when the batch has no TokenPolicy object
				// attribute.
				this.tokenPolicy = tokenPolicy != null ? tokenPolicy.getId()
						: null;
				tokenBatchId = tokenBatch.getId();
				tokenBatchName = tokenBatch.getName();
				// Formatted with seconds precision; a null time stays null and shows as an empty
				// field.
				tokenExpiryTime = (tokenBatch.getExpiryTime() != null) ? calendarDateFormat
				.format(tokenBatch.getExpiryTime())
				: null;
				tokenManufactureDate = (tokenBatch.getManufactureTime() != null) ? calendarDateFormat
				.format(tokenBatch.getManufactureTime())
				: null;
	            
	            int count = 0;
	            if (includeCustomAttribute) {
	                for (String attrName : tokenBatch.getAttributeNames()) {
	                    // Only names without an entry in ATTRIBUTE_DEFINITIONS_MAP count as
	                    // custom, so the batch's defined attributes are never listed as custom.
	                    if (ITokenBatch.ATTRIBUTE_DEFINITIONS_MAP.get(attrName) == null) {
	                        String attrValue = tokenBatch.getAttributeStringValue(attrName);
	                        count++;
	                        // An odd count starts a pair; a new map is made when the current one
	                        // already holds a stored pair so that pair is not overwritten.
	                        if ((count % 2) == 1) {
	                            if (custAttrsMap.size() > 0) {
	                                custAttrsMap = new HashMap<String, String>();
	                            }
	                            custAttrsMap.put(PARAM_CUSTOM_ATTR_NAME_1, attrName);
	                            custAttrsMap.put(PARAM_CUSTOM_ATTR_VALUE_1, attrValue);
	                        } else {
	                            // count is reset to 0 after each pair, so here it is always 2 and
	                            // the completed pair is stored under the next sequence number.
	                            if (count == 2) {
	                                custAttrsMap.put(PARAM_CUSTOM_ATTR_NAME_2, attrName);
	                                custAttrsMap.put(PARAM_CUSTOM_ATTR_VALUE_2, attrValue);
	                                count = 0;
	                                
	                                Integer seq = new Integer(i);
	                                customAttrs.put(seq.toString(), custAttrsMap);
	                                i++;
	                            }

	                        }
	                    }
	                }
	            }
	            
	            // A trailing single attribute is stored as a half-filled pair with only name 1 and
	            // value 1.
	            if (custAttrsMap.size() > 0 && ((count % 2) == 1)) {
	                Integer seq = new Integer(i);
	                customAttrs.put(seq.toString(), custAttrsMap);
	            }
	            
	            // Moves the sequence past a half pair so another batch in the list starts a fresh
	            // key instead of overwriting it.
	            if (i == 0 || count > 0) {
	                i++;
	            }
			}	
		}
						
		return customAttrs;
	}

	/**
	 * Returns the UUID of the first non-null batch found for the ID, or null when none exists;
	 * getBatchBasedOnModel turns that into the prefixed batch value.
	 */
	private String getBatchUUID(String batchId) {
		List<TokenBatch> batchList = getCompleteBatch(batchId, null);
		if(batchList != null && batchList.size() > 0){
			Iterator<TokenBatch> iter = batchList.iterator();
			while(iter.hasNext()){
				TokenBatch tokenBatch = iter.next();
				if(tokenBatch!=null){
					return tokenBatch.getUUID() != null ? tokenBatch.getUUID() : null;
				}
			}
		}
		return null;
	}

	/**
	 * Loads complete batches by ID or by UUID through the token repository and caches every loaded
	 * batch by UUID; only UUID lookups are answered from the cache, while ID lookups always query.
	 */
	private List<TokenBatch> getCompleteBatch(String batchId, String batchUUID) {
		if (batchUUID != null) {
			if (completeBatchCache.get(batchUUID) == null) {
				Collection<TokenBatch> coll = tr
						.findCompleteTokenBatchById(J2seServerContext.getInstance().getServerSession(), batchId, batchUUID);
				List<TokenBatch> batchList = null;
	
				if (coll != null && coll.size() > 0) {
					batchList = new ArrayList<TokenBatch>(coll);
					for (TokenBatch b : batchList) {
						completeBatchCache.put(b.getUUID(), b);
					}
				}

				return batchList;
			}else{
				// A cached batch is wrapped in a one-element list, so callers see the same shape
				// as a fresh load.
				return TypeUtil.listSingleValue(completeBatchCache.get(batchUUID));
			}
		} else {
			// No UUID given, so the lookup goes by ID and its results are cached by UUID for later
			// UUID lookups.
			Collection<TokenBatch> coll = tr
				.findCompleteTokenBatchById(J2seServerContext.getInstance().getServerSession(), batchId, batchUUID);
			List<TokenBatch> batchList = null;

			if (coll != null && coll.size() > 0) {
				batchList = new ArrayList<TokenBatch>(coll);
				for (TokenBatch b : batchList) {
					completeBatchCache.put(b.getUUID(), b);
				}
			}
			return batchList;
		}
	}

	/**
	 * Returns the batch's manufacture time only if it lies within the requested bounds; either
	 * bound may be missing, and if both are empty strings the query has no date condition and
	 * returns the time whenever the attribute exists.
	 */
	private List<Object> getBatchBasedOnManufactureTime() {
		List<Object> reportParams = new ArrayList<Object>();

		StringBuffer queryString = new StringBuffer("select tmf.dateValue ");
		queryString.append("from TokenBatch b, Attribute tmf ");
		queryString
				.append("where b.UUID =tmf.UUID and tmf.name=? ");
		reportParams.add("ManufactureTime");
		queryString.append("and b.UUID=? ");
		// Compares the bare UUID field set in getDataSource, not the prefixed batch value.
		reportParams.add(tokenBatchUUId);
		try {
			if ((tokenBatchManufactureStartDate != null && tokenBatchManufactureStartDate.length() > 0)
					|| (tokenBatchManufactureEndDate != null && tokenBatchManufactureEndDate
							.length() > 0)) {
				// Equal bounds mean a single instant; the upper bound is widened by 999 ms so any
				// millisecond within that second still matches.
				if ((tokenBatchManufactureEndDate != null && tokenBatchManufactureEndDate
								.equals(tokenBatchManufactureStartDate))
						|| (tokenBatchManufactureStartDate != null && tokenBatchManufactureStartDate
								.equals(tokenBatchManufactureEndDate))) {
					queryString.append("and tmf.dateValue >= ? "
							+ "and tmf.dateValue <= ? ");
					// Example: a start of 10:15:30 gives the range 10:15:30.000 to 10:15:30.999.
					Calendar newDate = addMiliSecondsToDate(calendarDateFormat.parse(tokenBatchManufactureStartDate),999);
					reportParams.add(calendarDateFormat.parse(tokenBatchManufactureStartDate));
					reportParams.add(newDate.getTime());
				} else {
					// Different bounds are applied independently, so a start alone gives an
					// open-ended "on or after" range and an end alone gives "on or before".
					if (tokenBatchManufactureStartDate != null && tokenBatchManufactureStartDate.length() > 0) {
						queryString.append("and tmf.dateValue >= ? ");
						reportParams.add(calendarDateFormat.parse(tokenBatchManufactureStartDate));
					}
					if (tokenBatchManufactureEndDate != null && tokenBatchManufactureEndDate.length() > 0) {
						queryString
								.append("and tmf.dateValue <= ? ");
						reportParams.add(calendarDateFormat.parse(tokenBatchManufactureEndDate));
					}
				}
			}
		} catch (ParseException e) {
			// A bound that does not match "yyyy-MM-dd HH:mm:ss" ends the report with a runtime
			// exception wrapping the parse error.
			throw new SystemException.JavaRuntimeException(
					"Exception while parse report calendar date. "
							+ e.getMessage(), e);
		}
		sw.lapse("getBatchBasedOnManufactureTime");
		Collection results = gs.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), ActionTO.View, ObjectClass.Report, null,
				queryString.toString(), reportParams, false, null);
		sw.lapse("getBatchBasedOnManufactureTime.returned");
		return results != null ? new ArrayList<Object>(results) : null;
	}

	/**
	 * Returns the batch's expiry date when it falls on or before today's local midnight plus
	 * noOfMonthsForBatchToExpire months; an empty result means the batch expires later.
	 */
	private List<Object> getBatchBasedOnExpiryTime() {
		List<Object> reportParams = new ArrayList<Object>();

		StringBuffer queryString = new StringBuffer("select te.dateValue ");
		queryString.append("from TokenBatch b, Attribute te ");
		queryString.append("where b.UUID =te.UUID and te.name=? ");
		reportParams.add("ExpiryTime");
		queryString.append("and b.UUID=? ");
		reportParams.add(tokenBatchUUId);
		queryString.append("and te.dateValue <= ? ");
		// Example: 3 gives a cutoff three months after today at 00:00, and 0 gives today at 00:00,
		// so only batches already expired before today match.
		Calendar newDate = addMonthsToDate(noOfMonthsForBatchToExpire.intValue());
		reportParams.add(newDate.getTime());
		sw.lapse("getBatchBasedOnExpiryTime");
		Collection results = gs.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), ActionTO.View, ObjectClass.Report, null,
				queryString.toString(), reportParams, false, null);
		sw.lapse("getBatchBasedOnExpiryTime.returned");

		return results != null ? new ArrayList<Object>(results) : null;
	}

	/**
	 * Finds the distinct batch, model and token ID combinations of tokens matching the batch IDs,
	 * model LIKE pattern and status list, then reduces them to one row per batch, model and
	 * vendor; time filters are applied later in getDataSource.
	 */
	private List<Object[]> getBatchBasedOnModel(List<String> batchIds, String model) {
		/*
		 * get batchIDs and models selected satisfying the batch, model and
		 * status criteria. No filter with Manufacture Date and Expiry Time.
		 */

		List<Object> reportParams = new ArrayList<Object>();

		StringBuffer queryString = new StringBuffer(
				"select distinct tb.baseObjectValueForPersistence, tm.stringValueForPersistence, t.id ");
		queryString.append("from  Attribute tb, Token t, Attribute tm ");
		queryString.append("where tb.name=? ");
		queryString.append("and tb.UUID =tm.UUID and tm.name =? ");
		queryString.append("and tb.UUID = t.UUID ");
		reportParams.add("_Batch");
		reportParams.add("_Model");

		if (batchIds != null && batchIds.size() > 0) {
			queryString.append("and tb.baseObjectValueForPersistence in (?  ");
			// Each batch ID is looked up to get its UUID and given the type prefix used in the
			// stored batch value, so every ID costs one lookup, served from the cache after the
			// first load.
			reportParams.add(ObjectClass.TokenBatch + ":" + getBatchUUID(batchIds.get(0)));
			for (int i = 1; i < batchIds.size(); i++) {
				queryString.append(", ?");
				reportParams.add(ObjectClass.TokenBatch + ":" + getBatchUUID(batchIds.get(i)));
			}
			queryString.append(") ");
		}

		if (model != null && model.length() > 0) {
			// The model may carry '%' at either end, as prepared in getDataSource, for SQL LIKE
			// matching.
			queryString.append("and tm.stringValueForPersistence like ? ");
			reportParams.add(model);
		}

		if (tokenStatusList != null && tokenStatusList.length > 0) {
			queryString.append("and t.status in (?  ");
			reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[0]));
			for (int i = 1; i < tokenStatusList.length; i++) {
				queryString.append(", ?");
				reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[i]));
			}
			queryString.append(") ");
		}

		queryString.append("order by  tb.baseObjectValueForPersistence, tm.stringValueForPersistence, t.id ");
		sw.lapse("getBatchBasedOnModel");
		Collection results = gs.findByQuery(J2seServerContext.getInstance()
				.getServerSession(), ActionTO.View, ObjectClass.Report, null,
				queryString.toString(), reportParams, false, null);
		sw.lapse("getBatchBasedOnModel.returned");
		// Up to here there is one row per token; the reduction below replaces the token ID with
		// its vendor and drops repeats.
		List<Object[]> list = sortOutVendorFromTokenId(results != null ? new ArrayList<Object[]>(results) : null);

		return list;
	}

	/**
	 * Reduces (batch value, model, token ID) rows to (batch value, model, vendor) rows, keeping
	 * one row per combination; a null input gives null and the output order follows the HashMap,
	 * not the query's order.
	 */
	private List<Object[]> sortOutVendorFromTokenId(List results){
		// Input (BatchId,Model, Token id),returns output (BatchId,Model, Vendor)

		Map<String,Object[]> map= new HashMap<String,Object[]>();
		List<Object[]> list = new ArrayList<Object[]>();

		if(results!=null){

			Iterator <Object[]> iter= results.iterator();

			while(iter.hasNext()){
				Object[] objs= iter.next();

				if(objs!=null){
					String batchUUID = objs[0] !=null ?(String) objs[0] : null;
					String tokenModel = objs[1] != null ? (String) objs[1] : null;
					String vendor = objs[2] !=null ?(String) objs[2] : null;

					// Vendor is the token ID up to the first '-', for example "V1-000123" gives
					// "V1"; an ID without '-' is kept whole.
					int j = vendor.indexOf('-');
					if(j > -1){
						vendor = vendor.substring(0, j);
					}

					// The row array is changed in place, so the kept row already carries the
					// vendor in its third slot.
					objs[2]= vendor;		
					// Later rows with the same batch, model and vendor replace earlier ones in the
					// map, so each combination appears once.
					String key = batchUUID + tokenModel +vendor;
					map.put(key, objs);		
				}
			}

		}else{
			map=null;
		}

		if(map!=null){
			for(String key:map.keySet()){
				list.add(map.get(key));			
			}
		}else{list=null;}

		return list;
	}

	/**
	 * Builds for every key one zero-valued row per status in tokenStatusList, copying the working
	 * fields after setAttrValues refreshes them; with an empty map it builds placeholder rows
	 * under the single key "-" with vendor and model "-".
	 */
	private SortedMap<String, List<TokenBatchRow>> populateDefaultValue(Map<String, Map<ObjectStatus, Set<String>>> batchVendorModelMap){
		/*
		 * Prepare a row for each batch and model for each status, with default
		 * zero values
		 */
		SortedMap<String, List<TokenBatchRow>> reportMapByBatchVendorModel = new TreeMap<String, List<TokenBatchRow>>();
		Integer defaultValue = new Integer(0);
		int idx = 0;

		if (batchVendorModelMap.size() > 0) {
			for (String key : batchVendorModelMap.keySet()) {
				List<TokenBatchRow> colByVendorModel = new ArrayList<TokenBatchRow>();
				idx = 0;
				// The key is expiry~UUID~vendor~model, so the UUID lies between the first and
				// second '~'.
				int firstDash = key.indexOf("~");
				int secDash = key.indexOf("~", firstDash + 1);
				String batchUUID = key.substring(firstDash + 1, secDash);

				// Must run before the rows are built because it sets the batch ID, name, times,
				// vector and policy fields that the constructor reads.
				Map<String, Map<String, String>> customAttrMap = setAttrValues(
						key, batchUUID, reportMapByBatchVendorModel);
				Integer customRowCount = null;
				for (String status : tokenStatusList) {
					// Vendor and model come from the current getDataSource row, not from this key,
					// so every key gets them; getDataSource then keeps only the key whose suffix
					// matches them.
					TokenBatchRow t = new TokenBatchRow(tokenBatchUUId,
							tokenBatchId, tokenBatchName, tokenVendor,
							tokenModel, tokenExpiryTime, tokenManufactureDate,
							staticVector, tokenPolicy, status, defaultValue,
							defaultValue, defaultValue, defaultValue,
							defaultValue, defaultValue, isCSV, getLocale());
					// Every status row of the key carries the same custom attributes.
					if (includeCustomAttribute
							&& customAttrMap != null && customAttrMap.size() > 0) {
						int customMapSize = customAttrMap.size();
						// Pair index i fills columns 2i+1 and 2i+2, for example pair 1 goes to
						// attributes 3 and 4; pairs after index 4 have no column and are left out.
						for (int i = 0; i < customMapSize; i++) {
							customRowCount = new Integer(i);
							Map<String, String> customAttrs = customAttrMap
									.get(customRowCount.toString());
							if (customAttrs != null) {
								String customAttr1Name = customAttrs.get(
										"customAttrName1");
								String customAttr1Value = customAttrs.get(
										"customAttrValue1");
								String customAttr2Name = customAttrs.get(
										"customAttrName2");
								String customAttr2Value = customAttrs.get(
										"customAttrValue2");
								if (i == 0) {
									t.setCustomAttr1Name(customAttr1Name != null
											? customAttr1Name : null);
									t.setCustomAttr1Value(customAttr1Value != null
											? customAttr1Value : null);
									t.setCustomAttr2Name(customAttr2Name != null
											? customAttr2Name : null);
									t.setCustomAttr2Value(customAttr2Value != null
											? customAttr2Value : null);
								} else if (i == 1) {
									t.setCustomAttr3Name(customAttr1Name != null
											? customAttr1Name : null);
									t.setCustomAttr3Value(customAttr1Value != null
											? customAttr1Value : null);
									t.setCustomAttr4Name(customAttr2Name != null
											? customAttr2Name : null);
									t.setCustomAttr4Value(customAttr2Value != null
											? customAttr2Value : null);
								} else if (i == 2) {
									t.setCustomAttr5Name(customAttr1Name != null
											? customAttr1Name : null);
									t.setCustomAttr5Value(customAttr1Value != null
											? customAttr1Value : null);
									t.setCustomAttr6Name(customAttr2Name != null
											? customAttr2Name : null);
									t.setCustomAttr6Value(customAttr2Value != null
											? customAttr2Value : null);
								} else if (i == 3) {
									t.setCustomAttr7Name(customAttr1Name != null
											? customAttr1Name : null);
									t.setCustomAttr7Value(customAttr1Value != null
											? customAttr1Value : null);
									t.setCustomAttr8Name(customAttr2Name != null
											? customAttr2Name : null);
									t.setCustomAttr8Value(customAttr2Value != null
											? customAttr2Value : null);
								} else if (i == 4) {
									t.setCustomAttr9Name(customAttr1Name != null
											? customAttr1Name : null);
									t.setCustomAttr9Value(customAttr1Value != null
											? customAttr1Value : null);
									t.setCustomAttr10Name(customAttr2Name != null
											? customAttr2Name : null);
									t.setCustomAttr10Value(customAttr2Value != null
											? customAttr2Value : null);
								}
								customRowCount = new Integer(i);
							}
	
	
						}
	
					}
					colByVendorModel.add(idx, t);
					idx++;
				}
				reportMapByBatchVendorModel.put(key, colByVendorModel);
			}
		}else{
			List<TokenBatchRow> colByVendorModel = new ArrayList<TokenBatchRow>();
			for (String status : tokenStatusList){
				// Placeholder rows for a batch without counted tokens keep zero counts and no
				// dates; the key "-" is always taken by getDataSource.
				TokenBatchRow t = new TokenBatchRow(tokenBatchUUId, tokenBatchId, tokenBatchName + "\n" + "testing", "-", "-",null,
						null, null, null, status, defaultValue, defaultValue, defaultValue, defaultValue,defaultValue, defaultValue, isCSV, getLocale());
				colByVendorModel.add(idx, t);
				idx++;
			}
			reportMapByBatchVendorModel .put("-",colByVendorModel);
		}
		return reportMapByBatchVendorModel;
	}

	/**
	 * Finds the row by its untranslated status name; returns null when no row in the list has that
	 * status.
	 */
	private TokenBatchRow getInstanceByStatus(List<TokenBatchRow> col, ObjectStatus status) {
		for (TokenBatchRow row : col) {
			if (row.getTokenStatusWithoutTranslation().equals(status.name())) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Bean for one status line of a batch, vendor and model; JasperReports reads its getters, and
	 * the totals are set only on the last status row of each group.
	 */
	public static class TokenBatchRow extends ReportDataObject implements
			IReportDataObject {
		private String tokenBatchId;
		private String tokenBatchUUId;
		private String tokenBatchName;
		private String tokenVendor;
		private String tokenModel;
		private String tokenStatus;
		private Integer tokenAssigned;
		private Integer tokenUnassigned;
		private Integer totalAssigned;
		private Integer totalUnassigned;
		private Integer totalAll;
		private Integer tokenTotalNumber;
		// mapping to bean properties to display as report parameters
		private String expiryTime;
		private String manufactureTime;
		private String tokenPolicy;
		private String staticVector;
		private String customAttr1Name;
		private String customAttr1Value;
		private String customAttr2Name;
		private String customAttr2Value;
		private String customAttr3Name;
		private String customAttr3Value;
		private String customAttr4Name;
		private String customAttr4Value;
		private String customAttr5Name;
		private String customAttr5Value;
		private String customAttr6Name;
		private String customAttr6Value;
		private String customAttr7Name;
		private String customAttr7Value;
		private String customAttr8Name;
		private String customAttr8Value;
		private String customAttr9Name;
		private String customAttr9Value;
		private String customAttr10Name;
		private String customAttr10Value;
		private String locale;
		
		public TokenBatchRow(String tokenBatchUUId, String tokenBatchId,
				String tokenBatchName, String tokenVendor, String tokenModel,
				String expiryTime, String manufactureTime, String staticVector,
				String tokenPolicy, String tokenStatus, Integer tokenAssigned,
				Integer tokenUnassigned, Integer tokenTotalNumber, Integer totalAssigned,
				Integer totalUnassigned, Integer totalAll, boolean isCSV, String locale) {
			super();
			this.tokenBatchUUId = tokenBatchUUId;
			this.tokenBatchId = tokenBatchId;
			this.tokenBatchName = tokenBatchName;
			this.tokenVendor = tokenVendor;
			this.tokenModel = tokenModel;
			this.expiryTime = expiryTime;
			this.manufactureTime = manufactureTime;
			this.tokenPolicy = tokenPolicy;
			this.staticVector = staticVector;
			this.tokenStatus = tokenStatus;
			this.tokenAssigned = tokenAssigned;
			this.tokenUnassigned = tokenUnassigned;
			this.tokenTotalNumber = tokenTotalNumber;
			this.totalAll = totalAll;
			this.totalAssigned = totalAssigned;
			this.totalUnassigned = totalUnassigned;
			this.locale = locale;
			// Passes the CSV flag to the inherited setLineSeparatorByReportFormat.
			setLineSeparatorByReportFormat(isCSV);
		}
		
		/**
		 * Field names for the CSV data source; the TreeSet keeps them in natural string order and
		 * the wrapper makes the set read-only.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
				new TreeSet<String>(
						Arrays.asList(new String[] { "tokenAssigned", "tokenBatchId", "tokenModel", "tokenStatus", 
								"tokenTotalNumber", "tokenUnassigned", "tokenVendor", "totalAssigned", "totalUnassigned", "totalAll",
								"tokenBatchName", "expiryTime", "manufactureTime", "tokenPolicy", "staticVector",
								"customAttr1Name", "customAttr2Name", "customAttr1Value", "customAttr2Value",
								"customAttr3Name", "customAttr4Name", "customAttr3Value", "customAttr4Value",
								"customAttr5Name", "customAttr6Name", "customAttr5Value", "customAttr6Value",
								"customAttr7Name", "customAttr8Name", "customAttr7Value", "customAttr8Value",
								"customAttr9Name", "customAttr10Name", "customAttr9Value", "customAttr10Value"})));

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
		
		public String getTokenBatchId() {
			return tokenBatchId;
		}

		public String getTokenBatchUUId() {
			return tokenBatchUUId;
		}

		public String getTokenBatchName() {
			return tokenBatchName;
		}

		public String getTokenVendor() {
			return tokenVendor;
		}

		public String getTokenModel() {
			return tokenModel;
		}

		/**
		 * Raw ObjectStatus name, used to match rows against query statuses; getTokenStatus gives
		 * the label shown in the report.
		 */
		public String getTokenStatusWithoutTranslation() {
			return tokenStatus;
		}

		public String getTokenStatus() {
			// Looks up the label "Lbl_" plus the status name in the row's locale, for example
			// Lbl_Active for Active.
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

		public String getExpiryTime() {
			return expiryTime;
		}

		public String getManufactureTime() {
			return manufactureTime;
		}

		public String getTokenPolicy() {
			return tokenPolicy;
		}

		public String getStaticVector() {
			return staticVector;
		}

		public void setCustomAttr1Name(String customAttr1Name) {
			this.customAttr1Name = customAttr1Name;
		}

		public String getCustomAttr1Name() {
			return customAttr1Name;
		}

		public void setCustomAttr2Name(String customAttr2Name) {
			this.customAttr2Name = customAttr2Name;
		}

		public String getCustomAttr2Name() {
			return customAttr2Name;
		}

		public void setCustomAttr1Value(String customAttr1Value) {
			this.customAttr1Value = customAttr1Value;
		}

		public String getCustomAttr1Value() {
			return customAttr1Value;
		}

		public void setCustomAttr2Value(String customAttr2Value) {
			this.customAttr2Value = customAttr2Value;
		}

		public String getCustomAttr2Value() {
			return customAttr2Value;
		}

		public void setCustomAttr3Name(String customAttr3Name) {
			this.customAttr3Name = customAttr3Name;
		}

		public String getCustomAttr3Name() {
			return customAttr3Name;
		}

		public void setCustomAttr4Name(String customAttr4Name) {
			this.customAttr4Name = customAttr4Name;
		}

		public String getCustomAttr4Name() {
			return customAttr4Name;
		}

		public void setCustomAttr3Value(String customAttr3Value) {
			this.customAttr3Value = customAttr3Value;
		}

		public String getCustomAttr3Value() {
			return customAttr3Value;
		}

		public void setCustomAttr4Value(String customAttr4Value) {
			this.customAttr4Value = customAttr4Value;
		}

		public String getCustomAttr4Value() {
			return customAttr4Value;
		}

		public void setCustomAttr5Name(String customAttr5Name) {
			this.customAttr5Name = customAttr5Name;
		}

		public String getCustomAttr5Name() {
			return customAttr5Name;
		}

		public void setCustomAttr6Name(String customAttr6Name) {
			this.customAttr6Name = customAttr6Name;
		}

		public String getCustomAttr6Name() {
			return customAttr6Name;
		}

		public void setCustomAttr5Value(String customAttr5Value) {
			this.customAttr5Value = customAttr5Value;
		}

		public String getCustomAttr5Value() {
			return customAttr5Value;
		}

		public void setCustomAttr6Value(String customAttr6Value) {
			this.customAttr6Value = customAttr6Value;
		}

		public String getCustomAttr6Value() {
			return customAttr6Value;
		}
		
		public void setCustomAttr7Name(String customAttr7Name) {
			this.customAttr7Name = customAttr7Name;
		}

		public String getCustomAttr7Name() {
			return customAttr7Name;
		}

		public void setCustomAttr8Name(String customAttr8Name) {
			this.customAttr8Name = customAttr8Name;
		}

		public String getCustomAttr8Name() {
			return customAttr8Name;
		}

		public void setCustomAttr7Value(String customAttr7Value) {
			this.customAttr7Value = customAttr7Value;
		}

		public String getCustomAttr7Value() {
			return customAttr7Value;
		}

		public void setCustomAttr8Value(String customAttr8Value) {
			this.customAttr8Value = customAttr8Value;
		}

		public String getCustomAttr8Value() {
			return customAttr8Value;
		}
		
		public void setCustomAttr9Name(String customAttr9Name) {
			this.customAttr9Name = customAttr9Name;
		}

		public String getCustomAttr9Name() {
			return customAttr9Name;
		}

		public void setCustomAttr10Name(String customAttr10Name) {
			this.customAttr10Name = customAttr10Name;
		}

		public String getCustomAttr10Name() {
			return customAttr10Name;
		}

		public void setCustomAttr9Value(String customAttr9Value) {
			this.customAttr9Value = customAttr9Value;
		}

		public String getCustomAttr9Value() {
			return customAttr9Value;
		}

		public void setCustomAttr10Value(String customAttr10Value) {
			this.customAttr10Value = customAttr10Value;
		}

		public String getCustomAttr10Value() {
			return customAttr10Value;
		}
	}

	@Override
	public String getDescription() {
		// Both the description and the name are the fully qualified class name.
		return this.getClass().getName();
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	/**
	 * Reads the request parameters into fields and rewrites some entries of params in translated
	 * or default form; the params map passed in is changed.
	 */
	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		// Labels are looked up in the report locale, so the status display comparison below works
		// on translated text.
		Option_GlobalSetting = ServerLabelManager.getProperty(getLocale(), "Lbl_Rpt_FilterByGlobalSettingTokenStatusDisplay");
		Option_SystemList = ServerLabelManager.getProperty(getLocale(), "Lbl_All");
			
		// A missing store parameter selects the system store; the repository is rebuilt so all
		// later lookups use the selected store.
		tokenStore = params.get(PARAM_TOKEN_STORE) == null ? ITokenStore.SYSTEM_STORE : new TokenStore(params.get(PARAM_TOKEN_STORE));
		tr = new ReportTokenRepository(tokenStore);
		// The stored entry is replaced by its translated display form only after the store object
		// was built from the raw value.
		params.put(PARAM_TOKEN_STORE, checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(params.get(PARAM_TOKEN_STORE), getLocale())));
		
		
		String batchIds = (params.get(PARAM_BATCH_ID_NAME) == null ? null
				: params.get(PARAM_BATCH_ID_NAME));
		
		if (batchIds != null) {
			// The value is a comma-separated list of batch IDs or patterns, each handled
			// separately in getDataSource.
			tokenBatchIdList = ReportUtil.convertCommaStringToList(batchIds);
		}
		tokenModel = (params.get(PARAM_TOKEN_MODEL) == null ? null : params
				.get(PARAM_TOKEN_MODEL));
		String batchManufactureTimes = (params
				.get(PARAM_BATCH_MANUFACTURE_RANGE_DATES) == null ? null
				: params.get(PARAM_BATCH_MANUFACTURE_RANGE_DATES));
		
		
		
		if (batchManufactureTimes == null) {
			// A missing range is shown as "-" and leaves both manufacture bounds unset, so that
			// filter is skipped.
			params.put(PARAM_BATCH_MANUFACTURE_RANGE_DATES, "-");
		}
		// The range has the form start To end; for example "a To b" gives start "a" and end "b",
		// the +3 skipping "To" and one following character.
		int startDateEnd = batchManufactureTimes == null ? -1 : batchManufactureTimes.indexOf("To");
		if (startDateEnd != -1) {
			tokenBatchManufactureStartDate = batchManufactureTimes.substring(0,
					startDateEnd).trim();
			tokenBatchManufactureEndDate = batchManufactureTimes.substring(
					startDateEnd + 3, batchManufactureTimes.length()).trim();
		}
		// Missing or empty means -1 and no expiry filter; a non-numeric value makes the Integer
		// constructor throw NumberFormatException.
		noOfMonthsForBatchToExpire = (params.get(PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE) == null
				|| params.get(PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE).length() == 0 ? new Integer(
				-1)
				: new Integer(params.get(PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE)));

		String includeCustomAttr = (params
				.get(PARAM_INCLUDE_CUSTOM_ATTRIBUTES) == null ? null : params
				.get(PARAM_INCLUDE_CUSTOM_ATTRIBUTES));
		// Any value containing "Yes" turns the custom attributes on.
		if (includeCustomAttr != null && includeCustomAttr.indexOf("Yes") != -1) {
			includeCustomAttribute = true;
		} else {
			includeCustomAttribute = false;
		}
		if (includeCustomAttr != null) {
			// The entry is replaced with the label found for its value in the report locale.
			params.put(PARAM_INCLUDE_CUSTOM_ATTRIBUTES, ServerLabelManager
					.getProperty(getLocale(), includeCustomAttr));
		}
		
		if(params.get("format")!=null && params.get("format").length()>0 && params.get("format").equals("CSV")){
			isCSV = true;
		}
		if(params.get(PARAM_TOKEN_STATUS_DISPLAY_LIST)!=null && params.get(PARAM_TOKEN_STATUS_DISPLAY_LIST).length()>0 ){
			// The value is translated to its label and compared with the two option labels; a
			// value matching neither leaves tokenStatusDisplayListSource unchanged.
			String translatedLabel = checkOptionValueIsLabel(PARAM_TOKEN_STATUS_DISPLAY_LIST, params.get(PARAM_TOKEN_STATUS_DISPLAY_LIST), params);
			if(translatedLabel.equals(Option_GlobalSetting)){ 
				tokenStatusDisplayListSource = Option_GlobalSetting;
			}else if(translatedLabel.equals(Option_SystemList)){ 
				tokenStatusDisplayListSource = Option_SystemList;
			}
			params.put(PARAM_TOKEN_STATUS_DISPLAY_LIST,translatedLabel);
		}else{
			// Without a value the global setting option is used and also written back into params.
			tokenStatusDisplayListSource = Option_GlobalSetting; 
			params.put(PARAM_TOKEN_STATUS_DISPLAY_LIST,Option_GlobalSetting);
		}			
	}

	/**
	 * Returns today's local midnight plus the given months; the day is carried over by Calendar,
	 * so day 31 plus one month lands on the last day of a shorter month.
	 */
	private Calendar addMonthsToDate(int monthsToAdd) {
		Calendar now = Calendar.getInstance();
		try {
			Date todayDate = new Date();
			// Formatting to "dd/MM/yyyy" and parsing back drops the time of day, giving midnight
			// of today.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String strDate = sdf.format(todayDate);
			Date parsedDate = sdf.parse(strDate);
			now.setTime(parsedDate);
			now.add(Calendar.MONTH, monthsToAdd);
		} catch (ParseException e) {
			throw new SystemException.JavaRuntimeException(
					"Exception while parse report calendar date. "
							+ e.getMessage(), e);
		}
		return now;
	}
	
	/**
	 * Returns the date cut to whole seconds plus the given milliseconds, used to widen a
	 * single-second manufacture bound.
	 */
	private Calendar addMiliSecondsToDate(Date date, int miliSecToAdd) {
		Calendar now = Calendar.getInstance();
		try {
			// Formatting and parsing with the second-precision format drops any milliseconds, for
			// example 10:15:30.400 becomes 10:15:30.000 before 999 ms are added.
			String strDate = calendarDateFormat.format(date);
			Date parsedDate = calendarDateFormat.parse(strDate);
			now.setTime(parsedDate);
			now.add(Calendar.MILLISECOND, miliSecToAdd);
		} catch (ParseException e) {
			throw new SystemException.JavaRuntimeException(
					"Exception while parse report calendar date. "
							+ e.getMessage(), e);
		}
		return now;
	}
}
