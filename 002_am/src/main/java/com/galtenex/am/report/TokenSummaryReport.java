/*
 * Builds a token summary report that counts, for each vendor and token model, the assigned and
 * unassigned tokens in each status, plus totals for each group. setParameters must run first: it
 * reads the filter parameters into fields (token store, model filter, status list option, CSV
 * flag) and rewrites some entries in the caller's map. getDataSource then resolves the status list
 * and calls generateDataSource, which runs two grouped queries: one for all tokens and one for
 * tokens in a TokenAssignment relation. populateResultVendorModelMap turns each query result into
 * sets of serial numbers keyed by "vendor~model" and by status. The sizes of those sets fill rows
 * that populateDefaultValue created in advance, and the rows are flattened into a Jasper bean data
 * source, or into a CSV data source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.tokenmgmt.ITokenStore;
import com.galtenex.am.core.tokenmgmt.TokenStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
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
 * Instance fields carry state from setParameters to getDataSource, and tokenStatusList is
 * overwritten on every getDataSource call.
 */
public class TokenSummaryReport extends AbstractReport {

    /**
     * Keys in the filter parameter map that setParameters reads; the pie chart and status list
     * entries are also written back with resolved values.
     */
    private static final String PARAM_TOKEN_MODEL = "2_TOKEN_MODEL";

    private static final String PARAM_TOKEN_STORE = "2_TOKEN_STORE";

    private static final String PARAM_INCLUDE_PIE_CHART = "3_INCLUDE_PIE_CHART";

    private static final String PARAM_TOKEN_STATUS_DISPLAY_LIST = "4_TOKEN_STATUS_DISPLAY_LIST";

    private ITokenStore tokenStore;

    /**
     * This is built before tokenStore is assigned; setParameters replaces it with a repository for
     * the store that was selected.
     */
    private ReportTokenRepository tokenRepository = new ReportTokenRepository(tokenStore);
    
    private String tokenModel;
    
    /**
     * Localized label of the "global setting" status list option, set in setParameters and
     * compared against the option the caller chose.
     */
    private String Option_GlobalSetting;
    
    /**
     * Localized label of the "all statuses" option, used the same way as Option_GlobalSetting.
     */
    private String Option_SystemList;
    
    private GenericRepository genericRepository = new GenericRepository();
    
    private String includePieChart;
    
    /**
     * Holds whichever of the two option labels was chosen, and is handed to resolveTokenStatusList
     * to get the actual statuses.
     */
    private String tokenStatusDisplayListSource;
    
    /**
     * Set at the start of getDataSource. Its order fixes the row order inside each group, it
     * restricts both queries by status, and its last entry's row carries the group totals.
     */
    private String[] tokenStatusList;
    
    private StopWatch stopWatch = StopWatch.getInstance();
    
    private Logger logger = Logger.getLogger(TokenSummaryReport.class);
    
    /**
     * Set only by setParameters, when the format parameter is exactly "CSV". It is also passed to
     * every row so each row picks its line separator.
     */
    private boolean isCSV = false;    
    
    public TokenSummaryReport() {
    }

