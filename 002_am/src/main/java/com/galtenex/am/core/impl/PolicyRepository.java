/*
 * A singleton access point for policy objects. Cached lookups go through the server context's
 * cached object repository, first mapping class and business id to a uuid and then the uuid to an
 * object. Database lookups, saves and deletes are delegated to a shared GenericRepository, and
 * each write returns the workflow request of the Result it produced. Most finder pairs differ only
 * in one boolean passed to GenericRepository, which the Complete variants set to true.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Collection;

public class PolicyRepository {
	/**
	 * Captured once, when the singleton is constructed during class initialisation, so every later
	 * call uses the context that existed at that point.
	 */
	private BaseServerContext serverContext = (J2seServerContext.getInstance());
	private static final GenericRepository gr = new GenericRepository();
	/**
	 * Created during class initialisation, which is also when serverContext is resolved.
	 */
	private static final PolicyRepository repository = new PolicyRepository();

	private PolicyRepository() {
	}

	/**
	 * Get a cached policy with specified business id and objectclass
	 * 
	 * @param id objectclass id
	 * @param objClass see {@link ObjectClass}
	 * @return {@link IPolicy}
	 */
	public IPolicy getCachedPolicy(String id, ObjectClass objClass) {

		Preconditions.ensureParametersNotNull(id, objClass);

		@SuppressWarnings("deprecation")
		String uuid = serverContext.getCachedObjectRepository().getUUID(objClass, id, null);

		// A uuid that TypeUtil.stringEmpty reports as empty makes this return null instead of
		// querying by uuid.
		if (TypeUtil.stringEmpty(uuid, true)) {
			return null;
		}

		return (IPolicy) getCachedPolicyByUUID(uuid);

	}

	/**
	 * Get a cached policy with specified uuid
	 * 
	 * @param uuid a policy's uuid
	 * @return {@link IPolicy}
	 */
	public IBaseObject getCachedPolicyByUUID(String uuid) {

		Preconditions.ensureParametersNotNull(uuid);

		// Any cached object with this uuid is cast to IPolicy, so the uuid of a non-policy object
		// throws ClassCastException despite the wider IBaseObject return type.
		IPolicy policy = (IPolicy) serverContext.getCachedObjectRepository().getObjectByUUID(uuid);

		return policy;
	}

	/**
	 * Get the shared repository instance
	 * 
	 * @return {@link PolicyRepository}
	 */
	public static PolicyRepository getInstance() {
		return repository;
	}

	public Collection<IPolicy> findPoliciesByCriteria(ISession session, Criterion criteria, ObjectClass oc) {
		Collection<? extends IBaseObject> bos = gr.findObjectsByCriteria(session, null, criteria, oc, false, true, null);
		// Results are narrowed to IPolicy by TypeUtil.castBaseObjects.
		return TypeUtil.castBaseObjects(bos, IPolicy.class, true);
	}

	public Collection<IPolicy> findAuthorizationPoliciesByCriteria(ISession session, Criterion criteria) {
		return findPoliciesByCriteria(session, criteria, ObjectClass.AuthorizationPolicy);
	}

	public IPolicy findCompletePolicyById(ISession session, String id, ObjectClass oc) {
		// Passes true where findPolicyById passes false; otherwise the two calls are identical.
		return (IPolicy) gr.findObjectByIdClass(session, null, id, oc, true, null);
	}

	public IPolicy findCompletePolicyByUUID(ISession session, String uuid) {
		return (IPolicy) gr.findObjectByUUID(session, uuid, true, null);
	}

	public IPolicy findCompletePolicyByUUID(ISession session, String uuid, ObjectClass oc) {
		// oc is not passed on; the lookup is by uuid alone, exactly as in the two-argument
		// overload.
		return (IPolicy) gr.findObjectByUUID(session, uuid, true, null);
	}

	public IPolicy findPolicyById(ISession session, String id, ObjectClass oc) {
		return (IPolicy) gr.findObjectByIdClass(session, null, id, oc, false, null);
	}

	public IPolicy findPolicyByUUID(ISession session, String uuid) {
		// Supplies ObjectClass.Policy as oc, which the three-argument version does not forward
		// either.
		return findPolicyByUUID(session, uuid, ObjectClass.Policy);
	}

	public IPolicy findPolicyByUUID(ISession session, String uuid, ObjectClass oc) {
		// The only uuid finder that checks session and uuid for null before querying.
		Preconditions.ensureParametersNotNull(session, uuid);
		return (IPolicy) gr.findObjectByUUID(session, uuid, false, null);
	}

	public IPolicy getDefaultPolicy(ISession session, ObjectClass objectClass, boolean makeComplete) {

		Preconditions.ensureParametersNotNull(session, objectClass);

		// Asks for the single object of this class; makeComplete is forwarded in the same position
		// as the flag that separates the Complete finders.
		IPolicy policy = (IPolicy) gr.findUniqueObjectByObjectClass(session, null, objectClass, makeComplete, null);

		return policy;

	}

	public Collection<OpIdTO> findAllAdminOperations() {
		return serverContext.getAuthorizationService().getAllAdminOperations();
	}

	/**
	 * Add a new policy to database
	 * 
	 * @param session
	 * @param policy
	 */
	public IWorkflowRequest addPolicy(ISession session, IEditablePolicy policy) {
		// saveEditablePolicy below makes the identical gr.save call, so the two methods differ
		// only in name.
		Result result = gr.save(session, policy);
		return result.getWorkflowRequest();
	}

	/**
	 * Update an existing policy object
	 * 
	 * @param session
	 * @param policy
	 */
	public IWorkflowRequest saveEditablePolicy(ISession session, IEditablePolicy policy) {
		Result result = gr.save(session, policy);
		return result.getWorkflowRequest();
	}

	/**
	 * Delete an existing policy object
	 * 
	 * @param session
	 * @param policy
	 */
	public IWorkflowRequest deletePolicy(ISession session, IEditablePolicy policy) {
		// The workflow request comes from the Result of the delete, as with the saves.
		Result result = gr.delete(session, policy);
		return result.getWorkflowRequest();
	}
}
