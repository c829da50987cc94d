/*
 * Stores a time restriction's rules as one JSON attribute and rebuilds them for transfer objects.
 * merge copies the base fields through the superclass, then writes the transfer object's rule list
 * into the "_Rules" attribute. toBaseObjectTO goes the other way and reads that attribute back
 * into rules, but only when the object is complete. setIntoJSON and readRulesFromJSON form a
 * matched pair, so the short key names and the flag encoding must stay the same in both.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TimeRestrictionTO;
import com.galtenex.am.infra.BaseObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *Time restriction object
 *
 *One or more rules, stored as JSON in the "_Rules" attribute.
 *Each rule contains day/time fields and a rule flag.
 *
 * */
public class TimeRestriction extends BaseObject implements IAccessRestriction{
	private static final long serialVersionUID = 1L;

	public TimeRestriction(){
	}
	

	@Override
	public EnumConstant.ObjectClass getObjectClass(){
		return EnumConstant.ObjectClass.TimeRestriction;
	}

	@Override 
	public void merge(ITransferObject to,Map<String,String> params,Map<String,Object> cachedObjects){
		// Base fields are merged first, then a new JSON document is built from the transfer
		// object's rules alone.
		super.merge(to, params,cachedObjects);
		TimeRestrictionTO restriction=(TimeRestrictionTO)to;
		setIntoJSON(restriction.rules);
	}

	@Override 
	public void merge(ITransferObject to){
		this.merge(to,null,null);
	}

	@Override
	public BaseObjectTO toBaseObjectTO(){
		TimeRestrictionTO to=new TimeRestrictionTO(super.toBaseObjectTO());
		// Rules are added only for complete objects; an incomplete object gets no rules copied
		// from the stored JSON.
		if(isComplete()){
			to.rules.addAll(readRulesFromJSON());
		}

		return to;
	}

	@Override
	public ITransferObject toTO(){
		return toBaseObjectTO();
	}

	/**
	 * Layout is {"list":[...]}, with one object per rule: m, daym and dayw hold the date fields,
	 * h1/m1/s1 the start, h2/m2/s2 the end, and RF the flag's enum name. An empty rule list still
	 * writes the wrapper with an empty array.
	 */
	private void setIntoJSON(ArrayList<TimeRestrictionTO.Rule> rules){
		JSONObject json=new JSONObject();
		JSONArray arr=new JSONArray();
		JSONUtil.put(json,"list",arr);
		for(TimeRestrictionTO.Rule r:rules){
			JSONObject o=new JSONObject();
			arr.put(o);
			JSONUtil.put(o,"m",r.month);
			JSONUtil.put(o,"daym",r.dayOfMonth);
			JSONUtil.put(o,"dayw",r.dayOfWeek);
			JSONUtil.put(o,"h1",r.startHour);
			JSONUtil.put(o,"m1",r.startMinute);
			JSONUtil.put(o,"s1",r.startSecond);
			JSONUtil.put(o,"h2",r.endHour);
			JSONUtil.put(o,"m2",r.endMinute);
			JSONUtil.put(o,"s2",r.endSecond);
			JSONUtil.put(o,"RF",r.ruleFlag.name());
		}
		setAttribute("_Rules", json,AttributeTO.DataType.JSON);
	}

	private ArrayList<TimeRestrictionTO.Rule> readRulesFromJSON(){
		ArrayList<TimeRestrictionTO.Rule> rr=new ArrayList<TimeRestrictionTO.Rule>();
		JSONObject json=getAttributeJSONValue("_Rules");
		// A missing attribute or a missing "list" array yields an empty rule list, not an error.
		if(json==null || json.optJSONArray("list")==null){
			return rr;
		}
		JSONArray arr=json.optJSONArray("list");
		for(int i=0;i<arr.length();i++){
			JSONObject o=arr.optJSONObject(i);
			TimeRestrictionTO.Rule r=new TimeRestrictionTO.Rule();
			rr.add(r);
			// Any absent numeric key reads back as 0.
			r.month=o.optInt("m",0);
			r.dayOfMonth=o.optInt("daym",0);
			r.dayOfWeek=o.optInt("dayw",0);
			r.startHour=o.optInt("h1",0);
			r.startMinute=o.optInt("m1",0);
			r.startSecond=o.optInt("s1",0);
			r.endHour=o.optInt("h2",0);
			r.endMinute=o.optInt("m2",0);
			r.endSecond=o.optInt("s2",0);
			// RF must hold a RuleFlag constant name, as written by setIntoJSON via name(); any
			// other text makes valueOf throw IllegalArgumentException.
			r.ruleFlag=EnumConstant.RuleFlag.valueOf(o.optString("RF"));
		}
		return rr;
	}
}
