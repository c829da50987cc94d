/*
 * Builds the data source for a report that lists segments, each with counts of the objects whose
 * parent is that segment. getDataSource loads segment rows through ReportSegmentRepository and
 * keeps those that pass checkUserHasSegmentRight. It then fills their hierarchical paths and wraps
 * each in a SegmentHierarchy bean (merge). One grouped query then fills the counts on those beans.
 * setParameters supplies segmentId and isCSV, so it must run before getDataSource, and the
 * instance maps are filled on each call without being cleared.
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

public class SegmentHierarchyReport extends AbstractReport {

	/**
	 * Segment id filter read from PARAM_SEGMENT_ID; setParameters stores an empty string rather
	 * than null when the parameter is absent.
	 */
	private String segmentId;

	private static final String PARAM_SEGMENT_ID = "0_SEGMENT_ID";

	/**
	 * Segments the user may see, keyed by UUID; being a TreeMap, it fixes the report row order to
	 * UUID string order, which merge preserves.
	 */
	private SortedMap<String, Object> uuidSegmentHierachyMap = new TreeMap<String, Object>();

	private IQueryService queryService = J2seServerContext.getInstance().getQueryService();

	/**
	 * Child UUID to parent UUID for every kept segment, handed with the segment map to
	 * getHierachicalPaths.
	 */
	private Map<String, String> childParentUUIDMap = new HashMap<String, String>();

	static Logger logger = Logger.getLogger(SegmentHierarchyReport.class);

	private StopWatch sw = StopWatch.getInstance();

	/**
	 * True only when the format parameter is exactly "CSV"; it selects the CSV data source and is
	 * passed to each bean for its line separator.
	 */
	boolean isCSV = false;

	/**
	 * Each result row is read by position as parent UUID, UUID, id and name; null rows are skipped
	 * and a segment enters both maps only when the rights check on its UUID passes.
	 */
	private void getSegmentDetails() {
		List<Object[]> results = ReportSegmentRepository.getSegmentDetails(
				segmentId, null);

		if (results != null && results.size() > 0) {
			for (Object obj[] : results) {
				if (obj != null) {
					String parentUUID = (String) obj[0] != null ? (String) obj[0]
							: null;
					String UUID = (String) obj[1] != null ? (String) obj[1]
							: null;
					String id = (String) obj[2] != null ? (String) obj[2]
							: null;
					String name = (String) obj[3] != null ? (String) obj[3]
							: null;

					// A segment dropped here gets no bean, so any count rows for it are later
					// ignored because the bean lookup returns null.
					if (checkUserHasSegmentRight(UUID)) {
						IReportSegment seg = new ReportSegment(UUID, id, name);
						childParentUUIDMap.put(UUID, parentUUID);
						uuidSegmentHierachyMap.put(UUID, seg);
					}
				}
			}
		}
	}

	/**
	 * Counts BaseObject rows per parent UUID and object class, for parents that are segments, and
	 * writes each count onto the matching bean; the map passed in is changed in place and also
	 * returned.
	 */
	private Map<String, SegmentHierarchy> getHierarchicalCounts(
			Map<String, SegmentHierarchy> mergeMap) {
		StringBuffer query = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();
		query
				.append("select p.parentUUID, p.class, count(UUID) from BaseObject p ");
		query.append("where p.parentObjectClass = ? ");
		queryParams.add(EnumConstant.ObjectClass.Segment);

		// A non-empty filter limits parents to segments whose id matches a LIKE pattern with '*'
		// turned into '%', e.g. "HQ*" becomes "HQ%"; with an empty filter every segment parent is
		// counted, but only loaded segments have beans.
		if (segmentId != null && segmentId.length() > 0) {
			query
					.append("and p.parentUUID in ( select UUID from Segment where id like ? ) ");
			queryParams.add(segmentId.replace('*', '%'));
		}

		query.append("group by p.parentUUID, p.class ");
		// Ordering by parent keeps each parent's rows together, which lets the loop below reuse
		// the last bean and look up the map only when the parent changes.
		query.append("order by p.parentUUID, p.class ");

		sw.lapse("queryHierachicalCounts");
		List<Object[]> results = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), query.toString(),
				queryParams, null);
		sw.lapse("queryHierachicalCounts.returned");

		if (results != null && results.size() > 0) {
			SegmentHierarchy s = null;
			for (Object obj[] : results) {
				if (obj != null) {
					String parentUUID = (String) obj[0] != null ? (String) obj[0]
							: null;
					String objClass = (String) obj[1] != null ? (String) obj[1]
							: null;
					// The count column is read as any Number and narrowed to Integer; a null count
					// becomes 0.
					Integer count = (Number) obj[2] != null ? new Integer(((Number) obj[2]).intValue())
							: new Integer(0);

					if (parentUUID != null) {
						if (s == null || s.getSegmentUUID() == null
								|| !s.getSegmentUUID().equals(parentUUID)) {
							s = mergeMap.get(parentUUID);
						}

						// s is null when the parent is not among the loaded segments, so such rows
						// are skipped; classes not matched below leave that total at its default
						// of 0.
						if (s != null) {
							if (objClass
									.equals(EnumConstant.ObjectClass.ESSOApplication
											.name()))
								s.setTotalApplications(count);
							else if (objClass
									.equals(EnumConstant.ObjectClass.Group
											.name()))
								s.setTotalUserGroups(count);
							else if (objClass
									.equals(EnumConstant.ObjectClass.User.name()))
								s.setTotalUsers(count);
							else if (objClass
									.equals(EnumConstant.ObjectClass.TokenGroup
											.name()))
								s.setTotalTokenGroups(count);
							else if (objClass
									.equals(EnumConstant.ObjectClass.Segment
											.name()))
								s.setTotalSubSegments(count);
							else if (objClass
									.equals(EnumConstant.ObjectClass.UserApplication
											.name()))
								s.setTotalUAMApplications(count);

							mergeMap.put(parentUUID, s);
						}
					}
				}
			}
		}
		
		return mergeMap;
	}

	/**
	 * One report row: UUID, id, name and path copied from a ReportSegment, plus six child-object
	 * totals that start at 0 and stay 0 when no count row matches.
	 */
	public static class SegmentHierarchy extends ReportSegment {
		private Integer totalSubSegments = new Integer(0);
		private Integer totalUsers = new Integer(0);
		private Integer totalUserGroups = new Integer(0);
		private Integer totalTokenGroups = new Integer(0);
		private Integer totalApplications = new Integer(0);
		private Integer totalUAMApplications = new Integer(0);

		public SegmentHierarchy(ReportSegment r, boolean isCSV) {
			super(r.getSegmentUUID(), r.getSegmentId(), r.getSegmentName());
			this.setHierarchicalPath(r.getHierarchicalPath());
			this.setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * Bean property names handed to createCSVDataSource; the TreeSet makes them iterate in
		 * alphabetical order, and the wrapper makes the set read-only.
		 */
		public static final Set<String> FIELD_NAMES = Collections
				.<String> unmodifiableSet(new TreeSet<String>(Arrays
						.<String> asList(new String[] { "totalApplications",
								"segmentId", "totalUserGroups", "segmentName",
								"hierarchicalPath", "totalSubSegments",
								"totalUsers", "totalTokenGroups",
								"totalUAMApplications" })));

		public void setTotalSubSegments(Integer totalSubSegments) {
			this.totalSubSegments = totalSubSegments;
		}

		public Integer getTotalSubSegments() {
			return this.totalSubSegments;
		}

		public void setTotalUsers(Integer totalUsers) {
			this.totalUsers = totalUsers;
		}

		public Integer getTotalUsers() {
			return this.totalUsers;
		}

		public void setTotalTokenGroups(Integer totalTokenGroups) {
			this.totalTokenGroups = totalTokenGroups;
		}

		public Integer getTotalTokenGroups() {
			return this.totalTokenGroups;
		}

		public void setTotalUserGroups(Integer totalUserGroups) {
			this.totalUserGroups = totalUserGroups;
		}

		public Integer getTotalUserGroups() {
			return this.totalUserGroups;
		}

		public void setTotalApplications(Integer totalApplications) {
			this.totalApplications = totalApplications;
		}

		public Integer getTotalApplications() {
			return this.totalApplications;
		}

		public void setTotalUAMApplications(Integer totalUAMApplications) {
			this.totalUAMApplications = totalUAMApplications;
		}

		public Integer getTotalUAMApplications() {
			return this.totalUAMApplications;
		}
	}

	/**
	 * Wraps every loaded segment in a SegmentHierarchy under the same UUID key; the cast relies on
	 * getSegmentDetails storing only ReportSegment values, and the path copied is whatever
	 * getHierachicalPaths left on each segment.
	 */
	private SortedMap<String, SegmentHierarchy> merge() {
		SortedMap<String, SegmentHierarchy> mergeMap = new TreeMap<String, SegmentHierarchy>();
		for (String uuid : uuidSegmentHierachyMap.keySet()) {
			ReportSegment r = (ReportSegment) uuidSegmentHierachyMap.get(uuid);
			SegmentHierarchy s = new SegmentHierarchy(r, isCSV);
			mergeMap.put(uuid, s);
		}

		return mergeMap;
	}

	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		JRDataSource jr;
		getSegmentDetails();

		SortedMap<String, SegmentHierarchy> mergeMap = new TreeMap<String, SegmentHierarchy>();
		// With no visible segments the path lookup and count query are skipped and the report gets
		// an empty bean list.
		if (uuidSegmentHierachyMap.size() > 0) {
			ReportSegmentRepository.getHierachicalPaths(uuidSegmentHierachyMap,
					childParentUUIDMap);

			mergeMap = merge();

			// The returned map is ignored because the counts are written into mergeMap itself.
			getHierarchicalCounts(mergeMap);
		}

		jr = new JRBeanCollectionDataSource(mergeMap.values().size() > 0 ? mergeMap.values() : new ArrayList<SegmentHierarchy>());


		// For CSV the bean source built above is replaced; the beans are copied into a list of
		// IReportDataObject, and the class name string must stay the nested class's binary name.
		if (isCSV) {
			Collection<SegmentHierarchy> cBeans = mergeMap.values().size() > 0 ? mergeMap.values() : new ArrayList<SegmentHierarchy>();
			List<IReportDataObject> beans = new ArrayList<IReportDataObject>();
			Iterator beanIterator = cBeans.iterator();
			while (beanIterator.hasNext()) {
				IReportDataObject bean = (SegmentHierarchy) beanIterator.next();
				beans.add(bean);
			}
			jr = createCSVDataSource(beans, "com.galtenex.am.report.SegmentHierarchyReport$SegmentHierarchy",
					SegmentHierarchy.FIELD_NAMES);
		}

		callStopWatchToPrintLog(sw, logger);

		return new ReportDataSource(jr, false);
	}

	@Override
	public String getDescription() {
		return "Segment Hierarchy Report";
	}

	@Override
	public String getName() {
		return "Segment Hierarchy Report";
	}

	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);

		segmentId = params.get(PARAM_SEGMENT_ID) != null ? params
				.get(PARAM_SEGMENT_ID) : "";

        if (params.get("format") != null &&
                params.get("format").length() > 0) {
            // The comparison is case-sensitive, so "csv" leaves the report in its default format.
            if (params.get("format").equals("CSV")) {
                isCSV = true;
            }
        }
	}
}
