/*
 * Compiles a JRXML template read from the classpath under report/<template>.jrxml, asks a
 * UCMReport implementation for the data, fills the report with the caller's parameters and writes
 * it out as PDF or CSV. generateReport runs the steps in a fixed order: compile, then locate the
 * data source through the compiled template's "datasource" parameter, whose "className" property
 * names the UCMReport class to create, then fill, then export. The same params map feeds the data
 * source, the report fill and the choice of output format through its "report_type" key. No state
 * is kept between calls besides the logger.
 */
package com.galtenex.am.core.privpwd.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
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
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;

public class UCMReportService
{
    private Logger logger = Logger.getLogger (UCMReportService.class);
    /*
     * Generate Report based on given template and export report to PDF or CSV Format, as given by the "report_type" parameter. Template file must include parameter named "datasource" to specify report datasource.
     * <br>
     * @param template Report template.
     * @param stream Output stream.
     * @param params Report parameters.
     * @throws Exception if failed to generate UCM Report.
     */
    public void generateReport (String template, OutputStream stream, Map<String, String> params) throws Exception {
        // The template is compiled on every call and nothing is cached, so each report pays the
        // full compile cost.
        JasperReport report = compile (template);
        JRField[] fields = report.getFields ();
        if (fields != null)
            for (JRField f : fields) {
                if (logger.isTraceEnabled ())
                    logger.trace ("Field name: " + f.getName ());
            }

        // Must run after compile, because the data source class name is read from the compiled
        // template's parameter definitions.
        JRDataSource dataSource = getDataSource (report, params);
        Map<String, Object> prm = new HashMap<String, Object> ();
        // fillReport takes a Map<String, Object>, so the String params are copied into a new map;
        // report_type and every other key are passed to the report as well.
        prm.putAll (params);
        JasperPrint jasperPrint = JasperFillManager.fillReport (report, prm, dataSource);
        logger.info ("Report '" + template + "' generated into object " + jasperPrint.toString ());
        export (jasperPrint, stream, params);
    }
    private void export (JasperPrint print, OutputStream stream, Map<String, String> params) throws Exception {
        String reportType = params.get ("report_type");
        // Only the exact lowercase strings pdf and csv are matched; any other value leaves the
        // stream unwritten.
        if (reportType.equals ("pdf"))
            JasperExportManager.exportReportToPdfStream (print, stream);
        else if (reportType.equals ("csv")) {
            JRCsvExporter csvExporter = new JRCsvExporter ();
            csvExporter.setParameter (JRCsvExporterParameter.JASPER_PRINT, print);
            csvExporter.setParameter (JRCsvExporterParameter.OUTPUT_STREAM, stream);
            csvExporter.exportReport ();

        }
    }
    private JRDataSource getDataSource (JasperReport report, Map<String, String> params) throws Exception {
        JRParameter[] jrparams = report.getParameters ();
        if (jrparams == null)
            throw new NullPointerException ("Template parameters is null");
        for (JRParameter param : jrparams) {
            if (logger.isDebugEnabled ())
                logger.debug ("Parameters : " + param.getName ());
            if (param.getName ().equals ("datasource")) {
                JRPropertiesMap props = param.getPropertiesMap ();
                String value = props.getProperty ("className");
                if (value == null) {
                    StringBuffer sb = new StringBuffer ();
                    sb.append ("Parameter '");
                    sb.append ("datasource");
                    sb.append ("' property value is null: ");
                    sb.append ("className");
                    throw new NullPointerException (sb.toString ());
                }
                // The class is loaded with this class's loader and without running its static
                // initializers; newInstance then needs an accessible no-argument constructor.
                Class<?> dsClass = Class.forName (value, false, getClass ().getClassLoader ());
                Object obj = dsClass.newInstance ();
                if (obj instanceof UCMReport) {
                    UCMReport dataSource = (UCMReport) obj;
                    return dataSource.getDataSource (params);
                }
                else
                    throw new InstantiationException ("Object is not an instance of " + UCMReport.class);
            }
        }
        // Reached only when no template parameter is named datasource.
        throw new NullPointerException ("Parameter not found: datasource");
    }
    private JasperReport compile (String template) throws Exception {
        InputStream stream = null;
        JasperDesign jasperDesign = null;
        try {
            stream = getClass ().getClassLoader ().getResourceAsStream ("report/" + template + ".jrxml");
            jasperDesign = JRXmlLoader.load (stream);
            if (jasperDesign != null) {
                JasperReport report = JasperCompileManager.compileReport (jasperDesign);
                logger.info ("Template '" + template + "' successfully compiled");
                return report;
            }
            else
                throw new NullPointerException ("Template is Null");
        }
        finally {
            // Runs whether loading or compiling succeeded or threw; a failure to close is
            // swallowed so it cannot replace the compiled report or the original exception.
            if (stream != null) {
                try {
                    stream.close ();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
