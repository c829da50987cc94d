package com.galtenex.am.report;

/**
 * Segment row for reports; the hierarchical path is set separately and starts as null.
 */
public class ReportSegment extends ReportDataObject implements IReportSegment, IReportDataObject {
	private String segmentId;
	private String segmentName;
	private String segmentUUID;
	private String hierarchicalPath;

	public ReportSegment(String segmentUUID, String segmentId, String segmentName) {
		this.segmentUUID = segmentUUID;
		this.segmentId = segmentId;
		this.segmentName = segmentName;
	}

	/**
	 * Copies UUID, id and name only; the hierarchical path is not carried over.
	 */
	public ReportSegment(ReportSegment r) {
		// Call the Constructor
		this(r.getSegmentUUID(), r.getSegmentId(), r.getSegmentName());
	}

	/**
	 * @param segmentUUID
	 *            the segmentUUID to set
	 */
	public void setSegmentUUID(String segmentUUID) {
		this.segmentUUID = segmentUUID;
	}

	/**
	 * @return the segmentUUID
	 */
	public String getSegmentUUID() {
		return segmentUUID;
	}

	/**
	 * @param segmentId
	 *            the segmentId to set
	 */
	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * @return the segmentId
	 */
	public String getSegmentId() {
		return segmentId;
	}

	/**
	 * @param segmentName
	 *            the segmentName to set
	 */
	public void setSegmentName(String segmentName) {
		this.segmentName = segmentName;
	}

	/**
	 * @return the segmentName
	 */
	public String getSegmentName() {
		return segmentName;
	}

	public void setHierarchicalPath(String hierarchicalPath) {
		this.hierarchicalPath = hierarchicalPath;
	}

	public String getHierarchicalPath() {
		return this.hierarchicalPath;
	}

}
