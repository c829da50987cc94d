package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Restrict access to objects under one or more segments
 * if there is an ancestor segment parent relationship, that counts too.
 * 
 * */
public class SegmentDescendentRestrictionHandler implements
		IAccessRestrictionHandler {

	private static final Logger log=Logger.getLogger(SegmentDescendentRestrictionHandler.class);
	/**
	 *Pick off one or more segments under which access is controlled.
	 *
	 *type of this condition is SegmentDescendentCondition
	 *
	 *parameter of this is a multivalued string which maps to segment UUIDs.
	 */
	public static final String ATTR_segments="segments";
	
	/**
	 * Pick off one or more segments
	 * parameters array contains one multi-valued string attributes    
	 */
	public static final IAttributeDefinition DEF_segments=new AttributeDefinition(
			"SegmentDescendentCondition.segments",
			AttributeTO.DataType.MULTISTRING,AttributeTO.EncryptionFlag.NO,true	);
	
	public static final IAttributeDefinition ATTRIBUTE_DEFINITIONS[]=new IAttributeDefinition[]{DEF_segments};
	
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public static boolean isFulfilled(IServerContext cx,IAuthorizationContext authCx,Collection<String> segmentUUIDs, Object target,Object params){
		return isFulfilledEx(cx, authCx, segmentUUIDs, target, params).isFulfilled();
	}
	
	public static AuthzResult isFulfilledEx(IServerContext cx,IAuthorizationContext authCx,Collection<String> segmentUUIDs, Object target,Object params){
		return isFulfilledEx(cx, authCx, segmentUUIDs!=null?segmentUUIDs.toArray(new String[segmentUUIDs.size()]):null, target, params);
	}
	
	/**
	 * segmentUUIDs is just an array of segment UUIDs the current privilege code/authz context is restricted to.
	 * 
	 * @param cx
	 * @param authCx
	 * @param segmentUUIDs
	 *            segment UUIDs to which the authz is up to
	 * @param target
	 * @param params
	 * @return
	 */
	public static boolean isFulfilled(IServerContext cx,IAuthorizationContext authCx,String segmentUUIDs[],Object target,Object params){
		return isFulfilledEx(cx, authCx, segmentUUIDs, target, params).isFulfilled();
	}

	/**
	 * segmentUUIDs is just an array of segment UUIDs the current privilege code/authz context is restricted to.
	 * @param cx
	 * @param authCx
	 * @param segmentUUIDs
	 *            segment UUIDs to which the authz is up to
	 * @param target
	 * @param params
	 * @return
	 */
	public static AuthzResult isFulfilledEx(IServerContext cx,IAuthorizationContext authCx,String segmentUUIDs[],Object target,Object params){
		// target must be an IBaseObject; any other type fails this cast with ClassCastException
		// before any rule is checked.
		IBaseObject bo=((IBaseObject)target);
		
		//object is not applicable to segment, return true.
		if( !ISegment.objectClassesApplicableToSegment.contains(bo.getObjectClass()) ){
			// Objects whose class is not segment-applicable pass with code -1, marking the
			// restriction as not applicable rather than matched.
			return new AuthzResult(true,-1);
		}
		
		// A null or empty segment list means no restriction, so every segment-applicable object
		// passes with code 1.
		if(segmentUUIDs==null || segmentUUIDs.length==0){//if segment is not specified, then accept every segment
			return new AuthzResult(true,1);
		}
		
		// Token is handled before the parent check because its access comes from its token groups,
		// not from its own parent UUID.
		if(EnumConstant.ObjectClass.Token==bo.getObjectClass()){
			//a token can be associated with more than one token group, so we need special processing for Token
			Token tok=(Token)QueryUtil.getCompleteObject(bo);
			if(tok.getTokenGroups().isEmpty()){//for token not attached with any token group, user can always access it in segmentation.
				return new AuthzResult(true,1);
			}
			// Grants if any one token group passes; each group goes through the full check again,
			// including the magic cookie and descendant test.
			for(TokenGroup g:tok.getTokenGroups()){
				if(isFulfilled(cx, authCx, segmentUUIDs, g, params)){
					return new AuthzResult(true,1);
				}
			}
			return new AuthzResult(false,2);
		}
		
		// An object with no parent can only match by being a listed segment itself; anything else
		// without a parent is denied with code 2.
		if(bo.getParentUUID()==null || bo.getParentUUID().length()==0){
			if(bo.getObjectClass()==EnumConstant.ObjectClass.Segment){//if it's a segment, try to match segment UUID
				for(String s:segmentUUIDs){
					if(s.equals(bo.getUUID())){
						return new AuthzResult(true,1);
					}
				}
			}
			return new AuthzResult(false,2);
		}
		
		// The object's parent segment is looked up once, outside the loop, and compared against
		// every listed segment.
		ISegment boSeg=cx.getSegmentService().findByUUID(cx.getServerSession(),bo.getParentUUID(),false,null);
		if(boSeg==null){
			log.warn("Parent segment not found for object "+bo.getObjectClass()+' '+bo.getId());
			return new AuthzResult(false,2);
		}
		
		// Listed UUIDs are tried in order and the first match grants; unknown UUIDs are skipped,
		// so a list of only unknown UUIDs ends in denial.
		for(String i:segmentUUIDs){
			//if the target segment is a magic cookie "$_CURRENT_USER_SEGMENT_$", replace it with the segment of current session user.
			if("$_CURRENT_USER_SEGMENT_$".equals(i)){
				//magic cookie can happen only when the current authorization context has user
				if(authCx.getSession().getUser().getParentObjectClass()==EnumConstant.ObjectClass.Segment){
					// If the session user's parent is not a segment, the cookie text stays as is,
					// the lookup below finds nothing, and the entry is skipped.
					i=authCx.getSession().getUser().getParentUUID();
				}
			}

			final ISegment seg=cx.getSegmentService().findByUUID(cx.getServerSession(),i,false,null);
			if(seg==null){
				if(log.isTraceEnabled()){
					log.trace("Failed to find segment with UUID="+i+", skip it");
				}
			}else{
				//if object itself is a segment, it must mach the segment node specified.
				if(bo.getObjectClass()==EnumConstant.ObjectClass.Segment && bo.getUUID().equals(i)){
					return new AuthzResult(true,1);
				}
				
				if(i.equals(boSeg.getUUID())){
					return new AuthzResult(true,1);
				}
				
				// Covers the case where the object's parent segment sits anywhere below the listed
				// segment, not only directly under it.
				if(cx.getSegmentService().isObjectUnderSegment(cx.getServerSession(), seg, boSeg, null)){
					return new AuthzResult(true,1);
				}
			}
		}
		
		// Code 2 marks denial; 1 marks a match and -1 marks not applicable.
		return new AuthzResult(false,2);
	}
	
	@Override
	public boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx,
			IAccessRestriction cond, Object target, Object params) {
		// The restriction's multi-valued "segments" attribute supplies the UUID list; a null
		// result means no restriction.
		return isFulfilled(cx, authCx, cond.getAttributeStringMultiValues(ATTR_segments), target, params);
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
}
