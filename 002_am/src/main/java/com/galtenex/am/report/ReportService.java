/*
 * Compiles JRXML report templates from the classpath, caches them, fills them and hands out the
 * filled prints by key. getReportParameterDescription reads a template's parameter properties into
 * a ReportTO, and validateReportCriteria checks user input against that ReportTO. generateReport
 * then fills the report with a swap-file virtualizer and stores the print under a random key. The
 * caller passes that key to retrieveJasperPrintByReportCacheKey, which also removes the entry, and
 * then exports through exportReportByFileType or saveReportToPathByFileType. Both export methods
 * release the print's virtualizer when they finish. Static fields cache the audit policy and the
 * report configuration, which the query-limit, CSV-encoding and isolation-level lookups share.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAuditPolicy;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.licence.ILicenceModule;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BundleEntry;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.ReportParamTO;
import com.galtenex.am.dto.bean.ReportTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.HibernatePersistenceProvider.SessionWrapper;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Set;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRVirtualizationContext;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * This class utilizes the Jasper Report plugin to service various report generation requests.
 */
public class ReportService implements IReportService {
    static Logger logger = Logger.getLogger(ReportService.class);
    private static final String DESCRIPTION = "description";
    private static final String TRUE = "true";
    /**
     * Classpath location of the label bundle that generateReport passes to setReportLabels for
     * every report it fills.
     */
    public static final String REPORT_LABEL_PROPERTIES_PATH = "report/JasperReportLabel.properties";
    public static final String REPORT_FONT = "ARIALUNI.TTF";
    public static final String REPORT_FONT_NAME = "Arial Unicode MS";


	// Cached audit policy and report configuration
	private static IAuditPolicy ap = null;
	/**
	 * Re-read on every call to retrieveReportConfiguration, which getCSVEncodingFormat and
	 * getAuditIsolationLevel both call first, so readers get the current module handler rather
	 * than a value cached at startup.
	 */
	private static ReportConfiguration rc = null;

	// Obtain an instance of the single policy repository.
	private static final PolicyRepository pr = PolicyRepository.getInstance();

	// Random source for report cache keys
	private static final SecureRandom KEY_GENERATOR = new SecureRandom();


	/**
	 * Writes a filled print to a caller-owned stream. fileType must be exactly "PDF", "HTML" or
	 * "CSV", and the match is case-sensitive. Any other value throws UnsupportedOperationException
	 * inside the try, so it reaches the caller wrapped in JavaRuntimeException like every other
	 * failure. Whatever the outcome, the stream is flushed and closed and the print's virtualizer
	 * is cleaned up. A print can therefore be exported once, and it must have been filled with a
	 * registered virtualizer, as generateReport does.
	 */
	@Override
	public void exportReportByFileType(JasperPrint jasperPrint,
			OutputStream outputStream, String reportName, String fileType,
			String image_uri) throws IOException {
		StopWatch w = StopWatch.getInstance();
		try {
			// Resets and enables the watch so that the lapses recorded below cover only this
			// export. The finally block logs the totals and disables the watch again.
			callStopWatchToStartTracking(w);
			w.lapse("Retrieving jasperprint report-"+reportName+"...");
			if(fileType.equals("PDF")) {
				logger.info("Exporting report-"+reportName+" to PDF Stream... ");
				
				JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream);
			}
			else if (fileType.equals("HTML")) {
				logger.info("Exporting report-"+reportName+" to HTML... ");

				JRHtmlExporter htmlExporter = new JRHtmlExporter();
				htmlExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				htmlExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
				// Image references in the generated HTML are written relative to this URI, so the
				// caller must serve the images from there. Sizes are written in points.
				htmlExporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, image_uri);
				htmlExporter.setParameter(JRHtmlExporterParameter.SIZE_UNIT,"pt");

				htmlExporter.exportReport();	
			}else if(fileType.equals("CSV")){
                logger.info("Exporting report-"+reportName+" to CSV... ");
				JRCsvExporter csvExporter = new JRCsvExporter();
				csvExporter.setParameter(JRCsvExporterParameter.JASPER_PRINT,jasperPrint);
				csvExporter.setParameter(JRCsvExporterParameter.OUTPUT_STREAM, outputStream);
				// The CSV character encoding comes from the report configuration, which is looked
				// up again on each export.
				csvExporter.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING, getCSVEncodingFormat());

