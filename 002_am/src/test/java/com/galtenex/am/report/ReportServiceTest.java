package com.galtenex.am.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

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
 * and as OfflineReportGenerator then writes the stored print to a file.
 */
public class ReportServiceTest {

    private static J2seServerContext server;

    @BeforeClass
    public static void loginOnce() throws Exception {
        server = StartedServer.context();
        new XmlRpcAuthnService().login(null, "amadmin", "password", new HashMap<String, String>());
    }

    @Test
    public void eventsReportHoldsTheLoginInPdfAndCsv() throws Exception {
        String csv = new String(Files.readAllBytes(generate("CSV").toPath()), "UTF-8");
        assertTrue(csv, csv.startsWith("Lbl_Rpt_Id,Lbl_Rpt_Type,Lbl_Rpt_ReportedTime,"));
        assertTrue(csv, csv.contains("Authentication-Login") && csv.contains("amadmin@DefaultStore"));

        PdfReader pdf = new PdfReader(generate("PDF").getPath());
        String page = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(page, page.contains("Events Report") && page.contains("amadmin@Defau"));
    }

    @Test
    public void unknownReportNameIsRefused() {
        Map<String, String> params = params("NoSuchReport", "PDF");
        try {
            new com.galtenex.am.server.service.ReportService().generateReport(params);
            fail("no template report/NoSuchReport.jrxml");
        } catch (SystemException.JavaRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Exception while generating report"));
        }
    }

    private static File generate(String format) throws Exception {
        Map<String, String> keys = new com.galtenex.am.server.service.ReportService().generateReport(params("EventsReport", format));
        assertEquals("false", keys.get("RESULT_EXCEED_LIMIT"));
        File file = new File(StartedServer.home(), "events." + format);
        ReportService rs = server.getReportService();
        rs.saveReportToPathByFileType(rs.retrieveJasperPrintByReportCacheKey(keys.get("EventsReport")), file.getPath(), format);
        return file;
    }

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
