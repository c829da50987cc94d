/*
 * Produces the rows of a token expiry report: it picks token batches by expiry and
 * manufacture-date filters, loads their tokens split into assigned and unassigned, keeps tokens
 * that belong to a token group, and lays their serials out in report rows. setParameters must run
 * before getDataSource, since it fills the fields the queries read and rewrites some parameter
 * values into display labels. getDataSource runs the batch, token and group queries through the
 * shared GenericRepository, merges results into a per-batch map keyed by "~"-joined strings, and
 * turns it into TokenExpiryRow beans, four serials per row, served as a bean or CSV data source.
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
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

/**
 * Holds the parsed report filters as instance fields, so one instance serves a setParameters call
 * followed by getDataSource; the helper methods read those fields directly rather than taking them
 * as arguments.
 */
public class TokenExpiryReport extends AbstractReport {

    // report parameter keys
    private static final String PARAM_GROUP_ID_NAME                           = "0_GROUP_ID_NAME";

    private static final String PARAM_BATCH_ID_NAME                           = "1_BATCH_ID_NAME";

    private static final String PARAM_TOKEN_MODEL                          = "2_TOKEN_MODEL";

    private static final String PARAM_TOKEN_STORE                          = "3_TOKEN_STORE";

    private static final String PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE = "4_BATCH_EXPIRY_TIME";

    private static final String PARAM_BATCH_MANUFACTURE_RANGE_DATES       = "3_BATCH_MANUFACTURE_DATE";

    private static final String PARAM_INCLUDE_CUSTOM_ATTRIBUTES = "5_INCLUDE_CUSTOM_ATTRIBUTE";

    private static final String PARAM_TOKEN_STATUS = "6_TOKEN_STATUS";

    private static final String PARAM_ASSIGNMENT_STATE = "7_ASSIGNMENT_STATE";

    /**
     * Keys of the small maps built in getBatchInfoInReportObject; each map holds one pair of
     * custom batch attributes, the first under the *_1 keys and the second under the *_2 keys.
     */
    private static final String PARAM_CUSTOM_ATTR_NAME_1 = "customAttrName1";

    private static final String PARAM_CUSTOM_ATTR_VALUE_1 = "customAttrValue1";

    private static final String PARAM_CUSTOM_ATTR_NAME_2 = "customAttrName2";

    private static final String PARAM_CUSTOM_ATTR_VALUE_2 = "customAttrValue2";

    /**
     * Raw assignment-state values. They are stored in assignmentState, embedded as the last field
     * of the grouping key, and turned into labels by TokenExpiryRow.getAssignmentState through the
     * key "Lbl_" plus the value, for example "Lbl_Assigned".
     */
    private static final String PARAM_ASSIGNED = "Assigned";

    private static final String PARAM_UNASSIGNED = "Unassigned";

    /**
     * The _Batch attribute stores a batch reference as this class name, a colon and the UUID, so
     * the token and group queries prefix each batch UUID with it before comparing, and result rows
     * are cut after the first colon to get the bare UUID back.
     */
    private static final String tokenBatchAttributePrefix = EnumConstant.ObjectClass.TokenBatch.toString() + ":";

    /**
     * Null selects both assigned and unassigned tokens in getDataSource; PARAM_ASSIGNED or
     * PARAM_UNASSIGNED selects one side only.
     */
    private String assignmentState;

    /**
     * Names of EnumConstant.ObjectStatus constants; the token queries turn each one into the enum
     * with valueOf, so a name that matches no constant throws IllegalArgumentException while the
     * query is being built.
     */
    private List<String> tokenStatusList;

    private boolean includeCustomAttribute;

    /**
     * Bounds of the manufacture-time filter, in the "yyyy-MM-dd HH:mm:ss" form that
     * calendarDateFormat parses; either may be null or empty to leave that side of the range open.
     */
    private String tokenBatchManufactureStartDate;

    private String tokenBatchManufactureEndDate;

    /**
     * Number of months ahead used for the expiry cut-off, -1 when no expiry filter applies.
     * setParameters always assigns it and getBatchBasedOnExpiryTimeAndManufacturedTime unboxes it,
     * so that method needs setParameters to have run first.
     */
    private Integer noOfMonthsForBatchToExpire;

    private ITokenStore tokenStore;

    private String tokenStoreLbl                  = "";

    private String tokenModel;

    /**
     * Set by setParameters when the format parameter is exactly "CSV"; it picks the CSV data
     * source in getDataSource and is passed to each batch row's constructor.
     */
    private boolean isCSV                                                 = false;

    /**
     * Maps batch UUID to the batch id the user gave. Its keys restrict the batch query; when it is
     * empty every batch passing the date filters is used.
     */
    private Map<String, String> batchUUID_IdMap = new HashMap<String, String>();

    /**
     * Maps token-group UUID to group id. Its keys restrict the group-membership query and its
     * values supply the group id printed on each row; when it is empty all groups qualify and the
     * printed group id is null.
     */
    private Map<String, String> groupUUID_IdMap = new HashMap<String, String>();

    /**
     * Built here before any store is known; setParameters replaces it with one bound to the chosen
     * token store, and getCompleteBatch reads whichever instance is current.
     */
    private ReportTokenRepository tr                      = new ReportTokenRepository(tokenStore);

    /**
     * Used both to parse the manufacture-date filters and to format batch expiry and manufacture
     * times into rows. SimpleDateFormat is not synchronized, and this one object is shared by
     * every call made on the report instance.
     */
    private SimpleDateFormat calendarDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SimpleDateFormat filterDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss S");

    /**
     * Static, so every report instance runs its queries through the same repository object.
     */
    static GenericRepository gs   = new GenericRepository();

    private StopWatch sw                           = StopWatch.getInstance();

    private Logger logger = Logger.getLogger(TokenExpiryReport.class);

    /**
     * Base batch queries, chosen by which date filters are active. Only this plain one has no
     * WHERE clause, which is why the UUID filter later starts with "where" in that case and with
     * "and" otherwise; the others already join the ExpiryTime and/or ManufactureTime attribute
     * rows named te and tmf.
     */
    private String SQL_GetBatch_By_BatchId = "select tb.UUID from TokenBatch tb ";

    private String SQL_GetBatch_By_ManufacturedTime = "select tb.UUID from TokenBatch tb, Attribute tmf where tmf.name = 'ManufactureTime'  and tmf.UUID = tb.UUID ";

    private String SQL_GetBatch_By_ExpiryTimeInMonths = "select tb.UUID from TokenBatch tb, Attribute te where te.name = 'ExpiryTime' and te.UUID = tb.UUID "; 

    private String SQL_GetBatch_By_ExpiryTimeInMonths_ManufacturedTime = "select tb.UUID from TokenBatch tb, Attribute te, Attribute tmf where te.name = 'ExpiryTime' and tmf.name = 'ManufactureTime' and tb.UUID = te.UUID and tb.UUID = tmf.UUID ";

    /**
     * Tokens with a TokenAssignment relation, joined to their _Batch and _Model attributes. The
     * select order (batch reference, model, status, id, UUID) is the index order
     * processTokenSerialByAssignmentState reads from each result row; the text ends with a space
     * so filter clauses can be appended directly.
     */
    private String SQL_GetAssignedSerial = new StringBuilder("select tb.baseObjectValueForPersistence, tm.stringValueForPersistence, t.status, t.id, t.UUID ")
            .append("from TwoWayRelation ta, Attribute tb, Attribute tm, Token t ")
            .append("where ta.object1UUID = tb.UUID and ta.object1UUID=tm.UUID and ta.object1UUID = t.UUID ")
            .append("and ta.name='").append(EnumConstant.RelationNameTO.TokenAssignment.name()).append("' and tb.name='").append("_Batch")
            .append("' and tm.name='").append("_Model").append("' ").toString();

    /**
     * Same columns as the assigned query but without the relation join; getUnassignedTokenSerials
     * appends a NOT IN over SubSQL_GetUnassignedSerial to drop tokens that do have an assignment.
     */
    private String SQL_GetUnassignedSerial = "select tb.baseObjectValueForPersistence, tm.stringValueForPersistence, t.status, t.id, t.UUID "
            + "from  Attribute tb, Attribute tm, Token t "
            + "where tb.UUID=tm.UUID and tb.UUID = t.UUID and tb.name='_Batch' and tm.name='_Model' ";

    /**
     * Left open after its last condition: the caller appends the closing parenthesis, so this
     * subquery text is not complete on its own.
     */
    private String SubSQL_GetUnassignedSerial = new StringBuilder("(select t.UUID from TwoWayRelation ta, Token t, Attribute tb ")
            .append("where ta.object1UUID = tb.UUID and ta.object1UUID = t.UUID ").append("and ta.name ='")
            .append(EnumConstant.RelationNameTO.TokenAssignment.name()).append("' and tb.name ='").append("_Batch").append("' ").toString();

