/*
 * Builds the data source for a report of token-to-holder assignments. setParameters stores the
 * user store, serial range, date range, sort choice and output format, so it must run before
 * getDataSource. getDataSource queries assignment relations joined with each token and its model
 * attribute, filters rows by serial range in Java, looks up each holder, and keys the rows by
 * token and holder UUID. A second query fetches Assign audits, and those reported at or after an
 * assignment copy their actor details onto the matching row. The rows are then filtered by the
 * caller's allowed segments, sorted, and wrapped as a bean-array or CSV data source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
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
 * This report lists all the assigned tokens with users.
 */
public class TokenAssignmentReport extends AbstractReport {
    
    /**
     * Lower bound on assignment creation time, inclusive, in the calendarDateFormat pattern. Null
     * or empty means no lower bound; a string that does not match the pattern makes getDataSource
     * throw JavaRuntimeException.
     */
    private String fromDate;
    
    /**
     * Upper bound on assignment creation time, inclusive, with the same format and empty handling
     * as fromDate.
     */
    private String endDate;
    
    /**
     * Sort choice after checkOptionValueIsLabel; the bean sort compares it with the localized
     * Lbl_TokenAssignmentRpt_AssigneeId label, and any other value sorts by time.
     */
    private String sortedOrder;
    
    /**
     * Raw user store id from the request, kept before the parameter map entry is replaced by its
     * display label. Null or the domain store id selects holders whose UUID has no colon; any
     * other value selects UUIDs prefixed with "<store>:".
     */
    private String userStore;
    
    /**
     * Inclusive lower bound on the serial part of the token id, compared as a string, not as a
     * number.
     */
    private String fromTokenSerialNum;
    
    /**
     * Inclusive upper bound on the serial part of the token id, compared the same way as
     * fromTokenSerialNum.
     */
    private String toTokenSerialNum;
    
    /**
     * One pattern serves to parse the date parameters, to format each row's assignment time, and
     * to parse that text back when matching audits, so all three agree to the second.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    
    /**
     * Static, so it is fetched from the server context once, when the class is initialized, and
     * shared by all report instances.
     */
    private static IQueryService queryService = 
        J2seServerContext.getInstance().getQueryService();
    
    static Logger logger = Logger.getLogger(TokenAssignmentReport.class);
    
    /**
     * Its laps mark the start and return of each query and are printed at the end of
     * getDataSource.
     */
    private StopWatch sw = StopWatch.getInstance();
    
    @SuppressWarnings("unused")
    private Integer userQueryLimit;
    
    /**
     * True only when the format parameter is exactly "CSV" (case-sensitive). It switches the
     * output to a CSV data source and is passed to each bean.
     */
    private boolean isCSV = false;
    
    public String getName() {
        return "Token Assignment Report";
    }
    
    /**
     * Reads the numbered request keys into fields; keys that are absent leave the field at its
     * previous value.
     */
    public void setParameters(Map<String, String> params) {
        super.setParameters(params);
        // The raw store id is kept in the field before the map entry is overwritten with its
        // translated label, so the report header shows the label while the query still uses the
        // id.
        if(params.get("0_USER_STORE")!= null){
            userStore = params.get("0_USER_STORE");
            params.put("0_USER_STORE",checkIsLabelTranslate(ReportUtil
                    .checkAndTranslateUserStoreConstant(userStore,getLocale())));
        }
        
        if (params.get("1_FROM_TOKEN_SERIAL_NUM") != null) {
            fromTokenSerialNum = params.get("1_FROM_TOKEN_SERIAL_NUM");
        }
        if (params.get("2_TO_TOKEN_SERIAL_NUM") != null) {
            toTokenSerialNum = params.get("2_TO_TOKEN_SERIAL_NUM");
        }
        if (params.get("3_START_DATE") != null) {
            fromDate = params.get("3_START_DATE");
        }
        if (params.get("4_END_DATE") != null) {
            endDate = params.get("4_END_DATE");
        }
        if (params.get("5_SORTED_ORDER") != null) {
            // The value is trimmed before it is matched against the option labels.
            sortedOrder = checkOptionValueIsLabel("5_SORTED_ORDER",params.get("5_SORTED_ORDER").trim(),params);
        }
        // A value such as "csv" or "PDF" leaves isCSV false.
        if (params.get("format") != null
                && params.get("format").length() > 0
                && params.get("format").equals("CSV")) {
            isCSV = true;
        }
    }
    
