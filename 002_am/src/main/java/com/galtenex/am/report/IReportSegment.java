/*
 * Declares paired setters and getters for a report segment's UUID, id, name and hierarchical path,
 * and nothing else.
 */
package com.galtenex.am.report;

/**
 * The segment information for report.
 * 
 */
public interface IReportSegment {

	void setSegmentUUID(String segmentUUID);

	String getSegmentUUID();

	void setSegmentId(String segmentId);

	String getSegmentId();

	void setSegmentName(String segmentName);

	String getSegmentName();

	void setHierarchicalPath(String hierarchicalPath);

	String getHierarchicalPath();
}