    /**
     * Shared by both token queries; rows come back grouped by batch reference, then model, status
     * and id.
     */
    private String SQL_ORDERBY_GetAssignedOrUnassigned = "order by tb.baseObjectValueForPersistence, tm.stringValueForPersistence, t.status, t.id, t.UUID ";

    /**
     * Runs the steps in a fixed order: model pattern, batch selection, token queries for the
     * requested assignment states, group membership, merge into the per-batch map, and conversion
     * to rows. A ParseException from the manufacture dates ends it early with an empty bean data
     * source; other exceptions propagate to the caller.
     */
    @Override
    public ReportDataSource getDataSource() {
        callStopWatchToStartTracking(sw);
        String model = "";
        Collection<TokenExpiryRow> tbColl = new ArrayList<TokenExpiryRow>();
        // Turns the user's model into a SQL LIKE pattern. A trailing "*" becomes "%", otherwise
        // "%" is appended, and a leading "*" then becomes "%". For example "AB" gives "AB%", "AB*"
        // gives "AB%", and "*AB" gives "%AB%". Null, empty or a lone ASTERIC leaves model null,
        // which the token queries treat as no model filter.
        if (tokenModel != null && tokenModel.length() > 0 && !tokenModel.equals(
                ASTERIC)) {
            model = tokenModel;
            if (tokenModel.trim().endsWith(
                    "*")) {
                model = model.substring(
                                0,
                                model.length() - 1).concat(
                        "%");
            } else {
                model = model.concat(
                "%");
            }
            if (tokenModel.trim().startsWith(
                    "*")) {

                model = "%" + model.substring(
                                1,
                                model.length());
            }
        } else if (tokenModel == null || tokenModel.equals("") || tokenModel.equals(ASTERIC)) {
            model = null;
        }

        List<String> batchUUIDList = new ArrayList<String>();
        try {
            // A non-empty batch map limits the batch query to its UUID keys; otherwise null lets
            // the query consider every batch that passes the date filters.
            if (batchUUID_IdMap != null && batchUUID_IdMap.size() > 0) {
                batchUUIDList = getBatchBasedOnExpiryTimeAndManufacturedTime(batchUUID_IdMap.keySet());
            } else { // search all batch
                batchUUIDList = getBatchBasedOnExpiryTimeAndManufacturedTime(null);
               
            }
        } catch (ParseException pe) {
            logger.error("error generating Token Expiry report:" + pe.getMessage());
            return new ReportDataSource(
                    new JRBeanCollectionDataSource(
                    tbColl),
                    false);
        }

        Collection assignedResults = new ArrayList();
        Collection unassignedResults = new ArrayList();
        // With no matching batch both result collections stay empty, so the merge steps below add
        // nothing and the report has no rows.
        if (batchUUIDList != null && batchUUIDList.size() > 0) {
            boolean assigned = false, unassigned = false;
            // Any assignmentState other than null, "-" or the two constants leaves both flags
            // false, which also yields no token rows.
            if (assignmentState == null || assignmentState.equals(
                    "-")) {
                assigned = true;
                unassigned = true;
            } else {
                if (assignmentState.equals(
                        PARAM_ASSIGNED)) {
                    assigned = true;
                } else if (assignmentState.equals(
                        PARAM_UNASSIGNED)) {
                    unassigned = true;
                }
            }

            if (assigned) {
                assignedResults.addAll(
                        getAssignedTokenSerials(
                        batchUUIDList,
                        model));
            }
            if (unassigned) {
                unassignedResults.addAll(
                        getUnassignedTokenSerials(
                        batchUUIDList,
                        model));
            }
        }

        // get Token and Batch with Token Group
        Map<String, LinkedList[]> validTokenMapFilteredByTokenGroup = new HashMap<String, LinkedList[]>();
        // Token UUID to two parallel lists, batch UUIDs and group UUIDs, one entry per group
        // membership; tokens absent from it are dropped during the merge, so only grouped tokens
        // reach the report.
        validTokenMapFilteredByTokenGroup = getTokenByTokenGroup(
                batchUUIDList);

        Map<String, SortedMap<String, SortedSet<String>>> batchUUIDListSerialMap = new HashMap<String, SortedMap<String, SortedSet<String>>>();
        // Assigned rows are merged first, then unassigned rows into the same map. Because the
        // assignment state is part of each key, the two passes never share a serial set.
        batchUUIDListSerialMap = processTokenSerialByAssignmentState(
                validTokenMapFilteredByTokenGroup,
                assignedResults,
                batchUUIDListSerialMap,
                true);
        batchUUIDListSerialMap = processTokenSerialByAssignmentState(
                validTokenMapFilteredByTokenGroup,
                unassignedResults,
                batchUUIDListSerialMap,
                false);

        // poulate serial - batch info to reporting model.
        SortedMap<String, List<TokenExpiryRow>> reportObjects = populateToReportObjects(
                batchUUIDListSerialMap);

        // reportObjects is sorted by its string key, which starts with the batch id, so rows come
        // out ordered by batch id, then group id and the rest of the key, with each key's serial
        // rows kept together.
        for (List<TokenExpiryRow> list : reportObjects.values()) {
            tbColl.addAll(
                    list);
        }

        callStopWatchToPrintLog(
                sw,
                logger);

        ReportDataSource rds = new ReportDataSource(new JRBeanCollectionDataSource(tbColl), false);

        // The CSV path copies the same beans into a list and builds a separate data source from
        // them with FIELD_NAMES; the bean data source made above is then discarded.
        if (isCSV) {
            List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
            Iterator<TokenExpiryRow> iterator = tbColl.iterator();
            while (iterator.hasNext()) {
                IReportDataObject bean = iterator.next();
                csvBeans.add(
                        bean);
            }
            JRDataSource jds = createCSVDataSource(
                    csvBeans,
                    TokenExpiryRow.class.getName(),
                    TokenExpiryRow.FIELD_NAMES);
            rds = new ReportDataSource(
                    jds,
                    false);
        }

        return rds;
    }

