/*
 * Decides whether the current moment lies within an optional start and end timestamp stored on an
 * access restriction. The instance isFulfilled reads both bounds from the restriction's
 * attributes, takes the current time, and hands them to the static check. That check rejects only
 * a time strictly before the start or strictly after the end.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.util.Date;
import java.util.Map;

/**
 * 
 * Restrict access to the period between an optional start time and an optional end time.
 * 
 * */
public class TimeRestrictionHandler implements
		IAccessRestrictionHandler {

	public static boolean isFulfilled(IServerContext cx,Date now,Date startTime,Date endTime, Object target,Object params){
		// A null bound leaves that side open, and with both bounds null the check always passes.
		// Because before and after are strict, both ends are inclusive: with a start of 09:00:00
		// and now exactly 09:00:00, before is false, so the check passes.
		if(startTime!=null && now.before(startTime)){
			return false;
		}
		if(endTime!=null && now.after(endTime)){
			return false;
		}

		return true;
	}
	
	@Override
	public boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx,
			IAccessRestriction cond, Object target, Object params) {
		// The time is read once, so both comparisons use the same instant.
		Date now=new Date();
		// Values are looked up by the names of the definitions below, so renaming a definition
		// changes which stored attributes are read.
		Date t1=cond.getAttributeDateValue(ATTR_START_TIME.getName());
		Date t2=cond.getAttributeDateValue(ATTR_END_TIME.getName());
		return isFulfilled(cx, now, t1, t2, target, params);
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
	}

	public static final IAttributeDefinition ATTR_START_TIME=new AttributeDefinition("TimeConditionHandler.StartTime",
			AttributeTO.DataType.TIMESTAMP,AttributeTO.EncryptionFlag.NO,false,"Lbl_StartTime");

	public static final IAttributeDefinition ATTR_END_TIME=new AttributeDefinition("TimeConditionHandler.EndTime",
			AttributeTO.DataType.TIMESTAMP,AttributeTO.EncryptionFlag.NO,false,"Lbl_EndTime");

	public static final IAttributeDefinition ATTRIBUTE_DEFINITIONS[]=new IAttributeDefinition[]{
		ATTR_START_TIME,ATTR_END_TIME
	};

	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
}
