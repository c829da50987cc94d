/*
 * Runs login, re-authentication, pre-authentication, logout and admin session termination over
 * session objects, and reports each outcome as an event through the event service. login checks
 * the session, copies impersonation parameters into session attributes and hands off to an engine.
 * If the session comes back authenticated, it sets session flags, swaps identity for
 * impersonation, records the session and reports success, then runs every registered interceptor.
 * Failures go through an EventReporter, which picks the event result from the exception type,
 * reports it and rethrows everything except challenges. doLogin is the per-module step used by
 * re-authentication, and static helpers add login and logout entries to a user's history when the
 * realm enables it.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.ImpersonationRepository;
import com.galtenex.am.core.auth.contextual.IContextualAuthnPolicy;
import com.galtenex.am.core.auth.contextual.IContextualAuthnService;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicy;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicyHandler;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventType;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.ImpersonationRule;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AuthenticationService implements IAuthenticationService
{
	private static final Logger logger = Logger.getLogger(AuthenticationService.class);
	/**
	 * Server context passed in at construction; used here for listener registration and
	 * interceptor lookup, while most other steps reach the server through
	 * J2seServerContext.getInstance().
	 */
	private IServerContext context;

	/**
	 * Registers two listeners on the context's event service, each bound to a one-element
	 * category/type array: the success listener for Authentication/Login events and the logout
	 * listener for Authentication/Logout events.
	 */
	public AuthenticationService(IServerContext context)
	{
		this.context = context;

		logger.info("Register event listeners for AuthenticationService ...");

		context.getEventService()
				.addEventListener(
						new EventCategoryTypePair[]
						{ EventCategoryTypePair.valueOf(EventCategoryTO.Authentication,
								EventType.Authentication.Login) }, new OnAuthenticationSuccessEventListener());
		logger.info("OnAuthenticationSuccessEventListener registered for Authentication-Login");
		context.getEventService()
				.addEventListener(
						new EventCategoryTypePair[]
						{ EventCategoryTypePair.valueOf(EventCategoryTO.Authentication,
								EventType.Authentication.Logout) }, new OnLogoutEventListener());
		logger.info("OnLogoutEventListener registered for Authentication-Logout");
	}

	/**
	 * One engine per service instance; login delegates the module sequence to it and gets back the
	 * module responses.
	 */
	private AuthenEngine501 authEngine = new AuthenEngine501();

	public AuthResult login(final ISession ses, final Map<String, String> otherParams) throws AuthenticationException
	{
		// The cast below assumes the concrete Session type; any other ISession implementation
		// fails here with ClassCastException.
		Preconditions.ensureParametersNotNull(ses);
		Session session = (Session) ses;

		final AuthResult rs = new AuthResult();
		// True until the authenticated branch restamps the access time, so the finally block
		// restamps only on paths that did not already do so.
		boolean restamp = true;

		// Built before the try, so its default SUCCESSFUL result, target and actor come from the
		// session as it is on entry. Its message lists the modules flagged for a forced password
		// change at that moment.
		final EventReporter reporter = newLoginEventReporter(session, otherParams);
		StopWatch sw = StopWatch.getInstance();
		sw.lapse("eventReported created");
		// Stays null if the engine throws; the response merge after the try checks for this.
		IModuleFeature.ResultEx rsEx = null;

		try
		{
			// checkPreconditions throws IllegalArgumentException, which is not an
			// AuthenticationException. It lands in the Throwable catch, is reported as
			// OtherReasons and is rethrown wrapped in SystemException.
			checkPreconditions(session);
			// Impersonation parameters must be on the session before the engine runs, because
			// Impersonation_onAuthenticated later reads them back from session attributes, not
			// from the map.
			Impersonation_onEntry(session, otherParams);

			rs.setSession(session);

			if (logger.isTraceEnabled()) {
				logger.trace("B4 calling authn engine:\n" + session.getDump());
			}

			rsEx = authEngine.login(session, otherParams);

			if (logger.isTraceEnabled()) {
				logger.trace("After calling authn engine:\n" + session.getDump());
			}

			final String inputInternalSesId = session.getIId();
			// checkPostconditions raises AssertionError on an id mismatch, which the Throwable
			// catch turns into a SystemException.
			checkPostconditions(inputInternalSesId, session);

			// Only an authenticated session gets flags, the impersonation swap, the session record
			// and the success event. An engine result that leaves the session unauthenticated
			// without throwing still runs the interceptors and returns normally.
			if (session.isAuthenticated())
			{
				session.restampLastAccessTime();
				restamp = false;
				updateSessionFlags(session, otherParams);

				// May invalidate the session and throw ImpersonatedUserNotFound or
				// ImpersonationDenied; those reach the AuthenticationException catch as a normal
				// login failure.
				Impersonation_onAuthenticated(session, otherParams);

				// One-element array passed to SessionPO.Auth_OnAuthenticated as an out parameter;
				// this method does not read it afterwards.
				SessionPO[] outExisting = new SessionPO[1];

				sw.lapse("authn ok");

				SessionPO.Auth_OnAuthenticated(session, outExisting);

		        sw.lapse("sesPO ok");
		        // Turns the engine's module responses into typed event attributes before reporting
		        // success.
		        reporter.reportEvent(rsEx);
		        sw.lapse("event Reported");
			}
			
			// cal. all IAuthenticationInterceptors...
			Set<String> classShortNames = context.getRegisteredClassShortNames(IAuthenticationInterceptor.class);
			// A new interceptor instance is created through its no-argument constructor on each
			// login. Instantiation failures are only logged and the loop moves on, but exceptions
			// from intercept itself go to the outer catches.
			for (String shortName : classShortNames) {
				Class<? extends IAuthenticationInterceptor> pluginClass = context.getRegisteredClass(
						IAuthenticationInterceptor.class, shortName);
				IAuthenticationInterceptor authInterceptor = null;
				try {
					authInterceptor = pluginClass.newInstance();
					authInterceptor.intercept(session, rsEx);
				} catch (InstantiationException e) {
					logger.error("InstantiationException occur for IAuthenticationInterceptor class", e);
				} catch (IllegalAccessException e) {
					logger.error("IllegalAccessException occur for IAuthenticationInterceptor class", e);
				}

			}

		}
		catch (AuthenticationException e)
		{
			// The challenge is copied into the result, and reportException returns without
			// throwing for this type, so login returns normally with the challenge set.
			if (e instanceof AuthenticationException.ChallengeResponse)
			{
				rs.setChallenge(((AuthenticationException.ChallengeResponse) e).getChallenge());
			}
			else if (session.isUserIdentified() && session.getUser().isInteractive())
			{
				saveAddedLoginHistory(session, session.getUserUUID(), session.getRealmId(), false,
						(session != null) ? session.getLoginLocation() : null);
			}

			// For every type except ChallengeResponse, reportException reports a FAILED event and
			// then rethrows the exception to the caller.
			reporter.reportException(session.getRealmId(), session.getUserId(), e);
		}
		catch (Throwable e)
		{
			// Anything that is not an AuthenticationException is reported as OtherReasons with the
			// original message and then wrapped in SystemException.
			logger.warn("Unexpected exception during login, msg=" + e.getMessage(), e);
			reporter.reportException(session.getRealmId(), session.getUserId(),
					new AuthenticationException.OtherReasons(e.getMessage()));
			throw new SystemException("Unknown error in login: " + e.getMessage(), e);
		}
		finally
		{
			if (restamp)
			{
				session.restampLastAccessTime();
			}
		}

        // Reached only on success or a challenge. Module responses are added to those already in
        // the result, and entries with the same key are overwritten.
        if (rsEx != null && rsEx.getResponses() != null)
        {
            rs.getResponses().putAll(rsEx.getResponses());
        }

        sw.lapse("resp collected");
        return rs;
	}

	/**
	 * If 'interactive', put session flag, allows user-selected session
	 * attr
	 */
	private void updateSessionFlags(ISession session, final Map<String, String> otherParams)
	{
		// Flag value 1 is set only for interactive users; non-interactive logins leave the flag
		// unchanged.
		if (session.getUser().isInteractive())
		{
			session.setFlag(1);
		}

		if (otherParams != null)
		{
			for (String key : otherParams.keySet())
			{
				// Each key with this prefix becomes a session attribute with the prefix removed;
				// for example "sessionAttr.lang"="en" gives attribute "lang"="en". All other keys
				// are ignored.
				if (key.startsWith("sessionAttr."))
				{
					String anam = key.substring("sessionAttr.".length());
					String aval = otherParams.get(key);

					((Session) session).setAttribute(anam, aval);
				}
			}
		}
	}

	private void Impersonation_onEntry(Session session, final Map<String, String> params)
	{
		// The user id is copied only when it is non-null. Segment and store ids are copied
		// whenever their key is present, even if the value is null.
		String uid = (params != null) ? params.get("impersonatedUserId") : null;
		if (uid != null)
		{
			session.setAttribute("impersonatedUserId", uid);
		}
		if ((params != null) && (params.containsKey("impersonatedSegmentId")))
		{
			session.setAttribute("impersonatedSegmentId", params.get("impersonatedSegmentId"));
		}
		if ((params != null) && (params.containsKey("impersonatedUserStoreId")))
		{
			session.setAttribute("impersonatedUserStoreId", params.get("impersonatedUserStoreId"));
		}
	}

	/**
	 * Acts only when the impersonatedUserId attribute is set. It looks up the target user by
	 * store, segment and id using a fresh server session token, and requires at least one valid
	 * impersonation rule for the pair at the current time.
	 */
	private void Impersonation_onAuthenticated(Session session, final Map<String, String> params)
			throws AuthenticationException
	{

		String impersonatedUserId = session.getAttribute("impersonatedUserId");
		String impersonatedSegmentId = session.getAttribute("impersonatedSegmentId");
		String impersonatedUserStoreId = session.getAttribute("impersonatedUserStoreId");

		if (impersonatedUserId != null)
		{

			boolean ok = false;
			// ok becomes true only on full success, so the finally block invalidates the session
			// on every failure, including unexpected runtime exceptions.
			try
			{
				IServerContext cx = J2seServerContext.getInstance();

				AuthnRealm realm = (AuthnRealm) cx.getCachedObjectRepository().getObjectById(
						EnumConstant.ObjectClass.AuthnRealm, session.getRealmId(), null);

				QueryService qs = new QueryService();

				IUser impersonated = qs.find_UserById(cx.getServerSession().regenerateSessionToken(),
						impersonatedUserStoreId, impersonatedSegmentId, impersonatedUserId);
				if (impersonated == null)
				{
					ArrayList<String> msgArgs = new ArrayList<String>();
					AuthenticationException.ImpersonatedUserNotFound authnExc = new AuthenticationException.ImpersonatedUserNotFound(
							"Impersonated User id '" + session.getUserId() + "' not found" + " store="
									+ impersonatedUserStoreId + " segment=" + impersonatedSegmentId + " userId="
									+ impersonatedUserId);
					authnExc.setMessageArgs(msgArgs);
					throw authnExc;
				}

				ImpersonationRepository repo = new ImpersonationRepository(cx);
				List<ImpersonationRule> rules = repo.findValidRules(session, impersonated.getUUID(),
						session.getUserUUID(), new java.util.Date(), false);
				// An empty rule list means no grant for this impersonator/target pair, so the
				// login is denied.
				if (rules.size() < 1)
				{
					throw new AuthenticationException.ImpersonationDenied();
				}
				else
				{
					// The impersonator UUID must be saved before the session's user UUID is
					// overwritten; otherwise the original identity would be lost.
					session.setImpersonatorUUID(session.getUserUUID());
					session.setUserUUID(impersonated.getUUID());

					ok = true;
				}

			}
			finally
			{
				if (!ok)
				{
					session.invalidate();
				}
			}
		}
	}

	/**
	 * Placeholder actor for failure events when the session has no user; for example, user id
	 * "bob" gets the name "UnauthenticatedUser:bob".
	 */
	static private IUser newUnauthenticatedUser(String userId)
	{
		User u = new User();
		u.setUserId(userId);
		u.setName("UnauthenticatedUser:" + userId);
		return u;
	}

	/**
	 * Throws AssertionError, not an AuthenticationException, when the session's internal id
	 * differs from the captured id.
	 */
	private void checkPostconditions(String inputInternalSesId, Session session)
	{
		if (!inputInternalSesId.equals(session.getIId()))
		{
			throw new java.lang.AssertionError("Input session iid " + inputInternalSesId
					+ " is not the same as output " + session.getIId());
		}
	}

	/**
	 * ensureValidity runs first. After that, a missing realm id, a missing credential, or a
	 * missing user and user id each throw IllegalArgumentException, in that order.
	 */
	private void checkPreconditions(Session session)
	{
		session.ensureValidity();

		if (session.getRealmId() == null)
		{
			throw new IllegalArgumentException("Authn realm not found");
		}

		if (session.getCredential() == null)
		{
			throw new IllegalArgumentException("Credential not found");
		}

		if (session.getUser() == null && session.getUserId() == null)
		{
			throw new IllegalArgumentException("User and User id not found");
		}
	}

	/**
	 * Holds everything needed for one authentication event. reportException overwrites result,
	 * exception and actor before reporting, so each instance describes a single outcome.
	 */
	public static class EventReporter
	{
		private ISession session;
		private EventCategoryTO cat;
		private EventTypeTO type;
		private EventResult result;
		private IHasUUID target;
		private IHasUUID actor;
		private String actorId;
		/**
		 * Starts as the constructor argument and is replaced by the exception given to
		 * reportException.
		 */
		private AuthenticationException e;
		private String message;
		private Map params;

		public EventReporter(ISession session, EventCategoryTO cat, EventTypeTO type, EventResult result,
				IHasUUID target, IHasUUID actor, String actorId, AuthenticationException e, String message, Map params)
		{
			this.session = session;
			this.cat = cat;
			this.type = type;
			this.result = result;
			this.target = target;
			this.actor = actor;
			this.actorId = actorId;
			this.e = e;
			this.message = message;
			this.params = params;
		}

		/**
		 * Reports without module responses by passing a null response to the private overload.
		 */
		public void reportEvent()
		{
			IResponse res = null;
			reportEvent(res);
		}

		/**
		 * Copies each module response into a new Challenge response as a typed attribute. Numbers
		 * are truncated to int (for example, 2.9 becomes 2), and values of any other type are
		 * dropped.
		 */
		public void reportEvent(IModuleFeature.ResultEx resultEx) {
            IResponse res = new Challenge();

            for (String key : resultEx.getResponses().keySet())
            {
                BasicType v = resultEx.getResponses().get(key);
                if (v.getValue() instanceof Boolean)
                {
                    res.setAttribute(key, ((Boolean) v.getValue()).booleanValue());
                }
                else if (v.getValue() instanceof String)
                {
                    res.setAttribute(key, (String) v.getValue());
                }
                else if (v.getValue() instanceof Number)
                {
                    res.setAttribute(key, ((Number) v.getValue()).intValue());
                }
                else if (v.getValue() instanceof Date)
                {
                    res.setAttribute(key, (Date) v.getValue());
                }
            }

            reportEvent(res);
        }

		/**
		 * Emits an event unless the exception carries a category and this reporter's category is
		 * Token. The actor falls back to the session user. Params, message, exception and actor id
		 * are attached only when non-empty.
		 */
		private void reportEvent(IResponse res)
		{
			EventCategoryTO category = null;
			if (e != null && e.getCategoryType() != null)
			{
				category = e.getCategoryType();
			}

			if (category == null || !cat.equals(EventCategoryTO.Token))
			{
				AuthenticationEvent ae = new AuthenticationEvent(session);
				if (actor == null){
					actor = session.getUser();
				}
				ae.setBaseEventInfo(cat, type, target, actor, result);

				if (params != null && params.size() > 0){
					ae.setParams(params);
				}
				if (message != null && message.length() > 0){
					ae.setMessage(message);
				}
				if (e != null){
					ae.setBaseRuntimeException(e);
				}
				
				if (actorId != null && actorId.length() > 0){
					ae.setActorIdWithoutUserStore(actorId);
				}
				
				res = ae.toEventResponseData(res);
				
				IEvent event = ae.toEvent(res);
				
				// Contextual login parameters are added only when the session has a non-empty
				// realm id, the realm is cached, and the realm has a contextual policy.
				if (!TypeUtil.stringEmpty(session.getRealmId(), true)){
	                IAuthnRealm realm = (IAuthnRealm)RealmRepository.getInstance()
	                .getCachedAuthnObjectById(EnumConstant.ObjectClass.AuthnRealm, session.getRealmId());
	                if (realm != null){
	                	IContextualAuthnPolicy contextualAuthnPolicy = realm.getCachedContextualAuthnPolicy();
	                	if (contextualAuthnPolicy != null){
	                		IContextualAuthnService cas = J2seServerContext.getInstance().getContextualAuthnService();
	                		cas.addLoginParamsToEvent(event, params);
	                	}
	                }
	                
	            }
								
				// Events are always sent through the singleton context's event service, not
				// through the service's own context field.
				J2seServerContext.getInstance().getEventService().reportEvent(event);
			}
		}

		/**
		 * The actor falls back from the existing actor, to the session user, to a placeholder
		 * built from userId. A ChallengeResponse is reported as INCONCLUSIVE and returns without
		 * throwing. Every other type is reported as FAILED, logged, and rethrown.
		 */
		public void reportException(String realmId, String userId, AuthenticationException e)
				throws AuthenticationException
		{
			if (actor == null)
			{
				actor = session.getUser();
			}
			if (actor == null)
			{
				actor = newUnauthenticatedUser(userId);
			}
			this.e = e;
			if (e instanceof AuthenticationException.ChallengeResponse)
			{
				result = EventResult.INCONCLUSIVE;
				reportEvent();
				return;
			}
			else if (e instanceof AuthenticationException.UserNotFound)
			{
				result = EventResult.FAILED;
				reportEvent();
			}
			else if (e instanceof AuthenticationException)
			{
				result = EventResult.FAILED;
				reportEvent();
			}

			// The stack trace is logged only at trace level; otherwise just the exception is
			// logged at info.
			if (logger.isTraceEnabled()) {
				logger.trace(e, e);
			} else {
				logger.info(e);
			}

			throw e;
		}
	}

	private EventReporter newLoginEventReporter(ISession session, Map params)
	{
		// Builds a message listing flagged modules, each followed by a space; for example, modules
		// m1 and m3 give "ForceChgPwd: m1 m3 ".
		StringBuilder msg = new StringBuilder("ForceChgPwd: ");
		for (Session.LoginModuleState lms : session.getLoginModuleStates()) {
			if (lms.isForceChangePassword()) {
				msg.append(lms.getLoginModuleId()).append(" ");
			}
		}

		// Target and actor are the session user at creation time, which may be null before login;
		// reportEvent and reportException fill in the actor later when needed.
		return new EventReporter(session, EventCategoryTO.Authentication, EventType.Authentication.Login,
				EventResult.SUCCESSFUL, session.getUser(), session.getUser(), null, null, msg.toString(), params);
	}

	public AuthResult reauthenticate(final ISession ses, String loginModuleId, Map<String, String> params)
			throws AuthenticationException
	{
		Session session = (Session) ses;
		checkPreconditions(session);
		// Re-authentication requires a session that is already authenticated; otherwise a security
		// exception is thrown and no event is reported.
		if (!ses.isAuthenticated())
		{
			throw new SystemException.SecurityException.UserNotAuthenticated("User " + ses.getUserId()
					+ " not yet authenticated");
		}
		final AuthResult rs = new AuthResult();

		// input check, find LOM
		if (params == null)
		{
			// A null map is replaced with an empty one, so the reporter and the handlers always
			// receive a map.
			params = new HashMap<String, String>();
		}
		ILoginModule module = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.LoginModule, loginModuleId);
		if (module == null)
		{
			// An unknown module id fails before a reporter exists, so no event is recorded.
			throw new QueryException.ObjectNotFound("Login module id " + loginModuleId + " not found");
		}
		final EventReporter reporter = newReAuthenticationEventReporter(session, module.getId(), params);

		try
		{

			rs.setSession(session);
			IUser user = session.getAuthenticatedUser();
			if (user == null)
			{
				throw new AuthenticationException.UserNotFound();
			}
			String inputInternalSesId = session.getIId();

			ILoginHandler h = (ILoginHandler) J2seServerContext.getInstance().getModuleHandler(
					EnumConstant.ObjectClass.LoginModule, loginModuleId);
			// Runs one module through the shared status, policy and handler sequence, with no
			// lookup result.
			doLogin(J2seServerContext.getInstance(), session, module, h, params, null);

			checkPostconditions(inputInternalSesId, session);

			reporter.reportEvent();
		}
		catch (AuthenticationException.ChallengeResponse e)
		{
			// The challenge goes back in the result, and reportException returns normally for
			// challenges, so the caller gets a result rather than an exception.
			rs.setChallenge(e.getChallenge());

			reporter.reportException(session.getRealmId(), session.getUserId(), e);
			return rs;
		}
		catch (AuthenticationException e)
		{
			logger.warn(e);
			// reportException logs, reports a FAILED event and rethrows the exception itself.
			reporter.reportException(session.getRealmId(), session.getUserId(), e);
			throw e;
		}
		catch (Throwable e)
		{
			// Unexpected errors are wrapped in SystemException without reporting an event.
			e.printStackTrace();
			logger.warn("Unknown exception", e);
			throw new SystemException("Unknown exception: " + e.getMessage(), e);
		}
		finally
		{
			// Every path restamps the last access time, including challenges and failures.
			session.restampLastAccessTime();
		}
		return rs;
	}

	private EventReporter newReAuthenticationEventReporter(final Session session, String loginModuleId,
			final Map params)
	{
		// Same shape as the login reporter, but with the Reauthentication type and no message.
		return new EventReporter(session, EventCategoryTO.Authentication, EventType.Authentication.Reauthentication,
				EventResult.SUCCESSFUL, session.getUser(), session.getUser(), null, null, null, params);
	}

	/**
	 * Authenticates the session's credential with the given login module
	 * handler, applying the module's login and password expiry policies.
	 */
	static IModuleFeature.ResultEx doLogin(IServerContext serverContext, Session s,
			ILoginModule module, IModuleHandler h, Map<String, String> params,LookupResult lto)
			throws AuthenticationException {
		
		final IUser user = s.getUser();
		final ICredential cred = s.getCredential();

		// 2. check if user account is active, else throw disabled.
		final EnumConstant.ObjectStatus stat = user.getStatus();
		// A null status is allowed. Any status other than Activated throws AccountNotEnabled
		// before any policy or handler runs.
		if (stat != null && stat != EnumConstant.ObjectStatus.Activated)
		{
			String errMsg = "User account status [" + stat.name() + "] is not active";
			throw new AuthenticationException.AccountNotEnabled(errMsg);
		}
		// 3. check login policy, if need check, do so.

		Session.LoginModuleState lmstate = s.getLoginModuleState(module);

		// The login policy is optional; without one, the before/after policy checks and failure
		// evaluation are skipped.
		ILoginPolicy polici = module.getCachedLoginPolicy();
		if (polici != null) {

			// Timing is measured only when debug logging is on; otherwise both timestamps stay at
			// zero and nothing is logged.
			long startTime = 0L, endTime = 0L;

			if (logger.isDebugEnabled()) {
				startTime = System.currentTimeMillis();
			}

			ILoginPolicyHandler ph = (ILoginPolicyHandler) serverContext.getModuleHandler(
					polici.getObjectClass(), polici.getId());

			ILoginPolicyHandler.EvalResult rs;
			// A null evaluation result counts as allowed. A reason equal to the AccountNotEnabled
			// class name maps to that exception. Any other refusal marks the policy as checked and
			// throws DeniedByPolicy with the policy id and remark.
			rs = ph.evaluateBeforeLogin(polici, s, module, user.getId(), "", params);

			if (rs != null && !rs.allowed) {
				if (rs.reason != null
						&& AuthenticationException.AccountNotEnabled.class.getName().equals(rs.reason)) {
					throw new AuthenticationException.AccountNotEnabled(rs.remark);
				}
				lmstate.setPolicyChecked(true);

				String errMsg = "Denied by policy " + polici.getId() + ", " + rs.remark;

				throw new AuthenticationException.DeniedByPolicy(errMsg);
			}

			if (logger.isDebugEnabled()) {
				endTime = System.currentTimeMillis();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Time taken(ms) for login policy check=" + (endTime - startTime));
			}

		}
		// Marked as checked whether or not the module has a policy.
		lmstate.setPolicyChecked(true);

		IModuleFeature.ResultEx result = null;

		try
		{
			// Dispatch tries the lookup-result variant first, then the extended login, then the
			// plain login. The plain login returns no result, so this method returns null for it.
			// Because NotImplemented is thrown inside the try, it also passes through the
			// failure-policy path.
			if (h instanceof IModuleFeature.ILoginWithLookUpResult) {
				result = ((IModuleFeature.ILoginWithLookUpResult) h).authenticateEx2(
						SessionContext.newSessionContext(module, s), cred, params,lto);
			}
			else if (h instanceof IModuleFeature.ILoginEx) {
				result = ((IModuleFeature.ILoginEx) h).authenticateEx(SessionContext.newSessionContext(module, s),
						cred, params);
			} else if (h instanceof IModuleFeature.ILogin) {
				((IModuleFeature.ILogin) h).authenticate(SessionContext.newSessionContext(module, s), cred, params);
			} else {
				throw new AuthenticationException.NotImplemented("Not a valid Login handler");
			}

			// Set only after the handler returns without throwing.
			lmstate.setAuthenticated(true);

			// 4. check post login policy.
			if (polici != null) {
				ILoginPolicyHandler ph = (ILoginPolicyHandler) serverContext.getModuleHandler(
						polici.getObjectClass(), polici.getId());
				// Evaluated for its side effects; the return value is not used.
				ph.evaluateAfterLoginSucceeded(polici, s, module, user.getId(), "", params);
			}
			// 5. find out if pwd expires

			IPasswordExpiryPolicy expPol = module.getCachedPasswordExpriyPolicy();

			if (expPol != null) {
				IPasswordExpiryPolicyHandler ph = (IPasswordExpiryPolicyHandler) serverContext
						.getModuleHandler(expPol.getObjectClass(), expPol.getId());

				IPasswordExpiryPolicyHandler.EvalResult rs = ph.evaluate(expPol, module, s, params);

				// The expiry policy sets code 2 for a forced change and 0 otherwise, and its
				// expiry warning is stored alongside.
				lmstate.setForceChangePassword((rs.forceChangePassword) ? 2 : 0);
				lmstate.setPasswordExpiryWarning(rs.pwdExpiryWarning);
			}

			// 6. update session pwd tobe forcechg if the account requires it
			ILoginAccount acc = user.getLoginAccount(module);

			// An account-level force-change flag overrides the expiry result with code 3.
			if (acc.isForceChangePwd()) {
				lmstate.setForceChangePassword(3);
			}

			return result;
		}
		catch (AuthenticationException e)

		{
			ILoginPolicyHandler.EvalResult rs = null;
			// Challenges skip the failure evaluation, so a challenge step does not count as a
			// failed attempt.
			if (!(e instanceof AuthenticationException.ChallengeResponse)
					&& polici != null) {

				ILoginPolicyHandler ph = (ILoginPolicyHandler) serverContext.getModuleHandler(
						polici.getObjectClass(), polici.getId());

				rs = ph.evaluateAfterLoginFailed(e, polici, s, module, user.getId(), "", params);
			}

			logger.warn(e);

			// If the policy refuses with the max-failed-attempts class name as its reason, the
			// original exception is replaced by that exception carrying the policy's bad login
			// count.
			if (rs != null
					&& !rs.allowed
					&& rs.reason != null
					&& AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached.class.getName().equals(
							rs.reason)) {

				AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached ae = new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached();
				ae.setBadLoginCount(rs.badLoginCount);
				throw ae;

			} else if(e instanceof AuthenticationException.VerificationFailed){
				// A verification failure gets the module id as its message argument before being
				// rethrown.
				ArrayList<String> args = new ArrayList<String>();
				args.add(module.getId());
				e.setMessageArgs(args);
				throw e;
			} else {
				throw e;
			}
		}	
	}




	/**
	 * Saves a login event to the user's history when the realm enables it.
	 */
	static public void saveAddedLoginHistory(ISession session, String userUUID, String realmId, boolean success,
			String ipaddr)
	{
		// Returns quietly when the realm is not cached, when history saving is off, or when the
		// user cannot be loaded.
		IAuthnRealm realm = (IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.AuthnRealm, realmId);
		if (realm == null) {
			return;
		}
		if (realm.isLoginHistorySavingEnabled())
		{

			long startTime = 0L;
			if (logger.isDebugEnabled()) {
				startTime = System.currentTimeMillis();
			}
			
			if (session == null)
			{
				// A null session falls back to the server session, which then supplies the login
				// time.
				session = J2seServerContext.getInstance().getServerSession();
			}

			IUser user = (IUser) QueryUtil.getCompleteObject(userUUID);
			if (user == null) 
			{
				return;
			}

			try
			{
				// The user is edited through the update service with the server session, and that
				// edited copy receives and saves the history.
				User user2 = (User) J2seServerContext.getInstance().getUpdateService()
						.edit(J2seServerContext.getInstance().getServerSession(), user, null);

				IUser.LoginEvent event = new IUser.LoginEvent();
				event.successful = success;
				event.remoteHost = ipaddr;
				event.time = session.getLoginTime();
				
				if (event.time == null){
					// fall back to the current time when the session has no login time
					event.time = new java.util.Date();
				}
				
				event.realmId = realmId;

				if (success) {
					// The realm is passed along with the event, so adding the entry can use realm
					// settings. Login history is saved before the authentication accounts.
					user2.addSuccessfulLogin(event, realm);
				} else {
					user2.addFailedLogin(event, realm);
				}
				user2.saveLoginHistory();
				user2.saveAuthnAccounts();

				// The account is read back only for the debug line below.
				IAuthnAccount a = user2.getAuthnAccount(realmId);

				if (logger.isDebugEnabled()) {
					long timeTaken = (System.currentTimeMillis() - startTime);
					logger.debug("saveLoginHistory, time(ms) taken=" + timeTaken + ", succ=" + success + " realm="
							+ realmId + "; " + a.getStatus() + ", lastOk " + a.getLastLoginSuccessTime() + ' '
							+ a.getLastLoginSuccessAddr() + ", lastFail " + a.getLastLoginFailureTime() + ' '
							+ a.getLastLoginFailureAddr());
				}

			}
			catch (RuntimeException e)
			{
				// A save failure is rethrown, failing the caller, unless the realm allows login to
				// go ahead despite history-save errors; in that case it is only logged.
				if (!realm.allowLoginOnFailureSavingHistory())
				{
					throw e;
				}
				else
				{
					logger.warn("Policy allows login on failure of saving history. Exception is " + e.getMessage());
				}
			}
		}

	}

	static void saveAddedLogoutHistory(String userUUID, String realmId, EventTypeTO reason)
	{
		IAuthnRealm realm = (IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.AuthnRealm, realmId);
		if (realm == null) {
			return;
		}
		if (realm.isLoginHistorySavingEnabled())
		{
			long startTime = System.currentTimeMillis();

			IUser user = (IUser) QueryUtil.getCompleteObject(userUUID);
			// Missing or non-interactive users are skipped with a warning, so only interactive
			// users get logout history.
			if (user == null || !user.isInteractive())
			{
				logger.warn("User in the Session is NULL; thus, cannot save the logout history");
				return;
			}
			try
			{
				User user2 = (User) J2seServerContext.getInstance().getUpdateService()
						.edit(J2seServerContext.getInstance().getServerSession(), user, null);

				UserTO.LogoutEvent event = new UserTO.LogoutEvent();

				// Logout time is always the current time, and the same value becomes the account's
				// last logout time.
				event.time = new java.util.Date();
				event.reason = reason;
				event.realmId = realm.getId();

				user2.addLogoutEvent(event);

				if (logger.isDebugEnabled()) {
					long timeTaken = (System.currentTimeMillis() - startTime);

					logger.debug("saveLogoutHistory reason=" + reason + ",time(ms) taken=" + timeTaken
							+ ", logout time=" + event.time);
				}

				// The logout history is saved before the account is fetched (the true argument is
				// passed along) and updated.
				user2.saveLogoutHistory();

				AuthnAccount authnAcct = user2.getAuthnAccount(realm.getId(), true);
				authnAcct.setLastLogoutTime(event.time);
				user2.setAuthnAccount(realm.getId(), authnAcct);
				user2.saveAuthnAccounts();

			}
			catch (RuntimeException e)
			{
				// Logout uses the same realm switch as login to decide whether a save failure is
				// fatal.
				if (!realm.allowLoginOnFailureSavingHistory())
				{
					throw e;
				}
				else
				{
					logger.warn("Policy allows logout on failure of saving history. Exception is " + e.getMessage());
				}
			}
		}

	}

	public void logout(ISession session, Map<String, String> params)
	{
		// Only a non-null session with status 0 is logged out; any other session is left untouched
		// and no event is reported.
		if (session != null && session.getStatus() == 0)
		{
			EventReporter reporter = new EventReporter(session, EventCategoryTO.Authentication,
					EventType.Authentication.Logout, EventResult.SUCCESSFUL, session.getUser(), session.getUser(), null,
					null, null, params);
			try
			{
				reporter.reportEvent();
			}
			finally
			{
				// The session is invalidated even if event reporting throws.
				session.invalidate();
			}
		}
	}

	public void verifySession(ISession session, Map<String, String> params)
	{
		// Delegates to the session; params are not used.
		session.ensureValidity();
	}

	public void refreshSession(ISession session, Map<String, String> params)
	{
		// Delegates to the session; params are not used.
		session.refresh();
	}

	public void invalidateSession(ISession session, ISession adminSession, EventTypeTO eventType,
			Map<String, String> params) throws IllegalArgumentException
	{
		// Ensure parameters are not null
		Preconditions.ensureParametersNotNull(session, adminSession, session.getUser(), adminSession.getUser(),
				eventType);

		if (logger.isDebugEnabled()) {
			logger.debug("Admin " + adminSession.getUser().getId() + " tried to invalidate user session "
					+ session.getUser().getId() + " with event type " + eventType);
		}

		// eventType must be either IdleTimeout, Logout or Expired

		if (!eventType.equals(EventTypeTO.IdleTimeout) && !eventType.equals(EventTypeTO.Logout)
				&& !eventType.equals(EventTypeTO.Expired))
		{

			logger.error("Invalid event type " + eventType);
			throw new IllegalArgumentException("event Type must be either " + EventTypeTO.IdleTimeout.name() + ", "
					+ EventTypeTO.Logout.name() + " or " + EventTypeTO.Expired.name());
		}

		try
		{
			// Setup event properties
			IResponse res = new Challenge();
			SessionTerminationEvent ste = new SessionTerminationEvent();

			// Create new session event object
			ste.newEventForSessionTermination(adminSession, session);
			// The event is in the Session category with no target or actor; the admin and user
			// sessions come from the termination event set up above.
			ste.setBaseEventInfo(EventCategoryTO.Session, eventType, null, null, EventResult.SUCCESSFUL);

			res = ste.toEventResponseData(res);
			// Params are set after the response data is built but before the event is created.
			ste.setParams(params);

			// Report Session Termination event to event service
			J2seServerContext.getInstance().getEventService().reportEvent(ste.toEvent(res));
		}
		finally
		{
			// The user's session is invalidated even if building or reporting the event fails.
			session.invalidate();
		}
	}

	/**
	 * <p>
	 * <strong>IAuthentication.preauthenticate method.</strong>
	 * </p>
	 * <p>
	 * The method to call preauthentication of the login module.
	 * </p>
	 * 
	 * @param loginModuleId
	 *            The id of the login module to perform preauthenticate
	 * @param params
	 *            The parameters map to perform preauthentication.
	 * @return The challenge produced by the login module during preauthenticate
	 *         phase
	 * @throws AuthenticationException
	 */
	public ChallengeTO preauthenticate(String loginModuleId, Map<String, String> params)
			throws AuthenticationException {
		ChallengeTO c = null;
		Map<String, String> returnParams = new HashMap<String, String>();

		ILoginModule completeModule = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.LoginModule, loginModuleId);

		if (completeModule == null) {
			// An unknown module id throws without reporting an event.
			throw new AuthenticationException.OtherReasons("Login module not found.");
		}
		
		IModuleFeature.IPreauthenticate preAuthenticateHandler = (IModuleFeature.IPreauthenticate) J2seServerContext.getInstance().getModuleHandler(
				EnumConstant.ObjectClass.LoginModule, loginModuleId, true);

		try {
			// Only failures are reported. The event uses the server session, the module as target
			// and the server user as actor, and is reported before the exception is rethrown.
			c = preAuthenticateHandler.preauthenticate(params);
		} catch (AuthenticationException e) {
			// Create EventReporter to report event
			final EventReporter reporter = new EventReporter(J2seServerContext.getInstance().getServerSession(),
					EventCategoryTO.Authentication, EventType.Authentication.PreAuthenticate, EventResult.FAILED,
					completeModule, J2seServerContext.getInstance().getServerUser(), null, e, null, params);

			// Report failure event
			reporter.reportEvent();
			throw e;
		}

		return c;
	}
}