    /**
     * This method returns token summary report data source
     * @return report data source
     */
    @Override
    public ReportDataSource getDataSource() {
   
        // The stop watch brackets all data gathering, and the queries add their own lapse marks in
        // between.
        callStopWatchToStartTracking(stopWatch); 
        String model = "";
        //convert the wildcard token model filter into a query pattern
        if (tokenModel != null && tokenModel.length() > 0 && !tokenModel.equals(ASTERIC)) {
            model = tokenModel;
            if (tokenModel.trim().endsWith("*")) {
                model = (model.substring(0, model.length() - 1)).concat("%");
            } else {
                model = model.concat("%");
            }
            if (tokenModel.trim().startsWith("*")) {
                model = "%" + (model.substring(1, model.length()));
            }
        } else {
            // This branch runs when tokenModel is null, empty or equal to ASTERIC, so model ends
            // up null, which turns off model filtering in populateResultVendorModelMap.
            if (tokenModel == null || tokenModel.equals("") || tokenModel.equals(ASTERIC)) {
                model = null;
            }
        } 
        
        // This must come before generateDataSource, because both queries and populateDefaultValue
        // read tokenStatusList.
        tokenStatusList = tokenRepository.resolveTokenStatusList(tokenStatusDisplayListSource, 
                                                                 Option_GlobalSetting, 
                                                                 Option_SystemList);
        
        // Flattens the groups into one list. Group order follows HashMap iteration, so groups are
        // not sorted by vendor, while rows inside a group keep the status list order.
        Map<String, List<TokenSummaryRow>> reportMap = generateDataSource(model);
        Collection<TokenSummaryRow> tbColl = new ArrayList<TokenSummaryRow>();
        for (String key : reportMap.keySet()) {
            List<TokenSummaryRow> rows = reportMap.get(key);
            tbColl.addAll(rows);
        }
        callStopWatchToPrintLog(stopWatch, logger);    

        // Default Jasper source over the row beans; in CSV mode it is replaced below.
        ReportDataSource reportDataSource = new ReportDataSource(new JRBeanCollectionDataSource(tbColl), false);
        if (isCSV) {
            // Copies the rows into an IReportDataObject list, so that the CSV source writes the
            // columns named in FIELD_NAMES.
            List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
            for (Iterator iterator = tbColl.iterator(); iterator.hasNext();) {
                TokenSummaryRow bean = (TokenSummaryRow) iterator.next();
                csvBeans.add(bean);
            }
            String csvBeanClassName = TokenSummaryRow.class.getName();
            JRDataSource csvDataSource =
                    createCSVDataSource(csvBeans, csvBeanClassName, TokenSummaryRow.FIELD_NAMES);
            reportDataSource  = new ReportDataSource(csvDataSource, false);
        }
        
        return reportDataSource;
    }
    
