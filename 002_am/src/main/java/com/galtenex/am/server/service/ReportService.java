package com.galtenex.am.server.service;

import com.galtenex.am.dto.bean.BundleEntry;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ReportTO;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReportService {
    private static final Logger logger = Logger.getLogger(ReportService.class);
    
    private com.galtenex.am.report.ReportService rs;
    
    {
        this.rs = new com.galtenex.am.report.ReportService();
    }
    
    public ReportTO getReportParameterDescription(String reportName, String locale) {
        return this.rs.getReportParameterDescription(reportName, locale);
    }

    public Map<String, String> generateReport(Map<String, String> reportParams) {
        return this.rs.generateReport(reportParams);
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