				csvExporter.exportReport();  
			}
			else{
				throw new UnsupportedOperationException(fileType + " report format is not supported");
			}
			logger.info("Report-"+reportName+" exported to "+fileType+" format successfully... ");
		}catch (Exception e) {
			logger.error("Exception while generating report-"+reportName+", msg="+e.getMessage(), e);
			// Checked and unchecked failures alike leave the method as JavaRuntimeException, with
			// the original exception kept as the cause.
			throw new JavaRuntimeException("Exception while generating report, msg="+e.getMessage(),e);
		}finally {
			// The stream is closed even after a failure, so the caller gives up ownership of the
			// stream by calling this method.
			outputStream.flush();
			outputStream.close();
			// Cleanup runs only after export because the virtualized pages are read back from the
			// swap file while exporting. Once it has run, the print's swapped pages are released,
			// so the print cannot be exported again.
			JRVirtualizationContext.getRegistered(jasperPrint).getVirtualizer().cleanup();
			w.lapse("Report-"+reportName+" exported to "+fileType+" format successfully... ");
            callStopWatchToPrintLog(w, logger);
		}
	}

    /**
     * Writes a filled print to a file path. Unlike exportReportByFileType, the format match here
     * ignores case, and JRException propagates without being wrapped. This method does not call
     * callStopWatchToStartTracking, so the watch is not reset before the lapse below. The finally
     * block still cleans up the print's virtualizer, so the print is spent afterwards.
     */
    @Override
    public void saveReportToPathByFileType(JasperPrint jasperPrint, String reportPath,String fileType) throws JRException{
        StopWatch w = StopWatch.getInstance();
        w.lapse("export jasperprint to report...");
        try{
            if (fileType.equalsIgnoreCase("PDF")){
                JasperExportManager.exportReportToPdfFile(jasperPrint,reportPath);
            }
            else if(fileType.equalsIgnoreCase("HTML")){
                JasperExportManager.exportReportToHtmlFile(jasperPrint, reportPath);
            }
            else if(fileType.equalsIgnoreCase("CSV")){
                JRCsvExporter csvExporter = new JRCsvExporter();
				// CSV goes through an explicit exporter so that the configured encoding can be
				// applied. The PDF and HTML branches use the export manager's defaults.
				File reportFile = new File(reportPath);
                csvExporter.setParameter(JRCsvExporterParameter.JASPER_PRINT,jasperPrint);
                csvExporter.setParameter(JRCsvExporterParameter.OUTPUT_FILE, reportFile);
                csvExporter.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING, getCSVEncodingFormat());

                csvExporter.exportReport();
            }
            else{
                throw new UnsupportedOperationException(fileType+" report format is not supported");
            }
        }
        finally{
            JRVirtualizationContext.getRegistered(jasperPrint).getVirtualizer().cleanup();
            callStopWatchToPrintLog(w,logger);
        }
    }

    /**
     * Builds the form description for one template. The template name is used as given, without
     * the "_CSV" suffix. Properties are collected for each parameter that is not system-defined,
     * and the names are processed in sorted order. Only parameters whose userInput property is
     * exactly "true" become ReportParamTO entries. The parameters named SEGMENT_RELATED and
     * REPORT_NAME set report-level fields instead. Labels are resolved for the given locale
     * through ServerLabelManager.
     */
    @Override
    public ReportTO getReportParameterDescription(String reportName, String locale) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        try {
            JasperReport report = getReport(reportName);
            if (report != null) {
                JRParameter[] param = report.getParameters();
                for (int i = 0; i < param.length; i++) {
                    // Built-in JasperReports parameters are system-defined and are skipped, so
                    // only parameters declared in the JRXML are described.
                    if (!param[i].isSystemDefined()) {
                        map.put(param[i].getName(),getParameterProperties(param[i]));
                    }
                }
            }
        } catch (JRException e) {
            // A template that cannot be loaded or compiled surfaces as JavaRuntimeException,
            // naming the report.
            throw new JavaRuntimeException("Unable to load "+reportName+" parameter description. "+e.getMessage(),e);
        }
        ReportTO reportTO = new ReportTO();
        if (map.size() > 0) {
            Object[] parameterNames = map.keySet().toArray();
            // HashMap key order is undefined. Sorting the names as strings makes the loop visit
            // the parameters in a stable ascending order on every call.
            Arrays.sort(parameterNames);
            for (int i = 0; i < parameterNames.length; i++) {
                Map<String, String> paramProperties = map.get(parameterNames[i]);
                // Without a label property, the parameter name itself becomes the label key. For
                // example, a parameter START_DATE with no label property gets the label key
                // "START_DATE", which is then looked up in the locale bundle.
                String labelKey = paramProperties.get("label") == null ? ((String) parameterNames[i]).trim() : paramProperties.get("label").trim();
                String userInput = paramProperties.get("userInput") == null ? "false" : paramProperties.get("userInput");
                String descriptionKey = paramProperties.get(DESCRIPTION) == null ? "" : paramProperties.get(DESCRIPTION);
                String isNumeric =  paramProperties.get("isNumeric") == null ? "false" : paramProperties.get("isNumeric");
                String mandatory =  paramProperties.get("mandatory") == null ? "false" : paramProperties.get("mandatory");
                // Mandatory parameters get " * " appended to the localized label, so a label
                // "Start Date" becomes "Start Date * ". The validators strip the asterisk again
                // with removeAstericSign before they put the label in a message.
                String label = mandatory.equals(TRUE)?ServerLabelManager.getProperty(locale, labelKey.trim())+" * ":ServerLabelManager.getProperty(locale, labelKey.trim());
                String isStartDate =  paramProperties.get("startDate") == null ? "false" : paramProperties.get("startDate");
                String isEndDate =  paramProperties.get("endDate") == null ? "false" : paramProperties.get("endDate");
                // The defaults are not uniform. includeAllUserStore, includeDummyStore and
                // isWidgetEnabled default to "true", while the other flags default to "false" or
                // null.
                String includeAllUserStore =  paramProperties.get("includeAllUserStore") == null ? "true" : paramProperties.get("includeAllUserStore");
                String includeDummyStore = paramProperties.get("includeDummyStore") == null ? "true" : paramProperties.get("includeDummyStore");
                String noUserStore = paramProperties.get("noUserStore") == null ? "false" : paramProperties.get("noUserStore");
                // FlexibleWidgets.valueOf throws IllegalArgumentException for a name that matches
                // no constant. Nothing here catches it, so it reaches the caller.
                ReportParamTO.FlexibleWidgets flexibleWidget = paramProperties.get("flexibleWidget") == null ? ReportParamTO.FlexibleWidgets.TextWidget : ReportParamTO.FlexibleWidgets.valueOf(paramProperties.get("flexibleWidget"));
                String paramName = (String) parameterNames[i];
                String fieldType = paramProperties.get("fieldType") == null ? null : paramProperties.get("fieldType");
                String listBoxDataSource = paramProperties.get("listBoxDataSource") == null ? null : paramProperties.get("listBoxDataSource");
                String isIPAddress = paramProperties.get("isIPAddress") == null ? "false" : paramProperties.get("isIPAddress");
                String isWidgetEnabled = paramProperties.get("isWidgetEnabled") == null ? "true" : paramProperties.get("isWidgetEnabled");
                String integerRangeLimit = paramProperties.get("integerRangeLimit") == null ? null : paramProperties.get("integerRangeLimit");
                String limitedCategories = paramProperties.get("limitedCategories") == null ? null : paramProperties.get("limitedCategories");
                String excludedCategories = paramProperties.get("excludedCategories") == null ? null : paramProperties.get("excludedCategories");
                String selectedCategory = paramProperties.get("selectedCategory") == null ? null : paramProperties.get("selectedCategory");
                String limitedEventTypes = paramProperties.get("limitedEventTypes") == null ? null : paramProperties.get("limitedEventTypes");
                String excludedEventTypes = paramProperties.get("excludedEventTypes") == null ? null : paramProperties.get("excludedEventTypes");
                // Whether the report is segment-related is read from the property named "value".
                // It is used only when the parameter is SEGMENT_RELATED.
                String segmentRelated = paramProperties.get("value") == null ? "false" : paramProperties.get("value");
                String reportListing = paramProperties.get("reportListing") == null ? "" : paramProperties.get("reportListing");
                // A missing selectionLimit property becomes -1, which validateSelectionLimit
                // treats as no limit. A non-numeric value throws NumberFormatException here.
                Integer selectionLimit = paramProperties.get("selectionLimit") == null ? new Integer("-1") : new Integer(paramProperties.get("selectionLimit"));
                String labelWidgetValue = paramProperties.get("labelWidgetValue") == null ? "" : paramProperties.get("labelWidgetValue");
                // The property key starts with an upper-case F, unlike the other keys, so a
                // template must spell it exactly this way.
                String functionNameUsedForExclude = paramProperties.get("FunctionNameUsedForExclude") == null ? null : paramProperties.get("FunctionNameUsedForExclude");
                String integerLowerLimit = paramProperties.get("integerLowerLimit") == null ? null : paramProperties.get("integerLowerLimit");
                String userStoreHandlerClasses = paramProperties.get("userStoreHandlerClasses") == null ? null : paramProperties.get("userStoreHandlerClasses");
                String ucmTROutputType = paramProperties.get("ucmTROutputType") == null ? null : paramProperties.get("ucmTROutputType");
                String isUcmAudit = paramProperties.get("isUcmAudit") == null ? "false" : paramProperties.get("isUcmAudit");
                String targetResourceHandlerClasses = paramProperties.get("targetResourceHandlerClasses") == null ? null : paramProperties.get("targetResourceHandlerClasses");
                // The property key is "groupCriteriaNotNull", but the value is stored as the
                // string field groupedCriteriaNotNull. validateGroupCriteriaNotNull compares that
                // string with "true", ignoring case.
                String groupedCriteriaNotNull = paramProperties.get("groupCriteriaNotNull") == null ? "false" : paramProperties.get("groupCriteriaNotNull");


                // Boolean.valueOf yields true only for "true" in any case. Any other text, or the
                // default "false", leaves the report not segment-related.
                if (paramName.equals("SEGMENT_RELATED")) {
                    reportTO.setSegmentRelated(Boolean.valueOf(segmentRelated));
                }

                if (paramName.equals("REPORT_NAME")) {
                    reportTO.setReportName(labelKey);
                }

                // Only the exact lower-case string "true" makes the parameter a user input. Other
                // parameters contribute only through the two special names above.
                if (TRUE.equals(userInput)) {
                    ReportParamTO reportParamTO = new ReportParamTO();
                    reportParamTO.setFieldType(fieldType);
                    reportParamTO.setParamName(paramName);
                    reportParamTO.setLabel(label);
                    reportParamTO.setLabelKey(labelKey);
                    reportParamTO.setUserInput(true);
                    reportParamTO.setDescription(descriptionKey);
                    reportParamTO.setListBoxDataSource(listBoxDataSource);
                    reportParamTO.setReportListing(reportListing);
                    reportParamTO.setSelectionLimit(selectionLimit);
                    reportParamTO.setFlexibleWidget(flexibleWidget);
                    reportParamTO.setLabelWidgetValue(labelWidgetValue);
                    reportParamTO.setFunctionNameUsedForExclude(functionNameUsedForExclude);
                    reportParamTO.setGroupedCriteriaNotNull(groupedCriteriaNotNull);

                    if (paramProperties.get("userStoreWidgetName") != null) {
                        reportParamTO.setUserStoreWidgetName(paramProperties.get("userStoreWidgetName"));
                    }
                    // For parameters literally named label, userInput or description, the flags
                    // below are skipped and stay at ReportParamTO's own defaults. Such a parameter
                    // is still added at the end.
                    if (!paramName.equals("label") && !paramName.equals("userInput") && !paramName.equals(DESCRIPTION)) {
                        // This flag, like isWidgetEnabled further down, turns false only on the
                        // exact string "false", and any other text means true. The remaining flags
                        // work the other way round and need exactly "true".
                        if (includeAllUserStore.equals("false")) {
                            reportParamTO.setIncludeAllUserStore(false);
                        } else {
                            reportParamTO.setIncludeAllUserStore(true);
                        }

                        if (includeDummyStore.equals(TRUE)) {
                            reportParamTO.setIncludeDummyStore(true);
                        } else {
                            reportParamTO.setIncludeDummyStore(false);
                        }

                        if (noUserStore.equals(TRUE)) {
                            reportParamTO.setNoUserStore(true);
                        } else {
                            reportParamTO.setNoUserStore(false);
                        }

                        if (mandatory.equals(TRUE)) {
                            reportParamTO.setIsMandatory(true);
                        } else {
                            reportParamTO.setIsMandatory(false);
                        }

                        if (isNumeric.equals(TRUE)) {
                            reportParamTO.setIsNumeric(true);
                        } else {
                            reportParamTO.setIsNumeric(false);
                        }

                        if(integerRangeLimit != null ) {
                            reportParamTO.setIntegerRangeLimit(integerRangeLimit);
                        }
                        if (integerLowerLimit != null ){
                            reportParamTO.setIntegerLowerLimit(integerLowerLimit);
                        }

                        if (isIPAddress.equals(TRUE)) {
                            reportParamTO.setIsIPAddress(true);
                        } else {
                            reportParamTO.setIsIPAddress(false);
                        }

                        if (isWidgetEnabled.equals("false")) {
                            reportParamTO.setWidgetEnabled(false);
                        } else {
                            reportParamTO.setWidgetEnabled(true);
                        }

                        if (isStartDate.equals(TRUE)) {
                            reportParamTO.setIsStartDate(true);
                        } else {
                            reportParamTO.setIsStartDate(false);
                        }

                        if (isEndDate.equals(TRUE)) {
                            reportParamTO.setIsEndDate(true);
                        } else {
                            reportParamTO.setIsEndDate(false);
                        }

                        // For list boxes, every property whose name contains "option." anywhere is
                        // added with its full property name as the key. For example,
                        // option.1=Daily adds the pair ("option.1", "Daily").
                        if(reportParamTO.getFieldType()!=null && reportParamTO.getFieldType().equals("listBox")){

                            for (String prop : paramProperties.keySet()) {
                                if(prop.indexOf("option.")!=-1){
                                    reportParamTO.addOptionValues(prop, paramProperties.get(prop));
                                }
                            }
                        }

                        if (limitedCategories != null) {
                            reportParamTO.setLimitedCategories(limitedCategories);
                        }
                        if (excludedCategories != null) {
                            reportParamTO.setExcludedCategories(excludedCategories);
                        }

                        if (selectedCategory != null) {
                            reportParamTO.setSelectedCategory(selectedCategory);
                        }

                        if (limitedEventTypes != null) {
                            reportParamTO.setLimitedEventTypes(limitedEventTypes);
                        }
                        if (excludedEventTypes != null) {
                            reportParamTO.setExcludedEventTypes(excludedEventTypes);
                        }
                        if (userStoreHandlerClasses != null) {
                            reportParamTO.setUserStoreHandlerClasses(userStoreHandlerClasses);
                        }
                        if (ucmTROutputType != null){
                            reportParamTO.setUcmTROutputType(ucmTROutputType);
                        }
                        if (isUcmAudit.equals(TRUE)) {
                            reportParamTO.setIsUcmAudit(true);
                        } else {
                            reportParamTO.setIsUcmAudit(false);
                        }
                        if (targetResourceHandlerClasses != null) {
                            reportParamTO.setTargetResourceHandlerClasses(targetResourceHandlerClasses);
                        }

                    }
                    // The parameter is added even when the guard above skipped the flag settings.
                    reportTO.addReportParam(reportParamTO);
                }
            }
        }
        return reportTO;
    }

    /**
     * Reads "locale", "report" and "format" from reportParams and changes the caller's map by
     * adding resultQueryExceedLimitIndicator. The report object comes from the template named by
     * "report". The fill uses the template resolved by resolveReportJRXMLName, which differs for
     * CSV. The filled print is stored under a fresh random key. The returned map pairs the report
     * name with that key and adds RESULT_EXCEED_LIMIT. Any failure is wrapped in
     * JavaRuntimeException.
     */
    @Override
    public Map<String, String> generateReport(Map<String, String> reportParams) {
        String locale = reportParams.get("locale");
        String reportName = reportParams.get("report");
        logger.info("Generating report-"+reportName+"...");
		Map<String, String> reportKeyMap = new HashMap<String, String>();
		try {
			JRSwapFileVirtualizer virtualizer = null;
			// The swap file is created in the JVM temporary directory with 4096-byte blocks and
			// grows by at least 200 blocks at a time. The virtualizer keeps up to 10 pages in
			// memory and owns the swap file, so its cleanup in the export methods releases the
			// file.
			JRSwapFile jrswapfile = new JRSwapFile(System.getProperty("java.io.tmpdir"), 4096, 200);

			virtualizer = new JRSwapFileVirtualizer(10, jrswapfile, true);

			// getIReport returns null when the template has no IREPORT parameter. Every exception
			// raised from here on ends in the catch below.
			AbstractReport iReport = getIReport(reportName);
            iReport.setLocale(locale);

			// The report object receives its locale, the request parameters and the labels before
			// its data source is requested at 386.
			iReport.setParameters(reportParams);
            iReport.setReportLabels(REPORT_LABEL_PROPERTIES_PATH, reportName, reportParams);
			String reportTemplateName = reportParams.get("report");
			String format = reportParams.get("format");
			// For example, report "Logins" in format "csv" is filled from report/Logins_CSV.jrxml,
			// while its parameters and report object still come from report/Logins.jrxml.
			JasperReport report = getReport(resolveReportJRXMLName(reportTemplateName, format));
			ReportDataSource dataSource = iReport.getDataSource();

			// This must be put into reportParams before the copy at 393 so that the template
			// receives the flag as the string "true" or "false".
			reportParams.put("resultQueryExceedLimitIndicator", new Boolean(dataSource.isResultExceedQueryLimit()).toString());

			Map<String, Object> newReportParams = new HashMap<String, Object>();
			// The virtualizer is writable while pages are produced during the fill and is switched
			// to read-only at 400, once the print is complete.
			virtualizer.setReadOnly(false);

			newReportParams.putAll(reportParams);
			// Passing the virtualizer as REPORT_VIRTUALIZER makes the fill register it for the
			// print. JRVirtualizationContext.getRegistered in the export methods finds it through
			// that registration.
			newReportParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
            StopWatch w = StopWatch.getInstance();
            callStopWatchToStartTracking(w);
            w.lapse("fill report using JRSwapFileVirtualizer...");
			JasperPrint jPrint = JasperFillManager.fillReport(report, newReportParams,dataSource.getDataSource());

			virtualizer.setReadOnly(true);
			// The key goes both into the shared print repository and into the returned map. For
			// example, the result might be {"Logins": "123456789", "RESULT_EXCEED_LIMIT":
			// "false"}, and the caller later passes "123456789" to
			// retrieveJasperPrintByReportCacheKey.
			Integer key = getKey();
			JasperReportPrintRepository.getInstance().put(key.toString(),jPrint);
			reportKeyMap.put(reportName, key.toString());
			reportKeyMap.put("RESULT_EXCEED_LIMIT", new Boolean(dataSource.isResultExceedQueryLimit()).toString());
            w.lapse("done filling report");
            callStopWatchToPrintLog(w, logger);
            logger.info("generate report:"+reportName+" ended with key:"+key.toString());
		}catch (Exception e) {
			logger.error("Exception while generating report-"+reportName+", msg="+e.getMessage(), e);
			throw new JavaRuntimeException("Exception while generating report, msg="+e.getMessage(),e);
		}
		return reportKeyMap;
	}

    /**
     * Suffix JRXML filename with "_CSV" if generated report format is CSV.
     *
     * @param reportName
     * 
     * @param format
     * @return
     */
    private String resolveReportJRXMLName(String reportName, String format) {
        // The comparison ignores case, so "csv" and "CSV" both select the "_CSV" template.
        if(format.equalsIgnoreCase("CSV")){
            StringBuilder name = new StringBuilder(reportName).append("_CSV");
            return name.toString();
        }else{
            return reportName;
        }
    }

    /**
	 * Get random key used in storing jPrint object in the repository
	 * @return
	 */
	private Integer getKey() {
		// nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1, so keys are
		// never negative. If the repository already holds the key, the method draws again
		// recursively until it finds a free one.
		int key = KEY_GENERATOR.nextInt(Integer.MAX_VALUE);
		if (!JasperReportPrintRepository.getInstance().contains(new Integer(key).toString())) {
			return key;
		} else {
			return getKey();
		}
	}

	/**
	 * Hands out a print once. The entry is removed right after it is read, so a second call with
	 * the same key no longer finds that print in the repository.
	 */
	@Override
	public JasperPrint retrieveJasperPrintByReportCacheKey(String key) {
		JasperPrint jPrint = JasperReportPrintRepository.getInstance().get(key);
		JasperReportPrintRepository.getInstance().remove(key);
		logger.info("report retrieved, key:"+key.toString());
		return jPrint;
	}

	/**
	 * Runs the checks in a fixed order and gathers their message entries, each a bundle key plus
	 * arguments, into one list. An empty list means the input passed. The numeric check controls
	 * whether the integer range check runs, and the invalidDate flag from the caller skips the
	 * date range check. Each check looks only at the submitted keys that have a matching
	 * ReportParamTO.
	 */
	@Override
	public List<BundleEntry> validateReportCriteria(Map<String, String> reportInputValue, ReportTO reportTO, boolean invalidDate) {
		List<BundleEntry> validationBundleEntries = new ArrayList<BundleEntry>();
		Map<String, ReportParamTO> reportParams = reportTO.getReportParams();
		boolean isInteger = false;
		BundleEntry bundleEntry = checkMandatoryFields(reportInputValue, reportParams);
		if(bundleEntry != null){
			validationBundleEntries.add(bundleEntry);

		}

		bundleEntry = checkIsNumericFields(reportInputValue, reportParams);
        if(bundleEntry != null){
			validationBundleEntries.add(bundleEntry);
		} else {
		    // The range check below parses values with new Integer. It therefore runs only when no
		    // numeric-flagged field failed, so a flagged non-numeric value cannot throw
		    // NumberFormatException there.
		    isInteger = true;
		}

		List<BundleEntry> bundleEntries = null;
		// When the caller has already found a date invalid, comparing the dates would be
		// meaningless, so the range comparison is skipped.
		if(!invalidDate) {
			bundleEntries = validateRangeDate(reportInputValue, reportParams);

			if(bundleEntries.size() > 0) {
				validationBundleEntries.addAll(bundleEntries);
			}
		}

		bundleEntries = validateLocaleAndFormat(reportInputValue, reportParams);
		if(bundleEntries.size() > 0) {
			validationBundleEntries.addAll(bundleEntries);
		}

		bundleEntry = checkIsIPAddress(reportInputValue, reportParams);
		if(bundleEntry != null){
			validationBundleEntries.add(bundleEntry);
		}
		if(isInteger) {
		    bundleEntries = validateIntegerRangeLimit(reportInputValue, reportParams);
		    if(bundleEntries != null) {
		        validationBundleEntries.addAll(bundleEntries);
		    }
        }

        bundleEntry = checkViewSegmentRight(reportInputValue,reportTO);
        if(bundleEntry != null){
            validationBundleEntries.add(bundleEntry);
        }

       bundleEntry = validateSelectionLimit(reportInputValue, reportParams);
       if(bundleEntry != null){
           validationBundleEntries.add(bundleEntry);
       }

       bundleEntries = validateGroupCriteriaNotNull(reportInputValue, reportParams);
        if(bundleEntries != null) {
            validationBundleEntries.addAll(bundleEntries);
        }

        bundleEntry = validateAuditQueryLimitAgainstPolicy(reportInputValue,reportParams);
		if(bundleEntry != null) {
		    validationBundleEntries.add(bundleEntry);
        }
		return validationBundleEntries;
	}


    /**
     * Maps each event category that needs a licence to the name of its licence module. The
     * constant ESSOClient holds EventCategoryTO.USOClient. EVENT_CATEGORIES and the
     * CATEGORIES_LICENCE keys hold the same seven categories, and both are exposed only as
     * unmodifiable views.
     */
    public final static class EventCategoryNeedLicence{
        public static final EventCategoryTO ESSOClient = EventCategoryTO.USOClient;
        public static final EventCategoryTO ESSO = EventCategoryTO.ESSO;
        public static final EventCategoryTO Token = EventCategoryTO.Token;
        public static final EventCategoryTO NASClient = EventCategoryTO.NASClient;
        public static final EventCategoryTO UAM = EventCategoryTO.UAM;
        public static final EventCategoryTO ApplicationPrivilege = EventCategoryTO.ApplicationPrivilege;
        public static final EventCategoryTO UCM = EventCategoryTO.UCM;

        public static final Set<EventCategoryTO> EVENT_CATEGORIES = Collections.unmodifiableSet(new HashSet<EventCategoryTO>(Arrays.asList(ESSOClient,ESSO,Token,NASClient,UAM,ApplicationPrivilege,UCM)));
        /**
         * The mutable backing map stays private. After the static block, callers see it only
         * through CATEGORIES_LICENCE.
         */
        private static final Map<EventCategoryTO, String> map = new HashMap<EventCategoryTO,String>();
        public static final Map<EventCategoryTO, String>CATEGORIES_LICENCE;
        static{
            map.put(ESSOClient,"USO");
            map.put(ESSO, "USO");
            map.put(Token,"UAS");
            map.put(NASClient,"UAS");
            map.put(UAM,"UAM");
            map.put(ApplicationPrivilege,"UAM");
            map.put(UCM,"UCM");

            CATEGORIES_LICENCE = Collections.unmodifiableMap(map);

        }

    }


    /**
     *
     * @param category
     * @return null if category need licence but no licence. category if category don't need licence or have licence
     */
    public String getLicenceApprovedCategory(String category){
        // EventCategoryTO.valueOf throws IllegalArgumentException for a name that is not a
        // constant. A category outside the licensed set is returned unchanged. A category inside
        // it is returned only when its module is present and enabled, and otherwise the method
        // returns null. Each call fetches the licence again through LicenceModule.getLicence.
        EventCategoryTO e = EventCategoryTO.valueOf(category);
        if(EventCategoryNeedLicence.EVENT_CATEGORIES.contains(e)){

            // This test holds for every member of EVENT_CATEGORIES because both collections are
            // built from the same seven categories. For these categories the null result therefore
            // comes from a missing or disabled module.
            if(EventCategoryNeedLicence.CATEGORIES_LICENCE.containsKey(e)){
                String liceneModule = EventCategoryNeedLicence.CATEGORIES_LICENCE.get(e);
                IServerContext cx =  J2seServerContext.getInstance();
                ILicenceModule mod = null;
                // The module name picks the getter. For example, Token maps to "UAS", so the UAS
                // module's isEnabled decides whether Token is kept.
                if(liceneModule.equals("USO")){
                    mod =LicenceModule.getLicence(cx, cx.getCompleteServer()).getUSOModule();
                }else if(liceneModule.equals("UAS")){
                    mod =LicenceModule.getLicence(cx, cx.getCompleteServer()).getUASModule();
                }else if(liceneModule.equals("UAM")){
                    mod =LicenceModule.getLicence(cx, cx.getCompleteServer()).getUAMModule();
                }else if (liceneModule.equals("UCM")){
                    mod =LicenceModule.getLicence(cx, cx.getCompleteServer()).getUCMModule();
                }

                if((mod !=null) && (mod.isEnabled())){
                    return category;
                }

            }
                return null;
        }else{
            return category;
        }

    }

    @Override
    public List<EventCategoryTO> getLicenceApprovedCategories(List<EventCategoryTO> categories){
        List<EventCategoryTO> finalizedCats = new ArrayList<EventCategoryTO>();
        for(EventCategoryTO category: categories){
            String cat = getLicenceApprovedCategory(category.toString());
            if(cat !=null)
            finalizedCats.add(EventCategoryTO.valueOf(cat));
        }
         return finalizedCats;
    }

    /**
     * this method is used to get the category, event pairs selected by user.
     * @param eventCategory
     * @param delimitter
     * @param defaultForAll
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<Set<EventCategoryTO>,Set<EventTypeTO>> getCatEventSets(String eventCategory,String delimitter, String defaultForAll){
        // Parses comma-separated entries of the form category, delimiter, event type, using
        // defaultForAll when eventCategory is null or empty. Entries without the delimiter are
        // ignored. All entries are merged into one category set and one event-type set, returned
        // as the single entry of the map. An empty list gives an empty map. For example,
        // "ESSO:All" with delimiter ":" adds ESSO and every type that EnumConstant.EVENT_TYPES
        // lists for ESSO.
        List catEventList;
        if (eventCategory != null && eventCategory.length() > 0) {
            catEventList = ReportUtil.convertCommaStringToList(eventCategory);
        } else {
            catEventList = ReportUtil.convertCommaStringToList(defaultForAll);
        }

        Map<Set<EventCategoryTO>, Set<EventTypeTO>> catEventListMap = new HashMap<Set<EventCategoryTO>, Set<EventTypeTO>>();
        Set<EventCategoryTO> catSet = new HashSet<EventCategoryTO>();
        Set<EventTypeTO> eventSet = new HashSet<EventTypeTO>();

        if (catEventList != null && catEventList.size() > 0) {
            Iterator it = catEventList.iterator();
            Map<EventCategoryTO, Set<EventTypeTO>> map = EnumConstant.EVENT_TYPES;
            while (it.hasNext()) {
                String value = (String) it.next();

                // indexOf finds the first delimiter, and the +1 below skips exactly one character,
                // matching a one-character delimiter. For "UAM:All" this gives cat "UAM" and event
                // "All".
                int lastIndex = value.indexOf(delimitter);
                if (lastIndex != -1) {
                    String cat = value.substring(0, lastIndex);
                    String event = value.substring(lastIndex + 1, value.length());

                    // substring never returns null, so in practice only the text "All" sends an
                    // entry to the else branch.
                    if (cat != null && !cat.equals("All")) {
                        cat = getLicenceApprovedCategory(cat);
                        catSet.add(EventCategoryTO.valueOf(cat));
                        if (event != null) {
                            if (event.equals("All")) {
                                Set<EventTypeTO> set = map.get(EventCategoryTO.valueOf(cat));
                                if (set != null) {
                                    eventSet.addAll(set);
                                }
                            } else {
                                eventSet.add(EventTypeTO.valueOf(event));
                            }
                        }
                    } else {
                        // A category of "All" adds every licence-approved category, whatever event
                        // part follows. Their types are then collected by looping over the whole
                        // catSet, which includes categories added by earlier entries.
                        catSet.addAll(this.getLicenceApprovedCategories(Arrays.asList(EventCategoryTO.values())));

                        for(EventCategoryTO c:catSet){
                            Set<EventTypeTO> set = map.get(c);
                            if (set != null) {
                                eventSet.addAll(set);
                            }
                        }
                    }

                }
            }
            // All entries end up as one key/value pair, so the map always has either zero entries
            // or one.
            catEventListMap.put(catSet, eventSet);
        }
        return catEventListMap;

    }

    @Override
    public void setGraphEnabled(String chartName, String lineId, boolean enabled, Map<String, String> params) {

        if(enabled) {
            ServerMonitoringChart.getInstance().enableTimeSeries(lineId, params);
        } else {
            ServerMonitoringChart.getInstance().disableTimeSeries(lineId, params);
        }
    }

    /**
     * Refreshes the cached audit policy first when it is missing or older than the repository's
     * copy. Returns the reportQueryRecordLimit attribute, or its default, as a decimal string, so
     * a limit of 5000 becomes "5000".
     */
    public static String getQueryRecordLimit() {

		if(isPolicyOutdated()) {
			retrieveAuditPolicy();
		}
		return new Integer(ap.getAttributeIntegerValueWithDefault("reportQueryRecordLimit")).toString();
	}

	/**
	 * Looks up the report configuration again before reading the CSV encoding, so a changed
	 * configuration takes effect on the next export.
	 */
	public static String getCSVEncodingFormat(){
		retrieveReportConfiguration();
		return rc.getCSVReportEncoding();

	}
    /**
     * This method will execute all query using isolation level
     * Isolation level is taken from the audit isolation level of the report configuration.
     *
	 * @param queryStringComplete
	 * @param queryParams
	 * @param params
     * @return
     */
	@SuppressWarnings("unchecked")
	public static List queryAuditAndAuditAttribute(String queryStringComplete, List queryParams, Map<String, String> params) {


        // A configured isolation level of null or 0 (JDBC's TRANSACTION_NONE) leaves the
        // connection as it is. Any other value is applied only if the database metadata reports
        // support for it. For example, 2 (TRANSACTION_READ_COMMITTED) is set before the query, and
        // the connection's previous level is restored in the finally block.
        Integer auditIsolationLevel = getAuditIsolationLevel();
        int auditIsolationLevelInt =  auditIsolationLevel != null ? auditIsolationLevel :0;
        // The value -1 marks that the original level was never read. The finally block restores
        // the level only when it holds a real value.
        int defaultLevel = -1;

        Connection connection = null;
        List resultList = null;
        SessionWrapper sessionWrapper = null;

        try {
            IQueryService queryService = J2seServerContext.getInstance().getQueryService();
            PersistenceManager persistentManager = ((PersistenceManager)(queryService));
            HibernatePersistenceProvider provider = (HibernatePersistenceProvider) persistentManager.getProvider(J2seServerContext.getInstance().getServerSession(), IUserStore.DOMAIN_STORE_ID, null);
            // The session wrapper is opened against the domain store and closed in the finally
            // block whatever the outcome.
            sessionWrapper = provider.getSessionWrapper(true, params);

            if(auditIsolationLevelInt != 0) {
                Session hSession = sessionWrapper.getSession();
                // The isolation level is changed on the JDBC connection of the Hibernate session
                // obtained just above.
                connection = hSession.connection();
                try {
                    // If reading the current level fails, the error is only logged and
                    // defaultLevel stays -1, so no restore happens later.
                    defaultLevel = connection.getTransactionIsolation();
                } catch(SQLException e) {
                    logger.error("Get transaction isolation connection error:", e);
                }

                try {
                    DatabaseMetaData metaData = connection.getMetaData();
                    // When the level is unsupported, nothing is changed and the query runs at the
                    // connection's existing level.
                    if (metaData.supportsTransactionIsolationLevel(auditIsolationLevelInt)) {
                        connection.setTransactionIsolation(auditIsolationLevelInt);
                    }

                } catch(SQLException e) {
                    logger.error("check support/ get transaction isolation error:", e);
                }

            }

            resultList  = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryStringComplete, queryParams, params);

        } catch(Exception e) {
            logger.error("Query audit report error:", e);
            // Every failure, including one from findByQuery, reaches the caller as QueryException.
            // The finally block still runs its restore and close.
            throw new QueryException("Query audit report error, msg="+e.getMessage(),e);
        } finally {

        	// connection is non-null only when the level was non-zero. The && short-circuit
        	// therefore stops before the Integer is unboxed in the case where it is null.
        	if(connection != null && auditIsolationLevel != 0 && defaultLevel != -1) {
                try {
                    connection.setTransactionIsolation(defaultLevel);
                } catch(SQLException e) {
                    logger.error("Set transaction isolation connection error:", e);
                }
            }
            if (sessionWrapper != null) {
                sessionWrapper.close();
            }

		}
        return resultList;
    }

	/**
	 * Checks that the locale is non-blank and names a non-empty resource bundle. Also checks that
	 * the format matches one of ReportTO.formats, ignoring case. It returns at most two entries
	 * and skips both checks when either map is null or no values were submitted. For example,
	 * format "xls" that is not in the list yields Err_InvalidArg2 with the arguments
	 * ["Lbl_Report_Format", "xls"].
	 */
	private List<BundleEntry> validateLocaleAndFormat(Map<String, String> reportParams, Map<String, ReportParamTO> reportParamTOMap) {
		List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
		if(reportParams != null && reportParamTOMap != null && reportParams.size() > 0) {
			String localeCriteriaValue = reportParams.get("locale");
			if(localeCriteriaValue == null || localeCriteriaValue.length() == 0) {
				List<String> argList = new ArrayList<String>();
				argList.add("Lbl_Locale");
				BundleEntry bundleEntry = new BundleEntry("Err_NoBlankArg1",argList);
				bundleEntries.add(bundleEntry);
			} else {
				Map<String, String> rb = ServerLabelManager.getResourceBundle(localeCriteriaValue);
				if(rb == null || rb.size() <= 0) {
					List<String> argList = new ArrayList<String>();
					argList.add("Lbl_Locale");
					argList.add(localeCriteriaValue);
					BundleEntry bundleEntry = new BundleEntry("Err_InvalidArg2",argList);
					bundleEntries.add(bundleEntry);
				}
			}

			String formatCriteriaValue = reportParams.get("format");
			boolean formatValid = false;
			if(formatCriteriaValue == null || formatCriteriaValue.length() == 0) {
				List<String> argList = new ArrayList<String>();
				argList.add("Lbl_Report_Format");
				BundleEntry bundleEntry = new BundleEntry("Err_NoBlankArg1",argList);
				bundleEntries.add(bundleEntry);
			} else {
				for(String format: ReportTO.formats) {
					if(formatCriteriaValue.equalsIgnoreCase(format)) {
						formatValid = true;
						break;
					}
				}
				if(!formatValid) {
					List<String> argList = new ArrayList<String>();
					argList.add("Lbl_Report_Format");
					argList.add(formatCriteriaValue);
					BundleEntry bundleEntry = new BundleEntry("Err_InvalidArg2",argList);
					bundleEntries.add(bundleEntry);
				}
			}
		}
		return bundleEntries;
	}

	/**
	 * Only submitted keys are inspected, so a mandatory parameter that is absent from reportParams
	 * is not reported here. The labels of blank mandatory fields are joined with ", " into one
	 * argument. For example, two blank date fields give a single Err_NoBlankArg1 with the argument
	 * "Start Date, End Date", after removeAstericSign has removed the " * " mark.
	 */
	private BundleEntry checkMandatoryFields(Map<String, String> reportParams,Map<String, ReportParamTO> reportTO) {
		StringBuffer labelStrBuffer = new StringBuffer();
		List<String> labelList = new ArrayList<String>();
		BundleEntry bundleEntry = null;
		if(reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0) {
			for(String criteria: reportParams.keySet()){
				String value = reportParams.get(criteria);
				ReportParamTO param = reportTO.get(criteria);
				if(param != null && param.getIsMandatory() && (value == null || value.length() == 0)){
					if(labelStrBuffer.length() > 0){
						labelStrBuffer.append(", ");
					}
					labelStrBuffer.append(ReportUtil.removeAstericSign(param.getLabel()));
				}
			}
		}
		if(labelStrBuffer.length() > 0){
			labelList.add(labelStrBuffer.toString());
			bundleEntry = new BundleEntry("Err_NoBlankArg1",labelList);
		}
		return bundleEntry;
	}

	/**
	 * Blank values are ignored here, because checkMandatoryFields reports those. Every non-blank
	 * value of a numeric-flagged parameter that ReportUtil.isNumeric rejects adds its label to the
	 * one Err_IntegerArg1 entry.
	 */
	private BundleEntry checkIsNumericFields(Map<String, String> reportParams,Map<String, ReportParamTO> reportTO) {
		StringBuffer labelStrBuffer = new StringBuffer();
		List<String> labelList = new ArrayList<String>();
		BundleEntry bundleEntry = null;
		if(reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0) {
			for(String criteria: reportParams.keySet()){
				String value = reportParams.get(criteria);
				ReportParamTO param = reportTO.get(criteria);
				if(value != null && value.length() > 0 && param != null && param.getIsNumeric() && !ReportUtil.isNumeric(value)){
					if(labelStrBuffer.length() > 0){
						labelStrBuffer.append(", ");
					}
					labelStrBuffer.append(ReportUtil.removeAstericSign(param.getLabel()));
				}
			}
		}
		if(labelStrBuffer.length() > 0){
			labelList.add(labelStrBuffer.toString());
			bundleEntry = new BundleEntry("Err_IntegerArg1",labelList);
		}
		return bundleEntry;
	}

	/**
	 * The value "*" is accepted as a wildcard and never checked as an address. The labels of the
	 * failing fields are gathered into a single Err_InvalidArg1 entry.
	 */
	private BundleEntry checkIsIPAddress(Map<String, String> reportParams, Map<String, ReportParamTO> reportTO) {
		StringBuffer labelStrBuffer = new StringBuffer();
		List<String> labelList = new ArrayList<String>();
		BundleEntry bundleEntry = null;
		if(reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0) {
			for(String criteria: reportParams.keySet()){
				String value = reportParams.get(criteria);
				ReportParamTO param = reportTO.get(criteria);
				if(param != null && value != null && value.length() > 0 && !value.equals("*") && param.getIsIPAddress() && !ReportUtil.IsValidIPAddress(value)){
					labelStrBuffer.append(ReportUtil.removeAstericSign(param.getLabel()));
				}
			}
		}
		if(labelStrBuffer.length() > 0){
			labelList.add(labelStrBuffer.toString());
			bundleEntry = new BundleEntry("Err_InvalidArg1",labelList);
		}
		return bundleEntry;
	}

    /**
     * An error is produced only for a segment-related report whose allowed segment list exists but
     * is empty. A null list skips the check.
     */
    private BundleEntry checkViewSegmentRight(Map<String, String> reportParams, ReportTO reportTO) {
        List<String> labelList = new ArrayList<String>();
        BundleEntry bundleEntry = null;
        if(reportTO.getSegmentRelated() && reportTO.getAllowSegUUIDs() != null && reportTO.getAllowSegUUIDs().size() == 0){
            bundleEntry = new BundleEntry("Err_NoAccessSegmentRight",labelList);
        }
        return bundleEntry;
    }

	/**
	 * Locates the start and end dates through the parameters' flags. A parameter flagged as both
	 * counts only as the start, because of the continue at 885. No submitted values for either
	 * date is accepted. Two non-blank values are compared with ReportUtil.getDiff. Exactly one
	 * missing or blank value yields Err_NoBlankArg1 naming the missing label. For example, start
	 * "2020-01-05" with a blank end yields the argument "End Date".
	 */
	private List<BundleEntry> validateRangeDate(Map<String, String> reportParams,Map<String, ReportParamTO> reportTO) {
		List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
		Map<String, String> labelMap = new HashMap<String, String>();
		String startDate = null;
		String endDate = null;
		boolean isDateRange = false;
		if(reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0) {
			for(String criteria: reportParams.keySet()){
				String value = reportParams.get(criteria);
				ReportParamTO param = reportTO.get(criteria);
				if(param != null && (param.getIsStartDate() || param.getIsEndDate())){
					isDateRange = true;
					if(param.getIsStartDate()) {
						labelMap.put("startDate", ReportUtil.removeAstericSign(param.getLabel()));
						startDate = value;
						continue;
					}
					if(param.getIsEndDate()) {
						labelMap.put("endDate", ReportUtil.removeAstericSign(param.getLabel()));
						endDate = value;
					}
				}
			}
			if(isDateRange) {
				List<String> labelList = new ArrayList<String>();
				// The first condition means neither date was submitted, or both are present and
				// non-blank. Every other combination, such as one date blank, falls to the else
				// branch.
				if((startDate == null && endDate == null) || (startDate != null && endDate != null && startDate.length() > 0 && endDate.length() > 0)) {
					if(startDate != null && endDate != null && startDate.length() > 0 && endDate.length() > 0) {
						// A negative difference is taken to mean the end date precedes the start
						// date. The message arguments list the end label first, then the start
						// label.
						if(ReportUtil.getDiff(String.valueOf(startDate),String.valueOf(endDate)) < 0) {
							labelList.add(labelMap.get("endDate"));
							labelList.add(labelMap.get("startDate"));
							BundleEntry bundleEntry = new BundleEntry("Err_NoEarlierThanArg2",labelList);
							bundleEntries.add(bundleEntry);
						}
					}
				}else {
					StringBuffer dates = new StringBuffer();
					if(startDate == null || startDate.length() == 0) {
						String startDateLbl = labelMap.get("startDate");
						// When no parameter carries the date flag, the literal text "startDate"
						// stands in as the label, and the same applies to "endDate" below.
						if(startDateLbl == null){
							startDateLbl = "startDate";
						}
						dates.append(startDateLbl);
					}
					if(endDate == null || endDate.length() == 0){
						String endDateLbl = labelMap.get("endDate");
						if(endDateLbl == null){
							endDateLbl = "endDate";
						}
						dates.append(endDateLbl);
					}
					labelList.add(dates.toString());
					BundleEntry bundleEntry = new BundleEntry("Err_NoBlankArg1",labelList);
					bundleEntries.add(bundleEntry);
				}
			}
		}
		return bundleEntries;
	}

    /**
     * Applies each parameter's upper and lower integer limits to its value. Above the upper limit
     * gives Err_NoGreaterArg2 with the label and the limit. Below zero gives Err_GreaterArg2 with
     * the argument "-1". Below the lower limit gives Err_GreaterArg2 with that limit. For example,
     * with a limit of "100", the value "150" yields ["Top N", "100"]. Values are parsed with new
     * Integer, so they must be integer text.
     */
    private List<BundleEntry> validateIntegerRangeLimit(Map<String, String> reportParams, Map<String, ReportParamTO> reportTO) {
        List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
        if (checkIsNumericFields(reportParams,reportTO) != null) {

        }

        if(reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0) {
            for(String criteria: reportParams.keySet()){
                String value = reportParams.get(criteria);
                ReportParamTO param = reportTO.get(criteria);
                if(value != null && value.length() > 0 && param != null && param.getIntegerRangeLimit() != null){
                    String strLimit = param.getIntegerRangeLimit();
                    Integer limit = new Integer(strLimit);
                    Integer intValue = new Integer(value).intValue();
                    List<String> labelList = new ArrayList<String>();
                    labelList.add(param.getLabel());
                    if(intValue > limit ){
                        labelList.add(strLimit);
                        BundleEntry bundleEntry = new BundleEntry("Err_NoGreaterArg2", labelList);
                        bundleEntries.add(bundleEntry);
                    } else if (intValue < 0){
                        // Passing "-1" makes the message say the value must be greater than -1,
                        // which means zero or more.
                        labelList.add("-1");
                        BundleEntry bundleEntry = new BundleEntry("Err_GreaterArg2", labelList);
                        bundleEntries.add(bundleEntry);
                    }
                }
                if(value != null && value.length() > 0 && param != null && param.getIntegerLowerLimit() != null) {
                    String strLimit = param.getIntegerLowerLimit();
                    Integer lowerLimit = new Integer(strLimit);
                    Integer intValue = new Integer(value).intValue();
                    List<String> labelList = new ArrayList<String>();
                    labelList.add(param.getLabel());
                    if(intValue < lowerLimit) {
                        labelList.add(strLimit);
                        BundleEntry bundleEntry = new BundleEntry("Err_GreaterArg2",labelList);
                        bundleEntries.add(bundleEntry);
                    }
                }
            }
        }
        return bundleEntries;
    }

    /**
     * Handles parameters flagged as one group that must be filled together. Each blank member
     * yields an Err_NoBlankArg1 entry, but the list is returned only when at least one other
     * member was filled. For example, with group members A and B, A filled and B blank yields one
     * entry for B. Both blank, or both filled, returns null.
     */
    private List<BundleEntry> validateGroupCriteriaNotNull(Map<String, String> reportParams, Map<String, ReportParamTO> reportTO ){
        List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();
        BundleEntry bundleEntry = null;
        boolean allNull = true;
        if(reportParams != null && reportTO != null) {
            if (reportParams.size() > 0 && reportTO.size() > 0) {
                for (String criteria : reportParams.keySet()) {
                    String value = reportParams.get(criteria);
                    ReportParamTO param = reportTO.get(criteria);
                    if (param != null && param.getGroupedCriteriaNotNull().equalsIgnoreCase("true")) {
                        if (value != null && value.length() > 0) {
                            allNull = false;
                        } else {
                            bundleEntry = new BundleEntry("Err_NoBlankArg1",TypeUtil.listSingleValue(param.getLabel()));
                            bundleEntries.add(bundleEntry);
                        }
                    }
                }
            }
            // If every member is blank, the group is treated as not used and no error is reported,
            // so null is returned below.
            if(bundleEntries.size() > 0 && !allNull) {
                return bundleEntries;
            }
        }
        return null;
    }

    /**
     * A selectionLimit of -1, the default, or below 1 means no limit. Otherwise the
     * comma-separated selections are counted against the limit. For example, a limit of 3 and the
     * value "a,b,c,d" give 4 > 3 and Err_SelectedResultsExceedLimit with [label, "3"]. Only one
     * entry is returned, so a later exceeding parameter replaces an earlier one.
     */
    private BundleEntry validateSelectionLimit(Map<String, String> reportParams, Map<String, ReportParamTO> reportTO) {
        BundleEntry bundleEntry = null;
        if(reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0) {
            for (String criteria : reportParams.keySet()) {
                String value = reportParams.get(criteria);
                ReportParamTO param = reportTO.get(criteria);
                if (param != null && param.getSelectionLimit() != -1 && (value != null) && (value.length() > 0) && (param.getSelectionLimit() >= 1)) {
                    Integer limit = param.getSelectionLimit();
                    List selectionList = new ArrayList<String>();
                    selectionList = ReportUtil.convertCommaStringToList(value);
                    param.getSelectionLimit();
                    List<String> labelList = new ArrayList<String>();
                    labelList.add(param.getLabel());
                    if(selectionList.size() > limit){
                        labelList.add(limit.toString());
                        bundleEntry = new BundleEntry("Err_SelectedResultsExceedLimit", labelList);
                    }
                }
            }
        }
        return bundleEntry;
    }

    /**
     * Like getQueryRecordLimit, but reads the reportMaxQueryLimit attribute, which is the ceiling
     * that user-supplied limits are checked against.
     */
    private String getMaxQueryRecordLimit() {

        if(isPolicyOutdated()) {
			retrieveAuditPolicy();
		}
		return new Integer(ap.getAttributeIntegerValueWithDefault("reportMaxQueryLimit")).toString();
	}

    /**
     * Every submitted key containing "_QUERY_LIMIT" is checked, whether or not it has a
     * ReportParamTO. The value is parsed as a number and compared with the policy maximum. For
     * example, with a policy maximum of 10000, the value "20000" yields
     * Err_UserDefiniedQueryLimitExceedMaxQueryLimit with the argument "10000". At most one entry
     * is returned.
     */
    private BundleEntry validateAuditQueryLimitAgainstPolicy(Map<String, String> reportParams, Map<String, ReportParamTO> reportTO){
        BundleEntry bundleEntry = null;
        if (reportParams != null && reportTO != null && reportParams.size() > 0 && reportTO.size() > 0){
           
           for(String criteria: reportParams.keySet()) {
               if (criteria.indexOf("_QUERY_LIMIT") != -1) {
                   String value = reportParams.get(criteria);
                   long userQueryLimit = new Long(value).intValue();
                   // The policy limit is read again for each matching key, refreshing the cached
                   // policy if the repository holds a newer version.
                   String maxQuery = getMaxQueryRecordLimit();
                   long policyMaxQuery = new Long(maxQuery).intValue();
                   if (userQueryLimit > policyMaxQuery){
                       List<String> labelList = new ArrayList<String>();
                       labelList.add(maxQuery);
                       bundleEntry = new BundleEntry("Err_UserDefiniedQueryLimitExceedMaxQueryLimit", labelList);
                       }

                   }
               }
           }
      return bundleEntry;
    }

	// Cache JasperReport in memory as compilation of report is time-consuming
	private Map<String,JasperReport> reportMap = Collections.synchronizedMap(new HashMap<String,JasperReport>());

	/**
	 * Load the reports based on previously cached repository and return the cache value if it you can find reportName key.
	 * @param reportName
	 * @return
	 * @throws JRException
	 */
	private JasperReport getReport(String reportName) throws JRException {
		// Each template name is compiled once and then shared by all callers. The first call loads
		// report/<name>.jrxml from the classpath and compiles it. Later calls read the
		// synchronized map without locking. For example, getReport("Logins_CSV") compiles
		// report/Logins_CSV.jrxml on first use.
		JasperReport jasperReport = reportMap.get(reportName);
		if (jasperReport == null) {
			synchronized (reportMap) {
				// The name is checked again under the lock, because another thread may have
				// compiled and stored the same template between the first check and acquiring the
				// lock.
				jasperReport = reportMap.get(reportName);
				if (jasperReport == null) {
					InputStream in = this.getClass().getClassLoader().getResourceAsStream("report/"+reportName+".jrxml");
					JasperDesign design = JRXmlLoader.load(in);
					jasperReport = JasperCompileManager.compileReport(design);
					reportMap.put(reportName, jasperReport);
				}
			}
		}
		return jasperReport;
	}

	/**
	 * Return all properties set in the PropertiesMap of the {@link JRParameter}.  All properties are then stored into a
	 * map and return it.
	 * @param param
	 * @return
	 */
	private Map<String,String> getParameterProperties(JRParameter param) {
		// The parameter description is stored first under "description". A template property of
		// the same name therefore overwrites it in the returned map.
		Map<String,String> map = new HashMap<String, String>();
		JRPropertiesMap props = param.getPropertiesMap();
		map.put(DESCRIPTION, param.getDescription());
		for (String propsName : props.getPropertyNames()) {
			map.put(propsName, props.getProperty(propsName));
		}
		return map;
	}

	/**
	 * Return a new instance of the {@link AbstractReport} implementation named by the "class" property of the
	 * IREPORT parameter.  Reflection is used to create the instance.
	 * @param reportName
	 * @return
	 * @throws JRException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	private AbstractReport getIReport(String reportName) throws JRException,IllegalAccessException, InstantiationException, ClassNotFoundException {
		// Looks up the template by the plain report name and returns an instance of the class
		// named by the "class" property of the first parameter called IREPORT. Without such a
		// parameter it returns null. Class.newInstance needs an accessible no-argument
		// constructor. A fresh instance is made on each call, so report objects hold no state
		// between requests.
		JasperReport report = getReport(reportName);
		if (report == null) {
			return null;
		}

		JRParameter[] param = report.getParameters();
		for (int i=0; i < param.length; i++) {
			if (param[i].getName().equals("IREPORT")) {
				String clazz = param[i].getPropertiesMap().getProperty("class");
				Class c= (Class) (Class.forName(clazz));
				return (AbstractReport) c.newInstance();
				}
		}

		return null;
	}


	/****** Policy Repository query / methods *************/
    /**
     * Retrieve an instance of {@link IAuditPolicy} implementation.
     */
	private static void retrieveAuditPolicy() {
		// The cast assumes the repository returns an IAuditPolicy for this name and object class.
		// The result replaces the shared static cache for every caller.
		ap = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy("DefaultAuditPolicy",EnumConstant.ObjectClass.AuditPolicy);
	}

    /**
     * Retrieve an instance of {@link ReportConfiguration} implementation.
     *
     */
    private static void retrieveReportConfiguration(){
        // The configuration comes from the server context's module handler registry by name. The
        // static field is overwritten on every call.
        rc = (ReportConfiguration)J2seServerContext.getInstance().getModuleHandler(EnumConstant.ObjectClass.Configuration, "ReportConfiguration");
    }

	/**
	 * Returns true if no audit policy is cached yet or the cached one is older than the repository's.
	 * @return
	 */
	private static boolean isPolicyOutdated() {
		// With nothing cached yet, a load is needed. Otherwise the repository's current policy is
		// fetched and its version compared. A lower cached version, say 3 against 4, reports the
		// cache as outdated.
		if (ap == null) {
			return true;
		}
		IAuditPolicy policy = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy("DefaultAuditPolicy",EnumConstant.ObjectClass.AuditPolicy);
		if (ap.getVersion() < policy.getVersion()) {
			return true;
		}
		return false;
	}

    /**
     * Returns the transaction isolation level configured for audit queries.
     * 
     * @return Integer isolationlevel
     */
    private static Integer getAuditIsolationLevel(){

        // May return null. queryAuditAndAuditAttribute treats null the same as 0, leaving the
        // isolation level unchanged.
        retrieveReportConfiguration();
        return rc.getIsolationLevelForAudit();
    }

    /**************
	 * Helper method
	 *************/

	/**
	 * Print performance time info
	 *
	 *
	 * @param sw
	 * @param l
	 */
	protected void callStopWatchToPrintLog(StopWatch sw, Logger l) {
		// The total is recorded before the message is logged so that the log includes it. The
		// watch is then reset and disabled, so lapses recorded afterwards need
		// callStopWatchToStartTracking to enable it again.
		sw.total("exit");
		sw.getLogMsg();
		l.info(sw.getLogMsg());
		sw.reset();
		// Disable stop watch to save operation time.
		sw.setEnabled(false);
	}

	/**
	 * Prepare performance measurement pre-requisites, reset & activate stop watch to perform time
	 * tracking.
	 *
	 *
	 * @param sw
	 */
	protected void callStopWatchToStartTracking(StopWatch sw) {
		// Enable stop watch to keep tab of operation time.
		sw.setEnabled(true);
		// The watch is reset after being enabled so that timing starts from zero for the operation
		// about to be measured.
		sw.reset();
	}




	
}