    /**
     * 
     * @param results assigned or unassigned token count
     * @param tokenModel Token model
     * @return map with total token count with different status
     */
    private Map<String, Map<EnumConstant.ObjectStatus, Set<String>>>
                    populateResultVendorModelMap(Collection<Object[]> results,
                                                 String tokenModel) {
        
        // Result keys are "vendor~model" and values map each status to the distinct serial numbers
        // seen. Counts come from the sizes of these sets, not from the count column of the query.
        Map<String, Map<EnumConstant.ObjectStatus, Set<String>>> vendorModelMap = 
                                            new HashMap<String, Map<EnumConstant.ObjectStatus, Set<String>>>();
        // A null or empty result gives an empty map.
        if (results != null && results.size() > 0 && results != null) { 
            Map<EnumConstant.ObjectStatus, Set<String>> statusCountMap = 
                                        new HashMap<EnumConstant.ObjectStatus, Set<String>>();
            //this filter is used to select individual result tokenModel
            boolean filterModel = true;
            for (Iterator<Object[]> iter = results.iterator(); iter.hasNext();) {
                Object[] statusCountObj = iter.next();
                if (statusCountObj != null) {
                    // Every row starts as kept, and the model checks below may then drop it.
                    filterModel = true;
                    // Column 0 is t.id in the form vendor-serial. For "VEN-0042" the vendor is
                    // "VEN" and the serial is "0042". Without a dash the vendor is "" and
                    // substring(0) keeps the whole id as the serial.
                    String vendorSerial = (String) statusCountObj[0];
                    int dashIndex = vendorSerial.indexOf('-');
                    String vendor = "";
                    if (dashIndex > -1) {
                       vendor = vendorSerial.substring(0, dashIndex);
                    }
                    String serialNum = vendorSerial.substring(dashIndex + 1, vendorSerial.length());
                    // Column 1 is the model attribute value and column 2 is the status, matching
                    // the select order of both queries.
                    String model = (String) statusCountObj[1];
                    EnumConstant.ObjectStatus status = (EnumConstant.ObjectStatus) statusCountObj[2];
                    Integer count = 
                        ((Number) statusCountObj[3] == null) ? new Integer(0) : new Integer(((Number) statusCountObj[3]).intValue());    
                    // A null pattern keeps every row. Matching is done here in Java, because
                    // neither query filters on the model.
                    if (tokenModel != null) {
                        if (tokenModel.indexOf('%') != -1) {
                            // The "%" marks are stripped to get trimModel and then tested. "%ABC%"
                            // keeps models containing "ABC", "ABC%" keeps models starting with
                            // "ABC", and "%ABC" keeps models ending with "ABC".
                            boolean startsWith = tokenModel.startsWith("%");
                            boolean endsWith = tokenModel.endsWith("%");
                            int lastIndex = tokenModel.length();
                            int firstIndex = 0;
                            if (endsWith) {
                                lastIndex = tokenModel.lastIndexOf("%");
                            }
                            if (startsWith) {
                                firstIndex = tokenModel.indexOf("%") + 1;
                            }
                            String trimModel = tokenModel.substring(firstIndex, lastIndex);
                            if (startsWith && endsWith) {
                                if (model.indexOf(trimModel) == -1) {
                                    filterModel = false;
                                }
                            } else {
                                if (startsWith) {
                                    startsWith = model.endsWith(trimModel);
                                }
                                if (endsWith) {
                                    endsWith = model.startsWith(trimModel);
                                }
                            }
                            // After a one-sided test both flags are false only when that test
                            // failed; in the two-sided case filterModel has already been decided
                            // above.
                            if (!startsWith && !endsWith) {
                                filterModel = false;
                            }
                        } else {
                            // A pattern without "%" must match the model exactly. Only direct
                            // callers of generateDataSource can pass such a pattern, since
                            // getDataSource always adds "%".
                            if (!tokenModel.equals(model)) {
                                filterModel = false;
                            }
                        }
                    }
                    if (filterModel) {
                            // Because a Set is used, a serial repeated across rows is counted once
                            // for each key and status. A new key gets a fresh status map, and an
                            // existing key reuses its own map and set.
                            String key = vendor + "~" + model;
                            Set<String> serialNumSet = new HashSet<String>();
                            if (!vendorModelMap.containsKey(key)) {
                                statusCountMap = new HashMap<EnumConstant.ObjectStatus, Set<String>>();
                            } else {
                                statusCountMap = vendorModelMap.get(key);
                                if (statusCountMap.get(status) != null) {
                                    serialNumSet = statusCountMap.get(status);
                                }               
                            }
                            serialNumSet.add(serialNum);
                            statusCountMap.put(status, serialNumSet);
                            vendorModelMap.put(key, statusCountMap);       
                    }
                }
            }
        }
        return vendorModelMap;
    }

