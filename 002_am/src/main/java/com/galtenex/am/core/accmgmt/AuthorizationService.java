/*
 * Decides whether a session may perform an admin operation on an object, or call a resource and
 * method of an application, and records why access was granted or refused. Admin checks take the
 * session's rights for the operation and run each one through delegation, time, group, segment,
 * extension and user-store restrictions; a right that passes every check becomes an entitling
 * right. Application checks match the permissions guarding the resource and method, then test the
 * user's own and inherited application privileges for time, authentication level, login modules,
 * restrictions and parameter expressions, and gather response values. Both paths report failures
 * as events. The same file also checks whether a session may delegate admin roles, comparing
 * delegation types, segment scopes and user stores.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IPrincipal.IPrivilege;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IRight.RightBean;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserResponseCollector;
import com.galtenex.am.core.tokenmgmt.IToken;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.ApplicationTO.PermissionTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.AuditFlag;
import com.galtenex.am.dto.bean.EnumConstant.DelegationType;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventType.UAM;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.bean.ResponseConfigTO.BaseObjectField;
import com.galtenex.am.dto.bean.ResponseConfigTO.ObjectAttribute;
import com.galtenex.am.dto.bean.ResponseConfigTO.ObjectField;
import com.galtenex.am.dto.bean.RoleTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.AuthorizationException.ApplicationNotActivated;
import com.galtenex.am.dto.exception.AuthorizationException.MethodNotFound;
import com.galtenex.am.dto.exception.AuthorizationException.NoPrivilege;
import com.galtenex.am.dto.exception.AuthorizationException.PermissionNotFound;
import com.galtenex.am.dto.exception.AuthorizationException.ResourceNotFound;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.QueryException.ObjectNotFound;
import com.galtenex.am.dto.exception.SystemException.SecurityException.SessionInvalid;
import com.galtenex.am.dto.util.AdminRoleDelegationController;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class AuthorizationService implements IAuthorizationService {
	/**
	 * Shared by every instance; per-right tracing only builds its messages when trace is enabled.
	 */
	static Logger logger = Logger.getLogger(AuthorizationService.class);

	IQueryService queryService = J2seServerContext.getInstance().getQueryService();

	/**
	 * Filled by loadextension, keyed by registered short name. checkPolicies consults every entry
	 * for every right, so the map stays empty until loadextension has run.
	 */
	Map<String, IAccessRestrictionHandler> extensionRestrictionMap = new HashMap<String, IAccessRestrictionHandler>();

	/**
	 * Creates and initializes one handler per registered short name that is not yet in the map.
	 * Repeated calls keep the existing instances and only add newly registered classes.
	 */
	public synchronized void loadextension() {
		Set<String> shortNames = J2seServerContext.getInstance().getRegisteredClassShortNames(IAccessRestrictionHandler.class); // Get will return all the registered class
		for (String shortName : shortNames) {
			if (!extensionRestrictionMap.containsKey(shortName)) {
				Class<? extends IAccessRestrictionHandler> accRestrictionHandler = J2seServerContext.getInstance().getRegisteredClass(IAccessRestrictionHandler.class, shortName);
				IAccessRestrictionHandler extensionRestriction = null;
				try {
					extensionRestriction = accRestrictionHandler.newInstance();
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				}
				// Each handler is initialized with the server context and no restriction object
				// before it is stored, so checkPolicies can call isFulfilled on it at once.
				extensionRestriction.initialize(J2seServerContext.getInstance(), null);
				extensionRestrictionMap.put(shortName, extensionRestriction);
			}
		}
	}

	/**
	 * Holds every OpIdTO constant; the static block wraps it read-only, so getAllAdminOperations
	 * hands out the same shared set each time.
	 */
	private static Set<OpIdTO> adminOps = new HashSet<OpIdTO>();

	static {
		for (OpIdTO o : OpIdTO.values())
			adminOps.add(o);
		adminOps = Collections.unmodifiableSet(adminOps);
	}

	@Override
	public Collection<OpIdTO> getAllAdminOperations() {
		return adminOps;
	}

	@Override
	public boolean isAuthorized(ISession session, OpIdTO operation, String resourceId, ObjectClass resourceClass, Map params)
			throws AuthorizationException {

		// A "UUID" entry in params takes precedence over the resourceId/resourceClass pair for
		// finding the target object.
		String uuid = (params != null ? (String) params.get("UUID") : null);
		IBaseObject obj;
		if (uuid != null)
			obj = J2seServerContext.getInstance().getQueryService().findObjectByUUID(null, uuid, null);
		else
			obj = J2seServerContext.getInstance().getQueryService().findObjectByIdClass(null, resourceId, resourceClass, null);

		// Lookup happens before the operation is checked, so a missing object is reported even
		// when operation is also null.
		if (obj == null)
			throw new ObjectNotFound("resource " + resourceId + ", class " + resourceClass + " not found");

		if (operation == null)
			throw new ObjectNotFound("admin operation not found");

		// A refused authorization surfaces as an AuthorizationException carrying the result, so
		// the catch branch reads the allowed flag from that attached result instead of propagating
		// the exception.
		IAuthorizationResult rs = null;
		try {
			rs = authorize(session, operation, obj, resourceClass, params);
		} catch (AuthorizationException e) {
			return e.getAuthorizationResult().isAllowed();
		}

		return rs.isAllowed();
	}

	@Override
	public IAuthorizationResult authorize(ISession s, OpIdTO operation, IBaseObject baseObj, ObjectClass resourceClass, Map<String, String> params)
			throws AuthorizationException {

		// Unauthenticated sessions are rejected before any rule runs, including the special
		// self-access rules.
		if (!s.isAuthenticated())
			throw new SessionInvalid("User not authenticated");

		// grey area: once can retrieve his own User obj
		if (allowedBySpecialRules(s, operation, baseObj, resourceClass))
			return new AuthorizationResult(true);

		// The context carries the session and target into the group and segment restriction
		// handlers called from checkPolicies.
		AuthorizationContext cx = new AuthorizationContext();
		cx.setSession(s);
		cx.setCurrentResource(baseObj);

		// The cast needs the concrete Session, which offers the rights list filtered by operation.
		List<RightBean> rights = ((Session) s).getRightsByOpId(operation);
		if (logger.isTraceEnabled())
			logger.trace(new StringBuilder("authorize ").append(operation).append(" ").append(baseObj.getId()).append(' ').append(" o=").append(baseObj).append(", rights ")
					.append(rights.size()).toString());

		// Starts as refused; checkPolicies fills the entitling rights and forbidding rules, and
		// the final allowed flag is set just below from those lists.
		AuthorizationResult rs = new AuthorizationResult(false);
		checkPolicies(rights, rs, cx, baseObj, resourceClass, params);

		// A special denial overrides any number of entitling rights. Otherwise one entitling right
		// is enough, e.g. three rights with one passing give allowed=true.
		if (deniedBySpecialRules(s, operation, baseObj, resourceClass, rs)) {
			rs.setAllowed(false);
		} else {
			rs.setAllowed(rs.getEntitlingRights().size() > 0);
		}

		if (rs.isAllowed())
			return rs;

		logger.info("Failed authz: op=" + operation.name() + ", obj=" + baseObj.getId() + '/' + baseObj.getObjectClass() + ", allRights=" + rights.size() + ", entitling="
				+ rs.getEntitlingRights().size() + ", forbids=" + Arrays.asList(rs.getForbiddingRules()));

		// Failure events are reported unless the caller passes reportOnFailure=false in params.
		if (MapUtil.getPropertyAsBoolean(params, "reportOnFailure", true))
			reportFaildAuthzEvent(s, operation, baseObj, resourceClass, rs);

		// The message includes only the first forbidding rule; the full list travels in the
		// attached result transfer object.
		AuthorizationException aex = new AuthorizationException("Authz failed for res id "
				+ operation
				+ ",class="
				+ resourceClass
				+ (rs.getForbiddingRules().size() > 0 ? ("; " + rs.getForbiddingRules().get(0)) : ""));

		aex.setAuthorizationResult(rs.toAuthorizationResultTO());

		throw aex;
	}

	/**
	 * Builds a short right description for logs and forbidding rules, e.g.
	 * op=X,src=id/class,role=roleId. The role part stays empty when the privilege or its role is
	 * missing.
	 */
	static String label(RightBean b) {
		String s = "op=" + b.right.getAdminOperation() + ",src=" + b.source.getId() + '/' + b.source.getObjectClass() + ",role=";
		if (b.privilege != null && b.privilege.getRole() != null)
			s += b.privilege.getRole().getId();
		return s;
	}

	/**
	 * Evaluates each right in order and adds it to rs's entitling rights only if it survives every
	 * restriction. Every denial is appended to rs's forbidding rules with the right's label.
	 * Rights are independent: a failing right never removes one added earlier.
	 */
	private void checkPolicies(List<RightBean> rights, AuthorizationResult rs, AuthorizationContext cx, IBaseObject baseObj, ObjectClass resourceClass, Map params) {
		// The label lets an extension denial skip straight to the next right, leaving out the
		// segment, store and workflow steps for the current one.
		rightLoop: for (int i = 0; i < rights.size(); i++) {
			IRight r = rights.get(i).right;
			if (logger.isTraceEnabled())
				logger.trace("authorize right#" + i + " " + label(rights.get(i)) + " role=" + rights.get(i).privilege.getRole().getId());

			boolean isEntitling = true;

			IServerContext scx = J2seServerContext.getInstance();
			// The cast to Principal.Privilege is needed for the group, token group, segment,
			// store, custom class and workflow getters used below.
			Principal.Privilege priv = (Principal.Privilege) rights.get(i).privilege;
			Date now = new Date();

			// Only delegation types that isOwned accepts give the holder the right itself; other
			// types still let the loop continue, but the right can no longer be entitling.
			DelegationType delegationType = DelegationType.valueOf(priv.getDelegationType());
			if (isEntitling && !AdminRoleDelegationController.isOwned(delegationType)) {
				isEntitling = false;
				rs.getForbiddingRules().add("delegationType=" + priv.getDelegationType() + " does not grant actual right to user for role " + priv.getRole().getId());
			}

			// The privilege's start and end times are checked against one now value taken per
			// right.
			if (isEntitling && !TimeRestrictionHandler.isFulfilled(scx, now, priv.getStartTime(), priv.getEndTime(), baseObj, params)) {
				isEntitling = false;
				rs.getForbiddingRules().add(
						label(rights.get(i)) + " -> denied by TimeRestrictionHandler start=" + priv.getStartTime() + ", end=" + priv.getEndTime());
			}

			// User group limits apply only when the target is a principal and the privilege names
			// at least one group; an empty or null list means no group limit.
			List<String> grpUUIDs = priv.getUserGroupUUIDs();
			if (isEntitling && baseObj instanceof IPrincipal && grpUUIDs != null && grpUUIDs.size() > 0
					&& !GroupMembershipRestrictionHandler.isFulfilled(scx, cx, grpUUIDs, baseObj, params)) {
				isEntitling = false;
				rs.getForbiddingRules().add(
						label(rights.get(i)) + " -> denied by GroupMembershipRestrictionHandler userGroups count=" + grpUUIDs.size());
			}

			// The same token group list is checked for IToken targets here and for TokenGroup
			// targets in the next block, with the same handler.
			grpUUIDs = priv.getTokenGroupUUIDs();
			if (isEntitling && baseObj instanceof IToken && grpUUIDs != null && grpUUIDs.size() > 0
					&& !GroupMembershipRestrictionHandler.isFulfilled(scx, cx, grpUUIDs, baseObj, params)) {
				isEntitling = false;
				rs.getForbiddingRules().add(
						label(rights.get(i)) + " -> denied by GroupMembershipRestrictionHandler tokenGroups count=" + grpUUIDs.size());
			}

			if (isEntitling && baseObj instanceof TokenGroup && grpUUIDs != null && grpUUIDs.size() > 0
					&& !GroupMembershipRestrictionHandler.isFulfilled(scx, cx, grpUUIDs, baseObj, params)) {
				isEntitling = false;
				rs.getForbiddingRules().add(
						label(rights.get(i)) + " -> denied by GroupMembershipRestrictionHandler tokenGroups count=" + grpUUIDs.size());
			}

			// explicit decisions: -1 none, 1 approved, 2 denied
			int segDecision = -1;
			// A segment check runs only while the right is still entitling. A failed check only
			// records a rule; whether the right is dropped depends on the explicit decision
			// combined further down.
			List<String> segUUIDs = priv.getSegmentUUIDs();
			if (isEntitling && segUUIDs != null && segUUIDs.size() > 0) {
				IAccessRestrictionHandler.AuthzResult ars = SegmentDescendentRestrictionHandler.isFulfilledEx(scx, cx, segUUIDs, baseObj, params);
				segDecision = ars.getExplicitDecision();
				if (!ars.isFulfilled()) {
					rs.getForbiddingRules().add(
							label(rights.get(i)) + " -> denied by SegmentDescendentRestrictionHandler segments count=" + segUUIDs.size());
				}
			}

			// call extension class's isFulfilled method
			for (String restrictionClassName : extensionRestrictionMap.keySet()) {

				ActionTO actionTO = r.getAdminOperation().getActionTO();
				IAccessRestrictionHandler extRestrictionHandler = extensionRestrictionMap.get(restrictionClassName);
				// When params is non-null these puts write into the caller's map, so the custom
				// class UUIDs and the OpTO action stay in it after the call.
				if (params == null)
					params = new HashMap<String, String>();
				if (priv.getCustomObjectClassUUIDs() != null)
					params.put("customObjectClassUUIDs", priv.getCustomObjectClassUUIDs());
				params.put("OpTO", actionTO);
				if (!extRestrictionHandler.isFulfilled(scx, cx, null, baseObj, params)) {
					// A denied View or ViewEncryptedData action skips the right without recording
					// a forbidding rule; other actions record one.
					if (!actionTO.equals(ActionTO.View) && !actionTO.equals(ActionTO.ViewEncryptedData)) {
						rs.getForbiddingRules().add(
								label(rights.get(i)) + " -> denied by " + extRestrictionHandler.getClass().getName() + " custom object restriction count="
										+ (priv.getCustomObjectClassUUIDs() != null ? priv.getCustomObjectClassUUIDs().size() : 0));
						// This allowed flag is temporary; authorize sets it again from the
						// entitling rights after checkPolicies returns.
						rs.setAllowed(false);
						continue rightLoop;
					} else {
						rs.setAllowed(false);
						continue rightLoop;
					}
				}
			}

			int storeDecision = -1;
			List<String> stoUUIDs = priv.getUserStoreUUIDs();
			// Like the segment check, this runs only while the right is still entitling, and a
			// failed check by itself only adds a rule.
			if (isEntitling && stoUUIDs != null && stoUUIDs.size() > 0) {
				IAccessRestrictionHandler.AuthzResult ars = UserStoreRestrictionHandler.isFulfilled(scx, cx, priv, baseObj, params);
				storeDecision = ars.getExplicitDecision();
				if (!ars.isFulfilled()) {
					rs.getForbiddingRules().add(
							label(rights.get(i)) + " -> denied by UserStoreRestrictionHandler store count=" + stoUUIDs.size());
				}
			}

			// An explicit approval (1) from either handler keeps the right entitling. An explicit
			// denial (2) drops it only when neither handler approved. With no explicit decision
			// (-1 from both), a failed handler leaves isEntitling unchanged.
			if (segDecision == 1 || storeDecision == 1) {
				isEntitling = true;
			} else if (segDecision == 2 || storeDecision == 2) {
				isEntitling = false;
			}

			// TODO: what if more than one WFs??
			if (rs.getWorkflowId() == null && priv.getWorkflowId() != null)
				rs.setWorkflowId(priv.getWorkflowId());

			if (isEntitling)
				rs.getEntitlingRights().add(r);
		} // for-loop

	}

	/**
	 * Adapter exposing a BaseObjectTO through IHasUUID; both getters delegate to the wrapped
	 * transfer object.
	 */
	static class HasUUID implements IHasUUID {
		private BaseObjectTO to;

		@Override
		public String getUUID() {
			return to.getUUID();
		}

		@Override
		public EnumConstant.ObjectClass getObjectClass() {
			return to.getObjectClass();
		}
	}

	/**
	 * Builds an Authorization-category event marked FAILED, tied to the target object, the
	 * authenticated user and the session, and sends it to the event service.
	 */
	private void reportFaildAuthzEvent(ISession s, OpIdTO operation, IBaseObject baseObj, ObjectClass resourceClass, IAuthorizationResult rs) {
		IEvent event = new Event(null, EventCategoryTO.Authorization, UAM.Authz, "Authz failed for res id " + operation + ",class=" + resourceClass, baseObj, s
				.getAuthenticatedUser(), TypeUtil.listSingleValue(s));

		event.setField("realmId", s.getRealmId());

		event.setField("entitlingRightsCount", rs.getEntitlingRights().size());
		event.setField("forbiddingRulesCount", rs.getForbiddingRules().size());
		String forbidding = rs.getForbiddingRules().toString();
		// Forbidding rules are shortened to their first 128 characters, e.g. a 300-character list
		// keeps its opening 128; only the first piece returned by TypeUtil.cut is stored.
		if (forbidding.length() > 128)
			forbidding = forbidding.substring(0, 128);
		List<String> cuts = TypeUtil.cut(forbidding, 128);
		event.setField("forbiddingRules", cuts.get(0));

		event.setResult(EventResult.FAILED);
		J2seServerContext.getInstance().getEventService().reportEvent(event);
	}

	/**
	 * Pre-approved by this method, can skip any other checks. Grey area best
	 * avoid.
	 */
	private boolean allowedBySpecialRules(ISession subjectSession, OpIdTO operation, IBaseObject targetObj, ObjectClass resourceClass) {
		// The server session passes every check, whatever the operation or target.
		if (subjectSession == Session.SERVER_SESSION)
			return true;

		// Each branch lets a user view something closely tied to themselves: their own user
		// object, their parent segment, a group they belong to, or a token assigned to them.
		if (targetObj.getObjectClass() == ObjectClass.User) {
			if (operation == OpIdTO.View_User) {
				IUser selfUser = subjectSession.getUser();
				if (selfUser.getUUID().equals(targetObj.getUUID()))
					return true;
			}
		} else if (targetObj.getObjectClass() == ObjectClass.Segment) {
			if (operation == OpIdTO.View_Segment) {
				IUser selfUser = subjectSession.getUser();
				if (targetObj.getUUID().equals(selfUser.getParentUUID()))
					return true;
			}
		} else if (targetObj.getObjectClass() == ObjectClass.Group) {
			if (operation == OpIdTO.View_Group) {
				IUser selfUser = subjectSession.getUser();
				if (selfUser.getGroups().contains(targetObj))
					return true;
			}
		} else if (targetObj.getObjectClass() == ObjectClass.Token) {
			if (operation == OpIdTO.View_Token) {
				TokenRepository tokRepo = new TokenRepository();
				// The assignment lookup runs with the server session, so the subject's own rights
				// do not limit it.
				TokenAssignment ta = tokRepo.findTokenAssignment(Session.SERVER_SESSION, "", targetObj.getUUID(), subjectSession.getUser().getUUID(), null);
				if (ta != null)
					return true;
			}
		}
		// TODO: user id change id authz
		return false;
	}

	/**
	 * Returns true, and records a forbidding rule, when a user tries ResetPassword_User on their
	 * own user object; no other operation is refused here.
	 */
	private boolean deniedBySpecialRules(ISession subjectSession, OpIdTO operation, IBaseObject targetObj, ObjectClass resourceClass, IAuthorizationResult rs) {
		boolean result = false;

		if (operation == OpIdTO.ResetPassword_User) {
			IUser selfUser = subjectSession.getUser();
			if (selfUser.getUUID().equals(targetObj.getUUID())) {
				result = true;
				rs.getForbiddingRules().add("User shalt not reset own password");
			}
		}

		return result;
	}

	/**
	 * Converts each operation id string to its OpIdTO constant in iteration order. An id that
	 * names no constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static AdminOperationTO.OpIdTO[] getOpIds(Collection<AdminOperationTO> ops) {
		AdminOperationTO.OpIdTO[] ids = new AdminOperationTO.OpIdTO[ops.size()];
		Iterator<AdminOperationTO> oo = ops.iterator();
		for (int i = 0; oo.hasNext(); i++) {
			AdminOperationTO o = oo.next();
			ids[i] = AdminOperationTO.OpIdTO.valueOf(o.getId());
		}
		return ids;
	}

	/**
	 * A map from key to a set of values. Sets are created on demand, so adding the same value
	 * twice under one key stores it once and the add returns false the second time.
	 */
	static class SetMap<K, V> {
		private HashMap<K, Set<V>> map = new HashMap<K, Set<V>>();

		public boolean add(K key, V value) {
			Set<V> set = getSet(key);
			return set.add(value);
		}

		/**
		 * Returns one flag per value, true where the value was new, e.g. adding [a, a, b] to an
		 * empty key gives [true, false, true]. A null or empty array returns an empty flag array
		 * and creates no set.
		 */
		public boolean[] add(K key, V[] values) {
			if (values == null || values.length == 0)
				return new boolean[0];

			boolean[] bb = new boolean[values.length];
			Set<V> set = getSet(key);
			for (int i = 0; i < values.length; i++) {
				bb[i] = set.add(values[i]);
			}
			return bb;
		}

		/**
		 * Creates and stores an empty set for an unknown key, so even remove on an unseen key
		 * leaves an empty entry behind.
		 */
		private Set<V> getSet(K key) {
			Set<V> set = map.get(key);
			if (set == null) {
				set = new HashSet<V>();
				map.put(key, set);
			}
			return set;
		}

		public boolean remove(K key, V value) {
			return getSet(key).remove(value);
		}

		/**
		 * The outer map is read-only, but the sets it holds are the live internal sets.
		 */
		public Map<K, Set<V>> getMap() {
			return Collections.unmodifiableMap(map);
		}
	}

	/**
	 * @param currentRight
	 *            - one of user current rights
	 * @param newRight
	 *            - to evaluate whether this right should be denied
	 */
	@Override
	public boolean isMoreRestrictive(IRight currentRight, IRight newRight, Map params) throws QueryException, AuthorizationException {
		// Always throws UnsupportedOperationException, whatever the arguments.
		throw new UnsupportedOperationException();
	}

	/////////////////////////////////////
	// Auth for general App
	/////////////////////////////////////
	static AuditFlag resolveAuditFlag(EventResult result, List<PermissionTO> perms) {

		// Merges the audit flags of the matched permissions. An empty list, any Always flag, or
		// both OnFailure and OnSuccess yield Always. A lone OnFailure or OnSuccess wins over
		// Never, e.g. {OnFailure, Never} gives OnFailure, and only all-Never gives Never.
		AuditFlag flag = AuditFlag.Always;

		if (perms.size() == 0)
			return AuditFlag.Always;

		// resolve perm-level auditFlags
		HashSet<AuditFlag> flags = new HashSet<AuditFlag>();
		for (PermissionTO p : perms)
			flags.add(p.auditFlag);

		if (flags.contains(AuditFlag.Always))
			flag = AuditFlag.Always;
		else if (flags.contains(AuditFlag.OnFailure) && flags.contains(AuditFlag.OnSuccess))
			flag = AuditFlag.Always;
		else if (flags.contains(AuditFlag.OnFailure))
			flag = AuditFlag.OnFailure;
		else if (flags.contains(AuditFlag.OnSuccess))
			flag = AuditFlag.OnSuccess;
		else
			flag = AuditFlag.Never;

		return flag;
	}

	/**
	 * Reports one UAM Authz event per application check, success or failure. It is called from the
	 * finally block of authorizeForApplication, so it must cope with a partly filled result and a
	 * null application.
	 */
	private void reportAuthzForApplicationEvent(ISession s, AuthorizationResult rs, AuthorizationException e, Application app, String resource, String method,
			List<PermissionTO> perms, Map<String, String> params) {
		// NOTE: if logger is called, AuditFlag.Never should mean nothing!?
		StopWatch sw = StopWatch.getInstance();

		// The flag is resolved before the outcome is known. It depends only on the permissions
		// list, which is still empty if the check failed before permissions were matched.
		EventResult result = EventResult.FAILED;
		AuditFlag flag = resolveAuditFlag(result, perms);
		sw.lapse("Resolved auditFlag");

		String appId = app != null ? app.getId() : "?";
		String msg = "Authz for application=" + appId + " resource=" + resource + " method=" + method;

		// Success needs both no exception and an allowed result, so an early return with a version
		// challenge is reported as failed.
		if (e == null && rs.isAllowed()) {
			result = EventResult.SUCCESSFUL;
			msg += " succeeded";
		} else {
			msg += " failed";
		}

		// ' application specific responses
		IResponse flds = null;
		// A challenge already in the result, such as the version or authentication level
		// challenge, becomes the event's extra fields; otherwise an empty Challenge holds the
		// exception's result code.
		if (rs != null) {
			flds = rs.getChallenge();
		}
		if (flds == null)
			flds = new Challenge();

		if (e != null) {
			msg += ": " + e.getClass().getSimpleName() + " (Authorization exception): " + e.getMessage();
			flds.setAttribute("resultCode", e.getCode());
		}

		Event event = new Event(null, EventCategoryTO.UAM, UAM.Authz, msg, app, s.getAuthenticatedUser(), TypeUtil.listSingleValue(s));
		event.setResult(result);
		event.setAuditFlag(flag);

		event.setField("realmId", s.getRealmId());
		event.setField("resource", resource);
		event.setField("method", method);
		sw.lapse("adding privs");

		if (rs != null) {
			event.setField("entitlingRightsCount", rs.getEntitlingRights().size());
			event.setField("forbiddingRulesCount", rs.getForbiddingRules().size());
			String forbidding = rs.getForbiddingRules().toString();
			if (forbidding.length() > 128)
				forbidding = forbidding.substring(0, 128);
			List<String> cuts = TypeUtil.cut(forbidding, 128);
			event.setField("forbiddingRules", cuts.get(0));

			List<PrivilegeTO> entprivs = rs.getEntitlingPrivileges();
			event.setField("entitlingPrivsCount", entprivs.size());
			// Each entitling privilege becomes a numbered field entPriv#0, entPriv#1 and so on,
			// holding the application/role pair and the owner.
			for (int i = 0; i < entprivs.size(); i++) {
				PrivilegeTO p = entprivs.get(i);
				event.setField("entPriv#" + i, p.fld_App + '/' + p.fld_Role + " of " + p.fld_Owner);
			}
		} // if(rs != null);

		if (flds != null)
			event.setFields(flds);

		J2seServerContext.getInstance().getEventService().reportEvent(event);
	}

	@Override
	public IAuthorizationResult authorizeForApplication(ISession subjectSession, IApplication app, String resource, String method, Map<String, String> params)
			throws AuthorizationException {
		// failure stays null on success and on non-authorization exceptions, so the finally block
		// tells a caught AuthorizationException apart from the rest.
		AuthorizationException failure = null;
		Application ap = null;
		// Starts as allowed; only the version challenge and the insufficient credentials path set
		// it to false, while other refusals throw.
		AuthorizationResult rs = new AuthorizationResult(true);
		ArrayList<PermissionTO> perms = new ArrayList<PermissionTO>();

		StopWatch w = StopWatch.getInstance();
		if (subjectSession.isAuthenticated()) {
			// The session IID and user id go into the responses only for authenticated sessions.
			rs.authzResponses.put("wsa.sessionIID", new BasicType(subjectSession.getIId()));
			rs.authzResponses.put("wsa.userId", new BasicType(subjectSession.getUserId()));
			w.lapse("sesIID/userId added to response");
		}

		try {
			// A partial application object is replaced by the full cached copy, which the
			// resources, methods, permissions and version lookups below need.
			if (!app.isComplete())
				app = (IApplication) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(app.getUUID());

			ap = (Application) app;
			if (app.getStatus() != ObjectStatus.Activated) {
				throw new ApplicationNotActivated();
			}

			// for audit/event tracing purpose
			ThreadLocalClientInfo.getInstance().setClientId(app.getId());

			// check resource and method IDs; snip them out, if any
			BaseObjectTO resourceTO = UUIDUtil.getByIdClass(ap.getResources(), resource, ObjectClass.Resource);
			if (resourceTO == null)
				throw new ResourceNotFound();

			BaseObjectTO methodTO = UUIDUtil.getByIdClass(ap.getMethods(), method, ObjectClass.Method);
			if (methodTO == null)
				throw new MethodNotFound();

			w.lapse("app/res/method found");
			// A client that sends an older app.version than the application's is refused with a
			// challenge, e.g. client "3" against version 5 returns code 28001 with app.version=5.
			// The call returns early without throwing, so no privilege is checked. The string is
			// parsed with 0 passed as the fallback.
			if (params != null && params.get("app.version") != null) {
				int cv = TypeUtil.parseInt(params.get("app.version"), 0);
				if (cv < ap.getVersion()) {
					rs.setAllowed(false);
					Challenge ch = new Challenge();
					rs.setChallenge(ch);
					ch.setAttribute("code", 28001);
					ch.setAttribute("app.version", (int) ap.getVersion());
					return rs;
				}
			}

			// find user's auth-level
			// TODO: cache result in Session
			HashMap<String, PermissionTO> rolePerms = new HashMap<String, PermissionTO>();
			// Uses the highest authentication level among the session's authenticated login
			// modules, e.g. modules at levels 1 and 3 give 3. A session with none stays at 0.
			int usrAutheLvl = 0;
			for (Session.LoginModuleState lms : subjectSession.getLoginModuleStates()) {
				if (lms.isAuthenticated()) {
					ILoginModule lm = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(ObjectClass.LoginModule, lms.getLoginModuleId());
					if (lm != null && lm.getAuthenticationLevel() > usrAutheLvl)
						usrAutheLvl = lm.getAuthenticationLevel();
				}
			}
			w.lapse("Found user's authnLevel");

			// asset protector: check if the resource-method is managed
			for (PermissionTO p : ap.getPermissions()) {
				if (p.resources.contains(resourceTO.getUUID()) && p.methods.contains(methodTO.getUUID())) {
					perms.add(p);
					// mapping roles to PermissionTO
					// TODO: promote into Application.getter and cache it
					for (String roleUUID : p.roleUUIDs) {
						rolePerms.put(roleUUID, p);
					}
				}
			}

			// Without a matching permission the resource and method pair is treated as unmanaged
			// and refused.
			if (perms.size() < 1)
				throw new PermissionNotFound();
			w.lapse("permission found");

			IServerContext cx = J2seServerContext.getInstance();
			List<AuthorizationException> exx = new ArrayList<AuthorizationException>();

			// Everyone is always present and AuthenticatedUser only for authenticated sessions, so
			// permissions granted to these pseudo roles are checked along with the user's own
			// roles.
			ArrayList<PrivilegeTO> ownPrivs = new ArrayList<PrivilegeTO>();
			ownPrivs.add(PrivilegeTO.Everyone);
			if (subjectSession.isAuthenticated())
				ownPrivs.add(PrivilegeTO.AuthenticatedUser);
			ownPrivs.addAll(subjectSession.getUser().getOwnApplicationRoles());
			w.lapse("found privileges");

			// check privileges assigned to user or group
			checkApplicationPrivileges(exx, cx, subjectSession, usrAutheLvl, rolePerms, rs, ownPrivs, app, params);
			w.lapse("checked grp privileges");
			checkApplicationPrivileges(exx, cx, subjectSession, usrAutheLvl, rolePerms, rs, subjectSession.getUser().getInheritedApplicationRoles(), app, params);
			w.lapse("checked user privileges");
			// The session is refreshed and its token regenerated only when the privilege checks
			// return normally, whether or not a privilege was found.
			subjectSession.refresh(); // refresh when session still exist
			rs.setRefreshedSessionToken(subjectSession.regenerateSessionToken());

			w.lapse("session refreshed");

			// ' extra responses (essential)
			rs.authzResponses.put("app.version", new BasicType(Long.valueOf(ap.getVersion())));
			rs.authzResponses.put("user.version", new BasicType(Long.valueOf(subjectSession.getUser().getVersion())));

			// With no entitling privilege, the first recorded exception decides the outcome. No
			// exception at all gives NoPrivilege; any kind other than InsufficientCredentials is
			// thrown as is. Insufficient credentials become a refused result with a challenge
			// instead of an exception.
			if (rs.getEntitlingPrivileges().size() < 1) {
				if (exx.size() == 0)
					throw new NoPrivilege("Forbidding rules (if any): " + rs.getForbiddingRules());
				if (!(exx.get(0) instanceof AuthorizationException.InsufficientCredentials))
					throw exx.get(0); // the code of most critical issue

				// requireements not met to qualify privileges
				AuthorizationException.InsufficientCredentials e = (AuthorizationException.InsufficientCredentials) exx.get(0);

				Challenge c = new Challenge();
				c.setCode("InsufficientAuthenticationLevel");
				c.setMessage("Required level=" + e.getAutheLevel() + " url=" + e.getReauthenticationUrl());
				c.setAttribute("code", e.getCode());
				c.setAttribute("requiredAuthenticationLevel", e.getAutheLevel());
				if (e.getLoginModuleIds().size() > 0)
					c.setAttribute("", e.getLoginModuleIds().toArray(new String[e.getLoginModuleIds().size()]));
				// The challenge lists the login modules that would meet the requirement, and the
				// reauthentication URL only when the application sets one.
				c.setAttribute("requiredLoginModules", e.getLoginModuleIds().toArray(new String[e.getLoginModuleIds().size()]));
				if (e.getReauthenticationUrl() != null)
					c.setAttribute("url", e.getReauthenticationUrl());
				rs.setChallenge(c);

				rs.setAllowed(false);
			} else if (params != null && params.get(RC_DIRECTIVE_ID) != null) {
				// authorize with response directive
				String rcDirective = params.get(RC_DIRECTIVE_ID);
				if (RC_DIRECTIVE_DEMO.equals(rcDirective)) {
					Map<String, String> m = new UserResponseCollector().collect(cx, demoResponseConfig, subjectSession.getUser());
					for (String key : m.keySet())
						rs.authzResponses.put(key, new BasicType(m.get(key)));
				}
			}

			return rs;

		} catch (AuthorizationException e) {
			failure = e;
			if (ap != null)
				e.getParams().put("app.version", new BasicType(Long.valueOf(ap.getVersion())));
			if (subjectSession != null && subjectSession.getUser() != null)
				e.getParams().put("user.version", new BasicType(Long.valueOf(subjectSession.getUser().getVersion())));

			throw e;
		} finally {
			// also false -> hit during exception case
			reportAuthzForApplicationEvent(subjectSession, rs, failure, ap, resource, method, perms, params);
			w.lapse("event reported");
		}
	}

	/**
	 * Tests each privilege against the permission mapped to its role and adds it to rs's entitling
	 * privileges only if every check passes. Denials add forbidding rules; the auth level, login
	 * module and parameter denials also add an exception to exx for the caller to choose from.
	 * Responses of all entitling privileges are collected at the end.
	 */
	void checkApplicationPrivileges(List<AuthorizationException> exx, IServerContext cx, ISession subjectSes, int usrAutheLvl, Map<String, PermissionTO> rolePerms,
			AuthorizationResult rs, List<PrivilegeTO> privs, IApplication app, Map<String, String> params) {

		StopWatch w = StopWatch.getInstance();

		Date now = new Date();

		HashSet<String> responseUUIDs = new HashSet<String>();
		l1: for (PrivilegeTO priv : privs) {
			// A privilege with no application UUID applies to any application; one bound to
			// another application is skipped without a rule.
			if (priv.getApplicationUUID() != null && !priv.getApplicationUUID().equals(app.getUUID()))
				continue;
			// Privileges whose role is not used by a matching permission are ignored silently,
			// since they cannot entitle this call.
			if (!rolePerms.containsKey(priv.getRoleUUID()))
				continue;

			PermissionTO perm = rolePerms.get(priv.getRoleUUID());

			// check time overlay
			if (!TimeRestrictionHandler.isFulfilled(cx, now, priv.getStartTime(), priv.getEndTime(), app, params)) {
				rs.getForbiddingRules().add(
						"Denied by TimeRestrictionHandler role=" + priv.fld_Role + " owner=" + priv.fld_Owner + " start=" + priv.getStartTime() + " end="
								+ priv.getEndTime());
				continue;
			}

			// find impacted LMs
			ArrayList<String> reqLogins = new ArrayList<String>();
			// Only the specific login modules that exist in the realm cache are kept, by their
			// ids.
			for (String uuid : perm.specificLoginModules) {
				IBaseObject lm = RealmRepository.getInstance().getCachedAuthnObjectByUUID(ObjectClass.LoginModule, uuid);

				if (lm != null)
					reqLogins.add(lm.getId());
			}

			// check required auth-level (for user)
			if (priv != PrivilegeTO.Everyone && perm.authenticationLevel > usrAutheLvl) {
				rs.getForbiddingRules().add("RequiredAuthnLevel=" + perm.authenticationLevel + " > userLevel=" + usrAutheLvl);
				AuthorizationException.InsufficientAuthenticationLevel e = new AuthorizationException.InsufficientAuthenticationLevel(
						perm.authenticationLevel);
				e.setReauthenticationUrl(app.getAttributeStringValue("UrlReauthenticate"));
				// insert all impacted LMs (if so configured)
				if (reqLogins.size() < 1) {
					// iterate on all LMs
					IBaseObject[] oo = cx.getQueryService().listObjects(cx.getServerSession(), ObjectClass.LoginModule, null, null);
					for (IBaseObject o : oo) {
						// Listed login modules may be partial objects, so incomplete ones are
						// swapped for the cached full copy before their level is read.
						if (!o.isComplete())
							o = RealmRepository.getInstance().getCachedAuthnObjectByUUID(ObjectClass.LoginModule, o.getUUID());
						ILoginModule lm = (ILoginModule) o;
						if (lm.getAuthenticationLevel() >= perm.authenticationLevel)
							reqLogins.add(lm.getId());
					}
				}
				e.setLoginModuleIds(reqLogins);

				exx.add(e);
				continue;
			}

			// check specific login-modules
			if (perm.specificLoginModules.size() > 0) {
				// find if the required login-module has been used
				Session.LoginModuleState[] states = subjectSes.getLoginModuleStates();
				// The requirement is met by any login module state in the session whose id is in
				// reqLogins. If the loop reaches states.length, none matched.
				int i = 0;
				for (Session.LoginModuleState lms : states) {
					if (reqLogins.contains(lms.getLoginModuleId()))
						break;
					i++;
				}

				if (i >= states.length) { // not found
					rs.getForbiddingRules().add("RequiredLoginModules not fulfilled");
					AuthorizationException.SpecificLoginModuleRequired e = new AuthorizationException.SpecificLoginModuleRequired(reqLogins);
					e.setReauthenticationUrl(app.getAttributeStringValue("UrlReauthenticate"));
					exx.add(e);
					continue;
				}
			}

			AuthorizationContext authzCtx = new AuthorizationContext();
			// Restriction handlers get a context whose current resource is the first entry of the
			// permission's resources.
			authzCtx.setCurrentResource(perm.resources.iterator().next());
			authzCtx.setSession(subjectSes);

			// check restrictions
			for (String uuid : perm.restrictions) {
				IBaseObject bo = cx.getCachedObjectRepository().getObjectByUUID(uuid);

				logger.debug("Restriction: " + bo.getId() + " handler=" + bo.getHandlerClass());
				// isDeniedByRestriction returns the handler's fulfilled result, so false here
				// means the restriction refused. The labelled continue moves on to the next
				// privilege.
				if (!isDeniedByRestriction(cx, authzCtx, bo)) {
					rs.getForbiddingRules().add("Denied by Restriction " + bo.getObjectClass().name() + " " + bo.getId() + ", handler=" + bo.getHandlerClass());
					continue l1;
				}
			}

			// check ParamRestriction
			if (perm.paramRestriction != null && perm.paramRestriction.length() > 0) {
				// The expression is evaluated against context values taken from params, with the
				// application exposed as APP in the Velocity context.
				Map<String, String> m = ParamRestriction.extractContext(params);

				try {
					VelocityContext vcx = new VelocityContext();
					vcx.put("APP", new ParamRestriction.BaseObject(app));
					boolean b = ParamRestriction.evaluateParamRestriction(subjectSes, perm.paramRestriction, m, vcx);
					if (!b) {
						String msg = "Denied by ParamRestriction: " + perm.paramRestriction + "; params=" + m;
						rs.getForbiddingRules().add(msg);

						AuthorizationException.DeniedByParameterRestriction e = new AuthorizationException.DeniedByParameterRestriction(msg);
						exx.add(e);
						continue; // next/other priv
					}
				} catch (Exception e) {
					rs.getForbiddingRules().add("Error in ParamRestriction: " + e.getClass() + ":" + e.getMessage() + ": " + perm.paramRestriction + "; params=" + m);
					logger.error("Error in ParamRestriction: " + perm.paramRestriction, e);
					continue; // next/other priv
				}
			}

			// The set merges response UUIDs across entitling privileges, so a response shared by
			// several privileges is collected once per call.
			responseUUIDs.addAll(perm.responses);

			rs.getEntitlingPrivileges().add(priv);
		} // for privs;

		w.lapse("Privileged checked");
		// add responses
		for (String uuid : responseUUIDs) {
			ResponseConfig cfg = (ResponseConfig) cx.getCachedObjectRepository().getObjectByUUID(uuid);
			IModuleHandler h = cx.getModuleHandler(cfg.getObjectClass(), cfg.getId());
			if (h instanceof IModuleFeature.IUserResponseCollector) {
				IModuleFeature.IUserResponseCollector collector = (IModuleFeature.IUserResponseCollector) h;

				Map<String, String> m = collector.collect(cx, (ResponseConfigTO) cfg.toTO(), subjectSes.getUser());
				for (String key : m.keySet())
					rs.authzResponses.put(key, new BasicType(m.get(key)));

				// app-specific collection
				if (collector instanceof IModuleFeature.IUserResponseCollector.AppSpecific) {
					m = ((IModuleFeature.IUserResponseCollector.AppSpecific) collector).collect(cx, app, (ResponseConfigTO) cfg.toTO(), subjectSes.getUser());
					for (String key : m.keySet())
						rs.authzResponses.put(key, new BasicType(m.get(key)));
				}
			}
		} // for responses
		w.lapse("Response added");
	}

	@Override
	public boolean isAuthorizedForApplication(ISession subjectSession, IApplication app, String resource, String method, Map<String, String> params)
			throws AuthorizationException {
		// The event is still reported inside authorizeForApplication; this wrapper only turns a
		// thrown refusal into false.
		try {
			IAuthorizationResult rs = authorizeForApplication(subjectSession, app, resource, method, params);
			return rs.isAllowed();
		} catch (AuthorizationException e) {
			return false;
		}
	}

	// ~/////////////////////////////////////////////////////////////////

	@Override
	public IAuthorizationResult checkRoleBySessionAndOpId(ISession s, OpIdTO opId) {
		// Answers whether the session holds the operation at all and, if so, which segments limit
		// it. The target object is not considered.
		List<IRight.RightBean> rbs = s.getRightsByOpId(opId);

		AuthorizationResult authResult = new AuthorizationResult(false);
		new SegmentRepository(J2seServerContext.getInstance());

		if (rbs != null && rbs.size() > 0) {
			// NOTE: user role effectiveness(startDate and endDate) checks should
			// be done here since it is independent from targetObj
			Date now = new Date();
			HashSet<String> allowedSegs = new HashSet<String>();

			for (IRight.RightBean rb : rbs) {
				// check role effectiveness
				if ((rb.privilege.getStartTime() != null && !rb.privilege.getStartTime().before(now))
						|| (rb.privilege.getEndTime() != null && rb.privilege.getEndTime().before(now)))
					continue;

				List<String> uuids = rb.privilege.getSegmentUUIDs();
				// if one of the privilege has not segment restriction; ignore
				// all others
				if (uuids == null || uuids.size() == 0) {
					allowedSegs = null;
					break;
				}
				allowedSegs.addAll(uuids);
			}

			// Allowed is true whenever at least one right exists, even if every privilege was
			// skipped by time. In that case the segment set stays empty and is reported as null.
			authResult.setAllowed(true);
			// restrict to the collected segments, if any
			if (allowedSegs != null && allowedSegs.size() > 0) {
				authResult.setAllowedSegUUIDs(allowedSegs);
				return authResult;
			} else {
				authResult.setAllowedSegUUIDs(null);
				return authResult;
			}
		} // if-check-rbs
		return authResult;
	}

	// ~/////////////////////////////////////////////////////////////////

	private boolean isDeniedByRestriction(IServerContext cx, AuthorizationContext authzCtx, IBaseObject bo) {
		// TODO: make this generic!
		if (bo instanceof LocationRestriction || bo instanceof TimeRestriction) {
			IAccessRestrictionHandler h = (IAccessRestrictionHandler) cx.getModuleHandler(bo.getObjectClass(), bo.getId());
			h.initialize(cx, bo);
			logger.debug("Condition checking " + bo.getObjectClass() + ' ' + bo.getId() + ' ' + bo.getHandlerClass() + " " + h);
			boolean b = h.isFulfilled(cx, authzCtx, null, bo, null);
			logger.debug("Condition fulfilled=" + b + " for " + bo.getObjectClass() + ' ' + bo.getId() + ' ' + bo.getHandlerClass());
			return b;
		}

		logger.warn("Don't know how to handle restriction " + bo.getObjectClass() + ' ' + bo.getId() + ' ' + bo.getHandlerClass());
		return false;
	}

	/**
	 * Checks only whether some permission of the application names one of the user's roles that
	 * apply to it. Resources, methods, times and authentication levels are not checked here.
	 */
	public boolean canUserAccessApplication(IUser user, IApplication application, Map<String, String> params) {
		Application app = (Application) QueryUtil.getCompleteObject(application);
		user = (IUser) QueryUtil.getCompleteObject(user);

		// find user's applicable roles
		HashSet<String> applicableRoles = new HashSet<String>();
		for (PrivilegeTO p : user.getOwnApplicationRoles()) {
			// A role counts if its privilege has no application UUID (null or empty) or names this
			// application; own and inherited privileges are treated alike.
			if (p.getApplicationUUID() == null || p.getApplicationUUID().length() == 0)
				applicableRoles.add(p.getRoleUUID());
			else if (app.getUUID().equals(p.getApplicationUUID()))
				applicableRoles.add(p.getRoleUUID());
		}

		for (PrivilegeTO p : user.getInheritedApplicationRoles()) {
			if (p.getApplicationUUID() == null || p.getApplicationUUID().length() == 0)
				applicableRoles.add(p.getRoleUUID());
			else if (app.getUUID().equals(p.getApplicationUUID()))
				applicableRoles.add(p.getRoleUUID());
		}

		// for every permission found if requires user's roles
		for (PermissionTO p : app.getPermissions()) {
			for (String r : p.roleUUIDs) {
				if (applicableRoles.contains(r))
					return true;
			}
		}

		// no permission found for the user
		return false;
	}

	/**
	 * Wraps a right bean so the delegation controller can read the admin operation, role,
	 * delegation type and segment scope of a right the session holds.
	 */
	static class DelegatableRole implements AdminRoleDelegationController.IEntry {
		private RightBean rb;

		DelegatableRole(RightBean rb) {
			this.rb = rb;
		}

		/**
		 * Returns the list entry for the role that comes from the same source as rb, creating the
		 * list if needed. Assign_Right beans always get a new entry, e.g. two Assign_Right beans
		 * from one source give two entries while two other beans from one source share one.
		 */
		static DelegatableRole getOrPut(Map<String, List<DelegatableRole>> roleMap, String roleUUID, RightBean rb) {
			List<DelegatableRole> r = roleMap.get(roleUUID);
			if (r == null) {
				r = new ArrayList<DelegatableRole>();
				roleMap.put(roleUUID, r);
			}
			DelegatableRole dr = null;
			for (DelegatableRole dr1 : r) {
				if (dr1.rb.source.getUUID().equals(rb.source.getUUID())) {
					dr = dr1;
					break;
				}
			}
			if (dr == null || rb.right.getAdminOperation() == AdminOperationTO.OpIdTO.Assign_Right) {
				dr = new DelegatableRole(rb);
				r.add(dr);
			}
			return dr;
		}

		@Override
		public OpIdTO getAdminOperation() {
			return rb.right.getAdminOperation();
		}

		@Override
		public String getAdminRoleUUID() {
			return rb.privilege.getRole().getUUID();
		}

		@Override
		public DelegationType getDelegationType() {
			return DelegationType.valueOf(rb.privilege.getDelegationType());
		}

		@Override
		public Collection<String> getSegmentScopeUUIDs() {
			return rb.privilege.getSegmentUUIDs();
		}

		public IPrivilege getPrivilege() {
			return rb.privilege;
		}
	}

	// ~/////////////////////////////////////////

	@Override
	public List<RoleTO> findAdminRolesBySession(ISession session) {
		return findAdminRolesBySession(session, null);
	}

	/**
	 * Returns the roles the session may delegate and fills outDelegatables with delegatable
	 * entries per role UUID for the caller. A null map is replaced by a local one, so the
	 * two-argument form can just ask for the list.
	 */
	public List<RoleTO> findAdminRolesBySession(ISession session, Map<String, List<DelegatableRole>> outDelegatables) {
		List<RightBean> privileges = new ArrayList<RightBean>();
		privileges.addAll(session.getRights());

		// TODO: separate session and cached getRirghts depending on parm 'refresh'

		Map<String, String> params = new HashMap<String, String>();
		ISession serverSession = J2seServerContext.getInstance().getServerSession();

		if (outDelegatables == null)
			outDelegatables = new HashMap<String, List<DelegatableRole>>();

		ArrayList<DelegatableRole> drAssignRights = new ArrayList<DelegatableRole>();

		// get Assign_Right
		for (RightBean rb : privileges) {
			if (rb == null || rb.privilege == null)
				continue;

			if (rb.right.getAdminOperation() == AdminOperationTO.OpIdTO.Assign_Right)
				drAssignRights.add(new DelegatableRole(rb));
		}

		// Rights whose delegation type isDelegatable accepts are registered under their own role
		// UUID.
		for (RightBean rb : privileges) {
			DelegationType dt = DelegationType.valueOf(rb.privilege.getDelegationType());
			if (AdminRoleDelegationController.isDelegatable(dt))
				DelegatableRole.getOrPut(outDelegatables, rb.privilege.getRole().getUUID(), rb);
		}

		// TODO: add param MUUID to criteria

		Criterion criteria = new Criterion();

		// An empty Criterion is passed to fetch roles using the server session, so the full role
		// list is not limited by the caller's rights.
		Collection<IRole> collection = RoleRepository.getInstance().findRolesByCriteria(serverSession, criteria, true, params);
		List<RoleTO> allRoles = new ArrayList<RoleTO>();
		if (collection != null) {
			for (IRole r : collection) {
				if (r == null)
					continue;
				allRoles.add(r.toRoleTO());
			}
		}

		List<RoleTO> tos = new ArrayList<RoleTO>();

		for (RoleTO r : allRoles) {
			if (r == null)
				continue;

			// With any Assign_Right, every role is returned and each Assign_Right entry is
			// registered under every role. Without one, only roles that already have a delegatable
			// entry are returned.
			if (!drAssignRights.isEmpty()) {
				for (int i = 0; i < drAssignRights.size(); i++) {
					DelegatableRole.getOrPut(outDelegatables, r.getUUID(), drAssignRights.get(i).rb);
				}
				tos.add(r);
				continue;
			}

			if (outDelegatables.containsKey(r.getUUID()))
				tos.add(r);
		}

		return tos;
	}

	/**
	 * Gathers the own admin privileges of the groups newly added to the user, since joining a
	 * group passes its admin roles on to the user.
	 */
	private List<IPrivilege> getInheritedPrivilegesToCheck(User assignee) {
		ArrayList<IPrivilege> privs = new ArrayList<IPrivilege>();
		IServerContext cx = J2seServerContext.getInstance();
		for (String uuid : assignee.getAddedGroup().keySet()) {
			IGroup g = cx.getCachedObjectRepository().getGroupByUUID(uuid, true);
			if (g != null)
				privs.addAll(g.getOwnAdminPrivileges());
		}
		return privs;
	}

	@Override
	public IAuthorizationResult checkUserGroupDelegationAuthorization(ISession session, Principal assignee, AuthorizationResult rs) {
		List<IPrivilege> privs = new ArrayList<IPrivilege>();
		Collection<IPrivilege> coll;
		privs.addAll(coll = assignee.getAddedPrivileges().values());
		privs.addAll(coll = assignee.getModifiedPrivileges().values());
		if (assignee.getObjectClass() == ObjectClass.User)
			privs.addAll(coll = getInheritedPrivilegesToCheck((User) assignee));

		checkUserGroupDelegationAuthorization(session, assignee, privs, rs);

		if (!rs.isAllowed()) {
			AuthorizationException ex = new AuthorizationException("Delegation of admin privileges denied: " + rs.getForbiddingRules());
			throw ex;
		}

		return rs;
	}

	/**
	 * Describes a privilege by role id and, when the owner differs from the assignee, names the
	 * owner it is inherited from.
	 */
	private static String toString(Principal assignee, IPrivilege pri) {
		StringBuffer s = new StringBuffer("admin role=").append(pri.getRole().getId());
		if (!pri.getOwner().getUUID().equals(assignee.getUUID()))
			s.append(" inherited from ").append(pri.getOwner().getObjectClass().name()).append(' ').append(pri.getOwner().getId());
		return s.toString();
	}

	/**
	 * A feature affecting admin-roles' privileges checking
	 * DelegationType.DelegateOnly and DelegationType.OwnPlusDelegate to imply
	 * full delegation
	 */
	private class AM4FullDelegationFeature {
		private static final String PROPNAME = "am.authz.adminRole.delegation.AM4FullDelegation";

		// if the feature is enabled
		private boolean enabled = false;

		/**
		 * The system property is read on each construction, so changes to it take effect for later
		 * checks.
		 */
		private AM4FullDelegationFeature() {
			enabled = "true".equals(System.getProperty(PROPNAME));
		}

		/**
		 * When enabled, delegators holding DelegateOnly or OwnPlusDelegate skip the delegation
		 * type comparison.
		 */
		boolean isEnabled(DelegationType src) {
			if (enabled) {
				return src == DelegationType.DelegateOnly || src == DelegationType.OwnPlusDelegate;
			}
			return false;
		}
	}// //////////////////////////////////////

	private IAuthorizationResult checkUserGroupDelegationAuthorization(ISession session, Principal theAssignee, List<IPrivilege> privileges, AuthorizationResult outResult) {
		// The server session may delegate anything; a null or empty privilege list also returns
		// outResult unchanged.
		if (session == Session.SERVER_SESSION)
			return outResult;

		if (privileges != null && privileges.size() > 0) {
			HashMap<String, List<DelegatableRole>> outDelegatables = new HashMap<String, List<DelegatableRole>>();
			findAdminRolesBySession(session, outDelegatables);
			// Without any delegatable entry the session lacks delegation rights altogether and the
			// whole request is refused.
			if (outDelegatables.size() > 0) {
				l1: for (Iterator<IPrivilege> itr = privileges.iterator(); itr.hasNext();) {
					IPrivilege pri = itr.next();
					String key = pri.getRole().getUUID();

					// Each privilege is checked separately. A refusal leaves outResult refused
					// even if later privileges pass, because passing privileges never set it back
					// to allowed.
					List<DelegatableRole> drs = outDelegatables.get(key);
					if (drs == null || drs.size() == 0) {
						outResult.setAllowed(false);
						outResult.getForbiddingRules().add("User does not have delegation right to assign " + toString(theAssignee, pri));
					} else {
						ArrayList<AuthorizationResult> rss = new ArrayList<AuthorizationResult>();
						// Each delegator entry is tried with its own result; the first one that
						// allows the privilege moves on to the next privilege.
						for (DelegatableRole dr : drs) {
							AuthorizationResult rs = new AuthorizationResult(true);
							rss.add(rs);

							// Assign_Right entries skip the delegation type comparison; the
							// segment and store scope checks below still apply.
							if (dr.getAdminOperation() != AdminOperationTO.OpIdTO.Assign_Right) {
								// don't need to check DelegationType if in
								// Feature am4FD
								AM4FullDelegationFeature am4FullDeleg = new AM4FullDelegationFeature();
								if (!am4FullDeleg.isEnabled(dr.getDelegationType())) {
									DelegationType deleg = DelegationType.valueOf(pri.getDelegationType());
									// The assigned privilege's delegation type must be one of the
									// types allowed for the delegator's type.
									DelegationType[] allowedDelegTypes = AdminRoleDelegationController.getAllowedDelegationTypes(dr.getDelegationType());

									// check DelegationTypes
									boolean found = false;
									for (DelegationType dt : allowedDelegTypes) {
										if (dt == deleg) {
											found = true;
											break;
										}
									}

									if (!found) {
										rs.setAllowed(false);
										rs.getForbiddingRules().add("Delegation type=" + pri.getDelegationType() + " is not allowed for " + toString(theAssignee, pri));
									}
								} // if am4FD
							}

							// check segment + store scopes
							StringBuffer detailMsg = new StringBuffer("delegatorRole=").append(dr.rb.privilege.getRole().getId()).append(" delegatedRole=")
									.append(pri.getRole().getId());

							Set<String> allowedSegUUIDs = new HashSet<String>();
							if (dr.getSegmentScopeUUIDs() != null)
								allowedSegUUIDs.addAll(dr.getSegmentScopeUUIDs());

							// With a delegator segment scope, the assigned privilege must name at
							// least one segment, and each one must equal or lie under a scope
							// segment, e.g. scope {S} with assigned segments {} gives one
							// violation.
							if (allowedSegUUIDs != null && allowedSegUUIDs.size() > 0) {
								int violations = 0;
								if (pri.getSegmentUUIDs().size() == 0)
									violations++;

								for (String uuid : pri.getSegmentUUIDs()) {
									boolean b = isSegUUIDContainedByOrEqTo(theAssignee.getParentUUID(), uuid, allowedSegUUIDs, detailMsg);
									if (!b)
										violations++;
								}
								if (violations > 0) {
									rs.setAllowed(false);
									rs.getForbiddingRules().add(
											"User does not have delegation right to assign " + toString(theAssignee, pri) + " for given segment restriction; details: "
													+ detailMsg);

								}
							}

							List<String> stoUUIDs = dr.getPrivilege().getUserStoreUUIDs();
							// With a delegator user store scope, the assigned privilege must
							// include every one of those stores, e.g. delegator {A, B} against
							// assigned {A} is refused.
							if (stoUUIDs != null && stoUUIDs.size() > 0 && (pri.getUserStoreUUIDs() == null || !pri.getUserStoreUUIDs().containsAll(stoUUIDs))) {
								rs.setAllowed(false);
								rs.getForbiddingRules().add(
										"User does not have delegation right to assign " + toString(theAssignee, pri) + " for given user store restriction; details: "
												+ detailMsg);
							}

							logger.trace("checkDelegation target=" + pri.getRole().getId() + " delegator=" + dr.getPrivilege().getRole().getId() + "/" + dr.getAdminOperation()
									+ "/" + dr.getDelegationType() + " -> " + rs.isAllowed());
							if (rs.isAllowed())
								continue l1;
						}

						// if non of them is allowed to assign the role(
						// one-agent-delegator-must-check mechanism ),
						// collect to output delegatorRole info
						outResult.setAllowed(false);
						for (AuthorizationResult rs : rss) {
							if (!outResult.isAllowed())
								outResult.setAllowed(rs.isAllowed());
							outResult.getForbiddingRules().addAll(rs.getForbiddingRules());
							outResult.getEntitlingRights().addAll(rs.getEntitlingRights());
						}
					}
				}
			} else {
				outResult.setAllowed(false);
				outResult.getForbiddingRules().add("User does not have [" + AdminOperationTO.OpIdTO.Assign_Right.getId() + "] to assign privileges to user");
			}
		}

		return outResult;
	}

	/**
	 * True if the segment equals or lies under any of the container segments; detailMsg collects
	 * one note per container tried.
	 */
	static boolean isSegUUIDContainedByOrEqTo(String currentSegUUID, String uuid, Set<String> containerUUIDs, StringBuffer detailMsg) {
		for (String containerUUID : containerUUIDs) {
			if (isSegUUIDContainedByOrEqTo(currentSegUUID, uuid, containerUUID, detailMsg))
				return true;
		}
		return false;
	}

	/**
	 * The $_CURRENT_USER_SEGMENT_$ placeholder on either side stands for currentSegUUID, the
	 * assignee's parent segment. Identical or equal UUIDs count as the same segment without a
	 * lookup. Otherwise both segments are loaded with the server session and tested with
	 * isObjectUnderSegment, and a segment that is not found gives false.
	 */
	static boolean isSegUUIDContainedByOrEqTo(String currentSegUUID, String uuid, String containerUUID, StringBuffer detailMsg) {
		detailMsg.append("; ");
		if ("$_CURRENT_USER_SEGMENT_$".equals(uuid))
			uuid = currentSegUUID;
		if ("$_CURRENT_USER_SEGMENT_$".equals(containerUUID))
			containerUUID = currentSegUUID;
		if (uuid == containerUUID) {
			detailMsg.append("same segment");
			return true;
		}

		ISegment containerSeg = null;
		ISegment seg = null;
		ISegmentService svc = J2seServerContext.getInstance().getSegmentService();
		ISession ses = J2seServerContext.getInstance().getServerSession();

		if (containerUUID != null) {
			if (containerUUID.equals(uuid)) {
				detailMsg.append("same segment");
				return true;
			}
			containerSeg = svc.findByUUID(ses, containerUUID, false, null);
		}
		if (uuid != null) {
			if (uuid.equals(containerUUID)) {
				detailMsg.append("same segment");
				return true;
			}
			seg = svc.findByUUID(ses, uuid, false, null);
		}

		if (containerSeg != null && seg != null) {
			boolean b = svc.isObjectUnderSegment(ses, containerSeg, seg, null);
			detailMsg.append("isContained=" + b + " container=" + containerSeg.getId() + " seg=" + seg.getId() + " isParent=" + b);
			return b;
		}

		detailMsg.append("segment not found: container=" + containerSeg + '/' + containerUUID + " seg=" + seg + '/' + uuid);
		return false;
	}

	////////////////// demo responses ///////////////
	static final String RC_DIRECTIVE_ID = "responseConfig";
	static final String RC_DIRECTIVE_DEMO = "$demo";
	static ResponseConfigTO demoResponseConfig = new ResponseConfigTO();

	static {
		// The demo configuration maps LOGON_USER to the user id field and EMAIL to the email
		// attribute, and adds MEMBERSHIP and roles entries with no field set, roles using "|" as
		// delimiter.
		ObjectField f = new ObjectField();
		f.responseKey = "LOGON_USER";
		f.field = BaseObjectField.UserID;
		demoResponseConfig.fieldResponses.add(f);

		ObjectAttribute a = new ObjectAttribute();
		a.responseKey = "EMAIL";
		a.attributeName = "email";
		demoResponseConfig.attributeResponses.add(a);

		f = new ObjectField();
		f.responseKey = "MEMBERSHIP";
		demoResponseConfig.fieldResponses.add(f);

		f = new ObjectField();
		f.responseKey = "roles";
		f.delimiter = "|";
		demoResponseConfig.fieldResponses.add(f);
	}
}
