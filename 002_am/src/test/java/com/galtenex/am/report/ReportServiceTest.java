/*
 * Drives ReportService directly, with a single amadmin login made for the whole class. Each run
 * passes a parameter map to generateReport, takes the key returned under the report name and hands
 * that key to exportReport for the bytes; a key can be exported only once. The map from params
 * goes to every case, and each case adds the filters it needs or replaces the session id. The
 * cases check the rows that come out for several templates, in CSV and PDF, and the refusals for
 * an unknown template and for a user who lacks the report right.
 */
package com.galtenex.am.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.xmlrpc.XmlRpcPasswordService;
import com.galtenex.am.server.xmlrpc.XmlRpcUpdateService;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The events report as the XML-RPC ReportService fills it from report/EventsReport(_CSV).jrxml,
 * and as its exportReport then hands the stored print out.
 */
public class ReportServiceTest {

    /**
     * Session token of that login, used by every exportReport call in the class.
     */
    private static String session;

    @BeforeClass
    public static void loginOnce() throws Exception {
        StartedServer.context();
        session = StartedServer.login("amadmin", "password");
    }

    @Test
    public void eventsReportHoldsTheLoginInPdfAndCsv() throws Exception {
        // more logins than a page holds: the CSV is one page, with one header
        for (int i = 0; i < 50; i++) {
            StartedServer.login("amadmin", "password");
        }
        // generate has already checked that the limit flag is false and that the key can't be
        // exported twice; this line only reads the file it wrote.
        String csv = new String(Files.readAllBytes(generate("CSV").toPath()), "UTF-8");
        assertTrue(csv, csv.startsWith("Lbl_Rpt_Id,Lbl_Rpt_Type,Lbl_Rpt_ReportedTime,"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the headers:
        // one header gives two pieces and a count of 1. A header repeated for each page would
        // raise the count.
        assertEquals(csv, 1, csv.split("Lbl_Rpt_Id,", -1).length - 1);
        assertTrue(csv, csv.contains("Authentication-Login") && csv.contains("amadmin@DefaultStore"));

        // Only the text of page 1 is checked, and only for the prefix amadmin@Defau of the user
        // and store.
        PdfReader pdf = new PdfReader(generate("PDF").getPath());
        String page = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(page, page.contains("Events Report") && page.contains("amadmin@Defau"));
    }

    @Test
    public void unknownReportNameIsRefused() {
        // No template exists under this name, so generateReport fails before any export, and the
        // message starts with the generic prefix.
        Map<String, String> params = params("NoSuchReport", "PDF");
        try {
            new com.galtenex.am.server.service.ReportService().generateReport(params);
            fail("no template report/NoSuchReport.jrxml");
        } catch (SystemException.JavaRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Exception while generating report"));
        }
    }

    @Test
    public void aUserWithoutTheReportRightIsRefused() throws Exception {
        Map<String, String> none = new HashMap<String, String>();
        // rptuser gets only SystemRealm and two empty arrays, then a password, so no report right
        // is granted here.
        new XmlRpcUpdateService().createUser(session, "rptuser", "rptuser", new Object[] {"SystemRealm"}, new Object[0], new Object[0], none);
        new XmlRpcPasswordService().resetPassword(session, "rptuser", "DefaultStore", "SystemPasswordBasic", "rptuser#Pass1", none);
        Map<String, String> params = params("EventsReport", "CSV");
        // Putting rptuser's own session in place of SERVER_SESSION makes the right check apply to
        // rptuser.
        params.put("SESSION_ID", StartedServer.login("rptuser", "rptuser#Pass1"));
        try {
            new com.galtenex.am.server.service.ReportService().generateReport(params);
            fail("rptuser may not view reports");
        } catch (SystemException.JavaRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("User is not authorized to view the report"));
        }
    }

    @Test
    public void badLoginReportWithoutFilterOptionListsTheFailedLogin() throws Exception {
        new XmlRpcUpdateService().createUser(session, "rptbad", "rptbad", new Object[] {"SystemRealm"},
                new Object[0], new Object[0], new HashMap<String, String>());
        new XmlRpcPasswordService().resetPassword(session, "rptbad", "DefaultStore", "SystemPasswordBasic", "rpt#Pass1",
                new HashMap<String, String>());
        try {
            // The wrong password must fail so that a failed login for rptbad is recorded. The
            // empty catch accepts any exception type.
            StartedServer.login("rptbad", "wrong");
            fail("wrong password");
        } catch (Exception e) {
        }
        // No filtering option is passed. The expected row is rptbad, a dash, the login module and
        // a count of 1.
        Map<String, String> params = params("UserBadLoginReport", "CSV");
        params.put("00_USER_STORE", "DefaultStore");
        params.put("02_USER_ID", "rptbad");
        String csv = csv(params);
        assertTrue(csv, csv.contains("rptbad,-,SystemPasswordBasic,1,"));
    }

    @Test
    public void ucmEventsReportWithoutLimitIsNotCutToAnEarlierRunsLimit() throws Exception {
        Map<String, String> params = params("UCMGeneralEventsReport", "CSV");
        params.put("00_USER_STORE", "DefaultStore");
        params.put("08_EVENT_RESULT", "All");
        // Putting the limit in a copy leaves params with no 09_QUERY_LIMIT key at all for the
        // second run.
        Map<String, String> limited = new HashMap<String, String>(params);
        limited.put("09_QUERY_LIMIT", "1");
        // With a limit of 1 the CSV has two lines, the header and one row. The unlimited run comes
        // afterwards and must give more than two lines, so the first run's limit is not kept.
        assertEquals(2, csv(limited).split("\n").length);
        assertTrue(csv(params).split("\n").length > 2);
    }

    /**
     * Runs the report named in params on a new ReportService and looks up the key under that name.
     * The export is always requested as CSV, whatever format params holds, and the bytes are
     * decoded as UTF-8.
     */
    private static String csv(Map<String, String> params) throws Exception {
        com.galtenex.am.server.service.ReportService reports = new com.galtenex.am.server.service.ReportService();
        String report = params.get("report");
        String key = reports.generateReport(params).get(report);
        return new String(reports.exportReport(session, key, report, "CSV"), "UTF-8");
    }

    @Test
    public void inactiveUserReportRunsWithoutAUserStore() throws Exception {
        // No 00_USER_STORE is set. With 0 inactive days and the include option, amadmin's row must
        // appear and backupadmin's must not. The leading newline makes each check match only an id
        // at the start of a line.
        Map<String, String> params = params("InactiveUserReport", "CSV");
        params.put("02_USER_ID", "amadmin");
        params.put("03_INACTIVE_DAYS", "0");
        params.put("04_FILTERING_OPTION", "Lbl_InactiveUserRpt_UserLoginOption_Include");
        String csv = csv(params);
        assertTrue(csv, csv.contains("\namadmin,") && !csv.contains("\nbackupadmin,"));
    }

    @Test
    public void tokenBatchReportRunsWithoutATokenModel() throws Exception {
        // Only generation is checked here: with the base parameters and no token model given, the
        // exceed-limit flag must read false.
        Map<String, String> keys = new com.galtenex.am.server.service.ReportService()
                .generateReport(params("TokenBatchReport", "CSV"));
        assertEquals("false", keys.get("RESULT_EXCEED_LIMIT"));
    }

    @Test
    public void loginViolationReportWithoutAQueryLimitUsesTheDefault() throws Exception {
        Map<String, String> params = params("LoginViolationReport", "CSV");
        // An empty limit must not break generation; the run returns normally with the flag false.
        params.put("7_QUERY_LIMIT", "");
        Map<String, String> keys = new com.galtenex.am.server.service.ReportService().generateReport(params);
        assertEquals("false", keys.get("RESULT_EXCEED_LIMIT"));
    }

    /**
     * Generates the events report in the given format, writes the first export to events.<format>
     * in the home directory and returns that file. A second export of the same key must throw
     * ObjectNotFound, so each stored print is handed out only once.
     */
    private static File generate(String format) throws Exception {
        com.galtenex.am.server.service.ReportService reports = new com.galtenex.am.server.service.ReportService();
        Map<String, String> keys = reports.generateReport(params("EventsReport", format));
        assertEquals("false", keys.get("RESULT_EXCEED_LIMIT"));
        File file = new File(StartedServer.home(), "events." + format);
        Files.write(file.toPath(), reports.exportReport(session, keys.get("EventsReport"), "EventsReport", format));
        try {
            reports.exportReport(session, keys.get("EventsReport"), "EventsReport", format);
            fail("a report is handed out once");
        } catch (QueryException.ObjectNotFound e) {
        }
        return file;
    }

    /**
     * Base parameters for every report: the default locale, the server session id SERVER_SESSION
     * and the Authentication-Login event category.
     */
    private static Map<String, String> params(String report, String format) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("report", report);
        params.put("format", format);
        params.put("locale", "default");
        params.put("SESSION_ID", "SERVER_SESSION");
        params.put("06_EVENT_CATEGORY", "Authentication-Login");
        return params;
    }
}