    /**
     * Merges one token query's rows into batchUUIDListSerialMap and returns that same map. For
     * each row it finds the token's memberships in the row's batch, splits the id at the first '-'
     * into vendor and serial, and adds the serial under the key group~vendor~model~status~state~.
     * For example id "VEN-000123" in group g1, model M1, status S, assigned, yields key
     * "g1~VEN~M1~S~Assigned~" holding "000123". An id without '-' gives an empty vendor and uses
     * the whole id as serial. The trailing "~" is expected by the parser in
     * populateToReportObjects.
     */
    private Map<String, SortedMap<String, SortedSet<String>>> processTokenSerialByAssignmentState(
            Map<String, LinkedList[]> validTokenMapFilteredByTokenGroup,
            Collection results,
            Map<String, SortedMap<String, SortedSet<String>>> batchUUIDListSerialMap,
            boolean assigned) {
        String assignmentState = "";
        if (assigned) {
            assignmentState = PARAM_ASSIGNED;
        } else {
            assignmentState = PARAM_UNASSIGNED;
        }

        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            Object[] objs = (Object[]) iter.next();
            if (objs == null) {
                continue;
            }
            // "tb.baseObjectValueForPersistence, tm.stringValueForPersistence, t.status, t.id, t.UUID ";
            String batchUUID = objs[0] != null ? (String) objs[0] : null;
            // Cut after the first colon to get the bare UUID, the same way getTokenByTokenGroup
            // strips this attribute, so the batch comparison below compares like with like.
            int tokenBatchPrefix = batchUUID.indexOf(
                    ":");
            batchUUID = batchUUID.substring(
                    tokenBatchPrefix + 1,
                    batchUUID.length()).trim();
            String tokenModel = objs[1] != null ? (String) objs[1] : null;
            EnumConstant.ObjectStatus status = objs[2] != null ? (EnumConstant.ObjectStatus) objs[2] : null;
            String tokenId = objs[3] != null ? (String) objs[3] : null;
            String tokenUUId = objs[4] != null ? (String) objs[4] : null;

            // keep only tokens found by the group lookup
            if (!validTokenMapFilteredByTokenGroup.containsKey(
                    tokenUUId)) {
                continue;
            }
            LinkedList[] batchGroupUUIDsLinkedList = validTokenMapFilteredByTokenGroup.get(
                    tokenUUId);
            LinkedList batchUUIDll = batchGroupUUIDsLinkedList[0];
            LinkedList groupUUIDll = batchGroupUUIDsLinkedList[1];
            String groupUUID = "";
            // A token may belong to several groups in the same batch; each matching index adds the
            // serial under a separate key, so the serial appears once per group.
            for (int i = 0; i < batchUUIDll.size(); i++) {
                if (((String) batchUUIDll.get(
                        i)).equals(
                        batchUUID)) {
                    groupUUID = (String) groupUUIDll.get(
                            i);
                    int j = tokenId.indexOf(
                            '-');
                    String tokenVendor = "";
                    String tokenSerialNum = tokenId;
                    if (j > -1) {
                        tokenVendor = tokenId.substring(
                                0,
                                j);
                    }
                    if (j > -1) {
                        tokenSerialNum = tokenId.substring(
                                j + 1,
                                tokenId.length());
                    }
                    // line of string based on key
                    StringBuilder s = new StringBuilder(groupUUID).append("~");
                    s.append(tokenVendor).append("~");
                    // The model and status are written as text; a null model appends the four
                    // characters "null", which then reads back as the model in
                    // populateToReportObjects.
                    s.append(tokenModel).append(
                            "~");
                    s.append(status.name()).append("~");
                    s.append(assignmentState).append("~");

                    String key = s.toString();

                    if (batchUUIDListSerialMap.get(batchUUID) == null) {
                        SortedMap<String, SortedSet<String>> serialsByBatchGroupStatusAndAssignmentState = new TreeMap<String, SortedSet<String>>();
                        // TreeSet orders serials as strings and drops duplicates, so the range
                        // later taken from first() and last() is lexical: "100" sorts before "99".
                        SortedSet<String> set = new TreeSet<String>();
                        set.add(
                                tokenSerialNum);
                        serialsByBatchGroupStatusAndAssignmentState.put(
                                key,
                                set);
                        batchUUIDListSerialMap.put(
                                batchUUID,
                                serialsByBatchGroupStatusAndAssignmentState);
                    } else if (batchUUIDListSerialMap.get(
                            batchUUID) != null) {
                        SortedMap<String, SortedSet<String>> serialsByBatchGroupStatusAndAssignmentState = batchUUIDListSerialMap.get(
                                batchUUID);
                        if (serialsByBatchGroupStatusAndAssignmentState.get(
                                key) != null) {
                            SortedSet<String> listSerials = serialsByBatchGroupStatusAndAssignmentState.get(
                                    key);
                            listSerials.add(
                                    tokenSerialNum);
                        } else {
                            SortedSet<String> set = new TreeSet<String>();
                            set.add(
                                    tokenSerialNum);
                            serialsByBatchGroupStatusAndAssignmentState.put(
                                    key,
                                    set);
                        }
                        batchUUIDListSerialMap.put(
                                batchUUID,
                                serialsByBatchGroupStatusAndAssignmentState);
                    }
                }
            }

        }
        return batchUUIDListSerialMap;
    }

    /**
     * Builds the assigned-token query from the base text plus optional clauses, adding values to
     * reportParams in the same order as their placeholders: batch references, then the model
     * pattern, then statuses. Three batches give "in( ? ,?,?) " with three prefixed UUIDs. Each
     * returned element is an Object[] in the select column order, despite the declared element
     * type, which is how processTokenSerialByAssignmentState reads it.
     */
    private Collection<String> getAssignedTokenSerials(
            List<String> batchUUIDList,
            String model) {
        List<Object> reportParams = new ArrayList<Object>();

        StringBuffer queryString = new StringBuffer(SQL_GetAssignedSerial);

        // add batch parameter
        if (batchUUIDList != null && batchUUIDList.size() > 0) {
            queryString.append(
                    "and tb.baseObjectValueForPersistence in( ? ");

            reportParams.add(tokenBatchAttributePrefix + batchUUIDList.get(0));

            for (int i = 1; i < batchUUIDList.size(); i++) {
                queryString.append(",?");
                reportParams.add(tokenBatchAttributePrefix + batchUUIDList.get(i));
            }

            queryString.append(") ");
        }

        //add model parameter
        if (model != null) {
            queryString.append("and tm.stringValueForPersistence like ? ");
            reportParams.add(model);
        }

        //add status parameter
        if (tokenStatusList != null && tokenStatusList.size() > 0) {
            // Each status name goes in as an ObjectStatus enum value rather than a string,
            // matching the enum type of the status column.
            queryString.append("and t.status in (?  ");
            reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList.get(0)));
            for (int i = 1; i < tokenStatusList.size(); i++) {
                queryString.append(", ?");
                reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList.get(i)));
            }

            queryString.append(") ");
        }

        queryString.append(SQL_ORDERBY_GetAssignedOrUnassigned);

        Map<String, String> params = new HashMap<String, String>();
        sw.lapse("getAssignedTokenSerials");
        Collection results = gs.findByQuery(
                J2seServerContext.getInstance().getServerSession(),
                AdminOperationTO.ActionTO.View,
                EnumConstant.ObjectClass.Report,
               null,
                queryString.toString(),
                reportParams,
                false,
                params);
        sw.lapse("getAssignedTokenSerials.returned");

        return results;
    }

    /**
     * Same filters and parameter order as getAssignedTokenSerials, then the NOT IN clause removes
     * every token that has a TokenAssignment relation and a _Batch attribute. The subquery takes
     * no parameters, so reportParams needs nothing extra for it.
     */
    private Collection<String> getUnassignedTokenSerials(
            List<String> batchUUIDList,
            String model) {
        List<Object> reportParams = new ArrayList<Object>();
        StringBuffer queryString = new StringBuffer(SQL_GetUnassignedSerial);

        // add batch parameter
        if (batchUUIDList != null && batchUUIDList.size() > 0) {
            queryString.append(
                    "and tb.baseObjectValueForPersistence in( ? ");

            reportParams.add(tokenBatchAttributePrefix + batchUUIDList.get(0));

            for (int i = 1; i < batchUUIDList.size(); i++) {
                queryString.append(",?");
                reportParams.add(tokenBatchAttributePrefix + batchUUIDList.get(i));
            }

            queryString.append(") ");
        }

        //add model parameter
        if (model != null) {
            queryString.append("and tm.stringValueForPersistence like ? ");
            reportParams.add(model);
        }

        //add status parameter
        if (tokenStatusList != null && tokenStatusList.size() > 0) {
            queryString.append("and t.status in (?  ");
            reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList.get(0)));
            for (int i = 1; i < tokenStatusList.size(); i++) {
                queryString.append(", ?");
                reportParams.add(EnumConstant.ObjectStatus.valueOf(tokenStatusList.get(i)));
            }

            queryString.append(") ");
        }

        // Appended after all filters so the closing parenthesis added here ends the subquery
        // opened in SubSQL_GetUnassignedSerial before ORDER BY follows.
        queryString.append("and t.UUID not in ");
        queryString.append(SubSQL_GetUnassignedSerial).append(") ");

        queryString.append(SQL_ORDERBY_GetAssignedOrUnassigned);

        Map<String, String> params = new HashMap<String, String>();

        Collection results = gs.findByQuery(
                J2seServerContext.getInstance().getServerSession(),
                AdminOperationTO.ActionTO.View,
                EnumConstant.ObjectClass.Token,
                null,
                queryString.toString(),
                reportParams,
                false,
                params);
        return results;
    }

    /**
     * Finds MemberOf relations from a Token to a TokenGroup, joined to the token's _Batch
     * attribute, optionally limited to the given batches and to the group UUIDs in
     * groupUUID_IdMap. Returns token UUID to a two-element array of lists, batch UUIDs at index 0
     * and group UUIDs at index 1, where position i in both lists comes from the same row. A token
     * in groups g1 and g2 of batch b maps to [b, b] and [g1, g2].
     */
    private Map<String, LinkedList[]> getTokenByTokenGroup(
            List<String> batchUUIDList) {
        StringBuffer queryStr = new StringBuffer();
        List<String> queryParams = new ArrayList<String>();
        // tg.object2UUID as group, tg.object1UUID as Token
        queryStr.append("select tb.baseObjectValueForPersistence, tg.object2UUID, tg.object1UUID from TwoWayRelation tg, Attribute tb where tg.name = ? and tg.object1Class = ? ");
        queryStr.append("and tg.object2Class = ? and tg.object1UUID = tb.UUID and tb.name = ? ");
        // The relation name and both class names are bound parameters, so their order in
        // queryParams must match the placeholders: relation name, object1 class, object2 class,
        // attribute name.
        queryParams.add(EnumConstant.RelationNameTO.MemberOf.name());
        queryParams.add(EnumConstant.ObjectClass.Token.name());
        queryParams.add(EnumConstant.ObjectClass.TokenGroup.name());
        queryParams.add("_Batch");

        Map<String, LinkedList[]> tokenUUIDKeyBatchGroupsValueMap = new HashMap<String, LinkedList[]>();
        // An empty list adds no batch clause, so the query then covers every batch.
        if (batchUUIDList != null && batchUUIDList.size() > 0) {
            queryStr.append("and tb.baseObjectValueForPersistence in (?  ");
            queryParams.add(tokenBatchAttributePrefix + batchUUIDList.get(0));

            for (int i = 1; i < batchUUIDList.size(); i++) {

                queryStr.append(", ?");
                queryParams.add(tokenBatchAttributePrefix + batchUUIDList.get(i));
            }
            queryStr.append(") ");
        }

        // The counter only decides whether to open the IN list or add a comma; placeholders and
        // values are written in the same loop, so the map's key order keeps them aligned.
        if (groupUUID_IdMap != null && groupUUID_IdMap.size() > 0) {
            int i = 0;
            for (String groupUUID : groupUUID_IdMap.keySet()) {
                if (i == 0) {
                    queryStr.append("and tg.object2UUID in (?  ");
                } else {
                    queryStr.append(
                            ", ?");
                }
                queryParams.add(
                        groupUUID);
                i++;
            }
            queryStr.append(
            ") ");
        }

        Map<String, String> params = new HashMap<String, String>();

        sw.lapse("getTokenByTokenGroup");
        Collection results = gs.findByQuery(
                J2seServerContext.getInstance().getServerSession(),
                AdminOperationTO.ActionTO.View,
                EnumConstant.ObjectClass.Report,
                null,
                queryStr.toString(),
                queryParams,
                false,
                params);
        sw.lapse("getTokenByTokenGroup.returned");
        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            Object[] objs = (Object[]) iter.next();
            if (objs == null) {
                continue;
            }
            // Allocated for every row but only stored when the token is new; for a known token the
            // existing lists are appended to in place, so the later put only re-stores the same
            // object.
            LinkedList[] tokenBatchGroupArry = new LinkedList[2];
            String batchUUID = objs[0] != null ? (String) objs[0] : null;
            int tokenBatchPrefix = batchUUID.indexOf(
                    ":");
            batchUUID = batchUUID.substring(
                    tokenBatchPrefix + 1,
                    batchUUID.length()).trim();
            String tokenGroupUUID = objs[1] != null ? (String) objs[1] : null;
            String tokenUUID = objs[2] != null ? (String) objs[2] : null;

            if (tokenUUIDKeyBatchGroupsValueMap.containsKey(
                    tokenUUID)) {
                LinkedList[] array = tokenUUIDKeyBatchGroupsValueMap.get(
                        tokenUUID);
                ((List<String>) array[0]).add(
                        batchUUID);
                ((List<String>) array[1]).add(
                        tokenGroupUUID);
                tokenUUIDKeyBatchGroupsValueMap.put(
                        tokenUUID,
                        array);
            } else {
                tokenBatchGroupArry[0] = new LinkedList<String>();
                tokenBatchGroupArry[1] = new LinkedList<String>();
                tokenBatchGroupArry[0].add(
                        batchUUID);
                tokenBatchGroupArry[1].add(
                        tokenGroupUUID);
                tokenUUIDKeyBatchGroupsValueMap.put(
                        tokenUUID,
                        tokenBatchGroupArry);
            }
        }

        return tokenUUIDKeyBatchGroupsValueMap;
    }

    /**
     * Converts the merged map into row lists keyed for sorting. For each batch it loads the batch
     * details once, then for each key parses group, vendor, model, status and state, copies the
     * batch row with those values and the serial range, and splits the key's serials into rows of
     * four. The result maps batchId~groupId~groupUUID~vendor~model~status~state to that key's
     * rows, sorted by that string.
     */
    private SortedMap<String, List<TokenExpiryRow>> populateToReportObjects(
            Map<String, SortedMap<String, SortedSet<String>>> batchUUIDListSerialMap) {
        SortedMap<String, List<TokenExpiryRow>> returnReportObjects = new TreeMap<String, List<TokenExpiryRow>>();

        // Null or empty input returns an empty map, so getDataSource then produces no rows.
        if (batchUUIDListSerialMap == null || batchUUIDListSerialMap.size() <= 0) {
            return returnReportObjects;
        }

        for (String batchUUID : batchUUIDListSerialMap.keySet()) {
            TokenExpiryRow rowByBatch = getBatchInfoInReportObject(
                    batchUUID);

            SortedMap<String, SortedSet<String>> listSerialMapByStatusAndAssignmentState = batchUUIDListSerialMap.get(
                    batchUUID);

            // create batch | group(options) | vendor | model | status | assignment ID. key, "~" as separation.
            String batchId = rowByBatch.getTokenBatchId();

            int i = 0;
            for (String groupVendorModelStatusAssignmentStateKey : listSerialMapByStatusAndAssignmentState.keySet()) {
                List<TokenExpiryRow> reportObjects = new ArrayList<TokenExpiryRow>();

                // such as <batch, {[group1,vendor,model,status,assignment],[group2,vendor2,mode2,status2,assignment2]}>
                TokenExpiryRow rowByBatchStatusAssignmentState = null;
                i = 0;

                // i is reset above, so every key gets the full batch details
                if (i == 0) {
                    rowByBatchStatusAssignmentState = rowByBatch.copyAllDetails();
                } else {
                    rowByBatchStatusAssignmentState = rowByBatch.copyBasicBatchDetails();
                }

                // extract key value
                int firstSeparator = groupVendorModelStatusAssignmentStateKey.indexOf(
                        "~");
                int secondSeparator = groupVendorModelStatusAssignmentStateKey.indexOf(
                        "~",
                        firstSeparator + 1);
                int thirdSeparator = groupVendorModelStatusAssignmentStateKey.indexOf(
                        "~",
                        secondSeparator + 1);
                int fourthSeparator = groupVendorModelStatusAssignmentStateKey.indexOf(
                        "~",
                        thirdSeparator + 1);

                String groupUUID = groupVendorModelStatusAssignmentStateKey.substring(
                        0,
                        firstSeparator);

                String vendor = groupVendorModelStatusAssignmentStateKey.substring(
                        firstSeparator + 1,
                        secondSeparator);

                String model = groupVendorModelStatusAssignmentStateKey.substring(
                        secondSeparator + 1,
                        thirdSeparator);

                String status = groupVendorModelStatusAssignmentStateKey.substring(
                        thirdSeparator + 1,
                        fourthSeparator);

                String assignmentState = groupVendorModelStatusAssignmentStateKey.substring(
                        fourthSeparator + 1,
                        groupVendorModelStatusAssignmentStateKey.length() -
                        1);

                // With no group filter the map is empty, so groupId is null and the sort key below
                // begins "batchId~null~".
                String groupId = groupUUID_IdMap.get(
                        groupUUID);

                rowByBatchStatusAssignmentState.setTokenModel(
                        model);
                rowByBatchStatusAssignmentState.setTokenVendor(
                        vendor);
                rowByBatchStatusAssignmentState.setTokenStatus(
                        status);
                rowByBatchStatusAssignmentState.setAssignmentState(
                        assignmentState);
                rowByBatchStatusAssignmentState.setTokenGroupId(
                        groupId);

                // For serials
                SortedSet<String> tokenSerials = listSerialMapByStatusAndAssignmentState.get(
                        groupVendorModelStatusAssignmentStateKey);
                            
                // Every set holds at least one serial, because a set is only created together with
                // its first element, so first() and last() have something to return.
                String tokenSerialRangeFrom = tokenSerials.first();
                String tokenSerialRangeTo = tokenSerials.last();
                rowByBatchStatusAssignmentState.setTokenSerialRangeFrom(
                        tokenSerialRangeFrom);
                rowByBatchStatusAssignmentState.setTokenSerialRangeTo(
                        tokenSerialRangeTo);

                // create key - Batch~Group~Vendor~Model~Status~Assignmentstate for hash map
                StringBuilder s = new StringBuilder();
                s.append(batchId).append("~");
                s.append(groupId).append("~").append(groupUUID).append("~");
                s.append(vendor).append("~");
                s.append(model).append("~");
                s.append(status).append("~");
                s.append(assignmentState);

                // serials are laid out four per row
                int rowsOfRecords = 0;
                if (tokenSerials.size() < 4) {
                    rowsOfRecords = 1;
                } else {
                    int mod = tokenSerials.size() % 4;
                    rowsOfRecords = tokenSerials.size() / 4;
                    if (mod > 0) {
                        rowsOfRecords++;
                    }
                }
                List<String>[] serialarray = new ArrayList[rowsOfRecords];
                int row = 0;
                List<String> serialSetInFour = new ArrayList<String>();
                for (String serial : tokenSerials) {
                    serialSetInFour.add(
                            serial);
                    // Full chunks of four are stored as they fill; the leftover after the loop
                    // holds 1 to 3 serials and goes into the last slot, so the array ends with no
                    // null entries.
                    if (serialSetInFour.size() == 4) {
                        serialarray[row] = serialSetInFour;
                        serialSetInFour = new ArrayList<String>();
                        row++;
                    }
                }

                if (serialSetInFour.size() > 0 && serialSetInFour.size() < 4) {
                    serialarray[row] = serialSetInFour;
                }

                // Each chunk becomes its own row copied from the key's row; since i only advances
                // after this loop, the copyAllDetails branch is taken and every row repeats the
                // batch, grouping and range columns next to its own serials.
                for (List<String> arry : serialarray) {
                    TokenExpiryRow rowBySerial = new TokenExpiryRow();

                    if (i == 0) {
                        rowBySerial = rowByBatchStatusAssignmentState.copyAllDetails();
                    } else {
                        rowBySerial = rowByBatchStatusAssignmentState.copyGroupingDetails();
                    }
                    
                    // Positions 0 to 3 of a chunk go to serial columns 1 to 4; a shorter last
                    // chunk leaves the remaining serial columns null.
                    for (int count = 0; count < arry.size(); count++) {
                        String serial = arry.get(
                                count);
                        if (count == 0) {
                            rowBySerial.setTokenSerialNum1(
                                    serial);
                        } else if (count == 1) {
                            rowBySerial.setTokenSerialNum2(
                                    serial);
                        } else if (count == 2) {
                            rowBySerial.setTokenSerialNum3(
                                    serial);
                        } else if (count == 3) {
                            rowBySerial.setTokenSerialNum4(
                                    serial);
                        }
                    }
                    reportObjects.add(
                            rowBySerial);
                }
                i++;
                // Rows for the same batch and key string replace each other. The group UUID in
                // the key keeps distinct keys from the serial map distinct here.
                returnReportObjects.put(
                        s.toString(),
                        reportObjects);
            }
        }

        return returnReportObjects;
    }

    /**
     * Loads the batch for one UUID and builds its base row: id, name, expiry and manufacture times
     * formatted with calendarDateFormat, static vector and policy id. When custom attributes are
     * requested, attributes not listed in ITokenBatch.ATTRIBUTE_DEFINITIONS_MAP are paired into
     * maps stored under "0", "1" and so on, and the first five maps fill custom columns 1 to 10.
     * Returns null when no batch is found; if several come back, the row for the last one is
     * returned.
     */
    private TokenExpiryRow getBatchInfoInReportObject(String batchUUID) {
        TokenExpiryRow t = null;

        List<TokenBatch> batchList = getCompleteBatch(
                null,
                batchUUID);
        String tokenBatchName = null;
        String tokenExpiryTime = null;
        String tokenManufactureDate = null;

        int i = 0;
        Map<String, Map<String, String>> customAttrs = new HashMap<String, Map<String, String>>();
        Map<String, String> custAttrsMap = new HashMap<String, String>();
        if (batchList != null && batchList.size() > 0) {
            Iterator<TokenBatch> iter = batchList.iterator();
            while (iter.hasNext()) {
                ITokenBatch tokenBatch = iter.next();

                String staticVector = tokenBatch.getStaticVector();

                // policy ID shown in the report
                IBaseObject tokenPolicy = tokenBatch.getAttributeBaseObjectValue(
                        "TokenPolicy") != null ? tokenBatch.getAttributeBaseObjectValue(
                        "TokenPolicy") : null;
                String policy = tokenPolicy != null ? tokenPolicy.getId() : null;

                int count = 0;

                String tokenBatchId = tokenBatch.getId();
                tokenBatchName = tokenBatch.getName();
                tokenExpiryTime = tokenBatch.getExpiryTime() != null ? calendarDateFormat.format(
                        tokenBatch.getExpiryTime()) : null;
                tokenManufactureDate = tokenBatch.getManufactureTime() != null ? calendarDateFormat.format(
                        tokenBatch.getManufactureTime()) : null;
                t = new TokenExpiryRow(
                        tokenBatchId,
                        tokenBatchName,
                        null,
                        null,
                        tokenExpiryTime,
                        tokenManufactureDate,
                        staticVector,
                        policy,
                        null,
                        isCSV, getLocale());
                // collect the batch's custom (undefined) attributes in pairs
                if (includeCustomAttribute) {
                    for (String attrName : tokenBatch.getAttributeNames()) {
                        if (ITokenBatch.ATTRIBUTE_DEFINITIONS_MAP.get(
                                attrName) != null) {
                            continue;
                        }
                        String attrValue = tokenBatch.getAttributeStringValue(
                                attrName);
                        // every record, add into  Map with sequence
                        count++;

                        // number of custom attribute is 2,make 2 columns each rows
                        if (count % 2 == 1) {
                            // A new map is started only when the current one has content, so a
                            // pair already stored under a sequence number is not overwritten by
                            // the next attribute.
                            if (custAttrsMap.size() > 0) {
                                custAttrsMap = new HashMap<String, String>();
                            }
                            custAttrsMap.put(
                                    PARAM_CUSTOM_ATTR_NAME_1,
                                    attrName);
                            custAttrsMap.put(
                                    PARAM_CUSTOM_ATTR_VALUE_1,
                                    attrValue);
                            continue;
                        } else if (count == 2) {
                            custAttrsMap.put(
                                    PARAM_CUSTOM_ATTR_NAME_2,
                                    attrName);
                            custAttrsMap.put(
                                    PARAM_CUSTOM_ATTR_VALUE_2,
                                    attrValue);
                            // Resetting count makes the next attribute odd again, so each
                            // following pair starts in a fresh map.
                            count = 0;
                            Integer seq = new Integer(i);

                            customAttrs.put(seq.toString(),
                                    custAttrsMap);
                            i++;
                        }
                    }
                }
                // An odd count means the last attribute had no partner; its half-filled map is
                // stored so it still reaches the row.
                if (custAttrsMap.size() > 0 && count % 2 == 1) {
                    Integer seq = new Integer(i);
                    customAttrs.put(seq.toString(),
                            custAttrsMap);
                }
                if (i == 0 || count > 0) {
                    i++;
                }                

                Integer customRowCount = null;
                if (customAttrs != null && customAttrs.size() > 0) {
                    int customMapSize = customAttrs.size();
                    // Map j fills custom columns 2j+1 and 2j+2; map 1, for example, sets columns 3
                    // and 4. Maps after index 4 have no branch, so at most ten custom attributes
                    // appear on a row.
                    for (int j = 0; j < customMapSize; j++) {
                        customRowCount = new Integer(j);
                        Map<String, String> customAttr = customAttrs.get(
                                customRowCount.toString());
                        if (customAttrs != null) {
                            String customAttr1Name = customAttr.get(
                                    PARAM_CUSTOM_ATTR_NAME_1);
                            String customAttr1Value = customAttr.get(
                                    PARAM_CUSTOM_ATTR_VALUE_1);
                            String customAttr2Name = customAttr.get(
                                    PARAM_CUSTOM_ATTR_NAME_2);
                            String customAttr2Value = customAttr.get(
                                    PARAM_CUSTOM_ATTR_VALUE_2);
                            if (j == 0) {
                                t.setCustomAttr1Name(
                                        customAttr1Name != null ? customAttr1Name : null);
                                t.setCustomAttr1Value(
                                        customAttr1Value != null ? customAttr1Value : null);
                                t.setCustomAttr2Name(
                                        customAttr2Name != null ? customAttr2Name : null);
                                t.setCustomAttr2Value(
                                        customAttr2Value != null ? customAttr2Value : null);
                            } else if (j == 1) {
                                t.setCustomAttr3Name(
                                        customAttr1Name != null ? customAttr1Name : null);
                                t.setCustomAttr3Value(
                                        customAttr1Value != null ? customAttr1Value : null);
                                t.setCustomAttr4Name(
                                        customAttr2Name != null ? customAttr2Name : null);
                                t.setCustomAttr4Value(
                                        customAttr2Value != null ? customAttr2Value : null);
                            } else if (j == 2) {
                                t.setCustomAttr5Name(
                                        customAttr1Name != null ? customAttr1Name : null);
                                t.setCustomAttr5Value(
                                        customAttr1Value != null ? customAttr1Value : null);
                                t.setCustomAttr6Name(
                                        customAttr2Name != null ? customAttr2Name : null);
                                t.setCustomAttr6Value(
                                        customAttr2Value != null ? customAttr2Value : null);
                            } else if (j == 3) {
                                t.setCustomAttr7Name(
                                        customAttr1Name != null ? customAttr1Name : null);
                                t.setCustomAttr7Value(
                                        customAttr1Value != null ? customAttr1Value : null);
                                t.setCustomAttr8Name(
                                        customAttr2Name != null ? customAttr2Name : null);
                                t.setCustomAttr8Value(
                                        customAttr2Value != null ? customAttr2Value : null);
                            } else if (j == 4) {
                                t.setCustomAttr9Name(
                                        customAttr1Name != null ? customAttr1Name : null);
                                t.setCustomAttr9Value(
                                        customAttr1Value != null ? customAttr1Value : null);
                                t.setCustomAttr10Name(
                                        customAttr2Name != null ? customAttr2Name : null);
                                t.setCustomAttr10Value(
                                        customAttr2Value != null ? customAttr2Value : null);
                            }
                        }
                    }
                }
            }
        }
        return t;
    }

    /**
     * Returns null rather than an empty list when the repository finds nothing, and the caller
     * checks for both.
     */
    private List<TokenBatch> getCompleteBatch(
            String batchId,
            String batchUUID) {
        Collection<TokenBatch> coll = tr.findCompleteTokenBatchById(
                J2seServerContext.getInstance().getServerSession(),
                batchId,
                batchUUID);

        List<TokenBatch> batchList = null;
        if (coll != null && coll.size() > 0) {
            batchList = new ArrayList<TokenBatch>(
                    coll);
        }
        return batchList;
    }

    /**
     * Builds and runs the batch selection. The two flags pick one of four base queries, then
     * clauses are appended in a fixed order, expiry cut-off, manufacture range, UUID list, with
     * reportParams filled in the same order as the placeholders. Returns batch UUIDs with nulls
     * removed; throws ParseException when a manufacture date is not in the "yyyy-MM-dd HH:mm:ss"
     * form.
     */
    private List<String> getBatchBasedOnExpiryTimeAndManufacturedTime(
            Set<String> batchUUIds) throws ParseException {
        boolean filterMfDate = false;
        boolean filterExpiryTime = false;
        if (noOfMonthsForBatchToExpire.intValue() != -1) {
            filterExpiryTime = true;
        }
        if ((tokenBatchManufactureStartDate != null && tokenBatchManufactureStartDate.length() > 0) ||
                (tokenBatchManufactureEndDate != null && tokenBatchManufactureEndDate.length() > 0)) {
            filterMfDate = true;
        }

        List<Object> reportParams = new ArrayList<Object>();
        StringBuffer queryString = new StringBuffer();
        if (filterExpiryTime && filterMfDate) {
            queryString.append(SQL_GetBatch_By_ExpiryTimeInMonths_ManufacturedTime);
        } else if (filterExpiryTime && !filterMfDate) {
            queryString.append(SQL_GetBatch_By_ExpiryTimeInMonths);
        } else if (!filterExpiryTime && filterMfDate) {
            queryString.append(SQL_GetBatch_By_ManufacturedTime);
        } else if (!filterExpiryTime && !filterMfDate) {
            queryString.append(SQL_GetBatch_By_BatchId);
        }

        if (filterExpiryTime) {
            // The cut-off is today's local midnight plus the given months, so a value of 3 keeps
            // batches whose expiry falls on or before that point, including batches already
            // expired; 0 keeps batches expired by today's midnight.
            queryString.append("and te.dateValue <= ? ");
            Calendar newDate = addMonthsToDate(noOfMonthsForBatchToExpire);
            reportParams.add(newDate.getTime());
        }

        if (filterMfDate) {
            // Equal start and end times mean one instant. Since the format has whole seconds, the
            // window runs from that second to 999 milliseconds later, catching stored times
            // anywhere inside the second.
            if ((tokenBatchManufactureEndDate != null &&
                 tokenBatchManufactureEndDate.equals(
                         tokenBatchManufactureStartDate)) ||
                (tokenBatchManufactureStartDate != null &&
                 tokenBatchManufactureStartDate.equals(
                         tokenBatchManufactureEndDate))

            ) {
                queryString.append("and tmf.dateValue >= ? and tmf.dateValue <= ? ");
                Calendar newDate = addMiliSecondsToDate(calendarDateFormat.parse(tokenBatchManufactureStartDate),
                        999);
                reportParams.add(calendarDateFormat.parse(tokenBatchManufactureStartDate));
                reportParams.add(newDate.
                        getTime());

            } else {
                // When the bounds differ, each present bound adds its own clause, so a missing
                // start or end leaves that side open.
                if (tokenBatchManufactureStartDate != null &&
                    tokenBatchManufactureStartDate.length() > 0) {
                    queryString.append("and tmf.dateValue >= ? ");

                    reportParams.add(calendarDateFormat.parse(tokenBatchManufactureStartDate));
                }
                if (tokenBatchManufactureEndDate != null &&
                    tokenBatchManufactureEndDate.length() > 0) {
                    queryString.append("and tmf.dateValue <= ? ");

                    reportParams.add(calendarDateFormat.parse(tokenBatchManufactureEndDate));
                }
            }
        }

        // The plain base query has no WHERE yet, so the UUID list opens it there; with any date
        // filter the clause is joined with "and". Unlike the token queries, these UUIDs are
        // compared to tb.UUID directly and take no class prefix.
        if (batchUUIds != null && batchUUIds.size() > 0) {
            if (!filterExpiryTime && !filterMfDate) {
                queryString.append(
                        "where ");
            } else {
                queryString.append(
                        "and ");
            }
            List<String> batchIdList = new ArrayList<String>(
                    batchUUIds);
            queryString.append(
                    "tb.UUID in (?  ");
            reportParams.add(
                    batchIdList.get(
                    0));
            for (int i = 1; i < batchIdList.size(); i++) {
                queryString.append(
                        ", ?");
                reportParams.add(
                        batchIdList.get(
                        i));
            }
            queryString.append(
            ") ");
        }

        sw.lapse("getBatchBasedOnExpiryTimeAndManufacturedTime");
        Collection results = gs.findByQuery(
                J2seServerContext.getInstance().getServerSession(),
                AdminOperationTO.ActionTO.View,
                EnumConstant.ObjectClass.Report,
                null,
                queryString.toString(),
                reportParams,
                false,
                null);
        sw.lapse("getBatchBasedOnExpiryTimeAndManufacturedTime.returned");
        // Each result element is read as a batch UUID string; a null result becomes an empty list
        // in convertToBatchUUIDList.
        List<String> list = convertToBatchUUIDList(results != null ? new ArrayList<String>(results) : null);

        return list;
    }

    /**
     * Copies the non-null entries in order; null input gives an empty list, never null.
     */
    private List<String> convertToBatchUUIDList(List<String> results) {
        List<String> list = new ArrayList<String>();

        if (results != null) {
            Iterator<String> iter = results.iterator();
            while (iter.hasNext()) {
                String str = iter.next();
                if (str != null) {
                    list.add(str);
                }
            }
        }

        return list;
    }

    /**
     * Bean for one report row; the names in FIELD_NAMES match its getters. The status and
     * assignment-state getters return translated labels for locale, while
     * getTokenStatusWithoutTranslation gives the raw status. The three copy methods build new rows
     * carrying different subsets of fields.
     */
    public static class TokenExpiryRow extends ReportDataObject implements IReportDataObject {
        private String tokenBatchId;

        private String tokenBatchName;

        private String tokenGroupId;

        private String tokenVendor;

        private String tokenModel;

        private String tokenStatus;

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

        private String tokenSerialNum1;

        private String tokenSerialNum2;

        private String tokenSerialNum3;

        private String tokenSerialNum4;

        private String assignmentState;

        private String tokenSerialRangeFrom;

        private String tokenSerialRangeTo;

        // for translation
        private String locale;

        /**
         * Fills the batch-level columns; group, assignment state, serials, range and custom
         * attributes start null. The CSV flag is passed to setLineSeparatorByReportFormat and is
         * not kept in a field of this class.
         */
        public TokenExpiryRow(
                String tokenBatchId,
                String tokenBatchName,
                String tokenVendor,
                String tokenModel,
                String expiryTime,
                String manufactureTime,
                String staticVector,
                String tokenPolicy,
                String tokenStatus,
                boolean isCSV, String locale) {
            
            this.tokenBatchId = tokenBatchId;
            this.tokenBatchName = tokenBatchName;
            this.tokenVendor = tokenVendor;
            this.tokenModel = tokenModel;
            this.expiryTime = expiryTime;
            this.manufactureTime = manufactureTime;
            this.tokenPolicy = tokenPolicy;
            this.staticVector = staticVector;
            this.tokenStatus = tokenStatus;
            this.locale= locale;

            setLineSeparatorByReportFormat(
                    isCSV);
        }

        public TokenExpiryRow() {
        }

        /**
         * Property names of the columns, passed to createCSVDataSource. It is a TreeSet, so its
         * iteration order is alphabetical rather than the order written here, and the wrapper
         * makes it read-only.
         */
        public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
                new TreeSet<String>(
                Arrays.asList(
                        "tokenBatchId",
                "tokenModel",
                "tokenStatus",
                "tokenVendor",
                "tokenBatchName",
                "expiryTime",
                "manufactureTime",
                "tokenPolicy",
                "staticVector",
                "customAttr1Name",
                "customAttr2Name",
                "customAttr1Value",
                "customAttr2Value",
                "customAttr3Name",
                "customAttr4Name",
                "customAttr3Value",
                "customAttr4Value",
                "customAttr5Name",
                "customAttr6Name",
                "customAttr5Value",
                "customAttr6Value",
                "customAttr7Name",
                "customAttr8Name",
                "customAttr7Value",
                "customAttr8Value",
                "customAttr9Name",
                "customAttr10Name",
                "customAttr9Value",
                "customAttr10Value",
                "assignmentState",
                "tokenSerialNum1",
                "tokenSerialRangeFrom",
                "tokenSerialRangeTo",
                "tokenSerialNum2",
                "tokenSerialNum3",
                "tokenSerialNum4",
                "tokenGroupId")));

        /**
         * Copies only the batch id and locale; every other column of the new row is null.
         */
        public TokenExpiryRow copyBasicBatchDetails() {

            TokenExpiryRow row = new TokenExpiryRow();

            row.setTokenBatchId(
                    tokenBatchId);

            row.setLocale(locale);
            return row;
        }

        /**
         * Copies the grouping columns (group, batch id, vendor, model, status, assignment state),
         * the serial range and the locale, leaving batch name, times, policy, static vector,
         * custom attributes and the four serial columns null.
         */
        public TokenExpiryRow copyGroupingDetails() {

            TokenExpiryRow row = new TokenExpiryRow();


            row.setTokenGroupId(
                    tokenGroupId);
            row.setTokenBatchId(
                    tokenBatchId);
            row.setTokenVendor(
                    tokenVendor);
            row.setTokenModel(
                    tokenModel);
            row.setTokenStatus(
                    tokenStatus);
            row.setAssignmentState(
                    assignmentState);
            row.setTokenSerialRangeFrom(
                    tokenSerialRangeFrom);
            row.setTokenSerialRangeTo(
                    tokenSerialRangeTo);
            row.setLocale(locale);

            return row;
        }

        /**
         * Copies every column except the four serial columns, so a row made from it starts with
         * empty serial slots for populateToReportObjects to fill.
         */
        public TokenExpiryRow copyAllDetails() {

            TokenExpiryRow row = new TokenExpiryRow();

            row.setAssignmentState(
                    assignmentState);
            row.setCustomAttr10Name(
                    customAttr10Name);
            row.setCustomAttr10Value(
                    customAttr10Value);
            row.setCustomAttr9Name(
                    customAttr9Name);
            row.setCustomAttr9Value(
                    customAttr9Value);
            row.setCustomAttr8Name(
                    customAttr8Name);
            row.setCustomAttr8Value(
                    customAttr8Value);
            row.setCustomAttr7Name(
                    customAttr7Name);
            row.setCustomAttr7Value(
                    customAttr7Value);
            row.setCustomAttr6Name(
                    customAttr6Name);
            row.setCustomAttr6Value(
                    customAttr6Value);
            row.setCustomAttr5Name(
                    customAttr5Name);
            row.setCustomAttr5Value(
                    customAttr5Value);
            row.setCustomAttr4Name(
                    customAttr4Name);
            row.setCustomAttr4Value(
                    customAttr4Value);
            row.setCustomAttr3Name(
                    customAttr3Name);
            row.setCustomAttr3Value(
                    customAttr3Value);
            row.setCustomAttr2Name(
                    customAttr2Name);
            row.setCustomAttr2Value(
                    customAttr2Value);
            row.setCustomAttr1Name(
                    customAttr1Name);
            row.setCustomAttr1Value(
                    customAttr1Value);
            row.setExpiryTime(
                    expiryTime);
            row.setManufactureTime(
                    manufactureTime);
            row.setStaticVector(
                    staticVector);
            row.setTokenBatchId(
                    tokenBatchId);
            row.setTokenBatchName(
                    tokenBatchName);
            row.setTokenModel(
                    tokenModel);
            row.setTokenPolicy(
                    tokenPolicy);
            row.setTokenStatus(
                    tokenStatus);
            row.setTokenVendor(
                    tokenVendor);
            row.setTokenGroupId(
                    tokenGroupId);
            row.setTokenSerialRangeFrom(
                    tokenSerialRangeFrom);
            row.setTokenSerialRangeTo(
                    tokenSerialRangeTo);    
            row.setLocale(locale);
            return row;
        }

        public void setTokenSerialRangeFrom(String tokenSerialRangeFrom) {
            this.tokenSerialRangeFrom = tokenSerialRangeFrom;
        }

        public String getTokenSerialRangeFrom() {
            return tokenSerialRangeFrom;
        }

        public void setTokenSerialRangeTo(String tokenSerialRangeTo) {
            this.tokenSerialRangeTo = tokenSerialRangeTo;
        }

        public String getTokenSerialRangeTo() {
            return tokenSerialRangeTo;
        }

        public void setTokenSerialNum1(String tokenSerialNum1) {
            this.tokenSerialNum1 = tokenSerialNum1;
        }

        public String getTokenSerialNum1() {
            return tokenSerialNum1;
        }

        public void setTokenSerialNum2(String tokenSerialNum2) {
            this.tokenSerialNum2 = tokenSerialNum2;
        }

        public String getTokenSerialNum2() {
            return tokenSerialNum2;
        }

        public void setTokenSerialNum3(String tokenSerialNum3) {
            this.tokenSerialNum3 = tokenSerialNum3;
        }

        public String getTokenSerialNum3() {
            return tokenSerialNum3;
        }

        public void setTokenSerialNum4(String tokenSerialNum4) {
            this.tokenSerialNum4 = tokenSerialNum4;
        }

        public String getTokenSerialNum4() {
            return tokenSerialNum4;
        }

        public void setAssignmentState(String assignmentState) {
            this.assignmentState = assignmentState;
        }

        /**
         * Returns the label for "Lbl_" plus the stored state, such as "Lbl_Unassigned", in the
         * row's locale, rather than the raw value.
         */
        public String getAssignmentState() {
            return ServerLabelManager.getProperty(locale, "Lbl_"+assignmentState);

        }

        public void setTokenBatchId(String tokenBatchId) {
            this.tokenBatchId = tokenBatchId;
        }

        public String getTokenBatchId() {
            return tokenBatchId;
        }

        public void setTokenBatchName(String tokenBatchName) {
            this.tokenBatchName = tokenBatchName;
        }

        public String getTokenBatchName() {
            return tokenBatchName;
        }

        public void setTokenGroupId(String tokenGroupId) {
            this.tokenGroupId = tokenGroupId;
        }

        public String getTokenGroupId() {
            return tokenGroupId;
        }

        public void setTokenVendor(String tokenVendor) {
            this.tokenVendor = tokenVendor;
        }

        public String getTokenVendor() {
            return tokenVendor;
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


        public String getTokenStatusWithoutTranslation(){
            return tokenStatus;
        }

            /**
             * Translated the same way as getAssignmentState; since FIELD_NAMES lists tokenStatus,
             * output shows this label, while getTokenStatusWithoutTranslation returns the enum
             * name parsed from the grouping key.
             */
            public String getTokenStatus(){
            return  ServerLabelManager.getProperty(locale, "Lbl_"+tokenStatus);

        }

        public void setExpiryTime(String expiryTime) {
            this.expiryTime = expiryTime;
        }

        public String getExpiryTime() {
            return expiryTime;
        }

        public void setManufactureTime(String manufactureTime) {
            this.manufactureTime = manufactureTime;
        }

        public String getManufactureTime() {
            return manufactureTime;
        }

        public void setTokenPolicy(String tokenPolicy) {
            this.tokenPolicy = tokenPolicy;
        }

        public String getTokenPolicy() {
            return tokenPolicy;
        }

        public void setStaticVector(String staticVector) {
            this.staticVector = staticVector;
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


        public void setLocale(String locale){this.locale=locale;}

    }

    /**
     * Both return the fully qualified class name, so description and name are the same string.
     */
    @Override
    public String getDescription() {
        return getClass().getName();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Parses the request map into the instance fields and rewrites several entries to display
     * text. Order matters: each raw value is read before its entry is replaced, for example the
     * token store is built from the raw value before that entry becomes a translated label. The
     * batch and group maps filled here are later read by the queries.
     */
    @Override
    public void setParameters(Map<String, String> params) {
        super.setParameters(params);
        // fall back to the system store when no token store is given
        tokenStore = params.get(PARAM_TOKEN_STORE) == null ? ITokenStore.SYSTEM_STORE :
                new TokenStore(params.get(PARAM_TOKEN_STORE));
        // Rebuilt after tokenStore is set so getCompleteBatch reads batches from the chosen store.
        tr = new ReportTokenRepository(tokenStore);
        params.put(PARAM_TOKEN_STORE,
                checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(params.get(
                        PARAM_TOKEN_STORE), getLocale())));

        // by default, select all the model
        tokenModel = params.get(PARAM_TOKEN_MODEL) == null ? null :
                             params.get(PARAM_TOKEN_MODEL);

        // batch manufacture time from----To
        String batchManufactureTimes = params.get(PARAM_BATCH_MANUFACTURE_RANGE_DATES) == null ? null :
                                       params.get(PARAM_BATCH_MANUFACTURE_RANGE_DATES);

        // An absent range shows as "-" and leaves both date fields as they were, null on a fresh
        // instance, so no manufacture filter applies.
        if (batchManufactureTimes == null) {
            params.put(PARAM_BATCH_MANUFACTURE_RANGE_DATES, "-");
        }else {
            // The range is split on "To". The end starts three characters after its index,
            // skipping "To" and one more character, then both parts are trimmed; "A To B" gives
            // start "A" and end "B". A value without "To" sets neither date.
            int startDateEnd = batchManufactureTimes.indexOf("To");
            if (startDateEnd != -1) {
                tokenBatchManufactureStartDate = batchManufactureTimes.substring(
                        0,
                        startDateEnd).trim();
                tokenBatchManufactureEndDate = batchManufactureTimes.substring(
                        startDateEnd + 3,
                        batchManufactureTimes.length()).trim();
            }
        }
        // months until batch expiry, -1 when not given
        noOfMonthsForBatchToExpire = params.get(PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE) == null ||
                                     params.get(PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE).length() == 0 ? new Integer(
                -1) : new Integer(params.get(PARAM_MTHS_TO_TOKEN_BATCH_EXPIRE));

        // include custom attributes when the value contains "Yes"
        String includeCustomAttr = params.get(PARAM_INCLUDE_CUSTOM_ATTRIBUTES) == null ? null :
                                   params.get(PARAM_INCLUDE_CUSTOM_ATTRIBUTES);

        if (includeCustomAttr != null && includeCustomAttr.indexOf("Yes") != -1) {
            includeCustomAttribute = true;
        } else {
            includeCustomAttribute = false;
        }
        // The entry is replaced by the label whose key is the raw value itself, unlike the status
        // and assignment entries, which use a prefix or a fixed label key.
        if (includeCustomAttr != null) {
            params.put(PARAM_INCLUDE_CUSTOM_ATTRIBUTES,
                    ServerLabelManager.getProperty(getLocale(), includeCustomAttr));
        }

        String assigned =   ServerLabelManager.getProperty(getLocale(), "Lbl_TokenExpiryRpt_Assigned");
        String unassigned =   ServerLabelManager.getProperty(getLocale(), "Lbl_TokenExpiryRpt_Unassigned");

        if (params.get(PARAM_ASSIGNMENT_STATE) != null ) {
            String lblAssignmentState = params.get(PARAM_ASSIGNMENT_STATE);

            // Matching is by substring and is case-sensitive, so "Unassigned" does not contain
            // "Assigned" and falls to the second test. A value containing neither leaves
            // assignmentState and the entry unchanged.
            if(lblAssignmentState.indexOf(PARAM_ASSIGNED)!= -1){
                assignmentState = PARAM_ASSIGNED;
                params.put(PARAM_ASSIGNMENT_STATE, assigned); }

            else if (lblAssignmentState.indexOf(PARAM_UNASSIGNED)!= -1)  {
                assignmentState = PARAM_UNASSIGNED;
                params.put(PARAM_ASSIGNMENT_STATE, unassigned); }
        } else {
            assignmentState = null;
        }

        // format token status list
        String statusList = params.get(PARAM_TOKEN_STATUS) == null ? null :
                            params.get(PARAM_TOKEN_STATUS);
        // The field keeps the raw status names the queries need; only the map entry is replaced
        // with translated labels.
        tokenStatusList = ReportUtil.convertCommaStringToList(statusList);
        if (tokenStatusList != null && tokenStatusList.size() > 0) {                       
            params.put(PARAM_TOKEN_STATUS,
                    appendLabelPrefixTranslateValue(tokenStatusList));
        }

        String batchUUIDIds = params.get(PARAM_BATCH_ID_NAME) == null ? null :
                              params.get(PARAM_BATCH_ID_NAME);
        // Entries are comma-separated. If the string contains ';' anywhere, every entry is split
        // by ReportUtil into a UUID-keyed map and the entry is replaced by the comma-joined
        // values; otherwise each entry is kept as the value, keyed by what cr.getUUID returns for
        // it with the TokenBatch class and "DefaultStore".
        if (batchUUIDIds != null && batchUUIDIds !=
            null && batchUUIDIds.length() > 0) {
            List<String> UUIDIdList = new ArrayList<String>();
            if (batchUUIDIds.indexOf(
                    ",") != -1) {
                UUIDIdList = TypeUtil.stringSplit(
                        batchUUIDIds,
                        ",");
            } else {
                UUIDIdList = TypeUtil.listAdd(
                        UUIDIdList,
                        new String[]{batchUUIDIds});
            }
            if (batchUUIDIds.indexOf(
                    ";") !=
                -1) {
                this.batchUUID_IdMap = ReportUtil.convertUUIDIdListToUUIDIdMap(
                        UUIDIdList,
                        ";");
                String batchIds = ReportUtil.convertListToCommaStr(
                        new ArrayList(
                        batchUUID_IdMap.values()),
                        ",");
                params.put(
                        PARAM_BATCH_ID_NAME,
                        batchIds);
            } else {
                for (String id : UUIDIdList) {
                    String uuid = cr.getUUID(
                            EnumConstant.ObjectClass.TokenBatch,
                            id,
                            "DefaultStore");
                    batchUUID_IdMap.put(
                            uuid,
                            id);
                }
            }
        }

        String groupUUIDIds = params.get(PARAM_GROUP_ID_NAME) == null ? null :
                              params.get(PARAM_GROUP_ID_NAME);
        // Same handling as the batch ids, but looked up with the TokenGroup class; the values end
        // up as the group ids printed on rows.
        if (groupUUIDIds != null && groupUUIDIds !=
            null && groupUUIDIds.length() > 0) {
            List<String> UUIDIdList = new ArrayList<String>();
            if (groupUUIDIds.indexOf(
                    ",") != -1) {
                UUIDIdList = TypeUtil.stringSplit(
                        groupUUIDIds,
                        ",");
            } else {
                UUIDIdList = TypeUtil.listAdd(
                        UUIDIdList,
                        new String[]{groupUUIDIds});
            }
            if (groupUUIDIds.indexOf(
                    ";") !=
                -1) {
                this.groupUUID_IdMap = ReportUtil.convertUUIDIdListToUUIDIdMap(
                        UUIDIdList,
                        ";");
                String groupIds = ReportUtil.convertListToCommaStr(
                        new ArrayList(
                        groupUUID_IdMap.values()),
                        ",");
                params.put(
                        PARAM_GROUP_ID_NAME,
                        groupIds);
            } else {
                for (String id : UUIDIdList) {
                    String uuid = cr.getUUID(
                            EnumConstant.ObjectClass.TokenGroup,
                            id,
                            "DefaultStore");
                    groupUUID_IdMap.put(
                            uuid,
                            id);
                }
            }
        }

        // Only the exact, case-sensitive value "CSV" turns CSV output on.
        if (params.get(
                "format") !=
            null && params.get(
                "format").
            length() > 0 &&
            params.get(
                "format").
            equals(
                "CSV")) {
            isCSV = true;
        }
    }

    /**
     * Formatting today with "dd/MM/yyyy" and parsing it back drops the time of day, so the result
     * is local midnight of the current day plus the months. Calendar clamps the day of month, so
     * day 31 plus one month into a 30-day month gives day 30.
     */
    private Calendar addMonthsToDate(int monthsToAdd) {
        Calendar now = Calendar.getInstance();
        try {
            Date todayDate = new Date();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String strDate = sdf.format(
                    todayDate);
            Date parsedDate = sdf.parse(
                    strDate);

            now.setTime(
                    parsedDate);
            now.add(
                    Calendar.MONTH,
                    monthsToAdd);

        } catch (ParseException e) {
            // Parsing text this method just formatted is not expected to fail; if it does, the
            // checked exception is rethrown as a runtime exception.
            throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " +
                                                           e.getMessage(),
                                                           e);
        }
        return now;
    }

    /**
     * The round trip through calendarDateFormat truncates the date to whole seconds before adding,
     * so adding 999 gives the last millisecond of that second, the upper bound of the single-time
     * manufacture filter.
     */
    private Calendar addMiliSecondsToDate(Date date,
            int miliSecToAdd) {
        Calendar now = Calendar.getInstance();
        try {
            String strDate = calendarDateFormat.format(
                    date);
            Date parsedDate = calendarDateFormat.parse(
                    strDate);

            now.setTime(
                    parsedDate);
            now.add(
                    Calendar.MILLISECOND,
                    miliSecToAdd);

        } catch (ParseException e) {
            throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " +
                                                           e.getMessage(),
                                                           e);
        }
        return now;
    }
}
