/*
 * Builds a report listing groups with their segment id, member count and privilege count, filtered
 * by segment id and group name patterns where '*' acts as a wildcard. getDataSource first loads
 * the matching groups visible to the caller and, only if there are any, runs a grouped count query
 * with the same filters. populateReportListing merges the two results by group name plus segment
 * UUID into a TreeMap, which fixes the row order. The rows are returned as a Jasper bean
 * collection or as a CSV data source. setParameters must run first, since both queries read the
 * filter fields it sets.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class GroupMembershipBySegmentReport  extends AbstractReport {	
    private String segmentId; 
    private String groupName;
    /**
     * Shared by all instances; obtained once when the class is initialized.
     */
    static IQueryService qs   = J2seServerContext.getInstance().getQueryService();	
    
	private static final String PARAM_SEGMENT_ID = "1_SEGMENT_ID";
	private static final String PARAM_GROUP_NAME = "0_GROUP_NAME";
	
	static Logger logger = Logger.getLogger(GroupMembershipBySegmentReport.class);
	private StopWatch sw =  StopWatch.getInstance();
	
	private boolean isCSV = false;
	
	/**
	 * Queries group UUIDs ordered by name and resolves each one to a group. Groups that come back
	 * null, or whose parent segment fails checkUserHasSegmentRight, are dropped.
	 */
	private List<IGroup> getCompleteGroupByCriteria(){
		StringBuffer query = new StringBuffer();
		query.append("select g.UUID from Group g, Segment s where g.parentUUID = s.UUID ");
		
		List<String> queryParams = new ArrayList<String>(); // keep query arguement must in same order as query
		
		if(segmentId != null && segmentId.length() > 0){
			query.append("and s.id like ?  ");
			// A pattern such as "HQ*" becomes "HQ%" for LIKE.
			queryParams.add(segmentId.replace('*', '%'));
		}
		
		if(groupName != null && groupName.length() > 0) {
			query.append("and g.name like ?  ");
			queryParams.add(groupName.replace('*', '%'));
		}
		query.append("order by g.name ");
		
		sw.lapse("queryGroupByCriteria");
		List<String> results = qs.findByQuery(J2seServerContext.getInstance().getServerSession(), query.toString(), queryParams, null);
		sw.lapse("queryGroupByCriteria.returned");
		
		List<IGroup> groups = new LinkedList<IGroup>();
		sw.lapse("getGroupByUUID for "+results.size()+" grps");
		if(results != null && results.size() > 0){
			queryParams.clear();
			for (String uuid : results){
				IGroup g = cr.getGroupByUUID(uuid, true);
				if(g != null && checkUserHasSegmentRight(g.getParentUUID())){
					groups.add(g);
				}
			}
		}
		sw.lapse("getGroupByUUID.returned");
		return groups;
	}
	
	/**
	 * Returns a map whose keys are "groupName-segmentUUID" and whose values are [segment id,
	 * member count]. For example, group "ops" in segment UUID "u1" with id "HQ" and 3 members
	 * gives "ops-u1" mapped to ["HQ", 3].
	 */
	private Map<String,Object[]> getNoOfUserByCriteria(){
		StringBuffer query = new StringBuffer();
		
query.append("select g.name, s.UUID, s.id, count(*) from Group g, Segment s, TwoWayRelation r where g.parentUUID = s.UUID ");		
		// Each counted row is a MemberOf relation from a User to the group, so count(*) is the
		// number of member links.
		query.append("and r.object1Class = ? and r.object2Class = ? and r.name = ? and g.UUID = r.object2UUID and s.UUID = g.parentUUID ");
		
		List<String> queryParams = new ArrayList<String>(); // keep query arguement must in same order as query
		queryParams.add(EnumConstant.ObjectClass.User.toString());
		queryParams.add(EnumConstant.ObjectClass.Group.toString());
		// These three arguments come before the optional filter arguments, matching the
		// placeholder order.
		queryParams.add(EnumConstant.RelationNameTO.MemberOf.name());
		
		if(segmentId != null && segmentId.length() > 0){
			query.append("and s.id like ?  ");
			queryParams.add(segmentId.replace('*', '%'));
		}
		
		if(this.groupName != null && this.groupName.length() > 0) {
			query.append("and g.name like ?  ");
			queryParams.add(this.groupName.replace('*', '%'));
		}
		query.append("group by g.name, s.UUID, s.id order by g.name ");
		
		sw.lapse("QueryNoOfUserByCriteria");
		List<Object[]> results = (List<Object[]>)qs.findByQuery(J2seServerContext.getInstance().getServerSession(), query.toString(), queryParams, null);
		sw.lapse("QueryNoOfUserByCriteria.returned");
		Map<String,Object[]> grpNameSegId_countsMap = new HashMap<String,Object[]>();
		if(results != null && results.size() > 0){
			queryParams.clear();
			for (Object[] obj : results) {
				String groupName = (String) obj[0];
				String segmentUUID = (String) obj[1];
				String segmentName = (String) obj[2];
				// The third column holds s.id despite the variable name; a null count becomes 0.
				Integer userCount = ((Number)obj[3]) != null ? new Integer(((Number)obj[3]).intValue()) : new Integer(0) ;
				grpNameSegId_countsMap.put(groupName+"-"+segmentUUID, new Object[] {segmentName, userCount});
			}
		}
		return grpNameSegId_countsMap;
	}
	
	/**
	 * Groups with no members have no entry in the count map, so their segment id is read from the
	 * segment object itself.
	 */
	private SortedMap<String,GroupMembershipBySegment> populateReportListing(List<IGroup> grpList, Map<String,Object[]> grpNameSegUUId_countsMap){
		
		SortedMap<String,GroupMembershipBySegment> reportMap = new TreeMap<String,GroupMembershipBySegment>();
		for(IGroup g : grpList){
			String name = g.getName();
			String segmentUUID = g.getParentUUID();
			String segmentId = null;
			Integer userCount = null;
			Integer noOfPrivilege = null;
			
			// try retrieve from grpNameSegUUId_countsMap
			if(grpNameSegUUId_countsMap.containsKey(name+"-"+segmentUUID)){
				Object[] obj = grpNameSegUUId_countsMap.get(name+"-"+segmentUUID);
				if(obj != null){
					segmentId = (String) obj[0];
					userCount = (Integer) obj[1];
				}
			}
			
			if(segmentId == null){
				ISegment seg = (ISegment) cr.getObjectByUUID(segmentUUID, false);
				if(seg != null){
					segmentId = seg.getId();
				}
			}
			
			// The privilege count is the size of getOwnAdminPrivileges, taken only when
			// getOwnRights is non-null.
			if(g.getOwnRights() != null){
				int pSize = g.getOwnAdminPrivileges().size();
				noOfPrivilege = new Integer(pSize);
			}
			GroupMembershipBySegment gs = new GroupMembershipBySegment(null, segmentId, null, isCSV);
			gs.setGroupName(name);
			// Null or non-positive counts are stored as 0.
			gs.setNoOfPrivilege(noOfPrivilege != null && noOfPrivilege.intValue() > 0 ? noOfPrivilege : new Integer(0));
			gs.setNoOfUser(userCount != null && userCount.intValue() > 0 ? userCount : new Integer(0));
			gs.setSegmentId(segmentId);
			// Keys sort by group name, then segment id; a later group with the same key replaces
			// the earlier entry.
			reportMap.put(name+"_"+segmentId, gs);
		}
		return reportMap;
	}
	
	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		List<IGroup> grpList = this.getCompleteGroupByCriteria();
		SortedMap<String,GroupMembershipBySegment> reportMap = new TreeMap<String,GroupMembershipBySegment>();
		// The count query runs only when at least one visible group was found.
		if(grpList != null && grpList.size() > 0) {
			// user counts per group name and segment
			Map<String,Object[]> grpNameSegUUId_countsMap = getNoOfUserByCriteria(); 	
			// sorted map keyed by group name and segment id
			reportMap = populateReportListing(grpList, grpNameSegUUId_countsMap);
		}
		
		// An empty collection is used when no groups qualify, so an empty report is produced
		// rather than an error.
		Collection<GroupMembershipBySegment> cBeans = reportMap.size() > 0 ? reportMap.values() : (Collection<GroupMembershipBySegment>)(new ArrayList<GroupMembershipBySegment>());	

		List<IReportDataObject> beans = new ArrayList<IReportDataObject>();
		for(GroupMembershipBySegment bean : cBeans){
			beans.add(bean);
		}
		
		JRDataSource jr = null;
		if(isCSV){
			// The exceed flag passed below is always false because neither query is limited.
			jr = createCSVDataSource(beans, "com.galtenex.am.report.GroupMembershipBySegmentReport$GroupMembershipBySegment", GroupMembershipBySegment.FIELD_NAMES);
		}
		else{
			jr = new JRBeanCollectionDataSource(beans);			
		}
		
		callStopWatchToPrintLog(sw, logger);
		return new ReportDataSource(jr, false);		
	}
	
	@Override
	public String getDescription() {
		return "User Group By Segment Report";
	}
	
	@Override
	public String getName() {
		return "User Group By Segment Report";
	}
	
	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		// Missing parameters become empty strings, which turn the matching filter off.
		segmentId = params.get(PARAM_SEGMENT_ID) != null ? params.get(PARAM_SEGMENT_ID) : "";
		groupName = params.get(PARAM_GROUP_NAME) != null ? params.get(PARAM_GROUP_NAME) : "";
		
		if(params.get("format") != null && params.get("format").length() > 0 && params.get("format").equals("CSV")){
			isCSV = true;
		}	
		
	}
	/**
	 * Row bean for one group; the segment UUID and name are passed as null, and only the segment
	 * id is set.
	 */
	public static class GroupMembershipBySegment extends ReportSegment {
		private String groupName;
		private Integer noOfPrivilege = new Integer(0);
		private Integer noOfUser = new Integer(0);

		public GroupMembershipBySegment(String segmentUUID, String segmentId, String segmentName, boolean isCSV) {
			super(segmentUUID, segmentId, segmentName);
			
			setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * Sorted alphabetically by the TreeSet, and passed to createCSVDataSource as the column
		 * names.
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
				new TreeSet<String>(
						Arrays.asList(
								"segmentId", 
								"groupName",
								"noOfUser",
								"noOfPrivilege"
						)
				)
		);
		
		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}

		public String getGroupName() {
			return groupName;
		}

		public void setNoOfPrivilege(Integer noOfPrivilege) {
			this.noOfPrivilege = noOfPrivilege;
		}

		public Integer getNoOfPrivilege() {
			return noOfPrivilege;
		}

		public void setNoOfUser(Integer noOfUser) {
			this.noOfUser = noOfUser;
		}

		public Integer getNoOfUser() {
			return noOfUser;
		}
	}
}
