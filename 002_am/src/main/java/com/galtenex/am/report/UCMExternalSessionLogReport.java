/*
 * Builds the data for a report of external session log records, in the same steps as the login log
 * report. setParameters stores a search filter, a query limit and a CSV flag as instance state, so
 * it must run before getDataSource, which reads them. getDataSource runs the session search
 * through the UCM service, and bindLog maps each record to a text-only row that also carries the
 * nested login log's client address and a readable protocol name. The sorted rows are then wrapped
 * for JasperReports or the CSV writer, along with a flag for whether the total match count went
 * past the limit.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class UCMExternalSessionLogReport extends AbstractReport {
    private UCMExternalLogSearchParam searchParam = new UCMExternalLogSearchParam();
    private boolean isCSV = false;
    private IServerContext context = J2seServerContext.getInstance();
    private IUCMService service = context.getUCMService();
    private StopWatch sw = StopWatch.getInstance();
    private Logger logger = Logger.getLogger(UCMExternalSessionLogReport.class);
    /**
     * The same pattern reads the begin-time bounds typed in the parameters and writes the begin
     * and end times shown in each row, so both use year-month-day hour:minute:second.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Kept here as well as in the filter because getDataSource compares it with the total row
     * count returned by the service.
     */
    private int queryLimit;
    
    @Override
    public String getName() {
        return "UCM External Session Log Report";
    }

    @Override
    public String getDescription() {
        return "UCM External Session Log Report";
    }
    
    @Override
    public void setParameters(Map<String,String> params) {
        super.setParameters(params);
        // Parsed before anything else and with no guard: a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException, and setParameters stops there.
        this.queryLimit = Integer.parseInt(params.get("5_QUERY_LIMIT"));
        String userId = params.get("0_USER_ID");
        String beginTimeFrom = params.get("1_BEGIN_TIME_FROM");
        String beginTimeTo = params.get("2_BEGIN_TIME_TO");
        searchParam.setQueryLimit(queryLimit);
        // Null and empty values are treated alike and leave the filter field unset, so a blank
        // user id or time bound searches without that condition.
        if(userId!=null && !userId.equals("")) {
            searchParam.setUserId(userId);
        }
        if(beginTimeFrom!=null && !beginTimeFrom.equals("")) {
            // A value that does not fit the pattern only produces a log entry; that bound stays
            // unset and the search runs wider instead of failing.
            try {
                searchParam.setBeginTimeFrom(new Date(calendarDateFormat.parse(beginTimeFrom).getTime()));
            } catch (ParseException e) {
                logger.error(e);
            }
        }
        if (beginTimeTo!=null && !beginTimeTo.equals("")) {
            try {
                searchParam.setBeginTimeTo(new Date(calendarDateFormat.parse(beginTimeTo).getTime()));
            } catch (ParseException e) {
                logger.error(e);
            }
        }
        // Only the exact text CSV, matched case-sensitively, selects the CSV path; the flag is
        // never cleared here once set on this instance.
        if(params.get("format")!=null && params.get("format").length()>0 && params.get("format").equals("CSV")) {
            this.isCSV = true;
        }
    }
    
    @Override
    public ReportDataSource getDataSource() {
        // Starts timing for the whole call; the lapse marks before and after the search and inside
        // bindLog are printed together at the end.
        callStopWatchToStartTracking(sw);
        boolean exceed = false;
        Collection<UCMReportExtnSessionLog> tbColl = new ArrayList<UCMReportExtnSessionLog>();
        Collection<UCMExternalSessionLogTO> resultList = new ArrayList<UCMExternalSessionLogTO>();
        try {
            sw.lapse("findUCMExternalSessionLog");
            resultList = service.findExternalSessionLogs(J2seServerContext.getInstance().getServerSession(), searchParam);
            if(resultList!=null && resultList.size()>0) {
                // The service's total count is taken from the first record alone; a limit of 200
                // against a total of 350 makes exceed true, so the caller knows the list was cut
                // to the limit.
                exceed = this.queryLimit<((UCMExternalSessionLogTO)(resultList.toArray())[0]).getTotalRow();
            }
            sw.lapse("findUCMExternalSessionLog.returned");
        } catch (Throwable e) {
            logger.error("Failed to find UCM external session logs", e);
            return new ReportDataSource(null, exceed);
        }
        // With no records tbColl stays an empty list, which still yields a valid, empty bean data
        // source.
        if(!resultList.isEmpty()) {
            tbColl = bindLog(resultList);
        }
        // JasperReports fills each template field from the row class getter with the same name, so
        // renaming a getter breaks that field.
        JRDataSource jds = new JRBeanCollectionDataSource(tbColl);
        if(isCSV) {
            List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
            // The CSV builder takes a list typed to the row interface, so the rows are copied into
            // one before the bean source is replaced.
            for (Iterator iterator = tbColl.iterator(); iterator.hasNext();) {
                IReportDataObject bean = (UCMReportExtnSessionLog) iterator.next();
                lBeans.add(bean);
            }
            // The class name text must stay equal to the nested row class's binary name, with the
            // dollar sign, and the field set limits which properties are written.
            jds = createCSVDataSource(lBeans, "com.galtenex.am.report.UCMExternalSessionLogReport$UCMReportExtnSessionLog", UCMReportExtnSessionLog.FIELD_NAMES);
        }
        callStopWatchToPrintLog(sw,logger);
        return new ReportDataSource(jds, exceed);
    }

    /**
     * Keeps only records with a session id, so a kept row may still have a null login id. Turns
     * every value into text, showing null times as empty strings, and returns the rows sorted by
     * the row class's compareTo.
     */
    private Collection<UCMReportExtnSessionLog> bindLog(
            Collection<UCMExternalSessionLogTO> resultList) {
        Collection<UCMReportExtnSessionLog> tbColl = new ArrayList<UCMReportExtnSessionLog>();
        List<UCMReportExtnSessionLog> list = new ArrayList<UCMReportExtnSessionLog>();
        sw.lapse("bindLog for "+resultList.size() + " logs");
        for (UCMExternalSessionLogTO log : resultList) {
            if(log.getSessionId()!=null) {
                // The client address comes from the nested login log; both a missing login log and
                // a login log without an address end up as an empty string, the second case
                // through the check further down in the argument list.
                String clientIp = (log.getLoginLog()==null ? "" : log.getLoginLog().getClientIp());
                String beginTime = (log.getBeginTime()==null ? "" : calendarDateFormat.format(log.getBeginTime()));
                String endTime = (log.getEndTime()==null ? "" : calendarDateFormat.format(log.getEndTime()));
                // The raw protocol code and the name looked up from it are both passed on, so the
                // report can show either.
                String protocolName = IUCMConstant.SsoProtocol.getNameByCode(log.getProtocol());
                UCMReportExtnSessionLog extnSessionLog = new UCMReportExtnSessionLog(log.getSessionId(),
                                                                                     beginTime,
                                                                                     endTime,
                                                                                     String.valueOf(log.getPort()),
                                                                                     log.getProtocol(),
                                                                                     log.getLoginId(),
                                                                                     log.getScreenFile(),
                                                                                     log.getScreenType(),
                                                                                     log.getPid(),
                                                                                     String.valueOf(log.getAccountId()),
                                                                                     log.getCommLogFileMd5(),
                                                                                     log.getCommLogFile(),
                                                                                     log.getMoniLogFile(),
                                                                                     log.getScreenLogFileMd5(),
                                                                                     log.getOnOffFlag(),
                                                                                     String.valueOf(log.getHostId()),
                                                                                     log.getWorkOrderNo(),
                                                                                     log.getUserId(),
                                                                                     log.getUsp4oIp(),
                                                                                     log.getTargetResourceIp(),
                                                                                     (clientIp==null ? "" : clientIp),
                                                                                     protocolName,isCSV);
                list.add(extnSessionLog);
            }
        }
        sw.lapse("bindLog returned");
        // The sort relies on compareTo, which joins login id, begin time and session id into one
        // string per row.
        Collections.sort(list);
        for (Iterator<UCMReportExtnSessionLog> iterator = list.iterator(); iterator.hasNext();) {
            tbColl.add(iterator.next());
        }
        return tbColl;
    }

    /**
     * Holds one session record as text values for Jasper and the CSV writer; the constructor hands
     * the CSV flag to the inherited setLineSeparatorByReportFormat.
     */
    static public class UCMReportExtnSessionLog extends ReportDataObject implements Comparable<UCMReportExtnSessionLog>, IReportDataObject
    {
        private String sessionId;
        private String beginTime;
        private String endTime;
        private String port;
        private String protocol;
        private String loginId;
        private String screenFile;
        private String screenType;
        private String pid;
        private String accountId;
        private String commLogFileMd5;
        private String commLogFile;
        private String moniLogFile;
        private String screenLogFileMd5;
        private String onOffFlag;
        private String hostId;
        private String workOrderNo;
        private String userId;
        private String usp4oIp;
        private String targetResourceIp;
        private String clientIp;
        private String protocolName;
    
        public UCMReportExtnSessionLog(String sessionId,
                                        String beginTime,
                                        String endTime,
                                        String port,
                                        String protocol,
                                        String loginId,
                                        String screenFile,
                                        String screenType,
                                        String pid,
                                        String accountId,
                                        String commLogFileMd5,
                                        String commLogFile,
                                        String moniLogFile,
                                        String screenLogFileMd5,
                                        String onOffFlag,
                                        String hostId,
                                        String workOrderNo,
                                        String userId,
                                        String usp4oIp,
                                        String targetResourceIp,
                                        String clientIp,
                                        String protocolName,boolean isCSV) {
            this.sessionId = sessionId;
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.port = port;
            this.protocol = protocol;
            this.loginId = loginId;
            this.screenFile = screenFile;
            this.screenType = screenType;
            this.pid = pid;
            this.accountId = accountId;
            this.commLogFileMd5 = commLogFileMd5;
            this.commLogFile = commLogFile;
            this.moniLogFile = moniLogFile;
            this.screenLogFileMd5 = screenLogFileMd5;
            this.onOffFlag = onOffFlag;
            this.hostId = hostId;
            this.workOrderNo = workOrderNo;
            this.userId = userId;
            this.usp4oIp = usp4oIp;
            this.targetResourceIp = targetResourceIp;
            this.clientIp = clientIp;
            this.protocolName = protocolName;
            setLineSeparatorByReportFormat(isCSV);
        }
    
        /**
         * Backed by a TreeSet, so the names come out in alphabetical order, not the order listed
         * here; the unmodifiable wrapper keeps the shared static set from being changed.
         */
        public final  static Set<String> FIELD_NAMES = 
            Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {"sessionId", 
                    "beginTime", "endTime", "port", "protocol",  "loginId",  "screenFile", "screenType", "pid", "accountId",
                    "commLogFileMd5", "commLogFile", "moniLogFile", "screenLogFileMd5", "onOffFlag", "hostId", "workOrderNo",
                    "userId", "usp4oIp", "targetResourceIp", "clientIp", "protocolName" })));

        public String getSessionId() {
            return sessionId;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getPort() {
            return port;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getLoginId() {
            return loginId;
        }

        public String getScreenFile() {
            return screenFile;
        }

        public String getScreenType() {
            return screenType;
        }

        public String getPid() {
            return pid;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getCommLogFileMd5() {
            return commLogFileMd5;
        }

        public String getCommLogFile() {
            return commLogFile;
        }

        public String getMoniLogFile() {
            return moniLogFile;
        }

        public String getScreenLogFileMd5() {
            return screenLogFileMd5;
        }

        public String getOnOffFlag() {
            return onOffFlag;
        }

        public String getHostId() {
            return hostId;
        }

        public String getWorkOrderNo() {
            return workOrderNo;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsp4oIp() {
            return usp4oIp;
        }

        public String getTargetResourceIp() {
            return targetResourceIp;
        }

        public String getClientIp() {
            return clientIp;
        }

        public String getProtocolName() {
            return protocolName;
        }

        /**
         * Gives static access to the same read-only set that getDataSource passes to the CSV
         * builder.
         */
        public static Set<String> getFieldNames() {
            return FIELD_NAMES;
        }

        @Override
        public int compareTo(UCMReportExtnSessionLog obj) {
            // Comparing the joined strings ignoring case lets one value run into the next. Login
            // id ab against abc compares the begin time's first digit with c, so ab comes first. A
            // null login id or session id joins as the text null and sorts as that word.
            return (loginId+beginTime.toString()+sessionId).compareToIgnoreCase(obj.loginId+obj.beginTime.toString()+obj.sessionId); 
        }
        @Override
        public boolean equals(Object obj){
            boolean isEqual = false;
            if (this == obj) {
                return true;
            }
            if (obj instanceof UCMReportExtnSessionLog) {
                UCMReportExtnSessionLog other = (UCMReportExtnSessionLog) obj;
                isEqual = other.getLoginId().equals(getLoginId())
                && other.getBeginTime().equals(getBeginTime())
                && other.getEndTime().equals(getEndTime())
                && other.getSessionId().equals(getSessionId());
            }
            return isEqual;
        }
    }
}
