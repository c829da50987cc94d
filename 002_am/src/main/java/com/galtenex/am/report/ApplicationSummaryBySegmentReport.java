/*
 * Builds the per-segment application summary report. setParameters reads the segment id and name
 * filters and the output format. getDataSource then loads the segments the current user may see
 * and fills in their hierarchical paths. It wraps each segment in an AppSummaryBySegment row, runs
 * one grouped count query and writes the counts into the matching rows. The instance fields carry
 * state between these steps, so setParameters must run before getDataSource.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class ApplicationSummaryBySegmentReport extends AbstractReport {
	private String segmentId;
	private String segmentName;


	private static final String PARAM_SEGMENT_ID = "0_SEGMENT_ID";
	private static final String PARAM_SEGMENT_NAME = "1_SEGMENT_NAME";

	/**
	 * Segment UUID to ReportSegment; the TreeMap keeps rows ordered by UUID, and that order
	 * carries through to the report output.
	 */
	private SortedMap<String, Object> uuidAppSumBySegMap = new TreeMap<String, Object>();
	private IQueryService queryService = J2seServerContext.getInstance().getQueryService();
	/**
	 * Child segment UUID to parent UUID, filled alongside the map above and passed to
	 * getHierachicalPaths to build each segment's path.
	 */
	private Map<String, String> childParentUUIDMap  = new HashMap<String, String>();
	static Logger logger = Logger.getLogger(ApplicationSummaryBySegmentReport.class);
	private StopWatch sw = StopWatch.getInstance();
	private boolean isCSV = false;
	



	/*
	 * Get the segment details for the given segmentId, segmentName
	 */
	private void getSegmentDetails() {
		List<Object[]> results = ReportSegmentRepository.getSegmentDetails(this.segmentId, this.segmentName);
		if (results != null && results.size() > 0) {
			for (Object[] obj : results) {
				String parentUUID = null;
				String UUID = null;
				String id = null;
				String name = null;
				if (obj != null) {
					parentUUID = (String) obj[0] != null ? (String) obj[0] : null;
					UUID = (String) obj[1] != null ? (String) obj[1] : null;
					id = (String) obj[2] != null ? (String) obj[2] : null;
					name = (String) obj[3] != null ? (String) obj[3] : null;

					// Segments the user has no right to are dropped here, so they get no row and
					// any counts for them are ignored later.
					if (checkUserHasSegmentRight(UUID)) {
						ReportSegment seg = new ReportSegment(UUID, id, name);
						childParentUUIDMap.put(UUID, parentUUID);
						uuidAppSumBySegMap.put(UUID, seg);
					}
				}
			}
		}
	}

	/*
	 * execute a group by count query for the application types on the segment UUIDs
	 * and store the counts in the matching segment objects
	 */
	private Map<String, AppSummaryBySegment> getApplicationCounts(Map<String, AppSummaryBySegment> mergeMap) {
		String parentUUID = null;
		String objClass = null;
		String handlerClass = null;
		Integer count = null;

		StringBuffer query = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();

		query.append("select p.parentUUID, p.class, p.handlerClass, count(p.UUID) from BaseObject p ");
		// Parameters are bound positionally: the parent class, the two application classes, then
		// the optional id and name patterns in that order.
		query.append("where p.parentObjectClass = ? and p.class in (?, ?) ");
		queryParams.add(EnumConstant.ObjectClass.Segment);
		queryParams.add(EnumConstant.ObjectClass.UserApplication.name());
		queryParams.add(EnumConstant.ObjectClass.ESSOApplication.name());

		if ((segmentId != null && segmentId.length() > 0) || (segmentName != null && segmentName.length() > 0)) {
			query.append("and p.parentUUID in ( select UUID from Segment where ");
			if (segmentId != null && segmentId.length() > 0) {
				query.append("id like ? ");
				// A user wildcard '*' becomes the SQL '%' wildcard, so "HR*" matches every segment
				// id starting with "HR".
				queryParams.add(segmentId.replace('*', '%'));
			}
			if (segmentName != null && segmentName.length() > 0) {
				// The "and" is added only when both filters are given, keeping the subquery's
				// where clause valid with one filter.
				if (segmentId != null && segmentId.length() > 0) {
					query.append("and ");
				}
				query.append("name like ? ");
				queryParams.add(segmentName.replace('*', '%'));
			}
			query.append(") ");
		}
		// Grouping yields one row per segment, class and handler combination, e.g. a segment with
		// 3 web and 2 non-web user apps returns two UserApplication rows with counts 3 and 2.
		query.append("group by p.parentUUID, p.class, p.handlerClass ");
		query.append("order by p.parentUUID, p.class, p.handlerClass ");
		sw.lapse("getApplicationCounts");
		List<Object[]> results = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), query.toString(), queryParams, null);
		sw.lapse("getApplicationCounts.returned");
		if (results != null && results.size() > 0) {
			AppSummaryBySegment s = null;
			for (Object[] obj : results) {
				if (obj != null) {
					parentUUID = (String) obj[0] != null ? (String) obj[0] : null;
					objClass = (String) obj[1] != null ? (String) obj[1] : null;
					handlerClass = (String) obj[2] != null ? (String) obj[2] : null;
					// The count arrives as some Number type and is narrowed to int; a null count
					// is treated as 0.
					count = (Number) obj[3] != null ? new Integer(((Number) obj[3]).intValue()) : new Integer(0);
					if (mergeMap.containsKey(parentUUID)) {
						s = mergeMap.get(parentUUID);
					}

					if (parentUUID != null) {
						s = mergeMap.get(parentUUID);
						// Rows whose parent UUID has no summary row, such as segments filtered out
						// by rights, are skipped.
						if (s != null) {
							if (objClass != null) {
								if (objClass.equals(EnumConstant.ObjectClass.UserApplication.toString())) {
									if (handlerClass != null) {
										// UserApplication counts are split by handler class into
										// non-web (BizApp) and web; other handler classes are not
										// recorded.
										if (handlerClass.equals(EnumConstant.ApplicationType.BizApp.toString())) {
											s.setTotalUserNonWebApps(count);
										} else if (handlerClass.equals(EnumConstant.ApplicationType.WebApp.toString())) {
											s.setTotalUserWebApps(count);
										}
									}
								} else if (objClass.equals(EnumConstant.ObjectClass.ESSOApplication.toString())) {
									s.setTotalESSOApps(count);
								}
							}

							mergeMap.put(parentUUID, s);
						}
					}
				}
			}
		}

		return mergeMap;
	}

	/*
	 * create summary objects from the segment details, keyed by the segment UUID
	 */
	private SortedMap<String, AppSummaryBySegment> merge() {
		SortedMap<String, AppSummaryBySegment> mergeMap = new TreeMap<String, AppSummaryBySegment>();
		AppSummaryBySegment s = null;

		// Builds one summary row per visible segment, copying its UUID, id, name and the path
		// already set by getHierachicalPaths.
		for (String uuid : uuidAppSumBySegMap.keySet()) {
			ReportSegment r = (ReportSegment) uuidAppSumBySegMap.get(uuid);
			s = new AppSummaryBySegment(r, isCSV);
			mergeMap.put(uuid, s);
		}
		return mergeMap;
	}

	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		getSegmentDetails();

		SortedMap<String, AppSummaryBySegment> mergeMap = new TreeMap<String, AppSummaryBySegment>();
		// With no visible segments the path lookup and count query are skipped and the report gets
		// an empty data source.
		if (uuidAppSumBySegMap.size() > 0) {
			ReportSegmentRepository.getHierachicalPaths(uuidAppSumBySegMap, childParentUUIDMap);
			mergeMap = merge();
			getApplicationCounts(mergeMap);
		}
		callStopWatchToPrintLog(sw, logger);
		Collection<AppSummaryBySegment> cBeans = mergeMap.values().size() > 0 ? mergeMap.values() : new ArrayList<AppSummaryBySegment>();
		List<IReportDataObject> beans = new ArrayList<IReportDataObject>();
		Iterator iterator = cBeans.iterator();
		while (iterator.hasNext()) {
			AppSummaryBySegment bean = (AppSummaryBySegment) iterator.next();
			beans.add(bean);
		}

		JRDataSource jr = null;
		if (isCSV) {
			// CSV output goes through createCSVDataSource with the nested class's binary name and
			// its field set; other formats feed the beans straight to a Jasper bean collection
			// data source.
			jr = createCSVDataSource(beans, "com.galtenex.am.report.ApplicationSummaryBySegmentReport$AppSummaryBySegment", AppSummaryBySegment.FIELD_NAMES);
		} else {
			jr = new JRBeanCollectionDataSource(cBeans);
		}
		return new ReportDataSource(jr, false);
	}

	@Override
	public String getDescription() {
		return "Application Summary By Segment Report";
	}

	@Override
	public String getName() {
		return "Application Summary By Segment Report";
	}

	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		// Missing parameters become empty strings, which the filter checks treat as "no filter".
		segmentId = (params.get(PARAM_SEGMENT_ID) != null) ? params.get(PARAM_SEGMENT_ID) : "";
		segmentName = (params.get(PARAM_SEGMENT_NAME) != null) ? params.get(PARAM_SEGMENT_NAME) : "";
		
		// Only an exact "CSV" switches the format; this method never sets the flag back to false.
		if (params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")) {
			isCSV = true;
		}
	}

	/**
	 * One report row: the segment's identity and path plus three counts that start at 0, so a
	 * segment with no applications still appears with zeros.
	 */
	public static class AppSummaryBySegment extends ReportSegment {

		private Integer totalUserNonWebApps = new Integer(0);
		private Integer totalUserWebApps = new Integer(0);
		private Integer totalESSOApps = new Integer(0);

		public AppSummaryBySegment(ReportSegment r, boolean isCSV) {
			super(r.getSegmentUUID(), r.getSegmentId(), r.getSegmentName());
			setHierarchicalPath(r.getHierarchicalPath());
			// The line separator is chosen by output format.
			setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * Column names used for CSV output, held in a sorted, unmodifiable set.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] { "segmentId", "hierarchicalPath", "segmentName", "totalUserWebApps", "totalUserNonWebApps", "totalESSOApps" })));

		public void setTotalUserNonWebApps(Integer totalUserNonWebApps) {
			this.totalUserNonWebApps = totalUserNonWebApps;
		}

		public Integer getTotalUserNonWebApps() {
			return totalUserNonWebApps;
		}

		public void setTotalUserWebApps(Integer totalUserWebApps) {
			this.totalUserWebApps = totalUserWebApps;
		}

		public Integer getTotalUserWebApps() {
			return totalUserWebApps;
		}

		public void setTotalESSOApps(Integer totalESSOApps) {
			this.totalESSOApps = totalESSOApps;
		}

		public Integer getTotalESSOApps() {
			return totalESSOApps;
		}

	}

}
