/*
 * Declares how restriction handlers evaluate a restriction against a target. The plain isFulfilled
 * returns a boolean. Handlers implementing Explicit return an AuthzResult instead, which pairs the
 * outcome with one of the Explicitly_ decision codes. Handlers implementing UsingDenyAllowRules
 * return a Result that lists which deny and allow rules held.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates an {@link IAccessRestriction} against a target object and
 * declares the attributes the restriction uses.
 */
public interface IAccessRestrictionHandler
	extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions
{
	boolean isFulfilled(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition, Object target,
		Object params);
	
	static final int
		Explicitly_NotApplicable = -1,
		Explicitly_Allow = +1,
		Explicitly_Deny = +2
		;
	class AuthzResult
	{
		private int explicitly = 0;
		private boolean fulfilled = false;
		public AuthzResult(boolean fulfilled, int explicitDecision)
		{
			this.fulfilled=fulfilled;
			this.explicitly=explicitDecision;
		}
		public int getExplicitDecision()
		{
			return explicitly;
		}
		public boolean isFulfilled()
		{
			return fulfilled;
		}
	}
	public interface Explicit
	{
		AuthzResult isFulfilledEx(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition,
				Object target, Object params);
	}
	public interface UsingDenyAllowRules
	{
		/**
		 * Collected deny/allow rules; any fulfilled deny rule denies, otherwise
		 * any fulfilled allow rule allows, otherwise unfulfilled allow rules deny.
		 */
		public static class Result
		{
			public final boolean isAllowed()
			{
				// Precedence: any fulfilled deny wins, then any fulfilled allow, then any
				// unfulfilled allow denies, and an all-empty Result allows. Example: one deny
				// entry and two allow entries give false.
				if(fulfilledDenyRules.size()>0)
				{
					return false;
				}
				else if(fulfilledAllowRules.size()>0)
				{
					return true;
				}
				else if(unfulfilledAllowRules.size()>0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			/**
			 * Merging appends all three lists, so a deny recorded by any merged Result makes the
			 * combined Result deny.
			 */
			public final void addResult(Result r)
			{
				fulfilledDenyRules.addAll(r.fulfilledDenyRules);
				fulfilledAllowRules.addAll(r.fulfilledAllowRules);
				unfulfilledAllowRules.addAll(r.unfulfilledAllowRules);
			}
			public final List<Object> fulfilledDenyRules 		= new ArrayList<Object>();
			public final List<Object> fulfilledAllowRules 		= new ArrayList<Object>();
			public final List<Object> unfulfilledAllowRules 	= new ArrayList<Object>();
		}
		Result fulfill(IServerContext cx, IAuthorizationContext authCx, IAccessRestriction condition, Object target, Object params);
	}
	
	
}