    public String getDescription() {
        return "Token Assignment Report";
    }
    @SuppressWarnings("unchecked")
    public ReportDataSource getDataSource() {        
        // Paired with callStopWatchToPrintLog just before the return.
        callStopWatchToStartTracking(sw);
        ISession session = J2seServerContext.getInstance().getServerSession();                
        // Empty map passed as the extra query options to both findByQuery calls.
        Map<String,String> params = new HashMap<String,String>();
        List<Object> queryParams = new ArrayList<Object>();
        // Column positions matter: 0 token UUID, 1 holder UUID, 2 creation time, 3 token id, 4
        // model value, 5 status. The loop below reads obj[0] to obj[5] in this order.
        StringBuffer queryString = 
            new StringBuffer("select ta.object1UUID, ta.object2UUID, ta.createdTime, t.id, tm.stringValueForPersistence, ");
        queryString.append("t.status");
        queryString.append(" from TwoWayRelation ta, Attribute tm, Token t");
        
        // Placeholders are positional, so each queryParams.add must follow the fragment that
        // carries its "?".
        queryString.append(" where ta.name = ? ");
        queryParams.add(EnumConstant.RelationNameTO.TokenAssignment.name());
        queryString.append(" and tm.name = ? ");
        queryParams.add("_Model");
        
        // For example, userStore "s1" adds the parameter "s1:%"; a null value or the domain store
        // id instead keeps only holder UUIDs that contain no colon.
        if (userStore != null
                && !userStore.equalsIgnoreCase(IUserStore.DOMAIN_STORE_ID)) {
            queryString.append(" and ta.object2UUID like ? ");
            queryParams.add(userStore + ":%");
        } else {
            queryString.append(" and ta.object2UUID not like '%:%' ");
        }
                
        try {
            // The appended "and" has no leading space and relies on the previous fragment ending
            // with one.
            if (fromDate != null && fromDate.length() > 0) {
                queryString.append("and ta.createdTime >= ? ");
                queryParams.add(calendarDateFormat.parse(fromDate));
            }
            if (endDate != null && endDate.length() > 0) {
                queryString.append("and ta.createdTime <= ? ");
                queryParams.add(calendarDateFormat.parse(endDate));
            }
        } catch (ParseException e) {
            throw new SystemException.JavaRuntimeException(
                    "Exception while parse report calendar date. "
                            + e.getMessage(), e);
        }
        
        // Joins the token to its model attribute and to the assignment by UUID.
        queryString.append(" and t.UUID = tm.UUID and t.UUID = ta.object1UUID ");
        StringBuffer subQry = new StringBuffer();
        // The HashMap built below does not keep this order; the final order comes from
        // convertRawMapToSortedReportBeans.
        queryString.append("order by t.id, tm.stringValueForPersistence, t.status ");
        
        sw.lapse("queryTokenAssignment");
        List<Object[]> listResult =  queryService.findByQuery(
                J2seServerContext.getInstance().getServerSession(),
                queryString.toString(), queryParams, params);
        sw.lapse("queryTokenAssignment.returned");
        // Key is "tokenUUID~holderUUID"; if the same pair appears in two rows, the later row
        // replaces the earlier one.
        Map<String,TokenAssigned> map = new HashMap<String,TokenAssigned>();
        if(listResult != null && listResult.size() > 0){
            TokenAssigned t = null;
            // Declared outside the loop, but each branch below sets both flags on every iteration,
            // so no value carries over from the previous row.
            boolean filteredFromOk = false;
            boolean filteredToOk = false;
            for (int i=0; i < listResult.size(); i++){
                Object[] obj = listResult.get(i);
                
                String tokenUUID = obj[0] != null ? (String)obj[0] : null;
                String holderUUID = obj[1] != null ? (String)obj[1] : null;
                Date assignmentTime = obj[2] != null ? (Date)obj[2] : null;
                String vendorSerialNum = obj[3] != null ? (String)obj[3] : null;
                
                // token id has the form "<vendorId>-<serialNum>"
                int dashIndex = vendorSerialNum.indexOf('-');
                String vendorId = null;
                String tokenSerialNum = null;
                // For example, "V1-000123" gives vendorId "V1" and serial "000123". An id with no
                // dash leaves both null.
                if (dashIndex > -1) {
                    vendorId = vendorSerialNum.substring(0,dashIndex);
                    tokenSerialNum = vendorSerialNum.substring(dashIndex+1,
                            vendorSerialNum.length());
                }
                              
                // keep those within fromTokenSerialNum and toTokenSerialNum range
                if ((fromTokenSerialNum != null && fromTokenSerialNum.length() > 0)
                        || (toTokenSerialNum != null && toTokenSerialNum.length() > 0)) {
                    
                    if (fromTokenSerialNum != null && fromTokenSerialNum.length() > 0) {                        
                        // String order, not numeric: with bounds "0100" and "0200", serial "0150"
                        // is kept, but "99" is compared against "0100" character by character.
                        int compare = tokenSerialNum.compareTo(fromTokenSerialNum);
                        if (compare > 0 || compare == 0) {
                            // tokenSerialNum is not lower than
                            // fromTokenSerialNum in lexicographic order
                            filteredFromOk = true;
                        } else {
                            filteredFromOk = false;
                        }
                    } else {
                        filteredFromOk = true;
                    }
                    
                    if (toTokenSerialNum != null && toTokenSerialNum.length() > 0) {
                        int compare = tokenSerialNum.compareTo(toTokenSerialNum);
                        if (compare == 0 || compare < 0) {
                            // 0 which returned by compareTo method means equal
                            // in lexicographic, and less than 0 means lower in
                            // lexicographic,
                            // so if it is less than input token serial number in
                            // string order, then it is OK to keep the record.
                            filteredToOk = true;
                        } else {
                            filteredToOk = false;
                        }
                    } else {
                        filteredToOk = true;
                    }                                    
                } else {
                    filteredToOk = true;
                    filteredFromOk = true;
                }
                                                
                // Rows outside the serial range are dropped here and never reach the map or the
                // audit step.
                if (filteredToOk && filteredFromOk) {
                    
                    String model = obj[4] != null ? (String)obj[4] : null;
                    EnumConstant.ObjectStatus status = obj[5] != null ? (EnumConstant.ObjectStatus)obj[5] : null;
                                        
                    // Query holder user
                    IUser user = UserRepository.findUserByUUID(session, holderUUID);                       
                    String userNotFoundMsg = 
                        ServerLabelManager.getProperty(getLocale(), "Exc_UserNotFound");       
                    StringBuffer id = new StringBuffer();
                    String name = null;
                    String holderSegmentUUID = null;
                    ObjectClass holderObjectClass = null;
                    if (user != null) {
                        // Holder shown as "userId@storeId".
                        id.append(user.getId()).append("@").append(user.getUserStore().getId());
                        name = user.getName();  
                        holderSegmentUUID = user.getParentUUID();
                        ObjectClass holderParentClass = user.getParentObjectClass();
                        holderObjectClass = user.getObjectClass();
                        
                        // The holder segment is kept only when the user's parent is a Segment;
                        // otherwise it becomes null before the segment-right check in
                        // convertRawMapToSortedReportBeans.
                        if (holderSegmentUUID != null) {
                            if (holderParentClass != null) {
                                if (!holderParentClass.equals(EnumConstant.ObjectClass.Segment)) {
                                    holderSegmentUUID = null;
                                }
                            } else {
                                holderSegmentUUID = null;
                            }
                        }                        
                                            
                    } else {// user not found
                        // A missing user is shown as the localized not-found label, followed by
                        // "@" and the store taken from the holder UUID.
                        id.append(userNotFoundMsg)
                          .append("@")
                          .append(getUserStoreFromUUID(holderUUID));
                        name = userNotFoundMsg;
                    }
                    
                    // Assignment time is stored as text in calendarDateFormat so it can be parsed
                    // back during audit matching. All actor fields start null and are filled only
                    // by a matching audit.
                    t = new TokenAssigned(calendarDateFormat.format(assignmentTime),
                            id.toString(), name, tokenSerialNum, vendorId, model,
                            status.name(), null, null, null, holderSegmentUUID,
                            null, null, holderObjectClass, isCSV, this.getLocale());
                    
                    // Same "tokenUUID~holderUUID" form the audit loop rebuilds from attr5Char64
                    // and attr6Char64.
                    map.put(tokenUUID +"~"+ holderUUID, t);
                    
                }
                
            }                                             
        }
        // The buffers and parameter list are emptied so they can be reused for the audit query.
        queryString.delete(0, queryString.length());
        queryParams.clear();
        listResult.clear();
        subQry.delete(0, subQry.length());
                                
        // get the assign audits of the token and user combinations
        // within the assigned date and token serial number range
        if (map != null && map.size() > 0) {
            
            // This subquery selects assignments within the same date bounds. Its text is inserted
            // twice below, so its parameters are appended twice, in the same order.
            StringBuffer subQuery = new StringBuffer(
                    "from TwoWayRelation ta where ta.name = ? ");
            List<Object>  subQueryParams = new ArrayList<Object>();
            subQueryParams.add(EnumConstant.RelationNameTO.TokenAssignment.name());
            try {
                if (fromDate != null && fromDate.length() > 0) {
                    subQuery.append("and ta.createdTime >= ? ");
                    subQueryParams.add(calendarDateFormat.parse(fromDate));
                }
                if (endDate != null && endDate.length() > 0) {
                    subQuery.append("and ta.createdTime <= ? ");
                    subQueryParams.add(calendarDateFormat.parse(endDate));
                }
            } catch (ParseException e) {
                throw new SystemException.JavaRuntimeException(
                        "Exception while parse report calendar date. "
                                + e.getMessage(), e);
            }
            queryString.append("from Audit where type = ?");
            // The valueOf of the constant's own name yields the Assign constant itself, which is
            // bound as the audit type.
            queryParams.add(EnumConstant.EventTypeTO.valueOf(EnumConstant.EventTypeTO.Assign.name()));
            queryString.append("and attr5Char64 in (");
            queryString.append("select ta.object1UUID ");
            queryString.append(subQuery.toString());
            queryString.append(" ) ");
            // With both dates set, subQueryParams holds three values, and the list becomes type,
            // then those three, then the same three again for the second subquery.
            if (subQueryParams.size() > 0) {
                queryParams.addAll(subQueryParams);
            }
                                                
            queryString.append("and attr6Char64 in ( select ta.object2UUID ");                          
            queryString.append(subQuery.toString());
            queryString.append(" ) ");
            if (subQueryParams.size() > 0) {
                queryParams.addAll(subQueryParams);
            }
                                    
            // With both bounds set, subQry becomes "and (attr3Char32 >= ? and attr3Char32 <= ? )
            // "; with only the lower bound, the closing parenthesis is added at the else branch
            // below.
            if(fromTokenSerialNum != null && fromTokenSerialNum.length() > 0) {                
                subQry.append("and (attr3Char32 >= ? ");
                queryParams.add(fromTokenSerialNum);
            }
                        
            if (toTokenSerialNum != null && toTokenSerialNum.length() > 0) {
                if (subQry.length() == 0) {
                    subQry.append("and (");
                } else {
                    subQry.append("and ");
                }
                subQry.append("attr3Char32 <= ? ) ");
                queryParams.add(toTokenSerialNum);
            } else {
                if (fromTokenSerialNum != null && fromTokenSerialNum.length() > 0) {
                    subQry.append(") ");                    
                }
            }
                        
            if ((fromTokenSerialNum != null && toTokenSerialNum == null)
                    || (fromTokenSerialNum == null && toTokenSerialNum != null)) {
                if (fromTokenSerialNum != null) {
                    subQry.append("or (attr3Char32 >= ? ");
                    queryParams.add(fromTokenSerialNum);
                } else {
                    subQry.append("or (attr3Char32 >= ? ");
                    queryParams.add(toTokenSerialNum);
                }                
                if (toTokenSerialNum != null) {
                    subQry.append("and attr8Char128 <= ? ) ");
                    queryParams.add(toTokenSerialNum);
                } else {
                    subQry.append("and attr8Char128 <= ? ) ");
                    queryParams.add(fromTokenSerialNum);
                }
            }
            // The "1 = 1" prefix lets the fragment start with "and" and still form a valid
            // condition.
            if (subQry.length() > 0) {
                queryString.append("and (1 = 1 ").append(subQry.toString()).append(") ");
            }            
            
            sw.lapse("queryAudit");
            List<Audit> listAudit = queryService.findByQuery(
                    J2seServerContext.getInstance().getServerSession(),
                    queryString.toString(), queryParams, params);
            sw.lapse("queryAudit.returned");
            // Converted to an array because getCompleteAudits indexes it directly.
            Audit[] auditArray = listAudit.toArray(new Audit[0]);
            
            queryString.delete(0, queryString.length());
            queryParams.clear();
            listResult.clear();

            queryString.append("from Audit a, TwoWayRelation ta where a.type = ? ");
            queryParams.add(EnumConstant.EventTypeTO.valueOf(EnumConstant.EventTypeTO.Assign.name()));
            queryString.append("and a.attr5Char64 = ta.object1UUID ");
            queryString.append("and a.attr6Char64 = ta.object2UUID ");
            queryString.append("and ta.name = ? ");
            queryParams.add(EnumConstant.RelationNameTO.TokenAssignment.name());
            try {
                if (fromDate != null && fromDate.length() > 0) {
                    queryString.append("and ta.createdTime >= ? ");
                    queryParams.add(calendarDateFormat.parse(fromDate));
                }
                if (endDate != null && endDate.length() > 0) {
                    queryString.append("and ta.createdTime <= ? ");
                    queryParams.add(calendarDateFormat.parse(endDate));
                }
            } catch (ParseException e) {
                throw new SystemException.JavaRuntimeException(
                        "Exception while parse report calendar date. "
                                + e.getMessage(), e);
            }
            
            if (fromTokenSerialNum != null && fromTokenSerialNum.length() > 0) {
                queryString.append("and a.attr3Char32 >= ? ");
                queryParams.add(fromTokenSerialNum);
            }
                                    
            if (toTokenSerialNum != null && toTokenSerialNum.length() > 0) {
                queryString.append("and a.attr3Char32 <= ? ) ");
                queryParams.add(toTokenSerialNum);
            }         
            
            // fill in the audit fields from their audit attributes
            List<Audit> auditList = getCompleteAudits(auditArray, this.getLocale(), userStore);
            
            if (auditList != null && auditList.size() > 0) {
                
                TokenAssigned t = null;                
                for (int i = 0; i < auditList.size(); i++) {
                    Audit au = auditList.get(i);
                    // look up the assignment by token uuid and user uuid;
                    // if found, update the actor details from the audit
                    String key = au.getAttr5Char64() + "~" + au.getAttr6Char64();
                    // Audits whose token and holder pair has no surviving row are ignored.
                    t = map.get(key);
                    
                    if (t != null) {                                                                        
                        
                        Date mapDate = null;
                        try {
                            // The round trip through text drops milliseconds. An assignment at
                            // 10:00:00.700 becomes 10:00:00.000, so an audit at 10:00:00.400 in
                            // the same second still counts as at or after it.
                            mapDate = calendarDateFormat.parse(t.getReportedTime());
                        } catch (ParseException e) {
                            throw new SystemException.JavaRuntimeException(
                                    "Exception while parse report calendar date. "
                                            + e.getMessage(), e);
                        }
                        
                        Date thisAuditReportedTime = au.getReportedTime();
                        
                        SimpleReportModule.AuditObjectAdapter adapter = 
                            new SimpleReportModule.AuditObjectAdapter(au);
                        // When several audits for the same pair qualify, each overwrites the actor
                        // fields, so the last one in list order wins.
                        if (mapDate != null
                                && (thisAuditReportedTime.after(mapDate) || thisAuditReportedTime
                                        .equals(mapDate))) {                                                                                        
                            t.setActorSegmentUUID(au.getActorSegmentUUID());
                            t.setRealActorSegmentUUID(au.getRealActorSegmentUUID());
                            t.setRealActorId(au.getRealActorId());
                            t.setRealActorIdForRptDisplay(adapter.getRealActorId());
                            t.setActorId(au.getActorId());
                                                        
                            // t is the object already stored under key, so the setters above have
                            // already changed the map entry.
                            map.put(key, t);
                        }
                    }                                        
                }                                                                 
            }
        }
       
        // Segment filtering and sorting happen only here, after actor details are merged.
        List<TokenAssigned> beans = convertRawMapToSortedReportBeans(map);
        
        // The bean source is built first and replaced below when CSV output is requested.
        JRDataSource jds = new JRBeanArrayDataSource(beans.toArray());
        
        if(isCSV){
            // The beans are copied into a list typed by the interface, which is passed with the
            // bean class name and FIELD_NAMES to build the CSV source.
            List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
            Iterator<TokenAssigned> beanIterator = beans.iterator();
            IReportDataObject bean;
            while (beanIterator.hasNext()) {
                bean = beanIterator.next();
                lBeans.add(bean);
            }
            jds = createCSVDataSource(lBeans,TokenAssigned.class.getName(), TokenAssigned.FIELD_NAMES);
        }
        callStopWatchToPrintLog(sw, logger);
        return new ReportDataSource(jds, false);
        
    }
    
    
    /**
     * This method keeps only the beans whose holder segment the current user is allowed to see,
     * then orders them by the chosen sort label. If sortedOrder is null or empty, or matches
     * neither label, they are ordered by assigned time.
     */
    private List<TokenAssigned> convertRawMapToSortedReportBeans(
            Map<String,TokenAssigned> map){
        List<TokenAssigned> beans = new ArrayList<TokenAssigned>();
        // sortedOrder is compared with this localized label, so both must come from the same
        // locale for assignee sorting to apply.
        String Option_AssignerId = ServerLabelManager.getProperty(this.getLocale(), "Lbl_TokenAssignmentRpt_AssigneeId");
        SortedMap<String,TokenAssigned> returnedMap = new TreeMap<String,TokenAssigned>();
        if((map != null & map.size() > 0)){
            HashSet<String> targetSegmentSet = new HashSet<String>();
            
            for(String key:map.keySet()){
                targetSegmentSet.clear();
                TokenAssigned ta = map.get(key);
                // Each row is checked on its own; a null holder segment, set for unknown users or
                // non-segment parents, goes to the right check as is.
                targetSegmentSet.add(ta.getHolderSegmentUUID());
                
                // Rows whose holder segment the caller may not see are dropped and never reach the
                // sorted map.
                if(ReportSegmentRepository.checkUserHasSegmentRight(getAllowedSegUUIDs(),ta)){
                    if(sortedOrder == null || !sortedOrder.equals(Option_AssignerId)){
                        // The TreeMap key decides both the order and uniqueness. For example,
                        // "2020-01-02 10:00:00~bob@store~vendor~serial" sorts by time, then by
                        // holder, then by token. Two beans that produce the same key keep only
                        // the one added last.
                        returnedMap.put(ta.getReportedTime()+"~"+ta.getHolderId()+"~"+ta.getTokenVendorId()+"~"+ta.getTokenSerialNum(),ta);
                    } else {
                        // Assignee order puts the holder first, for example
                        // "bob@store~<time>~vendor~serial", so each holder's rows are grouped, in
                        // time order.
                        returnedMap.put(ta.getHolderId()+"~"+ta.getReportedTime()+"~"+ta.getTokenVendorId()+"~"+ta.getTokenSerialNum(),ta);
                    }
                }
            }
            
        }
        if(returnedMap != null && returnedMap.size() > 0){
            // Iterating the TreeMap keys yields the beans in ascending string order of the
            // composite key.
            for(String key:returnedMap.keySet()){
                beans.add(returnedMap.get(key));
            }
        }
        return beans;
    }
    
    
    /**
     * Fetches attributes for all audits in one call, as a map keyed by audit id, then fills each
     * Audit in place. Returns the same objects in array order.
     */
    private List<Audit> getCompleteAudits(Audit[] au, String locale, String userStore){   
        Map<Long,List<AuditAttribute>> auditAttrs = 
            AuditUtil.getAuditAttributeByReportCriteria(au);             
        
        List<Audit> auditList = new ArrayList<Audit>();
        
        for (int i=0; i< au.length; i++){
            List<AuditAttribute> auditAttrList = null;
            Audit audit = au[i];
            // An audit with no entry in the map gets null from this lookup.
            auditAttrList = auditAttrs.get(audit.getId());
            audit.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
            auditList.add(audit);
        }
        return auditList;
    }
    
