/*
 * Exposes report operations by handing each call to the report module's own ReportService, built
 * once per instance. Only the export path does more than pass arguments through. It restores the
 * session, looks up a generated report by its cache key, writes it into memory in the requested
 * file type and returns the bytes.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.BundleEntry;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ReportTO;
import com.galtenex.am.dto.exception.QueryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;

public class ReportService {
    private static final Logger logger = Logger.getLogger(ReportService.class);
    
    /**
     * The report-module delegate that does all the real work for this class.
     */
    private com.galtenex.am.report.ReportService rs;
    
    {
        // The instance initializer gives every wrapper its own delegate, built with its
        // no-argument constructor.
        this.rs = new com.galtenex.am.report.ReportService();
    }
    
    public ReportTO getReportParameterDescription(String reportName, String locale) {
        return this.rs.getReportParameterDescription(reportName, locale);
    }

    public Map<String, String> generateReport(Map<String, String> reportParams) {
        return this.rs.generateReport(reportParams);
    }    
    
    /**
     * The report generateReport stored under the key, exported as PDF, HTML or CSV; a key is
     * handed out once.
     */
    public byte[] exportReport(String sessionToken, String reportCacheKey, String reportName, String fileType) throws IOException {
        // The restored session is not kept; the call only ties the export to a session token
        // before any cached report is read.
        Session.restore(sessionToken);
        JasperPrint print = this.rs.retrieveJasperPrintByReportCacheKey(reportCacheKey);
        // An unknown or already handed-out cache key yields no print and is reported as
        // ObjectNotFound naming the key.
        if (print == null) {
            throw new QueryException.ObjectNotFound("report=" + reportCacheKey);
        }
        // The whole export is buffered in memory and returned as one byte array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.rs.exportReportByFileType(print, out, reportName, fileType, null);
        return out.toByteArray();
    }

    public List<BundleEntry> validateReportCriteria(Map<String, String> inputValues, ReportTO reportTO, boolean invalidDate) {
        return this.rs.validateReportCriteria(inputValues, reportTO, invalidDate);
    }
    
    public List<EnumConstant.EventCategoryTO> getLicenceApprovedCategories(List<EnumConstant.EventCategoryTO> categories) {
        return this.rs.getLicenceApprovedCategories(categories);
    }
    
    public void setGraphEnabled(String chartName, String lineId, boolean enabled, Map<String, String> params) {
        this.rs.setGraphEnabled(chartName, lineId, enabled, params);
    }
}
