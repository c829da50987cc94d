/*
 * Decides whether a client's IP address passes an IP-based deny/allow restriction. initialize
 * casts the given object to LocationRestriction, completes it if needed and caches its transfer
 * object. fulfill then reads the deny and allow rule lists from that cached object, finds the
 * client address from thread-local client info or the session, and builds a Result that
 * isFulfilled reduces to a boolean. The condition argument of fulfill is never read, so initialize
 * must run before any check.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.LocationRestrictionTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.QueryUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import socks.InetRange;

/**
 * handle LocationRestrictionTO
 */
public class DefaultLocationRestrictionHandler implements 
IAccessRestrictionHandler, IAccessRestrictionHandler.UsingDenyAllowRules, IModuleFeature.IHasAttributeDefinitions
{
	static Logger logger = Logger.getLogger(DefaultLocationRestrictionHandler.class);

	/**
	 * Set by initialize and read by every fulfill call; it stays null until initialize runs.
	 */
	private LocationRestrictionTO restriction;
	
	public boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition, Object target, Object params)
	{
		Result result = fulfill(cx, authCx, condition, target, params);
		return result.isAllowed();
	}
	
	@Override
	public Result fulfill(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition, Object target, Object params)
	{
		// The address comes from the first source that yields one: the thread's user IP, then the
		// session's login location when the target is a Session, then the thread's remote address.
		String remoteAddr = ThreadLocalClientInfo.getInstance().getUserIPAddr();	// checking client IP address using user IP address
		if (remoteAddr == null 	// checking client IP address using loginLocation
				&& target instanceof Session)
		{
			remoteAddr = ((Session)target).getLoginLocation();
			logger.warn("ThreadLocalClientInfo.userIPAddr=null, try with session.loginLocation="+remoteAddr);
		}
		// An empty string from either earlier source also triggers this last fallback.
		if (remoteAddr == null 
			|| remoteAddr.equals("")) // checking client IP address using remote address as last resort
		{
			remoteAddr = ThreadLocalClientInfo.getInstance().getRemoteAddr();
			logger.warn("((Session)target).getLoginLocation()=null or empty, try with ThreadLocalClientInfo.getInstance().getRemoteAddr()="+remoteAddr);
		}
		
		// Only null is rejected here; with no address no rule can be evaluated, so the check fails
		// with an exception instead of returning a Result.
		if (remoteAddr == null) // remoteAddr could not be determined, so it should not be allowed
		{
			throw new SystemException.SecurityException("User remoteAddr should be set by client to evaluate LocationRestriction");
		}
		Result result = new Result();
		
		String ruls[] = restriction.getAttributeStringMultiValues(DEF_DENY_RULES.getName());
		InetRange ipsDeny 	=new InetRange();
		for( int i = 0 ; ruls != null && i < ruls.length; i ++)
		{
			ipsDeny.add(ruls[i]);
			logger.debug("Add deny IP "+ruls[i]);
		}
		// A deny match ends the check early: the allow rules are never read and the Result holds a
		// single deny entry.
		if (ruls != null && ipsDeny.contains(remoteAddr))
		{
			logger.debug("Denied by IPRange " + ipsDeny);
			result.fulfilledDenyRules.add("Denied by IPRange " + ipsDeny);
		}
		else
		{
			ruls = restriction.getAttributeStringMultiValues(DEF_ALLOW_RULES.getName());
			InetRange ipsAllow 	=new InetRange();
			for( int i = 0 ; ruls != null && i < ruls.length; i ++)
			{
				ipsAllow.add(ruls[i]);
				logger.debug("Add allow IP "+ruls[i]);
			}
			// With no allow rules the range is empty and nothing is recorded, so the empty Result
			// later counts as allowed.
			if (ipsAllow.contains(remoteAddr))
			{
				logger.debug("Allowed by IPRange " + ipsAllow);
				result.fulfilledAllowRules.add("Allowed by IPRange " + ipsAllow);
			}
			else	// if not denied && not allowed && has AllowRules then deny
			{
				logger.debug("Allowed ruls="+ruls+", remoteAddr="+remoteAddr);
				// Each allow rule string is recorded as unfulfilled, which makes isAllowed return
				// false.
				for( int i = 0 ; ruls != null && i < ruls.length; i ++)
				{
					result.unfulfilledAllowRules.add(ruls[i]);
				}
			}
		}
		return result;
		
	}
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
		LocationRestriction r = (LocationRestriction)baseObj;
		// An incomplete object is replaced by the complete one from QueryUtil before it is
		// converted to the transfer object that fulfill reads.
		if(!r.isComplete()) {
			logger.warn("Module "+r.getId()+" is not complete");
			r = (LocationRestriction)QueryUtil.getCompleteObject(r);
		}
		restriction = (LocationRestrictionTO)r.toBaseObjectTO();
	}
	public static final IAttributeDefinition
		DEF_DENY_RULES			= new AttributeDefinition("IPAddrDenyRules", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false),
		DEF_ALLOW_RULES			= new AttributeDefinition("IPAddrAllowRules", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition[]	ATTRIBUTE_DEFINITIONS = 
		{
			DEF_DENY_RULES, DEF_ALLOW_RULES
		};
	/**
	 * Filled in by the static block below; the definitions and the array above must be declared
	 * first because static initializers run in textual order.
	 */
	private static Map<String, IAttributeDefinition> ATTRDEF_MAP = new HashMap<String, IAttributeDefinition>();
	static {
		for(IAttributeDefinition d : ATTRIBUTE_DEFINITIONS) {
			ATTRDEF_MAP.put(d.getName(), d);
		}
	}
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRDEF_MAP;
	}
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
}