    /**
     * This method returns assigned token count with for each status
     * @param model token model
     * @return map with assigned token count with different status
     */
    private Map<String, Map<EnumConstant.ObjectStatus, Set<String>>>
                        getAssignedTokensOfAllStatusByModel(String model) {
        // Parameters are appended in the same order as the "?" placeholders they bind.
        List<Object> reportParams = new ArrayList<Object>(); 
        // Counts tokens that appear as object1 of a relation with the given name, joined to their
        // model attribute and grouped by id, model and status.
        StringBuffer queryString = new StringBuffer("select t.id, tm.stringValueForPersistence, t.status, ");
        queryString.append("count(*) from TwoWayRelation ta, Attribute tm, Token t ");
        queryString.append("where ta.object1UUID = tm.UUID and ta.object1UUID = t.UUID ");
        queryString.append("and ta.name = ?");
        // Only TokenAssignment relations count as assignments.
        reportParams.add(EnumConstant.RelationNameTO.TokenAssignment.name());
        //exclude SMS tokens
        queryString.append("and tm.stringValueForPersistence <> ? ");
        reportParams.add("SMS");

        //To get token model attribute
        queryString.append(" and tm.name = ? ");
        reportParams.add("_Model");
        // With a null or empty status list, no status filter is added and every status is
        // returned.
        if (tokenStatusList != null && tokenStatusList.length > 0) {
            queryString.append("and t.status in (" + "?  ");
            reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[0]));
            for (int i = 1; i < tokenStatusList.length; i++) {
                queryString.append(", ?");
                reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[i]));
            }
            queryString.append(") ");
        }
        queryString.append("group by t.id, tm.stringValueForPersistence, t.status ");
        queryString.append("order by t.id, tm.stringValueForPersistence, t.status");
        
        // Lapse marks around the query time it in the stop watch log.
        stopWatch.lapse("getAssignedTokensOfAllStatusByModel");
            Collection results = genericRepository.findByQuery(
                                      J2seServerContext.getInstance().getServerSession(),
                                      AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.Report,
                                      null, queryString.toString(), reportParams, false, null);
        stopWatch.lapse("getAssignedTokensOfAllStatusByModel.returned");
        
        Map<String, Map<EnumConstant.ObjectStatus, Set<String>>> assignedVendorModelMap = 
            new HashMap<String, Map<EnumConstant.ObjectStatus, Set<String>>>();
        // With no results the empty map is kept, so every status then counts as fully unassigned.
        if (results != null && results.size() > 0) {
        assignedVendorModelMap=  populateResultVendorModelMap(results, model);
        }
        return assignedVendorModelMap;
    }
    
    /**
     * This method returns total token count with different status
     * @param model Token model
     * @return all token count with different status
     */
    private Map<String, Map<EnumConstant.ObjectStatus, Set<String>>>
                        getTokensOfAllStatusByModel(String model) {
        
        //this query to find out total number of tokens with different status
        List<Object> reportParams = new ArrayList<Object>();
        // Same columns and grouping as the assignment query but without the relation join, so both
        // results go through populateResultVendorModelMap the same way.
        StringBuffer queryString = new StringBuffer("select t.id, tm.stringValueForPersistence, ");
        queryString.append("t.status, count(*) from Attribute tm, Token t ");
        queryString.append("where tm.UUID =t.UUID and tm.stringValueForPersistence <> ? ");
        reportParams.add("SMS");
        //To get token model attribute
        queryString.append("and tm.name =? ");
        reportParams.add("_Model");
        
        if (tokenStatusList != null && tokenStatusList.length > 0) {
            queryString.append("and t.status in (" + "?  ");
            reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[0]));
            for (int i = 1; i < tokenStatusList.length; i++) {
                queryString.append(", ?");
                reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList[i]));
            }
            queryString.append(") ");
        }
        queryString.append(" group by t.id, tm.stringValueForPersistence, t.status");
        queryString.append(" order by t.id, tm.stringValueForPersistence, t.status");
       
        stopWatch.lapse("getTokensOfAllStatusByModel");
            Collection results = genericRepository.findByQuery(
                                      J2seServerContext.getInstance().getServerSession(),
                                      AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.Report,
                                      null, queryString.toString(), reportParams, false, null);
        stopWatch.lapse("getTokensOfAllStatusByModel.returned");
        Map<String, Map<EnumConstant.ObjectStatus, Set<String>>> vendorModelMap = 
                                                    new HashMap<String, Map<EnumConstant.ObjectStatus, Set<String>>>();      
        if (results != null && results.size() > 0) {
            vendorModelMap = populateResultVendorModelMap(results,  model);
        }
        return vendorModelMap;        
    }

    /**
     * This method returns data source for token summary report
     * @param model token model
     * @return Token Summary report map
     */	
    public Map<String, List<TokenSummaryRow>> generateDataSource(String model) {
        // The total map drives the loop, so a key found only in the assigned map gets no rows.
        Map<String, Map<EnumConstant.ObjectStatus, Set<String>>> tokenCountOfAllStatus =
            getTokensOfAllStatusByModel(model);
        Map<String, Map<EnumConstant.ObjectStatus, Set<String>>> assignedTokenStatusCount = 
                                            getAssignedTokensOfAllStatusByModel(model);
        //assign all values with zero for each model and vendor
        Map<String, List<TokenSummaryRow>> reportMap = populateDefaultValue(tokenCountOfAllStatus);
        for (String key : tokenCountOfAllStatus.keySet()) {
            Map<String, int[]> tokenCountByStatus = new HashMap<String, int[]>();
            Map<EnumConstant.ObjectStatus, Set<String>> allStatusMaps = tokenCountOfAllStatus.get(key);
            Map<EnumConstant.ObjectStatus, Set<String>> assignedStatusMaps = 
                                                assignedTokenStatusCount.get(key);
            // The status keys are copied to an array before iterating. Each status becomes an
            // [assigned, unassigned] pair.
            for (EnumConstant.ObjectStatus status : 
                            allStatusMaps.keySet().toArray(new EnumConstant.ObjectStatus[0])) {
                //this set has individual token list
                int totalTokens = (allStatusMaps.get(status) == null) ? 0 : allStatusMaps.get(status).size();
                int assignedTokens = 0;
                if (assignedStatusMaps != null) {
                    assignedTokens = 
                        (assignedStatusMaps.get(status) == null) ? 0 : assignedStatusMaps.get(status).size();
                }
                int unassignedTokens = 0;
                // For example, 5 Active serials with 2 of them assigned give {2, 3}.
                unassignedTokens = totalTokens - assignedTokens;
                //this int array is set to total assigned token and total unassigned token 
                int [] tokenAssUnassCount = new int [] {assignedTokens, unassignedTokens};
                tokenCountByStatus.put(status.toString(), tokenAssUnassCount);
            }
            List<TokenSummaryRow> rows = reportMap.get(key);
            int totalAll = 0;
            int totalAssigned  = 0;
            int totalUnassigned = 0;
            int count = 0;
            //this loop is to differentiate the status, assigned count and total count
            for (int i = 0; i < tokenCountByStatus.keySet().size(); i++) {
                String status = (String)tokenCountByStatus.keySet().toArray()[i];
                EnumConstant.ObjectStatus objStatus =  EnumConstant.ObjectStatus.valueOf(status);
                int [] assignedAndUnassigned = tokenCountByStatus.get(status);
                Integer tokenAssigned = 
                    (assignedAndUnassigned[0] == 0) ? new Integer(0) : new Integer(assignedAndUnassigned[0]);
                Integer tokenUnassigned = 
                    (assignedAndUnassigned[1] == 0) ? new Integer(0) : new Integer(assignedAndUnassigned[1]);
                // Rows are matched on the raw status name. A row is found only if the status is in
                // tokenStatusList, which the query status filter guarantees when the list is not
                // empty.
                TokenSummaryRow row = getInstanceByStatus(rows, objStatus);
                row.setTokenAssigned(tokenAssigned);
                row.setTokenUnassigned(tokenUnassigned);
                row.setTokenTotalNumber(new Integer(tokenAssigned.intValue() + tokenUnassigned.intValue()));
                totalAssigned = totalAssigned + tokenAssigned.intValue();
                totalUnassigned = totalUnassigned + tokenUnassigned.intValue();
                //This is last inserted row in the token Ass Unass report.
                if (count == (tokenCountByStatus.keySet().size() - 1)) {
                    // Totals go on the row at the last index of the status list, which may not be
                    // the row just updated.
                    TokenSummaryRow lastRow = rows.get(tokenStatusList.length - 1);
                    totalAll = totalAssigned + totalUnassigned;
                    lastRow.setTotalAll(new Integer(totalAll));
                    lastRow.setTotalAssigned(new Integer(totalAssigned));
                    lastRow.setTotalUnassigned(new Integer(totalUnassigned));
                }
                count++;
            }
        }
        return reportMap;
    }
    
    /**
     * 
     * @param vendorModelMap - map to init with default values
     * @return init map - with each TokenSummaryRow initialized with default
     * values
     */
    private Map<String, List<TokenSummaryRow>>
                        populateDefaultValue(Map<String, Map<EnumConstant.ObjectStatus, Set<String>>> vendorModelMap) {
        // Builds one row per status in tokenStatusList for each key, with all six counts at zero,
        // ready to be filled by generateDataSource.
        Map<String, List<TokenSummaryRow>> reportMapByVendorModel = new HashMap<String, List<TokenSummaryRow>>();
        Integer defaultValue = new Integer(0);
        int idx = 0;
        if (vendorModelMap.size() > 0) {
            for (String key : vendorModelMap.keySet()) {
                List<TokenSummaryRow> colByVendorModel = new ArrayList<TokenSummaryRow>();
                idx = 0;
                // The key is split at the first "~", so the vendor is the text before it and the
                // model keeps everything after it.
                int firstDash = key.indexOf("~");
                String vendor = key.substring(0, firstDash);
                String model = key.substring(firstDash + 1, key.length());
                // Rows are added in status list order, so index tokenStatusList.length - 1 is the
                // row for the last status.
                for (String status : tokenStatusList) {
                    //load all the rows with default values for the vendor and model 
                    TokenSummaryRow row = new TokenSummaryRow(vendor, model, status,
                                                          defaultValue, defaultValue, defaultValue, 
                                                          defaultValue, defaultValue, defaultValue, 
                                                          getLocale(), isCSV);
                    colByVendorModel.add(idx, row);
                    idx++;
                }
                reportMapByVendorModel.put(key, colByVendorModel);
            }
        } else {
            // With no data, one group keyed "-" with vendor and model "-" still lists every
            // status, so the report always has at least one row per status.
            List<TokenSummaryRow> colByVendorModel = new ArrayList<TokenSummaryRow>();
            for (String status : tokenStatusList) {
                //load all the rows with default values to put the token status
                TokenSummaryRow row = new TokenSummaryRow("-", "-", status,
                                                          defaultValue, defaultValue, defaultValue,
                                                          defaultValue, defaultValue, defaultValue,
                                                          getLocale(), isCSV);
                colByVendorModel.add(idx, row);
                idx++;
            }
            reportMapByVendorModel.put("-", colByVendorModel);
        }
        
        return reportMapByVendorModel;
    }
 
    /**
     * Linear search by untranslated status name; it returns null when no row matches.
     */
    private TokenSummaryRow getInstanceByStatus(List<TokenSummaryRow> rows,
            EnumConstant.ObjectStatus status) {
        for (Iterator<TokenSummaryRow> iterator = rows.iterator(); iterator.hasNext();) {
            TokenSummaryRow row = iterator.next();
            if (row.getTokenStatusWithoutTranslation().equals(status.name())) {
                return row;
            }
        }
        return null;
    }

    /**
     * 
     * TokenSummaryReport Datasource 
     */
    public static class TokenSummaryRow extends ReportDataObject implements IReportDataObject {
        private String tokenVendor;
        private String tokenModel;
        private String tokenStatus;
        private Integer tokenAssigned;
        private Integer tokenUnassigned;
        private Integer totalAssigned;
        private Integer totalUnassigned;
        private Integer totalAll;
        private Integer tokenTotalNumber;
       
        private String locale;
        
        /**
         * Constructor to create TokenSummaryReport datasource
         */
        public TokenSummaryRow(String tokenVendor, String tokenModel,
                String tokenStatus, Integer tokenAssigned,
                Integer tokenUnassigned, Integer tokenTotalNumber, 
                Integer totalAssigned, Integer totalUnassigned,
                Integer totalAll, String locale, boolean isCSV) {
            
            this.tokenVendor = tokenVendor;
            this.tokenModel = tokenModel;
            this.tokenStatus = tokenStatus;
            this.tokenAssigned = tokenAssigned;
            this.tokenUnassigned = tokenUnassigned;
            this.tokenTotalNumber = tokenTotalNumber;
            
            this.totalAll = totalAll;
            this.totalAssigned =  totalAssigned;
            this.totalUnassigned = totalUnassigned;
            this.locale = locale;
            // Inherited from ReportDataObject; it picks the line separator from the report format.
            setLineSeparatorByReportFormat(isCSV);
        }

        /**
         * Column names for the CSV source, sorted by the TreeSet and made read-only.
         */
        public static final Set<String> FIELD_NAMES;

        static {
            Set<String> fieldNames = new TreeSet<String>(Arrays.asList(new String[] { 
                    "tokenAssigned", "tokenModel", "tokenStatus", "tokenTotalNumber", 
                    "tokenUnassigned", "tokenVendor", "totalAssigned","totalUnassigned", "totalAll" 
            }));

            FIELD_NAMES = Collections.unmodifiableSet(fieldNames);

        }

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

        public String getTokenVendor() {
            return tokenVendor;
        }

        public String getTokenModel() {
            return tokenModel;
        }

        /**
         * Returns the raw status name, which getInstanceByStatus uses for matching.
         */
        public String getTokenStatusWithoutTranslation() {
            return tokenStatus;
        }

        /**
         * Returns the localized label stored under the key "Lbl_" plus the raw status.
         */
        public String getTokenStatus() {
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
        // Returns the fully qualified class name.
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        // Returns the fully qualified class name, the same value as getDescription.
        return this.getClass().getName();
    }

    @Override
    public void setParameters(Map<String, String> parameters) {

        // The superclass handles the shared parameters first, and the label lookups below use
        // getLocale().
        super.setParameters(parameters);
        
        //init the token statuses
        Option_GlobalSetting = 
             ServerLabelManager.getProperty(getLocale(), "Lbl_Rpt_FilterByGlobalSettingTokenStatusDisplay");
        Option_SystemList = 
            ServerLabelManager.getProperty(getLocale(), "Lbl_All");
                
        //get the token store parameter
        tokenStore = (parameters.get(PARAM_TOKEN_STORE) == null) ? 
                       ITokenStore.SYSTEM_STORE : new TokenStore(parameters.get(PARAM_TOKEN_STORE));
        tokenRepository = new ReportTokenRepository(tokenStore);
        //get the token model parameter which is given in the report filter. 
        tokenModel = (parameters.get(PARAM_TOKEN_MODEL) == null) ? null : parameters.get(PARAM_TOKEN_MODEL);
       
        //to create a (Life Cycle) PieChart, the user has to select YES to the option "Include (Life Cycle) Pie Chart" 
        //in the report filter.
        includePieChart = (parameters.get(PARAM_INCLUDE_PIE_CHART) == null) ? 
                            null : parameters.get(PARAM_INCLUDE_PIE_CHART).trim();
        if (includePieChart != null) {
            if (includePieChart.indexOf("Yes") != -1) {
                // The "report" entry must be present when "Yes" is chosen. A value such as
                // "TokenSummary" becomes "TokenSummaryWithPieChart".
                String report = parameters.get("report").trim();
                report = report + "WithPieChart";
                parameters.put("report", report);
            }
        }
        // Replaces the raw option with its localized label, using the raw value as the label key.
        // The map must therefore accept put.
        if (includePieChart != null) {
            parameters.put(PARAM_INCLUDE_PIE_CHART,
                        ServerLabelManager.getProperty(getLocale(), includePieChart));
        }
        
        // Only the exact, case-sensitive value "CSV" switches to CSV output.
        if (parameters.get("format") != null
                && parameters.get("format").length() > 0
                && parameters.get("format").equals("CSV")) {
            isCSV = true;
        }
        
        if ((parameters.get(PARAM_TOKEN_STATUS_DISPLAY_LIST) != null) 
                && (parameters.get(PARAM_TOKEN_STATUS_DISPLAY_LIST).length() > 0)) {
          // The chosen option is resolved to a label and compared with the two option labels. If
          // it matches neither, tokenStatusDisplayListSource keeps its previous value, which is
          // null on first use.
          String tSst = checkOptionValueIsLabel(PARAM_TOKEN_STATUS_DISPLAY_LIST,
                        parameters.get(PARAM_TOKEN_STATUS_DISPLAY_LIST), parameters);
          if (tSst.equals(Option_GlobalSetting)) {
              tokenStatusDisplayListSource = Option_GlobalSetting;
          } else if (tSst.equals(Option_SystemList)) {
              tokenStatusDisplayListSource = Option_SystemList;
          }

          parameters.put(PARAM_TOKEN_STATUS_DISPLAY_LIST, tokenStatusDisplayListSource);
        } else {
           // A missing or empty option falls back to the global setting list.
           tokenStatusDisplayListSource = Option_GlobalSetting;
           parameters.put(PARAM_TOKEN_STATUS_DISPLAY_LIST, tokenStatusDisplayListSource);
        }
    }

}
