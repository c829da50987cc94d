/*
 * Decides which admin workflow type, if any, a requested change must go through, by matching the
 * pending class and operation pairs against configured rules. initialize must run first. It stores
 * the server context, reads the WorkflowRules JSON attribute of the configuration object into an
 * AdminWorkflowRules, and fetches the repository. evaluateWorkflowRules filters the paired class
 * and action collections into a set, reloads existing objects, and builds an authorization
 * context. It then walks the rules in order and returns the workflow type of the first rule whose
 * class/operation, client type and segment, group and actor filters all pass; null means no
 * workflow applies.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationContext;
import com.galtenex.am.core.accmgmt.GroupMembershipRestrictionHandler;
import com.galtenex.am.core.accmgmt.IAuthorizationContext;
import com.galtenex.am.core.accmgmt.SegmentDescendentRestrictionHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.AdminWorkflowRules;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AdminWorkflowConfiguration implements IModuleHandler, IModuleFeature, IModuleFeature.IHasAttributeDefinitions {

	public static final String OBJECT_ID = "AdminWorkflowConfiguration";


	public static final String ATTR_WorkflowRules = "WorkflowRules";
	/**
	 * JSON-typed attribute whose converter maps between JSONObject and AdminWorkflowRules through
	 * JSONSerializer; initialize uses convertToTransferObject to load the rules.
	 */
	public static final AttributeDefinition DEF_WorkflowRules = new AttributeDefinition(ATTR_WorkflowRules, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true)
		.setJsonableTOConverter(new IJsonableTOConverter<AdminWorkflowRules>() {

			@Override
			public JSONObject convertToJson(AdminWorkflowRules to) {
				return JSONSerializer.toJSONObject(to);
			}

			@Override
			public AdminWorkflowRules convertToTransferObject(JSONObject json) {
				return JSONSerializer.toObject(json, AdminWorkflowRules.class);
			}
		});

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_WorkflowRules,
	};

	/**
	 * Built once from ATTRIBUTE_DEFINITIONS, and both getters below hand out these same static
	 * instances, so any change a caller makes is seen by every user.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);


	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}



	private IServerContext serverContext;
	private IConfiguration configuration;
	/**
	 * Filled by initialize; when the configuration has no WorkflowRules attribute this is a
	 * default-constructed AdminWorkflowRules rather than null.
	 */
	private AdminWorkflowRules rules;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.serverContext = ctx;
		this.configuration = (IConfiguration) baseObj;

		JSONObject json = this.configuration.getAttributeJSONValue(ATTR_WorkflowRules);
		if (json != null) {
			// The cast is needed because the definition's converter getter is not typed to
			// AdminWorkflowRules.
			this.rules = (AdminWorkflowRules) DEF_WorkflowRules.getJsonableTOConverter().convertToTransferObject(json);
		} else {
			this.rules = new AdminWorkflowRules();
		}

		// serverContext and gr are only set here, so calling evaluateWorkflowRules before
		// initialize fails with a NullPointerException.
		this.gr = GenericRepository.getInstance();
	}

	private GenericRepository gr;

	/**
	 * Returns the workflow type of the first matching rule, or null. resourceClasses and
	 * resourceOperations are read as pairs by position, and elements left over in the longer
	 * collection are ignored.
	 */
	public String evaluateWorkflowRules(final ISession session,
		IBaseObject baseObject,
		final Collection<ObjectClass> resourceClasses,
		final Collection<AdminOperationTO.ActionTO> resourceOperations,
		final Map<String, String> params)
	{
		// Requests made under the server's own session never need a workflow; this is an identity
		// comparison, not equals.
		if (session == this.serverContext.getServerSession()) {
			return null;
		}

		Set<ResourceClassAndOperation> resourceClassOps = new HashSet<>();
		Iterator<?> rc = resourceClasses.iterator();
		Iterator<?> ro = resourceOperations.iterator();
		// Example: classes [User, Token] with operations [Create] yield only the pair (User,
		// Create).
		while (rc.hasNext() && ro.hasNext()) {
			ObjectClass resourceClass = (ObjectClass) rc.next();
			ActionTO resourceOperation = (ActionTO) ro.next();

			OpIdTO resourceOpId = null;
			try {
				// If no OpIdTO constant exists for the pair, or either value is null, the
				// exception is swallowed and resourceOpId stays null, which the test below treats
				// as subject to workflow.
				resourceOpId = OpIdTO.valueOf(resourceOperation.name(), resourceClass.name());
			} catch (Exception e) {
			}

			// A pair is kept only if it is not a View, its op id (when known) is subject to
			// workflow, the target object is not a TimeRestriction, LocationRestriction or Server,
			// and neither value is null. Duplicate pairs collapse in the set.
			if (ActionTO.View != resourceOperation
				&& (resourceOpId == null || resourceOpId.isSubjectedToAdminWorkflow())
				&& ObjectClass.TimeRestriction != baseObject.getObjectClass()
				&& ObjectClass.LocationRestriction != baseObject.getObjectClass()
				&& ObjectClass.Server != baseObject.getObjectClass()
				&& resourceClass != null
				&& resourceOperation != null)
			{
				resourceClassOps.add(new ResourceClassAndOperation(resourceClass, resourceOperation));
			}
		}

		// Nothing relevant is being done, so the rules are not consulted.
		if (resourceClassOps.isEmpty()) {
			return null;
		}

		// Existing objects are reloaded from the cache or the repository
		if (!((IEditableBaseObject) baseObject).isNew()) {
			// Reloading replaces the passed instance, so the rule filters below test the loaded
			// object; new objects keep the passed instance.
			if (this.serverContext.getCachedObjectRepository().isCacheable(baseObject)) {
				baseObject = this.serverContext.getCachedObjectRepository().getObjectByUUID(baseObject.getUUID());
			} else {
				baseObject = this.gr.findObjectByUUID(this.serverContext.getServerSession(), baseObject.getUUID(), true, null);
			} 
		} 


		// Carries the caller's session and the target resource into the segment and group
		// restriction handlers.
		AuthorizationContext authCtx = new AuthorizationContext();
		authCtx.setServerContext(this.serverContext);
		authCtx.setSession(session);
		authCtx.setCurrentResource(baseObject);

		// Rules are checked in list order and the first full match wins, so their order in the
		// configuration sets priority.
		for (final AdminWorkflowRules.Rule rule : this.rules.getRules()) {
		
			boolean matchClassOperation = false;
			for (ResourceClassAndOperation i : resourceClassOps) {
				// A rule whose class or operation is null acts as a wildcard; e.g. a rule (null,
				// Delete) matches the pair (User, Delete).
				matchClassOperation = i.match(rule.getResourceClass(), rule.getResourceOperation());
				if (matchClassOperation) {
					break;
				}
			}
			// Rules marked admin-console-only apply only when the current thread's client type is
			// 1.
			boolean matchClientType = !rule.isAdminConsoleOnly() || ThreadLocalClientInfo.getInstance().getClientType() == 1;

			if (matchClassOperation && matchClientType) {
				boolean allMatch = false;
				boolean matchSegment, matchGroup, matchTokenGroup, matchActorGroup;

				// An empty UUID list switches that filter off; all four filters must pass for the
				// rule to apply.
				matchSegment = rule.getSegmentUUIDs().isEmpty() ? true : matchObjectSegment(authCtx, rule, baseObject);
				matchGroup = rule.getGroupUUIDs().isEmpty() ? true : matchObjectGroup(authCtx, rule, baseObject);
				matchTokenGroup = rule.getTokenGroupUUIDs().isEmpty() ? true : matchObjectTokenGroup(authCtx, rule, baseObject);
				matchActorGroup = rule.getActorGroupUUIDs().isEmpty() ? true : matchActorGroup(authCtx, rule);

				if (matchSegment && matchGroup && matchTokenGroup && matchActorGroup) {
					allMatch = true;
				}

				if (allMatch) {
					return rule.getWorkflowType();
				}
			}
		}

		return null;
	}


	/**
	 * Hashable class/operation pair; equals and hashCode cover both fields so the HashSet above
	 * drops duplicates.
	 */
	private static class ResourceClassAndOperation {

		ObjectClass resourceClass;
		ActionTO resourceOperation;

		public ResourceClassAndOperation(ObjectClass resourceClass, ActionTO resourceOperation) {
			this.resourceClass = resourceClass;
			this.resourceOperation = resourceOperation;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.resourceClass == null) ? 0 : this.resourceClass.hashCode());
			result = prime * result + ((this.resourceOperation == null) ? 0 : this.resourceOperation.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ResourceClassAndOperation))
				return false;
			ResourceClassAndOperation other = (ResourceClassAndOperation) obj;
			if (this.resourceClass == null) {
				if (other.resourceClass != null)
					return false;
			} else if (!this.resourceClass.equals(other.resourceClass))
				return false;
			if (this.resourceOperation == null) {
				if (other.resourceOperation != null)
					return false;
			} else if (!this.resourceOperation.equals(other.resourceOperation))
				return false;
			return true;
		}


		/**
		 * The arguments come from a rule, and a null argument matches any value stored in this
		 * pair.
		 */
		public boolean match(ObjectClass resourceClass, ActionTO resourceOperation) {

			boolean matchOperation = resourceOperation == null || resourceOperation == this.resourceOperation;
			boolean matchClass = resourceClass == null || resourceClass == this.resourceClass;

			return matchOperation && matchClass;
		}
	}

	

	/**
	 * Passes when the handler finds the object fulfils the rule's segment restriction for these
	 * segment UUIDs.
	 */
	private boolean matchObjectSegment(IAuthorizationContext authCtx, AdminWorkflowRules.Rule rule, IBaseObject baseObject)
	{
		final List<String> segUUIDs = rule.getSegmentUUIDs();
		return SegmentDescendentRestrictionHandler.isFulfilled(this.serverContext, authCtx, segUUIDs, baseObject, null);
	}

	/**
	 * The group filter only applies to User targets; for any other class it returns true, so a
	 * rule with group UUIDs still matches, for example, a Token.
	 */
	private boolean matchObjectGroup(IAuthorizationContext authCtx, AdminWorkflowRules.Rule rule, IBaseObject baseObject) {
		List<String> grpUUIDs = null;
		if (ObjectClass.User == baseObject.getObjectClass()) {
			grpUUIDs = rule.getGroupUUIDs();
		}
		if (grpUUIDs == null) {
			return true;
		}

		return GroupMembershipRestrictionHandler.isFulfilled(this.serverContext, authCtx, grpUUIDs, baseObject, null);
	}

	/**
	 * Same as the group filter, but only Token targets are checked, against the rule's token group
	 * UUIDs.
	 */
	private boolean matchObjectTokenGroup(IAuthorizationContext authCtx, AdminWorkflowRules.Rule rule, IBaseObject baseObject) {
		List<String> grpUUIDs = null;
		if (ObjectClass.Token == baseObject.getObjectClass()) {
			grpUUIDs = rule.getTokenGroupUUIDs();
		}
		if (grpUUIDs == null) {
			return true;
		}

		return GroupMembershipRestrictionHandler.isFulfilled(this.serverContext, authCtx, grpUUIDs, baseObject, null);
	}

	/**
	 * Checks the acting user from the session, not the target; if that user object is not of class
	 * User the filter passes.
	 */
	private boolean matchActorGroup(IAuthorizationContext authCtx, AdminWorkflowRules.Rule rule) {
		IBaseObject baseObject = authCtx.getSession().getUser();
		List<String> grpUUIDs = null;
		if (ObjectClass.User == baseObject.getObjectClass()) {
			grpUUIDs = rule.getActorGroupUUIDs();
		}
		if (grpUUIDs == null) {
			return true;
		}

		return GroupMembershipRestrictionHandler.isFulfilled(this.serverContext, authCtx, grpUUIDs, baseObject, null);
	}
}
