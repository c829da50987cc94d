/*
 * Reports users whose SMS one-time-password requests exceed a threshold. setParameters stores the
 * threshold, which defaults to "0", along with the period, sort label, output format and the actor
 * segment store and ids. getDataSource calls getUsersWithHighUsage, which runs an aggregate audit
 * query counting OTP generation events per real actor, actor, store and segment, filtered by
 * period and segments. bindUser then loads each user's details, drops rows that fail the
 * segment-rights check and wraps the rest as SMSOTPUser beans. The beans become either a CSV data
 * source or a bean collection data source.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class HighSMSOTPUsageCustReport extends AbstractReport {

    /**
     * Both period values must match this pattern, or building the query throws a
     * JavaRuntimeException.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Threshold text; it is trimmed and parsed as a long when the having clause is built.
     */
    private String OTPReqFrequency;
    private String startDate;
    private String endDate;
    /**
     * Holds a translated label, compared against the labels for sorting by user id or by SMS count
     * descending.
     */
    private String sortedOrder;
    private boolean isCSV = false;

    /**
     * The raw store id is kept here, while the parameter map gets the translated name for display.
     */
    private String actorSegmentStore; // Hidden parameter passed to find
    // permission in this segment store
    private List<String> actorSegmentIdList;

    private static final String PARAM_OTP_REQUEST_FREQUENCY = "2_OTP_REQUESTS_FREQUENCY";
    private static final String PARAM_START_DATE = "3_START_DATE";
    private static final String PARAM_END_DATE = "4_END_DATE";
    private static final String PARAM_SORTED_ORDER = "5_SORTED_ORDER";

    static Logger logger = Logger.getLogger(HighSMSOTPUsageCustReport.class);

    private StopWatch sw = StopWatch.getInstance();

    /**
     * Builds and runs the aggregate query. It returns null when no requested segment is
     * authorized; otherwise each row is an Object array in select order: real actor id, real actor
     * store, real actor segment UUID, actor id and count.
     */
    @SuppressWarnings("unchecked")
    private List<Object[]> getUsersWithHighUsage() {
        J2seServerContext.getInstance().getQueryService();
        StringBuilder queryString = new StringBuilder();
        List queryParams = new ArrayList();
        Map<String, String> params = new HashMap<String, String>();

        // Sort options are compared by their translated labels.
        String paramSortedByUserId = ServerLabelManager.getProperty(this.getLocale(), "Lbl_UserId");
        String paramSortedByNumSMSDesc = ServerLabelManager.getProperty(this.getLocale(),
                "Lbl_HighSMSOTPUsageRpt_OrderBySMSNumDesc");
        // Counts OTP generation audits whose attr2Char16 is "SMS", one row per distinct real
        // actor, store, segment and actor.
        queryString
                .append("select realActorId, realActorUserStore,  realActorSegmentUUID, actorId,  count(realActorId) from Audit where type = ? and attr2Char16 = ? ");
        queryParams.add(EnumConstant.EventType.Token.GenerateOtp);
        queryParams.add("SMS");

        // By period:
        if (startDate != null && startDate.length() > 0 && endDate != null && endDate.length() > 0)
        {
            // The period is applied only when both ends are non-empty; a single end leaves the
            // query unbounded in time.
            try
            {
                queryString.append("and reportedTime >= ? and reportedTime <= ?");
                queryParams.add(calendarDateFormat.parse(startDate));
                queryParams.add(calendarDateFormat.parse(endDate));
            }
            catch (ParseException e)
            {
                throw new SystemException.JavaRuntimeException("Exception while parse report calendar date. " + e.getMessage(), e);
            }
        }

        // Segment checking
        Map<String, String> actorSegmentUUID_IDMap = ReportQueryRepository.EventsCumUserActivitiesReportQuery.getSegmentUUID_IDMap(
                actorSegmentIdList, actorSegmentStore);

        // If no authorization on searching segments user input, stop search and
        // return null
        if (actorSegmentUUID_IDMap == null)
        {
            // The null result makes getDataSource return a ReportDataSource whose JRDataSource is
            // null.
            return null;
        }

        // Adds the actor segment condition for the authorized segment UUIDs; the returned string
        // and list replace the local ones.
        ReportQueryRepository.EventsCumUserActivitiesReportQuery.QueryStringParams q = ReportQueryRepository.EventsCumUserActivitiesReportQuery.getSegmentQueryStringParams(
                queryString, queryParams, actorSegmentUUID_IDMap.keySet(), actorSegmentStore, "ACTOR_SEGMENT");
        queryString = q.getQueryString();
        queryParams = q.getQueryParams();

        // Group by check freq
        queryString.append("group by realActorId, realActorUserStore, realActorSegmentUUID, actorId ");
        // A threshold of "5" appends "having count(realActorId) >5", keeping groups with six or
        // more requests; non-numeric text throws NumberFormatException.
        if (OTPReqFrequency != null)
            queryString.append("having count(realActorId) >" + Long.parseLong(OTPReqFrequency.trim()));

        // Orderby
        if (sortedOrder != null && sortedOrder.length() > 0)
        {
            // The leading spaces are needed because the having clause ends without one; a sort
            // label that matches neither option adds no order clause.
            if (sortedOrder.equals(paramSortedByUserId))
                queryString.append(" order by realActorId ");
            else if (sortedOrder.equals(paramSortedByNumSMSDesc))
                queryString.append(" order by count(realActorId) desc ");
        }

        sw.lapse("queryAudit");
        ReportService reportService = J2seServerContext.getInstance().getReportService();
        // The options map stays empty, so no persistence.query.limit entry is passed with this
        // query.
        List<Object[]> results = reportService.queryAuditAndAuditAttribute(queryString.toString(), queryParams, params);

        sw.lapse("queryAudit.returned");
        return results;
    }

    /**
     * Turns query rows into SMSOTPUser beans, keeping only rows that pass
     * checkUserGroupHasSegmentRight; a null or empty list gives an empty collection.
     */
    private Collection<SMSOTPUser> bindUser(List<Object[]> resultList) {

        Collection<SMSOTPUser> tbColl = new ArrayList<SMSOTPUser>();

        if (resultList != null && resultList.size() > 0)
        {
            Integer smsCount = null;
            String retrievedRealUserId = null;
            String retrievedUserId = null;
            String retrievedUserStore = null;
            String retrievedUserSegmentUUID = null;
            String userNotFoundMsg = ServerLabelManager.getProperty(this.getLocale(), "Exc_UserNotFound");

            UserRepository ur = null;

            sw.lapse("getCompleteUser for " + resultList.size() + " users");

            for (int i = 0; i < resultList.size(); i++)
            {
                Object[] resultObject = resultList.get(i);

                // Columns are read by position, matching the select list in getUsersWithHighUsage.
                retrievedRealUserId = (String) resultObject[0];
                retrievedUserId = (String) resultObject[3];
                retrievedUserStore = (String) resultObject[1];
                retrievedUserSegmentUUID = getRealActorSegmentId(resultObject[2] != null ? (String) resultObject[2]
                        : null);
                // The count arrives as some Number and is narrowed to an int; a null count becomes
                // 0.
                smsCount = (resultObject[4] != null) ? new Integer(((Number) resultObject[4]).intValue()) : new Integer(
                        0);

                String email = "-";
                String mobileNumber = "-";
                String userName = "-";

                IUserStore us = null;
                RealmRepository realm = RealmRepository.getInstance();


                // A null store or the dummy or domain store id leaves us null, so no user store is
                // looked up for those rows.
                if (retrievedUserStore != null && !retrievedUserStore.equals(UserStoreTO.DUMMY_USERSTORE_ID)
                        && !retrievedUserStore.equals(UserStoreTO.DOMAIN_STORE_ID))
                {
                    us = realm.findUserStoreById(J2seServerContext.getInstance().getServerSession(), retrievedUserStore);
                }


                // A new repository is built for each row from that row's store.
                ur = new UserRepository(us);

                IUser user = null;

                if (ur != null)
                {
                    // The user is looked up by the actor id, not the real actor id.
                    user = ur.findCompleteUserById(J2seServerContext.getInstance().getServerSession(), retrievedUserId);
                }

                if (user != null)
                {
                    // Rows whose found user fails the check are dropped entirely.
                    if (checkUserGroupHasSegmentRight(user))
                    {
                        email = user.getEmailAddress();
                        mobileNumber = user.getMobilePhoneNumber();
                        userName = user.getName();

                        // Row numbers follow the position in the query result, so dropped rows
                        // leave gaps: rows kept at positions 0 and 2 are numbered 1 and 3.
                        SMSOTPUser OTPUser = new SMSOTPUser(new Integer(i + 1), retrievedUserId, retrievedRealUserId,
                                userName, mobileNumber, email, smsCount, retrievedUserStore, retrievedUserSegmentUUID,
                                isCSV);
                        tbColl.add(OTPUser);
                    }
                }
                else
                {
                    // sub actor not in user store
                    if (checkUserGroupHasSegmentRight(null))
                    {
                        // When no user is found, the not-found message fills the name, mobile and
                        // email, and the row is kept only if the check passes for a null user.
                        SMSOTPUser OTPUser = new SMSOTPUser(new Integer(i + 1), retrievedUserId, retrievedRealUserId,
                                userNotFoundMsg, userNotFoundMsg, userNotFoundMsg, smsCount, retrievedUserStore,
                                retrievedUserSegmentUUID, isCSV);
                        tbColl.add(OTPUser);
                    }
                }
            }

            sw.lapse("getCompleteUser.returned");
        }
        return tbColl;

    }

    /**
     * Formats a segment UUID for display as id@store, and returns "-" for a null or empty UUID.
     */
    private String getRealActorSegmentId(String realActorSegmentUUID) {
        if (realActorSegmentUUID != null && realActorSegmentUUID.length() > 0)
        {
            String id = null;
            if (realActorSegmentUUID.indexOf(UserStore.DUMMY_USERSTORE_ID) == -1)
            {
                try
                {
                    // A failed lookup is only logged, and the id is then shown as "N.A".
                    id = cr.getId(EnumConstant.ObjectClass.Segment, realActorSegmentUUID);
                }
                catch (Exception e)
                {
                    logger.warn("Real actor segment with uuid:" + realActorSegmentUUID + " not found");
                }

                String userStoreId = UUIDUtil.getUserStoreId(realActorSegmentUUID);

                // An empty store id from the UUID maps to the domain store, e.g. segment id "seg1"
                // with an empty store gives "seg1@" followed by DOMAIN_STORE_ID.
                StringBuilder sb = new StringBuilder(id != null ? id : "N.A").append("@").append(
                        userStoreId.length() == 0 ? IUserStore.DOMAIN_STORE_ID : userStoreId);
                return sb.toString();
            }

            // For UUIDs containing the dummy store id, the first 15 characters are dropped and "@"
            // plus the dummy store id is appended.
            StringBuilder sb = new StringBuilder(realActorSegmentUUID.substring(15, realActorSegmentUUID.length()))
                    .append("@").append(UserStore.DUMMY_USERSTORE_ID);
            return sb.toString();
        }
        else
        {
            return "-";
        }
    }

    /**
     * Call after setParameters. The result holds an empty bean source when threshold, start and
     * end are all null, a null JRDataSource when the segment check fails, and the bound rows
     * otherwise.
     */
    @SuppressWarnings("unchecked")
    public ReportDataSource getDataSource() {
        callStopWatchToStartTracking(sw);

        Collection tbColl = new ArrayList();

        // No OTP request frequency and no period given, report on nothing
        if (OTPReqFrequency == null && startDate == null & endDate == null)
            return new ReportDataSource(new JRBeanCollectionDataSource(tbColl), false);

        List<Object[]> resultList = new ArrayList<Object[]>();
        resultList = getUsersWithHighUsage();
        JRDataSource jr = null;

        if (resultList != null)
        {
            tbColl = bindUser(resultList);

            List<IReportDataObject> beans = new ArrayList<IReportDataObject>();

            // Copies the beans into a list typed by IReportDataObject, the type the CSV builder
            // takes.
            Iterator i = tbColl.iterator();
            while (i.hasNext())
            {
                IReportDataObject bean = (SMSOTPUser) i.next();
                beans.add(bean);
            }

            if (isCSV)
            {
                // The CSV builder gets the nested class's binary name and FIELD_NAMES; the other
                // branch wraps the SMSOTPUser collection directly.
                jr = createCSVDataSource(beans, "com.galtenex.am.report.HighSMSOTPUsageCustReport$SMSOTPUser",
                        SMSOTPUser.FIELD_NAMES);
            }
            else
            {
                jr = new JRBeanCollectionDataSource(tbColl);
            }
        }

        callStopWatchToPrintLog(sw, logger);
        return new ReportDataSource(jr, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galtenex.am.report.IReport#getDescription()
     */
    public String getDescription() {
        return "High SMS OTP Usage Customers Report";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galtenex.am.report.IReport#getName()
     */
    public String getName() {
        return "High SMS OTP Usage Customers Report";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galtenex.am.report.IReport#setParameters(java.util.Map)
     */
    public void setParameters(Map<String, String> params) {
        super.setParameters(params);

        // A missing frequency becomes "0", so the having clause keeps every group with at least
        // one request, and after this call OTPReqFrequency is never null.
        this.OTPReqFrequency = params.get(PARAM_OTP_REQUEST_FREQUENCY) != null ? params.get(PARAM_OTP_REQUEST_FREQUENCY)
                : "0";
        this.startDate = params.get(PARAM_START_DATE);
        this.endDate = params.get(PARAM_END_DATE);
        this.sortedOrder = this.checkOptionValueIsLabel(PARAM_SORTED_ORDER, params.get(PARAM_SORTED_ORDER), params);

        if (params.get("format") != null && params.get("format").length() > 0)
        {
            if (params.get("format").equals("CSV"))
                isCSV = true;
        }

        if (params.get("95_ACTOR_SEGMENT_STORE") != null
                && params.get("95_ACTOR_SEGMENT_STORE").length() > 0)
        {
            // keep the raw store id, show the translated store name in the report
            actorSegmentStore = params.get("95_ACTOR_SEGMENT_STORE");
            // The raw id is read into the field before the map entry is overwritten; reading it
            // afterwards would feed the display name into the segment query.
            params.put("95_ACTOR_SEGMENT_STORE",
                    checkIsLabelTranslate(ReportUtil.checkAndTranslateUserStoreConstant(actorSegmentStore, getLocale())));
        }

        if (params.get("94_ACTOR_SEGMENT_ID") != null
                && params.get("94_ACTOR_SEGMENT_ID").length() > 0)
        {
            String segmentIds = params.get("94_ACTOR_SEGMENT_ID");
            // ReportUtil converts the comma-separated id string into the list later passed to
            // getSegmentUUID_IDMap.
            actorSegmentIdList = ReportUtil.convertCommaStringToList(segmentIds);
        }
    }

    /*
     * Report row for one SMS OTP user
     */

    public static class SMSOTPUser extends ReportDataObject implements IReportDataObject {

        /**
         * One plus the row's position in the query result, not a running count of shown rows.
         */
        private Integer noOfRecord;

        /**
         * Holds the display text combining real actor, actor and store that the constructor
         * builds, not a bare id.
         */
        private String userId;

        private String userName;

        private String mobileNumber;

        private String email;

        private Integer noOfSMS;

        private String userSegmentId;

        /**
         * Builds the user column: actor "u2" acting for real actor "u1" in store "s1" gives
         * "u1->u2@ s1", the same actor gives "u1@ s1", and a null or empty store with the same
         * actor gives "u1@ -".
         */
        public SMSOTPUser(Integer noOfRecord, String userId, String realUserId, String userName, String mobileNumber,
                String email, Integer noOfSMS, String userStore, String userSegmentId, boolean isCSV) {

            StringBuffer user = new StringBuffer();
            if (userId != null && realUserId != null && !userId.equals(realUserId))
            {
                user.append(realUserId);
                user.append("->" + userId);
                user.append("@ ");
                user.append(userStore);

            }
            else if (userStore != null && userStore.length() > 0)
            {
                user.append(realUserId);
                user.append("@ ");
                user.append(userStore);
            }
            else
            {
                user.append(realUserId);
                user.append("@ ");
                user.append("-");
            }

            this.userId = user.toString();

            this.noOfRecord = noOfRecord;
            this.userName = userName;
            this.mobileNumber = mobileNumber;
            this.email = email;
            this.noOfSMS = noOfSMS;
            this.userSegmentId = userSegmentId;

            setLineSeparatorByReportFormat(isCSV);
        }

        /*
         * Field names used for exporting the data into CSV format.
         */
        public static final Set<String> FIELD_NAMES;
        static
        {
            // The names match this class's getter properties; the TreeSet keeps them in
            // alphabetical order, and the wrapper makes the set read-only.
            String[] fNames = { "userName", "mobileNumber", "email", "noOfSMS", "userId", "userSegmentId",
                    "noOfRecord" };
            TreeSet<String> tmpSet = new TreeSet<String>(Arrays.asList(fNames));
            FIELD_NAMES = Collections.unmodifiableSet(tmpSet);
        }

        public String getUserId() {
            return userId;
        }

        public Integer getNoOfRecord() {
            return noOfRecord;
        }

        public String getUserName() {
            return userName;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        /**
         * The only setter, so every other field keeps the value set at construction.
         */
        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public Integer getNoOfSMS() {
            return noOfSMS;
        }

        public String getUserSegmentId() {
            return userSegmentId;
        }

    }

}
