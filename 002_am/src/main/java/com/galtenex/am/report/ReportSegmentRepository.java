/*
 * Builds segment queries for reports and decides whether an audit event or a token assignment may
 * appear in a report for a user, given the set of segment UUIDs that user may see. The query
 * methods go through the shared query service and turn a '*' wildcard into SQL '%'. Descendant
 * expansion walks the segment tree recursively, and hierarchical paths are built by walking a
 * child-to-parent UUID map upward. The right checks read the "auditRightChecking" mode from a
 * cached default audit policy, which is reloaded when a newer version is cached. Depending on the
 * mode, a check may overwrite identifier fields on the passed object in place with a masking
 * string.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IAuditPolicy;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportSegmentRepository {
	

	/**
	 * The services and repository below are taken from the server context when the class loads, so
	 * that context must be ready before any static method here is first called.
	 */
	static IQueryService qs = J2seServerContext.getInstance().getQueryService();
	
	static ISegmentService ss = J2seServerContext.getInstance().getSegmentService();
	
	/**
	 * Written over actor, holder or target identifiers that the user may not see, in the
	 * Normal_Security_With_Masking mode.
	 */
	static String maskingValue = "********";

	private ReportSegmentRepository(){
		
	}
	
	private static final PolicyRepository policyRepository = PolicyRepository.getInstance();
	/**
	 * Holds the audit policy shared by every caller; it stays null until the first call to
	 * getAuditRightCheckingOfAuditPolicy.
	 */
	private static IAuditPolicy auditPolicy = null ;
	
	
	private static CachedObjectRepository cachedObjectRepository = J2seServerContext.getInstance()
			.getCachedObjectRepository();
	
	/**
	 * Returns rows of [parentUUID, UUID, id, name] ordered by id, and both filters are optional.
	 * For example, segmentId "HR*" becomes "HR%" and matches ids starting with HR; with both
	 * filters null or empty, every segment is returned.
	 */
	public static List<Object[]> getSegmentDetails(String segmentId, String segmentName) {

		StringBuffer query = new StringBuffer();
		query.append("select parentUUID, UUID, id,  name from Segment ");
		List<String> queryParams = new ArrayList<String>();
		if (segmentId != null && segmentId.length() > 0) {
			query.append("where id like ?  ");
			queryParams.add(segmentId.replace('*', '%'));
		}
		if (segmentName != null && segmentName.length() > 0) {
			// Uses "and" when the id filter already opened the where clause, and "where"
			// otherwise.
			if (segmentId != null && segmentId.length() > 0) {
				query.append("and ");
			} else {
				query.append("where ");
			}
			query.append("name like ?  ");
			queryParams.add(segmentName.replace('*', '%'));
		}
		query.append("order by id ");
		// The lapse marks taken before and after the query time the query call.
		StopWatch stopWatch= StopWatch.getInstance();
		stopWatch.lapse("getSegmentDetails");
		List<Object[]>  results = qs.findByQuery(J2seServerContext.getInstance().getServerSession(),
				query.toString(),
				queryParams,
				null);
		stopWatch.lapse("getSegmentDetails.returned");

		return  results;
	}

	/**
	 * Like getSegmentDetails, but it loads whole Segment objects filtered only by id.
	 */
	public static List<Segment> getSegmentBySegmentId(String segmentId) {

		StringBuffer query = new StringBuffer();
		query.append("from Segment ");
		List<String> queryParams = new ArrayList<String>();
		if (segmentId != null && segmentId.length() > 0) {
			query.append("where id like ?  ");
			queryParams.add(segmentId.replace('*', '%'));
		}
		query.append("order by id ");
		
		StopWatch stopWatch= StopWatch.getInstance();
		stopWatch.lapse("getSegmentBySegmentId");
		List<Segment>   results = qs.findByQuery(J2seServerContext.getInstance().getServerSession(),
				query.toString(),
				queryParams,
				null);

		stopWatch.lapse("getSegmentBySegmentId.returned");
		return  results;
		
	}
	
	/**
	 * The list always holds exactly one element, the cache lookup result, which is not checked
	 * before it is added.
	 */
	public static List<ISegment> getSegmentBySegmentUUId(String segmentUUId) {

		ISegment segment = (ISegment) cachedObjectRepository.getObjectByUUID(segmentUUId,false);
		ArrayList<ISegment> result = new ArrayList<ISegment>();
		result.add(segment);
		
		return  result;
		
	}
	
	/**
	 * Returns the given UUIDs together with all their descendants. For example, {A}, where A has
	 * child B and B has child C, gives {A, B, C}. A null or empty input gives an empty set.
	 */
	public static HashSet<String> getDescendantSegmentUUIDsBySegment(HashSet<String> allowSegUUIDs) {

		HashSet<String> completeSegUUIds = new HashSet<String>();
		if(allowSegUUIDs != null && allowSegUUIDs.size() >0){
			for (String allowSegUUID : allowSegUUIDs) {
				completeSegUUIds = getChildrenSegment(completeSegUUIds, allowSegUUID);
			}
			completeSegUUIds.addAll(allowSegUUIDs);
		}
		return completeSegUUIds;
		
	}
	
	/**
	 * Adds each descendant listed for allowSegUUID and then recurses into it, so the same set is
	 * filled in and returned. A new SegmentRepository is created on every call.
	 */
	private static HashSet<String> getChildrenSegment(HashSet<String> completeSegUUIds, String allowSegUUID) {

		SegmentRepository segmentRepository = new SegmentRepository(J2seServerContext.getInstance());
		Collection<String> descSegments = segmentRepository.listDescendantSegmentUUID(J2seServerContext.getInstance().getServerSession(),allowSegUUID);
		if(descSegments != null && descSegments.size() > 0){
			for (String segUUID : descSegments) {
				completeSegUUIds.add(segUUID);
				completeSegUUIds = getChildrenSegment(completeSegUUIds, segUUID);
			}
		}

		return completeSegUUIds;
	}
	
	/**
	 * Sets a path only on values that are ReportSegment instances. The path starts with the
	 * segment's own id, gets the ancestor ids put in front of it, and is joined with "/ " as the
	 * separator. A single list is reused and cleared for each entry.
	 */
	public static void getHierachicalPaths(Map<String, Object> uuidSegmentHierachyMap, Map<String, String> childParentUUIDMap){

		StopWatch stopwatch = StopWatch.getInstance();
		LinkedList<String> hierachicalPath = new LinkedList<String>();
		for (String uuid : uuidSegmentHierachyMap.keySet()) {
			if(hierachicalPath.size() > 0){
				hierachicalPath.clear();
			}
			
			Object value = uuidSegmentHierachyMap.get(uuid);
			
			if(value instanceof ReportSegment){
				IReportSegment reportSegment = (IReportSegment) value;
				hierachicalPath.add(reportSegment.getSegmentId());
				hierachicalPath = getHierarchicalPath(uuidSegmentHierachyMap, childParentUUIDMap, uuid, hierachicalPath);
				if(hierachicalPath.size() > 0){
					reportSegment.setHierarchicalPath(ReportUtil.convertListToCommaStr(hierachicalPath, "/ "));
				}
			}
		}
	}
	
	/**
	 * Walks upward, putting each parent's id at the front of the path. It stops when the child has
	 * no entry in childParentUUIDMap or the parent UUID is empty. When a parent is missing from
	 * uuidSegmentHierachyMap, it is loaded from the cache, and its own parent is stored in
	 * childParentUUIDMap so the next step can go on. This means the call changes the caller's map.
	 */
	private static LinkedList<String> getHierarchicalPath(Map<String, Object> uuidSegmentHierachyMap, Map<String, String> childParentUUIDMap, String childUUID,
			LinkedList<String> hierachicalPath) {

		if(childUUID != null){
			if(!childParentUUIDMap.containsKey(childUUID)){
				return hierachicalPath;
			}
			String parentUUID = childParentUUIDMap.get(childUUID);
			if(parentUUID == null || parentUUID.length() <= 0){
				return hierachicalPath;
			}

			Object parentValue = uuidSegmentHierachyMap.get(parentUUID);
			if(parentValue instanceof IReportSegment){
				IReportSegment reportSegment = (ReportSegment) parentValue;

				if(parentValue == null){
					ISegment seg = (ISegment) cachedObjectRepository.getObjectByUUID(parentUUID,false);
					hierachicalPath.addFirst(seg.getId());
				}else{
					hierachicalPath.addFirst(reportSegment.getSegmentId());
				}
				
				getHierarchicalPath(uuidSegmentHierachyMap, childParentUUIDMap, parentUUID, hierachicalPath);

			}else{
				if(parentValue == null){
					ISegment seg = (ISegment) cachedObjectRepository.getObjectByUUID(parentUUID,false);
					childParentUUIDMap.put(parentUUID, seg.getParentUUID());
					hierachicalPath.addFirst(seg.getId());
					
				}
				getHierarchicalPath(uuidSegmentHierachyMap, childParentUUIDMap, parentUUID, hierachicalPath);

			}

		}
		return hierachicalPath;
	}
	
	/**
	 * For token assignments, the target side is only the holder segment. A null or empty segUUIDs
	 * means no restriction, so both sides pass. High_Security needs both sides to pass. Both
	 * Normal modes need either side. Medium_High_Security_Without_Masking needs only the actor.
	 * Any other mode value returns false.
	 */
	public static boolean checkUserHasSegmentRight(HashSet<String> segUUIDs, TokenAssignmentReport.TokenAssigned tokenAssigned) {
		HashSet<String> targetSegmentUUIDs = new HashSet<String>();
		if(tokenAssigned.getHolderSegmentUUID() != null){
			targetSegmentUUIDs.add(tokenAssigned.getHolderSegmentUUID());
		}
		
		boolean actorHasRight = false;
		boolean targetHasRight = false;
		
		if(segUUIDs != null && segUUIDs.size() > 0){
			
			actorHasRight = checkActorOrRealActorSegment(segUUIDs, tokenAssigned.getActorId(), tokenAssigned.getRealActorId(), tokenAssigned.getActorSegmentUUID(),tokenAssigned.getRealActorSegmentUUID());
			targetHasRight = checkTargetSegment(segUUIDs, targetSegmentUUIDs, tokenAssigned.getHolderObjectClass());

		}else{
			targetHasRight = true;
			actorHasRight = true;
		}
		
		String auditRightChecking = getAuditRightCheckingOfAuditPolicy();
		if(auditRightChecking.equals("High_Security")){

			if(targetHasRight && actorHasRight){
				return true;
			}
			return false;
			
		}
		else if(auditRightChecking.equals("Normal_Security_With_Masking") || auditRightChecking.equals("Normal_Security_Without_Masking")){

			if(targetHasRight || actorHasRight){

				if(auditRightChecking.equals("Normal_Security_With_Masking")){
					
					// Example: the actor passes and the holder does not, so in
					// Normal_Security_With_Masking the holder id and name are masked and the row
					// is still returned as true.
					if(!targetHasRight){
						tokenAssigned.setHolderIdName(maskingValue);
						tokenAssigned.setHolderId(maskingValue);
					}
					if(!actorHasRight){
						tokenAssigned.setActorId(maskingValue);
						tokenAssigned.setRealActorId(maskingValue);
						tokenAssigned.setRealActorIdForRptDisplay(maskingValue);
					}
				}
				
				return true;

			}
			return false;
			
		}
		else if(auditRightChecking.equals("Medium_High_Security_Without_Masking")){

			if(actorHasRight){
				return true;
			}
			return false;
			
		}
		else{
			return false;
		}
	}
	
	/**
	 * For audits, the target set joins targetSegmentUUID with the "targetSegmentUUIDs" field
	 * array, skipping null entries; the decision table is the same as in the token-assignment
	 * overload.
	 */
	public static boolean checkUserHasSegmentRight(HashSet<String> segUUIDs, Audit audit) {
		HashSet<String> targetSegmentUUIDs = new HashSet<String>();
		if(audit.getTargetSegmentUUID() != null){
			targetSegmentUUIDs.add(audit.getTargetSegmentUUID());
		}
		String[] targetSegUUIDs = audit.getFieldAsStringArray("targetSegmentUUIDs");
		if(targetSegUUIDs != null){
			for (String uuid : targetSegUUIDs) {
				if(uuid != null){
					targetSegmentUUIDs.add(uuid);
				}
			}
		}
		
		boolean actorHasRight = false;
		boolean targetHasRight = false;
		
		if(segUUIDs != null && segUUIDs.size() > 0){
			
			actorHasRight = checkActorOrRealActorSegment(segUUIDs, audit.getActorId(), audit.getRealActorId(), audit.getActorSegmentUUID(),audit.getRealActorSegmentUUID());
			targetHasRight = checkTargetSegment(segUUIDs, targetSegmentUUIDs, audit.getTargetClass());

		}else{
			targetHasRight = true;
			actorHasRight = true;
		}
		
		String auditRightChecking = getAuditRightCheckingOfAuditPolicy();
		if(auditRightChecking.equals("High_Security")){

			if(targetHasRight && actorHasRight){
				return true;
			}
			return false;
			
		}
		else if(auditRightChecking.equals("Normal_Security_With_Masking") || auditRightChecking.equals("Normal_Security_Without_Masking")){

			if(targetHasRight || actorHasRight){

				if(auditRightChecking.equals("Normal_Security_With_Masking")){
					
					// In the masking mode, the hidden side is overwritten on the audit object
					// itself, so the caller sees the masked values afterwards.
					if(!targetHasRight){
						audit.setTargetId(maskingValue);
					}
					if(!actorHasRight){
						audit.setActorId(maskingValue);
						audit.setRealActorId(maskingValue);
					}
				}
				
				return true;

			}
			return false;
			
		}
		else if(auditRightChecking.equals("Medium_High_Security_Without_Masking")){

			if(actorHasRight){
				return true;
			}
			return false;
			
		}
		else{
			return false;
		}
	}
	
	/**
	 * Reloads the policy before reading the mode whenever isPolicyOutdated reports a newer cached
	 * version.
	 */
	public static String getAuditRightCheckingOfAuditPolicy(){
	
		if(isPolicyOutdated()){
			retrieveAuditPolicy();
		}
		return auditPolicy.getAttributeStringValueWithDefault("auditRightChecking");
	}

	/**
	 * Returns true as soon as any target UUID is in the allowed set. An empty target set gives
	 * false, so a restricted user fails the target check for events that have no target segment.
	 */
	private static boolean isSegmentMatchUserSegmentOrDescendantSegment(HashSet<String> segUUIDs, HashSet<String> targetSegmentUUIDs) {
		boolean match = false;
		
		Map<String, String> targetSegmentIdUUIDMap = new HashMap<String, String>();
		
		if(targetSegmentUUIDs.size() > 0){
			for (String targetSegmentUUID : targetSegmentUUIDs) {
				if(targetSegmentUUID != null && segUUIDs.contains(targetSegmentUUID)){
					return true;
				}
			}
		}

		return match;
	}
	
	/**
	 * The actor side passes if either the actor's or the real actor's segment UUID is in the
	 * allowed set.
	 */
	private static boolean checkActorOrRealActorSegment(HashSet<String> authorizedSegUUIDs, String actorId, 
			String realActorId, String actorSegUUID, String realActorSegUUID) {
		
		//STEP 1. CHECK ACTOR SEGMENT
		if(authorizedSegUUIDs.contains(actorSegUUID) || authorizedSegUUIDs.contains(realActorSegUUID)){
			return true;
		}
		return false;
	}
	
	private static boolean checkTargetSegment(HashSet<String> authorizedSegUUIDs,
			HashSet<String> targetSegmentUUIDs, EnumConstant.ObjectClass targetObjectClass) {
		
		//STEP 1. CHECK TARGET SEGMENT
		if(isSegmentMatchUserSegmentOrDescendantSegment(authorizedSegUUIDs, targetSegmentUUIDs)){
			return true;
		}
		
		return false;
	}
	

	private static void retrieveAuditPolicy() {
		
		auditPolicy = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy(
				"DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);
	
	}
	
	
	/**
	 * The policy counts as outdated when none is held yet, or when the cached DefaultAuditPolicy
	 * has a higher version than the held one.
	 */
	private static boolean isPolicyOutdated() {
		
		//initial
		if (auditPolicy == null){
			return true;
		}
		//newer version cached
		IAuditPolicy policy = (IAuditPolicy) PolicyRepository.getInstance().getCachedPolicy(
				"DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);
		if (auditPolicy.getVersion() < policy.getVersion()){
			return true;
		}
		
		return false;
	}
}
