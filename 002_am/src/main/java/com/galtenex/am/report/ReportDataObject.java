/*
 * Base class for report beans that holds a line separator: the platform default, or empty when CSV
 * output is chosen.
 */
package com.galtenex.am.report;

public class ReportDataObject {

	private String LINE_SEPARATOR = java.lang.System.getProperty("line.separator");

	protected void setLineSeparatorByReportFormat(boolean isCSV) {
		if (isCSV) {
			LINE_SEPARATOR = "";
		}
	}

	protected String getLineSeparator() {
		return LINE_SEPARATOR;
	}
}
