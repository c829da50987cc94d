/*
 * Contract for report sources: a text encoding plus a JasperReports data source built from request
 * parameters.
 */
package com.galtenex.am.core.privpwd.report;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public interface UCMReport {


	public String getEncoding();
	
	public JRDataSource getDataSource(Map<String,String> params);

}
