/*
 * Decides whether the current moment passes a set of time rules taken from the TimeRestrictionTO
 * that initialize caches. isFulfilled reads the clock once, tests each rule with match, and
 * returns false on the first matching deny rule. Otherwise it allows when some allow rule matched
 * or when there are no allow rules. match compares the moment field by field and uses norm to turn
 * times of day into comparable numbers.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TimeRestrictionTO;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class DefaultTimeRestrictionHandler implements
IAccessRestrictionHandler, IModuleFeature.IHasAttributeDefinitions
{
	private TimeRestrictionTO restriction;

	public boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition, Object target, Object params)
	{
		// Uses the JVM's default time zone, and this one reading is used for every rule, so all
		// rules are judged at the same instant.
		Calendar now = new GregorianCalendar();
		
		ArrayList<TimeRestrictionTO.Rule> fulfilledAllowRules 	= new ArrayList<TimeRestrictionTO.Rule>();
		ArrayList<TimeRestrictionTO.Rule> unfulfilledAllowRules 	= new ArrayList<TimeRestrictionTO.Rule>();
		// An empty rule list leaves both lists empty and ends in allow.
		for(TimeRestrictionTO.Rule rule : restriction.rules)
		{
			if (rule.ruleFlag == EnumConstant.RuleFlag.Allow)
			{
				if (!match(rule, now))
				{
					unfulfilledAllowRules.add(rule);
				}
				else
				{
					fulfilledAllowRules.add(rule);
				}
			}
			else
			{
				if (match(rule,now)) // condition for deny is fulfilled
				{
					return false;
				}
			}
		}
		// no deny fulfilled: allow if some allow rule is fulfilled or none exists, otherwise deny
		if (fulfilledAllowRules.size()>0)
		{
			return true;
		}
		else if (unfulfilledAllowRules.size()==0) // no allow exists
		{
			return true;
		}
		else // some allow exists but not fulfilled
		{
			return false;
		}
	}
	
	private boolean match(TimeRestrictionTO.Rule rule, Calendar now)
	{
		// A criterion counts only when the rule sets it; the rule matches when every set criterion
		// holds, and a rule with no criterion set never matches.
		int crits = 0;
		int matches = 0;
		// month follows Calendar.MONTH numbering, in which January is 0, so 0 is a valid value and
		// only negatives mean unset.
		if ( rule.month>=0 ) { crits++;
			if (now.get(Calendar.MONTH)==rule.month) {
				matches++;
			}
		}
		if ( rule.dayOfMonth>0 ) { crits++;
			if (now.get(Calendar.DAY_OF_MONTH)==rule.dayOfMonth) {
				matches++;
			}
		}
		if ( rule.dayOfWeek>0 ) { crits++;
			if (now.get(Calendar.DAY_OF_WEEK)==rule.dayOfWeek) {
				matches++;
			}
		}
		if ( rule.startHour>-1 ) 
		{
			crits++;
			if (norm(now) >= norm(rule.startHour, rule.startMinute, rule.startSecond))
			{
				{
					matches++;
				}
			}
		}
		if ( rule.endHour>-1 ) 
		{
			crits++;
			if (norm(now) <= norm(rule.endHour, rule.endMinute, rule.endSecond))
			{
				matches++;
			}
		}
		return crits>0 && 
			crits==matches
			;
	}

	// encodes a time of day as a comparable hhmmss number
	static int norm(int h, int m, int s)
	{
		// For 14:05:30 this gives 30 + 500 + 140000 = 140530, which compares above 09:00:00 =
		// 90000 and below 17:00:00 = 170000.
		return 	 
		 +           s
		 + 100    * m
		 + 10000  * h;
	}
	static int norm(Calendar c)
	{
		return norm(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
		// Expects a TimeRestriction; the cached transfer object supplies the rules for every later
		// check.
		restriction = (TimeRestrictionTO)((TimeRestriction)baseObj).toBaseObjectTO();
	}
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return null;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return null;
	}
}
