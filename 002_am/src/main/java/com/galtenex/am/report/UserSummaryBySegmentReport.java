/*
 * Builds the User Summary By Segment report, giving the count of activated and disabled users
 * under each segment the caller may see. getDataSource loads the matching segments into
 * uuidUserSumBySegMap and childParentUUIDMap and passes both maps to
 * ReportSegmentRepository.getHierachicalPaths. merge then wraps each segment in a
 * UserSummaryBySegment, and one grouped query fills the counts. Rows are keyed by segment UUID in
 * TreeMaps, so they come out in UUID order, and setParameters must run first so the segment
 * filters are set.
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

/**
 * This is the report class for the report type
 * <b>User Summary By Segment Report</b>.
 */
public class UserSummaryBySegmentReport extends AbstractReport {

	//User selected parameters.
	private String segmentId;
	private String segmentName;
	
	//parameter key.
	private static final String PARAM_SEGMENT_ID = "0_SEGMENT_ID";
	private static final String PARAM_SEGMENT_NAME = "1_SEGMENT_NAME";
	
	/**
	 * Maps a segment UUID to its ReportSegment, filled by getSegmentDetails; the values are typed
	 * as Object, so merge casts each one back.
	 */
	private SortedMap<String, Object> uuidUserSumBySegMap = new TreeMap<String, Object>();
	private IQueryService queryService = J2seServerContext.getInstance().getQueryService();
	
	/**
	 * Maps each kept segment's UUID to its parent UUID, used together with uuidUserSumBySegMap to
	 * build hierarchical paths.
	 */
	private Map <String, String> childParentUUIDMap = new HashMap<String, String>();
	 
    private Logger logger = Logger.getLogger(UserSummaryBySegmentReport.class);
    
    private StopWatch sw = StopWatch.getInstance();

    private boolean isCSV = false;
    
    
    /**
     * Each result row holds parent UUID, UUID, id and name in that order. Segments the caller has
     * no right to are left out of both maps, so they get no row in the report.
     */
    private void getSegmentDetails() {
		
    	List<Object[]> results = ReportSegmentRepository.getSegmentDetails(segmentId, segmentName);
		
		if ( results != null && results.size() > 0) {
			
			for (Object[] obj : results) {
				if ( obj != null ) {
					String parentUUID = (String)obj[0] != null ? (String)obj[0] : null;
					String UUID = (String) obj[1] != null ? (String)obj[1] : null;
					String id = (String) obj[2] != null ? (String)obj[2] : null;
					String name = (String) obj[3] != null ? (String)obj[3] : null;
					
					
					//check if user has right to the segment in case there is any.
					if (checkUserHasSegmentRight(UUID)) 
					{
						ReportSegment seg = new ReportSegment(UUID, id, name);
						this.childParentUUIDMap.put(UUID, parentUUID);
						this.uuidUserSumBySegMap.put(UUID, seg);
					}
				}
			}
		}
		
	}
	
	/**
	   * Derive the total user accountState counts (Activated or Disabled) for each segment
	   * 
	   * @param mergeMap contains reportSegments
	   * @return mergeMap that contains reportSegments and their respective user account states' counts.
	   */
	private Map<String, UserSummaryBySegment> getAccountStatusCounts(Map<String, UserSummaryBySegment> mergeMap) {
		
		
		StringBuffer query = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();
		
		query.append("select p.parentUUID, p.status, count(UUID) from BaseObject p ");
		query.append("where p.parentObjectClass = ? and p.class = ? ");

		queryParams.add(EnumConstant.ObjectClass.Segment);
		queryParams.add(EnumConstant.ObjectClass.User.name());
		
		// setParameters turns missing filters into empty strings, so the subquery is added only
		// when a filter has text. With id HR* and a name, the subquery reads "id like ? and name
		// like ? " with HR% and the name with * turned to %.
		if ((segmentId != null && segmentId.length() > 0) || (segmentName != null && segmentName.length() > 0)) {
			query.append("and p.parentUUID in ( select UUID from Segment where ");
			if (segmentId != null && segmentId.length() > 0) {
				query.append("id like ? ");
				queryParams.add(segmentId.replace('*', '%'));
			}
			if (segmentName != null && segmentName.length() > 0) {
				if (segmentId != null && segmentId.length() > 0)
					query.append("and ");
				query.append("name like ? ");
				queryParams.add(segmentName.replace('*', '%'));
			}
			query.append(") ");
		}
		// Each result row is one parent and one status with its user count.
		query.append("group by p.parentUUID, p.status ");
		query.append("order by p.parentUUID, p.status ");
		
		this.sw.lapse("getAccountStatusCounts");
		
		List<Object[]> results = this.queryService.findByQuery(J2seServerContext.getInstance().getServerSession(),query.toString(),queryParams,null);
		this.sw.lapse("getAccountStatusCounts.returned");
		
		if ( results != null && results.size() > 0) {
			UserSummaryBySegment s = null;
			for (Object[] obj : results) {
				if ( obj != null ) {
					
					String parentUUID = (String) obj[0] != null ? (String)obj[0] : null;
					// A null status matches neither equals check below and is skipped.
					EnumConstant.ObjectStatus objectStatus =  (EnumConstant.ObjectStatus) obj[1] != null ? (EnumConstant.ObjectStatus)obj[1] : null;
					// A null count becomes 0, and a wider numeric count is narrowed to int.
					Integer count = (Number) obj[2] != null ? new Integer(((Number)obj[2]).intValue()) : new Integer(0);
					if (parentUUID != null) {
						// Counts for parents not in mergeMap, such as segments dropped by the
						// rights check, are ignored; a segment with no row keeps its initial
						// counts of 0.
						s = mergeMap.get(parentUUID);
						if (s != null && s.getSegmentUUID() != null && s.getSegmentUUID().equals(parentUUID))
						{
							if (EnumConstant.ObjectStatus.Activated.equals(objectStatus))
								s.setTotalActivatedUsers(count);
							else
							if (EnumConstant.ObjectStatus.Disabled.equals(objectStatus))
								s.setTotalDisabledUsers(count);
							
							mergeMap.put(parentUUID, s);
						}
					}
				}
			}
		}
		return mergeMap;
	}
	