    /**
     * One report row. The getters are read as bean properties by the data source, and some return
     * display text rather than the stored value.
     */
    public static class TokenAssigned extends ReportDataObject implements IReportDataObject{
        String reportedTime;
        String holderId;
        String holderIdName;
        String tokenSerialNum;
        String tokenVendorId;
        String tokenModel;
        String tokenStatus;
        String realActorId;
        String realActorIdForRptDisplay;
        String realActorSegmentUUID;
        String actorId;
        String actorSegmentUUID;        
        String holderSegmentUUID;
        ObjectClass holderObjectClass;                       
        String locale;
        
        /**
         * isCSV is passed only to setLineSeparatorByReportFormat and is not kept as a field;
         * getDataSource passes null for every actor field.
         */
        TokenAssigned(String reportedTime,
                String holderId,
                String holderIdName,
                String tokenSerialNum,
                String tokenVendorId,
                String tokenModel,
                String tokenStatus, 
                String realActorId,
                String realActorIdForRptDisplay, 
                String actorId,
                String holderSegmentUUID,
                String actorSegmentUUID,
                String realActorSegmentUUID,
                ObjectClass holderObjectClass,
                boolean isCSV,
                String locale){
           
            this.reportedTime = reportedTime;
            this.holderId = holderId;
            this.holderIdName = holderIdName;
            this.tokenSerialNum = tokenSerialNum;
            this.tokenVendorId = tokenVendorId;
            this.tokenModel = tokenModel;
            this.tokenStatus = tokenStatus;
            this.realActorId = realActorId;
            this.realActorIdForRptDisplay = realActorIdForRptDisplay;
            this.actorId = actorId;
            this.holderSegmentUUID = holderSegmentUUID;
            this.realActorSegmentUUID = realActorSegmentUUID;
            this.actorSegmentUUID = actorSegmentUUID;
            this.holderObjectClass = holderObjectClass;
            this.locale = locale;
            setLineSeparatorByReportFormat(isCSV);            
        }
        
