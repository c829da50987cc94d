package com.galtenex.am.report;

/**
 * 
 * Interface definition for ReportDataObject class. Bean of formatted data that
 * needed by report query can implement this interface.
 * 
 */
public interface IReportDataObject {
}
