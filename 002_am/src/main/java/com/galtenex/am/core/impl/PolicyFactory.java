/*
 * A singleton factory that builds new policy objects through the server update service.
 * createPolicy accepts any of a fixed set of policy object classes, while
 * createAuthorizationPolicy fixes the class itself. Both pass an optional handler class as a
 * creation parameter, then set the business id and name on the object that comes back.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class PolicyFactory {
	/**
	 * The holder class is loaded only on the first getInstance call, so the instance is created
	 * lazily, and JVM class initialisation ensures a single instance across threads.
	 */
	private static final class PolicyFactoryHolder {
		private static final PolicyFactory INSTANCE = new PolicyFactory();
	}

	private PolicyFactory() {
	}

	public static final PolicyFactory getInstance() {
		return PolicyFactoryHolder.INSTANCE;
	}

	public IEditablePolicy createPolicy(ISession session, String policy_id, String policy_name, ObjectClass objClass, String handlerClass) {
		// Eleven policy classes are accepted; ObjectClass.Policy itself is not among them. A null
		// objClass passes this test and is rejected by the precondition check below instead.
		if (objClass != null
		        && objClass != ObjectClass.PasswordExpiryPolicy
		        && objClass != ObjectClass.PasswordQualityPolicy
		        && objClass != ObjectClass.AuthorizationPolicy
		        && objClass != ObjectClass.LoginPolicy
		        && objClass != ObjectClass.ContextualAuthnPolicy
		        && objClass != ObjectClass.HousekeepingPolicy
		        && objClass != ObjectClass.AuditPolicy
		        && objClass != ObjectClass.EventNotificationPolicy
		        && objClass != ObjectClass.TokenPolicy
		        && objClass != ObjectClass.SSFPolicy
		        && objClass != ObjectClass.BiometricPolicy) {
			throw new IllegalArgumentException("Objectclass must be a policy!!!");
		}

		Preconditions.ensureParametersNotNull(session, objClass);

		Map<String, String> params = new HashMap<String, String>();

		// An empty handler class is treated like null, so the map stays empty and no
		// "_HandlerClass" entry is sent.
		if (handlerClass != null && handlerClass.length() > 0) {
			params.put("_HandlerClass", handlerClass);
		}

		IEditablePolicy policy = (IEditablePolicy) J2seServerContext.getInstance().getUpdateService().create(session, objClass, params);
		// Id and name are set only after create returns, so the update service does not see them
		// during creation.
		policy.setId(policy_id);
		policy.setName(policy_name);

		return policy;
	}

	public IEditablePolicy createAuthorizationPolicy(ISession session, String policy_id, String policy_name, String handlerClass) {
		// Same steps as createPolicy, but without the class check, since the class is fixed to
		// AuthorizationPolicy.
		Preconditions.ensureParametersNotNull(session);

		Map<String, String> params = new HashMap<String, String>();

		if (handlerClass != null && handlerClass.length() > 0) {
			params.put("_HandlerClass", handlerClass);
		}

		IEditablePolicy policy = (IEditablePolicy) J2seServerContext.getInstance().getUpdateService().create(session, ObjectClass.AuthorizationPolicy, params);
		policy.setId(policy_id);
		policy.setName(policy_name);
		return policy;
	}
}
