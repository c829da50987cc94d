/*
 * Wraps a BasicLoginPolicy and forwards every login, password-verify, password-change, reset and
 * enable evaluation to it with the same arguments, returning its result. Its own contribution is
 * one integer attribute, biometricThreshold, which BiometricLogin reads when it builds the data
 * sent for verification. initialize must run before any evaluation, since it is what initializes
 * the inner policy. The attribute list and map both combine the threshold definition with those of
 * the inner policy.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This is a policy for biometric verification.
 * It uses a global threshold to check the biometric verification score. 
 */
public class BiometricLoginPolicy implements ILoginPolicyHandler,ILoginPolicyHandler.VerifyPasswordHandler,ILoginPolicyHandler.ResetPasswordWithoutForceChangePassword,ILoginPolicyHandler.EnableAccountWithoutResetPassword,ILoginPolicyHandler.EvaluateOnChangePassword{

	/**
	 * One inner policy per instance; it holds the state set up by initialize.
	 */
	private BasicLoginPolicy basicLoginPolicy = new BasicLoginPolicy();
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// Passes the context and policy object straight through, so the inner policy reads the
		// same attributes as this wrapper.
		basicLoginPolicy.initialize(ctx, baseObj);
	}
	
	@Override
	public java.util.Map<String,IAttributeDefinition> getAttributeDefinitionMap(){
		// Returns this class's static map itself after copying the inner policy's definitions into
		// it, so a key defined by both ends up with the inner definition and later calls see the
		// merged map.
		Map<String, IAttributeDefinition> result = ATTRIBUTE_DEFINITIONS_MAP;
		result.putAll(basicLoginPolicy.getAttributeDefinitionMap());
		return result;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		// A new list on each call: the threshold definition first, then the inner policy's
		// definitions in their own order.
		List<IAttributeDefinition> result = new ArrayList<IAttributeDefinition>(Arrays.asList(ATTRIBUTE_DEFINITIONS));
		result.addAll(Arrays.asList(basicLoginPolicy.getAttributeDefinitions()));
		return result.toArray(new IAttributeDefinition[result.size()]);
	}

	public static final String ATTR_BiometricThreshold = "biometricThreshold";

	/**
	 * Integer score threshold, not encrypted, with 1000 set as its default value.
	 */
	public static final AttributeDefinition DEF_BiometricThreshold=new AttributeDefinition(
		ATTR_BiometricThreshold,
		AttributeTO.DataType.INTEGER,AttributeTO.EncryptionFlag.NO,false)
		.setDefaultValue(1000);
	
	private static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS={
			DEF_BiometricThreshold,
		};
		
	private static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	@Override
	public EvalResultWithoutSideEffects evaluateBeforeChangePassword(
			ILoginPolicy policy, ILoginModule loginModule, IUser user,
			ILoginAccount acct, Map<String, String> params)
			throws AuthenticationException {
		// Password-change hooks: results, side effects and exceptions all come from the inner
		// policy.
		return basicLoginPolicy.evaluateBeforeChangePassword(policy, loginModule, user, acct, params);
	}

	@Override
	public EvalResultWithoutSideEffects evaluateAfterChangePasswordFailed(
			ILoginPolicy policy, ILoginModule loginModule, IUser user,
			ILoginAccount acct, AuthenticationException exc,
			Map<String, String> params) throws AuthenticationException {
		return basicLoginPolicy.evaluateAfterChangePasswordFailed(policy, loginModule, user, acct, exc, params);
	}

	@Override
	public EvalResultWithoutSideEffects evaluateAfterChangePasswordSucceeded(
			ILoginPolicy policy, ILoginModule loginModule, IUser user,
			ILoginAccount acct, Map<String, String> params)
			throws AuthenticationException {
		return basicLoginPolicy.evaluateAfterChangePasswordSucceeded(policy, loginModule, user, acct, params);
	}

	@Override
	public EvalResult evaluateBeforeEnableAccount(ILoginPolicy policy,
			ILoginModule loginModule, IUser user, ILoginAccount acct,
			Map<String, String> params) throws AuthenticationException {
		// Enabling an account follows the inner policy's rules as they stand.
		return basicLoginPolicy.evaluateBeforeEnableAccount(policy, loginModule, user, acct, params);
	}

	@Override
	public EvalResult evaluateBeforeResetPassword(ILoginPolicy policy,
			ILoginModule loginModule, IUser user, Map<String, String> params)
			throws AuthenticationException {
		// Reset decisions are likewise the inner policy's.
		return basicLoginPolicy.evaluateBeforeResetPassword(policy, loginModule, user, params);
	}

	@Override
	public EvalResult evaluateBeforeVerifyPassword(ILoginPolicy rule,
			IUser user, ILoginModule module, String userId, String password,
			Map<String, String> params) throws QueryException {
		// Password verification checks are the inner policy's; the threshold plays no part in
		// them.
		return basicLoginPolicy.evaluateBeforeVerifyPassword(rule, user, module, userId, password, params);
	}

	@Override
	public EvalResult evaluateAfterVerifyPasswordSucceeded(ILoginPolicy rule,
			IUser user, ILoginModule module, String userId, String password,
			Map<String, String> params) throws QueryException {
		return basicLoginPolicy.evaluateAfterVerifyPasswordSucceeded(rule, user, module, userId, password, params);
	}

	@Override
	public EvalResult evaluateAfterVerifyPasswordFailed(
			AuthenticationException e, ILoginPolicy rule, IUser user,
			ILoginModule module, String userId, String password, Map<String, String> params)
			throws QueryException {
		return basicLoginPolicy.evaluateAfterVerifyPasswordFailed(e, rule, user, module, userId, password, params);
	}

	@Override
	public EvalResult evaluateBeforeLogin(ILoginPolicy rule, ISession session,
			ILoginModule module, String userId, String password, Map<String, String> params)
			throws QueryException {
		// Login evaluation before and after the attempt is entirely the inner policy's; the
		// biometric match itself happens in BiometricLogin, not in these hooks.
		return basicLoginPolicy.evaluateBeforeLogin(rule, session, module, userId, password,params);
	}

	@Override
	public EvalResult evaluateAfterLoginSucceeded(ILoginPolicy rule,
			ISession session, ILoginModule module, String userId, String password,
			Map<String, String> params) throws QueryException {
		return basicLoginPolicy.evaluateAfterLoginSucceeded(rule, session, module, userId, password, params);
	}

	@Override
	public EvalResult evaluateAfterLoginFailed(AuthenticationException e,
			ILoginPolicy rule, ISession session, ILoginModule module,
			String userId, String password, Map<String, String> params)
			throws QueryException {
		return basicLoginPolicy.evaluateAfterLoginFailed(e, rule, session, module, userId, password, params);
	}
}