	/**
	 * Each UserSummaryBySegment copies the segment's hierarchical path when it is built, so this
	 * runs after getHierachicalPaths.
	 */
	private SortedMap<String, UserSummaryBySegment> merge() {
		SortedMap<String, UserSummaryBySegment> mergeMap = new TreeMap<String, UserSummaryBySegment>();
		for (String uuid : uuidUserSumBySegMap.keySet()) {
			ReportSegment r = (ReportSegment) this.uuidUserSumBySegMap.get(uuid);
        	UserSummaryBySegment s = new UserSummaryBySegment(r, isCSV);
			mergeMap.put(uuid, s);
		}
		return mergeMap;
	}
	
	/**
     * Retrieves the <code>JRDataSource</code> that contains the data to render
     * for the report.
     */
    public ReportDataSource getDataSource() {
    	callStopWatchToStartTracking(sw);
    	getSegmentDetails();
    	
    	SortedMap<String, UserSummaryBySegment> mergeMap = new TreeMap<String, UserSummaryBySegment>();
    	
    	// With no permitted segments, the path, merge and count steps are skipped and an empty
    	// data source is returned.
    	if (this.uuidUserSumBySegMap.size() > 0) {
    		ReportSegmentRepository.getHierachicalPaths(this.uuidUserSumBySegMap, this.childParentUUIDMap);

    		mergeMap = merge();
    		getAccountStatusCounts(mergeMap);
    	}

    	JRDataSource jr = new JRBeanCollectionDataSource((mergeMap.values().size() > 0 ? mergeMap.values() : new ArrayList<UserSummaryBySegment>()));
    	// For CSV the bean source is replaced by one listing FIELD_NAMES; the class name string
    	// must be the nested class's binary name.
    	if(isCSV){
    		Collection<UserSummaryBySegment> cBeans = (mergeMap.values().size() > 0 ? mergeMap.values() : new ArrayList<UserSummaryBySegment>());
    		
    		List<IReportDataObject> beans = new ArrayList<IReportDataObject>();
    		for (Iterator iterator = cBeans.iterator(); iterator.hasNext();) {
				UserSummaryBySegment bean = (UserSummaryBySegment)iterator.next();
    			beans.add(bean);
			}
    		jr = this.createCSVDataSource(beans, "com.galtenex.am.report.UserSummaryBySegmentReport$UserSummaryBySegment", UserSummaryBySegment.FIELD_NAMES);
    	}
    	callStopWatchToPrintLog(sw, this.logger);
    
    	// No record limit is applied in this report, so the exceed flag passed is false.
    	return new ReportDataSource(jr, false);
    }
	
	
	public String getDescription() {
		return "User Summary By Segment Report";
	}
	
	public String getName() {
		return "User Summary By Segment Report";
	}

	public void setParameters(Map<String, String> params) {
	    
		super.setParameters(params);
		// Missing filters become empty strings, which getAccountStatusCounts treats as no filter.
		this.segmentId= params.get(PARAM_SEGMENT_ID) != null ? params.get(PARAM_SEGMENT_ID) : "";
        this.segmentName = params.get(PARAM_SEGMENT_NAME) != null ? params.get(PARAM_SEGMENT_NAME) : "";
        if (params.get("format") != null
               	&& params.get("format").length() > 0
               	&& params.get("format").equals("CSV")) {
        	
        	this.isCSV = true;
        }
    }

	/**
	 * One report row: a segment with its path, plus user counts that start at 0 and are set by
	 * getAccountStatusCounts.
	 */
	public static class UserSummaryBySegment extends ReportSegment
	{
		private Integer totalActivatedUsers = new Integer(0);
		private Integer totalDisabledUsers = new Integer(0);

		public UserSummaryBySegment(ReportSegment r, boolean isCSV)
		{
			super(r.getSegmentUUID(), r.getSegmentId(), r.getSegmentName());
			super.setHierarchicalPath(r.getHierarchicalPath());
			super.setLineSeparatorByReportFormat(isCSV);
		}
		
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet(Arrays.asList(new String[]{ "segmentId", "segmentName", "hierarchicalPath", "totalActivatedUsers", "totalDisabledUsers" })));
		
		public void setTotalActivatedUsers(Integer totalActivatedUsers) {
			this.totalActivatedUsers = totalActivatedUsers;
		}
		public Integer getTotalActivatedUsers() {
			return this.totalActivatedUsers;
		}
		public void setTotalDisabledUsers(Integer totalDisabledUsers) {
			this.totalDisabledUsers = totalDisabledUsers;
		}
		public Integer getTotalDisabledUsers() {
			return this.totalDisabledUsers;
		}
	}
}