        /**
         * Sorted, unmodifiable set of the eight properties passed to the CSV data source; the
         * TreeSet makes iteration alphabetical.
         */
        public static final Set<String> FIELD_NAMES = Collections
                .unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {
                        "reportedTime", "holderId", "realActorIdForRptDisplay",
                        "tokenStatus", "holderIdName", "tokenSerialNum",
                        "tokenVendorId", "tokenModel"})));

        public void setReportedTime(String reportedTime) {
            this.reportedTime = reportedTime;
        }
        
        public String getReportedTime() {
            return reportedTime;
        }
                
        public void setHolderId(String holderId) {
            this.holderId = holderId;
        }
        
        public String getHolderId() {
            return holderId;
        }
        
        
        public void setHolderIdName(String holderIdName) {
            this.holderIdName = holderIdName;
        }
        
        public String getHolderIdName() {
            return holderIdName;
        }        
        
        /**
         * No setter; the holder class is fixed when the row is constructed.
         */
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
        
        public String getTokenStatus() {
            // The setter stores the raw status name, and this returns the localized label under
            // the key "Lbl_" plus that name.
            return ServerLabelManager.getProperty(locale, "Lbl_" + tokenStatus);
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
            // A row with no qualifying audit keeps this field null and shows the fixed placeholder
            // text.
            return realActorIdForRptDisplay == null ? 
                    "null(Audit table not found)" :
                    realActorIdForRptDisplay;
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

        public String getHolderSegmentUUID() {
            return holderSegmentUUID;
        }

    }


}
