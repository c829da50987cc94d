/*
 * Builds the data for a report of external login log records. setParameters turns a string map
 * into a search filter, a query limit and a CSV flag, all kept as instance state, so it has to be
 * called before getDataSource. getDataSource then runs the search through the UCM service and has
 * bindLog convert each record into a text-only row bean. The sorted rows are wrapped for
 * JasperReports or the CSV writer, together with whether the total match count went past the
 * limit.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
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

public class UCMExternalLoginLogReport extends AbstractReport{
    private UCMExternalLogSearchParam searchParam = new UCMExternalLogSearchParam();
    private boolean isCSV = false;
    private IServerContext context = J2seServerContext.getInstance();
    private IUCMService service = context.getUCMService();
    private StopWatch sw = StopWatch.getInstance();
    private Logger logger = Logger.getLogger(UCMExternalLoginLogReport.class);
    /**
     * One pattern both parses the begin-time bounds from the parameters and formats each row's
     * times, so input and output share the year-month-day hour:minute:second form.
     */
    private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int queryLimit;
    
    @Override
    public String getName() {
        return "UCM External Login Log Report";
    }

    @Override
    public String getDescription() {
        return "UCM External Login Log Report";
    }
    
    @Override
    public void setParameters(Map<String,String> params) {
        super.setParameters(params);
        // Integer.parseInt throws NumberFormatException when this key is missing or not numeric,
        // so the query limit is the one parameter that must be present.
        this.queryLimit = Integer.parseInt(params.get("5_QUERY_LIMIT"));
        String userId = params.get("0_USER_ID");
        String beginTimeFrom = params.get("1_BEGIN_TIME_FROM");
        String beginTimeTo = params.get("2_BEGIN_TIME_TO");
        searchParam.setQueryLimit(queryLimit);
        // A null or empty value leaves the matching filter field unset, so it does not narrow the
        // search.
        if(userId!=null && !userId.equals("")) {
            searchParam.setUserId(userId);
        }
        if(beginTimeFrom!=null && !beginTimeFrom.equals("")) {
            // A time that does not fit the pattern is only logged, and the report then runs
            // without that bound instead of failing.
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
        // Only the exact, case-sensitive value CSV sets the flag, and nothing here sets it back to
        // false.
        if(params.get("format")!=null && params.get("format").length()>0 && params.get("format").equals("CSV")) {
            this.isCSV = true;
        }
    }
    
    @Override
    public ReportDataSource getDataSource() {
        // The stopwatch starts here, and lapse marks around the search and the binding let the
        // final print show the time each step took.
        callStopWatchToStartTracking(sw);
        boolean exceed = false;
        Collection<UCMReportExtnLoginLog> tbColl = new ArrayList<UCMReportExtnLoginLog>();
        Collection<UCMExternalLoginLogTO> resultList = new ArrayList<UCMExternalLoginLogTO>();
        try {
            sw.lapse("findUCMExternalLoginLog");
            resultList = service.findExternalLoginLogs(J2seServerContext.getInstance().getServerSession(), searchParam);
            if(resultList!=null && resultList.size()>0) {
                // The total match count is read from the first returned record only; with a limit
                // of 500 and a total of 812, exceed becomes true and tells the caller that rows
                // were cut off.
                exceed = this.queryLimit<((UCMExternalLoginLogTO)(resultList.toArray())[0]).getTotalRow();
            }
            sw.lapse("findUCMExternalLoginLog.returned");
        } catch (Throwable e) {
            logger.error("findExternalLoginLogs failed", e);
            return new ReportDataSource(null, exceed);
        }
        if(!resultList.isEmpty()) {
            tbColl = bindLog(resultList);
        }
        // The bean data source reads each report field through the row class getter of the same
        // name.
        JRDataSource jds = new JRBeanCollectionDataSource(tbColl);
        if(isCSV) {
            List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();
            for (Iterator iterator = tbColl.iterator(); iterator.hasNext();) {
                IReportDataObject bean = (UCMReportExtnLoginLog) iterator.next();
                lBeans.add(bean);
            }
            // The class name string must match the nested row class's binary name, with its dollar
            // sign. The field set chooses which properties reach the CSV.
            jds = createCSVDataSource(lBeans, "com.galtenex.am.report.UCMExternalLoginLogReport$UCMReportExtnLoginLog", UCMReportExtnLoginLog.FIELD_NAMES);
        }
        callStopWatchToPrintLog(sw,logger);
        return new ReportDataSource(jds, exceed);
    }

    /**
     * Drops records with a null login id and shows null times as empty strings. Returns the rows
     * in the order set by the row class's compareTo.
     */
    private Collection<UCMReportExtnLoginLog> bindLog(
            Collection<UCMExternalLoginLogTO> resultList) {
        Collection<UCMReportExtnLoginLog> tbColl = new ArrayList<UCMReportExtnLoginLog>();
        List<UCMReportExtnLoginLog> list = new ArrayList<UCMReportExtnLoginLog>();
        sw.lapse("bindLog for "+resultList.size() + " logs");
        for (UCMExternalLoginLogTO log : resultList) {
            if(log.getLoginId()!=null) {
                String beginTime = (log.getBeginTime()==null ? "" : calendarDateFormat.format(log.getBeginTime()));
                String endTime = (log.getEndTime()==null ? "" : calendarDateFormat.format(log.getEndTime()));
                UCMReportExtnLoginLog extnLoginLog = new UCMReportExtnLoginLog(log.getLoginId(),
                                                                                beginTime,
                                                                                endTime,
                                                                                log.getClientIp(),
                                                                                String.valueOf(log.getClientPort()),
                                                                                log.getFailCause(),
                                                                                log.getIsOk(),
                                                                                log.getType(),
                                                                                log.getRelayIp(),
                                                                                log.getUserId(),
                                                                                log.getLoginpid(),
                                                                                String.valueOf(log.getFortId()), isCSV);
                list.add(extnLoginLog);
            }
        }
        sw.lapse("bindLog returned");
        Collections.sort(list);
        for (Iterator<UCMReportExtnLoginLog> iterator = list.iterator(); iterator.hasNext();) {
            tbColl.add(iterator.next());
        }
        return tbColl;
    }

    /**
     * Holds one login record as text values; the constructor passes the CSV flag on to the
     * inherited setLineSeparatorByReportFormat.
     */
    static public class UCMReportExtnLoginLog extends ReportDataObject implements Comparable<UCMReportExtnLoginLog>, IReportDataObject
    {
        private String loginId;
        private String beginTime;
        private String endTime;
        private String clientIp;
        private String clientPort;
        private String failCause;
        private String isOk;
        private String type;
        private String relayIp;
        private String userId;
        private String loginPid;
        private String fortId;
        
        public UCMReportExtnLoginLog(String loginId,
                                            String beginTime,
                                            String endTime,
                                            String clientIp,
                                            String clientPort,
                                            String failCause,
                                            String isOk,
                                            String type,
                                            String relayIp,
                                            String userId,
                                            String loginPid,
                                            String fortId, boolean isCSV) {
            this.loginId = loginId;
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.clientIp = clientIp;
            this.clientPort = clientPort;
            this.failCause = failCause;
            this.isOk = isOk;
            this.type = type;
            this.relayIp = relayIp;
            this.userId = userId;
            this.loginPid = loginPid;
            this.fortId = fortId;
            setLineSeparatorByReportFormat(isCSV);
        }

        /**
         * A TreeSet makes the names iterate in alphabetical order, not the order written here, and
         * the wrapper makes the shared set read-only.
         */
        public final  static Set<String> FIELD_NAMES = 
            Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {"loginId", 
                "beginTime", "endTime", "clientIp", "clientPort",  "failCause",  "isOk", "type", "relayIp", "userId","loginPid","fortId" })));

        public String getLoginId() {
            return loginId;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getClientIp() {
            return clientIp;
        }

        public String getClientPort() {
            return clientPort;
        }

        public String getFailCause() {
            return failCause;
        }

        public String getIsOk() {
            return isOk;
        }

        public String getType() {
            return type;
        }

        public String getRelayIp() {
            return relayIp;
        }

        public String getUserId() {
            return userId;
        }

        public String getLoginPid() {
            return loginPid;
        }
        
        public String getFortId() {
            return fortId;
        }

        @Override
        public int compareTo(UCMReportExtnLoginLog obj) {
            // Joins login id, begin time and relay address into one string and compares ignoring
            // case, so one value runs into the next. Login id ab against abc compares the begin
            // time's first digit with the letter c, and ab sorts first because digits come before
            // letters. A null relay address joins as the text null.
            return (loginId+beginTime.toString()+relayIp).compareToIgnoreCase(obj.loginId+obj.beginTime.toString()+obj.relayIp);  
        }
        @Override
        public boolean equals(Object obj){
            boolean isEqual = false;
            if (this == obj) {
                return true;
            }
            if (obj instanceof UCMReportExtnLoginLog) {
                UCMReportExtnLoginLog other = (UCMReportExtnLoginLog) obj;
                isEqual = other.getLoginId().equals(getLoginId())
                          && other.getBeginTime().equals(getBeginTime())
                          && other.getEndTime().equals(getEndTime())
                          && other.getClientIp().equals(getClientIp())
                          && other.getClientPort().equals(getClientPort())
                          && other.getRelayIp().equals(getRelayIp())
                          && other.getUserId().equals(getUserId());
            }
            return isEqual;
        }
    }
}
