package com.galtenex.am.report;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * A report data source paired with whether the query limit truncated it; the data source is null
 * when the query failed.
 */
public class ReportDataSource {
	/** The data source */
	private JRDataSource dataSource;
	/** Flag that indicate the result is exceeded the query limit */
	private boolean isResultExceedQueryLimit;

	public ReportDataSource(JRDataSource dataSource, boolean isResultExceedQueryLimit) {
		this.dataSource = dataSource;
		this.isResultExceedQueryLimit = isResultExceedQueryLimit;
	}

	public JRDataSource getDataSource() {
		return dataSource;
	}

	public boolean isResultExceedQueryLimit() {
		return isResultExceedQueryLimit;
	}
}
