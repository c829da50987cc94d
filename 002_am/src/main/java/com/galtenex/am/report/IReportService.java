package com.galtenex.am.report;

import com.galtenex.am.dto.bean.BundleEntry;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ReportTO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * ReportService provides set of functions can be used by reports controller
 * manage the report processing and get formatted report generated.
 *
 */
public interface IReportService {

    /**
     * <p>
     * Querying records limit for audit query.
     * </p>
     */
    public static final String queryLimit = "10000";

    /**
     * <p>
     * Get parameter template for input, description object with input field
     * name and options, in both label key and display value.
     * </p>
     *
     * @param reportName
     *        The name of report job
     * @param locale
     *        The locale to translate parameter name
     * @return Description of parameter template
     */
    public ReportTO getReportParameterDescription(String reportName, String locale);

    /**
     * <p>
     * Validate user parameter input for prepare running report, with basic
     * value and logic validation.
     * </p>
     *
     * @param parameters
     *        user input parameters
     * @param r
     *        description of report parameter given by interface
     * @param isAllowQueryAll
     *        whether allow running report with query on all date
     * @return List of error log or translated value as a BundleEntry Set for
     *         view. It will remain empty if parameter pass validation.
     */
    public List<BundleEntry> validateReportCriteria(Map<String, String> parameters, ReportTO r, boolean isAllowQueryAll);

    /**
     * <p>
     * Run a report job and output the compiledFilled report object to
     * JasperPrint format.
     * </p>
     *
     * <p>
     * NOTE:<br/>
     * Clients can use return cache key to retrieve from report cache
     * with retrieveJasperPrintByReportCacheKey.
     * </p>
     *
     * @param uiParameters
     *        user input parameters
     * @return path or key for value that persist
     */
    public Map<String, String> generateReport(Map<String, String> uiParameters);

    /**
     * <p>
     * Export jasperPrint by file type into specific format of file stream to
     * os.
     * </p>
     *
     * @param print
     *        jasper file compiled with report job
     * @param os
     *        output stream for a specified client
     * @param fileType
     *        file type for output format
     * @param reportName
     *        name of the report
     * @param locale
     *        locale of the report
     * @throws IOException
     */
    public void exportReportByFileType(JasperPrint print, OutputStream os, String fileType, String reportName,
            String locale) throws IOException;

    /**
     * <p>
     * Persist jasperPrint report to the given path.
     * </p>
     *
     * @param jp
     *        jasperPrint of compiledFilled Report object to persist
     * @param path
     *        key that we will use for persist it
     * @param fileType
     *        file type for output format
     * @throws JRException
     */
    public void saveReportToPathByFileType(JasperPrint jp, String path, String fileType) throws JRException;

    /**
     * <p>
     * Retrieve jasperPrint reportCache file, by reportCacheKey for view on webUI.
     * </p>
     *
     * @param reportCacheKey
     *        key of file to detach the persistence to view
     * @return jasperPrint of compiledFilled Report object
     */
    public JasperPrint retrieveJasperPrintByReportCacheKey(String reportCacheKey);

    /**
     * <p>
     * Filter event categories by those approved in the licence.
     * </p>
     *
     * @param approvedEventCategory
     *        Top categories of approved event, according to the licence
     */
    public List<EnumConstant.EventCategoryTO> getLicenceApprovedCategories(List<EnumConstant.EventCategoryTO> approvedEventCategory);

    /**
     * <p>
     * Set a switch to enabled/disabled graph export to all export format.
     * </p>
     *
     * @param filePattern
     * @param appName
     * @param isEnabled
     * @param exportParams
     */
    public void setGraphEnabled(String filePattern, String appName, boolean isEnabled, Map<String, String> exportParams);
}
