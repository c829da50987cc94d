/*
 * Serves a user's contextual authentication history from the persistence store and works out where
 * a login came from. The history methods turn a user id into a UUID through getUserUUID, query
 * ContextualAuthnHistory rows for that UUID newest first, and copy them into transfer objects; the
 * clear method deletes those rows and commits. Login location comes from latitude and longitude
 * params through reverse geocoding, and falls back to the remote address through GeoIP lookup.
 * Login params can be stored on an event and read back under the same keys. Construction
 * subscribes a listener to login authentication events.
 */
package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.BiometricServiceImpl;
import com.galtenex.am.core.contextual.ContextualInfo;
import com.galtenex.am.core.contextual.Geolocation;
import com.galtenex.am.core.contextual.MaxMindGeoIpSingleton;
import com.galtenex.am.core.contextual.ReverseGeoCodeSingleton;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.instruction.Utils;
import com.galtenex.am.dto.bean.ContextualAuthnHistoryTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.ContextualAuthnException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class ContextualAuthnService implements IContextualAuthnService {

	private static Logger logger = Logger.getLogger(BiometricServiceImpl.class);
	/**
	 * Set at construction and, in this class, read only by the constructor to reach the event
	 * service; the persistence code below goes through J2seServerContext.getInstance() instead.
	 */
	private IServerContext context;

	/**
	 * These keys are used both in login param maps and as event field names, so
	 * addLoginParamsToEvent and getLoginParamsFromEvent read and write matching entries.
	 */
	private static String PARAM_REMOTE_ADDR = "remoteAddr";
	private static String PARAM_LATITUDE = "context.latitude";
	private static String PARAM_LONGITUDE = "context.longitude";
	private static String PARAM_IS_ROOTED = "context.isRooted";


	public ContextualAuthnService(IServerContext baseServerContext) {
		context = baseServerContext;

		logger.info("Register event listeners for saving contextual information ...");
		// The listener is subscribed only to the Login type within the Authentication event
		// category.
		context.getEventService().addEventListener(new EventCategoryTypePair[]
				{ EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Authentication, EnumConstant.EventType.Authentication.Login) },
				new AuthnEventListenerForContextualLogging());
		logger.info("AuthnEventListenerForContextualLogging registered for saving contextual information");
	}
	
	@Override
	public List<ContextualAuthnHistoryTO> getContextualAuthnHistory(ISession session, String userId, Map<String, String> params) 
			throws BaseException, ContextualAuthnException {

		Preconditions.ensureParametersNotNull(userId);
		// The user is resolved before any persistence session is opened, so an unknown id throws
		// ObjectNotFound without a session to close.
		String userUUID = getUserUUID(session, userId, params);

		List<ContextualAuthnHistoryTO> dataToReturn = new ArrayList<ContextualAuthnHistoryTO>();

		PersistenceManager pm = (PersistenceManager) J2seServerContext.getInstance().getPersistenceManager();

		HibernatePersistenceProvider.SessionWrapper sw = pm.getSessionWrapper(false, null, null);

		// Ordering by date descending puts the most recent attempt first; the successful-only
		// variant relies on this order.
		String hql = "from ContextualAuthnHistory history where CTX_USER_UUID = :userUUID order by history.date desc";
		Query q = sw.getSession().createQuery(hql);
		q.setParameter("userUUID", userUUID);
		List<ContextualAuthnHistory> list = new ArrayList<ContextualAuthnHistory>(q.list());
		for (ContextualAuthnHistory h : list) {
			dataToReturn.add(new ContextualAuthnHistoryTO(h.getUUID(), h.getUserUUID(), h.getUserId(), 
					h.getAuthnResult(), h.getIp(), h.getCountry(), h.getCountryIsoCode(), h.getSubdivision(),
					h.getSubdivisionIsoCode(), h.getCity(), h.getLatitude(), h.getLongitude(), h.getGeoTimezone(),
					h.getDate(), h.getModule(), h.getIsRooted()));
		}

		// The session is closed only after every row has been copied into a transfer object.
		sw.close();

		return dataToReturn;
	}

	@Override
	public List<ContextualAuthnHistoryTO> getContextualAuthnHistoryNumSuccessful(ISession session, String userId, int numSuccessfulToGet, Map<String, String> params)
			throws BaseException, ContextualAuthnException {

		Preconditions.ensureParametersNotNull(userId);
		String userUUID = getUserUUID(session, userId, params);

		List<ContextualAuthnHistoryTO> dataToReturn = new ArrayList<ContextualAuthnHistoryTO>();

		PersistenceManager pm = (PersistenceManager) J2seServerContext.getInstance().getPersistenceManager();

		HibernatePersistenceProvider.SessionWrapper sw = pm.getSessionWrapper(false, null, null);

		String hql = "from ContextualAuthnHistory history where CTX_USER_UUID = :userUUID order by history.date desc";
		Query q = sw.getSession().createQuery(hql);
		q.setParameter("userUUID", userUUID);
		List<ContextualAuthnHistory> list = new ArrayList<ContextualAuthnHistory>(q.list());
		int count = 0;
		for (ContextualAuthnHistory h : list) {
			// The list is newest first, so the first numSuccessfulToGet rows whose result equals
			// "Successful" in any letter case are kept. Example: results Failed, Successful,
			// Successful, Successful with a limit of 2 give the second and third rows. A limit of
			// zero or less gives an empty list. Later rows are still visited but are not added.
			if (count < numSuccessfulToGet && h.getAuthnResult().equalsIgnoreCase("Successful")) {
				dataToReturn.add(new ContextualAuthnHistoryTO(h.getUUID(), h.getUserUUID(), h.getUserId(), 
						h.getAuthnResult(), h.getIp(), h.getCountry(), h.getCountryIsoCode(), h.getSubdivision(),
						h.getSubdivisionIsoCode(), h.getCity(), h.getLatitude(), h.getLongitude(), h.getGeoTimezone(),
						h.getDate(), h.getModule(), h.getIsRooted()));
				count++;
			}
		}

		sw.close();

		return dataToReturn;
	}

	@Override
	public boolean clearContextualAuthnHistory(ISession session, String userId, Map<String, String> params) 
			throws BaseException, ContextualAuthnException {

		Preconditions.ensureParametersNotNull(userId);
		String userUUID = getUserUUID(session, userId, params);

		PersistenceManager pm = (PersistenceManager) J2seServerContext.getInstance().getPersistenceManager();

		HibernatePersistenceProvider.SessionWrapper sw = pm.getSessionWrapper(false, null, null);

		// A bulk HQL delete removes every history row of the user in one statement, without
		// loading the entities.
		String hql = "delete ContextualAuthnHistory where CTX_USER_UUID = :userUUID";
		int result;
		Query q = sw.getSession().createQuery(hql);
		q.setParameter("userUUID", userUUID);
		// executeUpdate returns the number of rows deleted, so a user with no history gets 0, and
		// the method still returns true.
		result = q.executeUpdate();
		// The delete is committed before the session is closed.
		sw.commit();
		sw.close();

		if (result == -1) return false;
		return true;
	}

	/**
	 * The UUID of the user given: the session's own user, else the user of that id in the store
	 * named by the "userStore" param (the system store when absent).
	 */
	private static String getUserUUID(ISession session, String userId, Map<String, String> params) {
		// When users ask about themselves, the session's own UUID is used and no repository lookup
		// is made.
		if (userId.equals(session.getUserId())) {
			return session.getUserUUID();
		}
		// A null params map is allowed and selects the repository with a null store name.
		IUser user = Utils.getUserRepository(params == null ? null : params.get("userStore")).findUserById(session, userId, params);
		if (user == null) {
			throw new QueryException.ObjectNotFound("User id=" + userId);
		}
		return user.getUUID();
	}

	@Override
	public ContextualInfo getContextualInfoFromLoginParams(Map<String, String> params) throws ContextualAuthnException {
		ContextualInfo info = null;

		// Both coordinates must be present and non-empty; a single coordinate skips this path and
		// goes to the IP lookup.
		if (params.containsKey(PARAM_LATITUDE) && !params.get(PARAM_LATITUDE).isEmpty() &&
				params.containsKey(PARAM_LONGITUDE) && !params.get(PARAM_LONGITUDE).isEmpty()) {
			try {
				info = getContextualInfoFromLatLong(params.get(PARAM_LATITUDE), params.get(PARAM_LONGITUDE));
				// The remote address is recorded even when the location came from coordinates; it
				// is null when that param is absent.
				info.setIpAddress(params.get(PARAM_REMOTE_ADDR));
				logger.info("Obtained contextual info from param '"+PARAM_LATITUDE+"' and '"+PARAM_LONGITUDE+"'");
			} catch (ContextualAuthnException e) {
				logger.warn("Param '"+PARAM_LATITUDE+"' and '"+PARAM_LONGITUDE+"' are provided but failed to get contextual info from them. "+e.getMessage());
			}
		}

		// if contextual info from GPS (latitude and longitude params) is unsuccessful, determine from IP address 
		if (info == null && params.containsKey(PARAM_REMOTE_ADDR) && !params.get(PARAM_REMOTE_ADDR).isEmpty()) {
			// This runs only when the coordinate path was skipped or failed; a failure here is
			// also logged and swallowed.
			try {
				info = getContextualInfoFromIpAddress(params.get(PARAM_REMOTE_ADDR));
				logger.info("Obtained contextual info from param '"+PARAM_REMOTE_ADDR+"'");
			} catch (ContextualAuthnException e) {
				logger.warn("Param '"+PARAM_REMOTE_ADDR+"' is provided but failed to get contextual info from it. "+e.getMessage());
			}
		}

		if (info==null) {
			logger.warn("Login params does not contain any data to get contextual info");
			// No exception is thrown; an empty contextual info is returned so that login can continue.
			info = new ContextualInfo();
			info.setGeolocation(null);
			info.setIpAddress(null);
		}

		// The rooted flag is set on every result, whichever path produced it. Only the text "true"
		// in any case counts: "TRUE" gives "true", while "yes" or a missing key gives "false".
		if (params.containsKey(PARAM_IS_ROOTED) && params.get(PARAM_IS_ROOTED).equalsIgnoreCase("true")) {
			info.setIsRooted("true");
		} else {
			info.setIsRooted("false");
		}

		return info;
	}

	@Override
	public ContextualInfo getContextualInfoFromIpAddress(String ip) throws ContextualAuthnException {
		Geolocation g = null;
		try {
			// Any lookup error, checked or unchecked, is rethrown as ContextualAuthnException with
			// the same message, so callers handle a single type.
			g = MaxMindGeoIpSingleton.getInstance().getGeolocation(ip);
		} catch (Exception e) {
			throw new ContextualAuthnException(e.getMessage(), e);
		}
		ContextualInfo info = new ContextualInfo();
		info.setIpAddress(ip);
		info.setGeolocation(g);
		return info;
	}

	@Override
	public ContextualInfo getContextualInfoFromLatLong(String latitude, String longitude) throws ContextualAuthnException {
		Geolocation g = null;
		try {
			g = ReverseGeoCodeSingleton.getInstance().getGeolocation(latitude, longitude);
		} catch (Exception e) {
			throw new ContextualAuthnException(e.getMessage(), e);
		}
		ContextualInfo info = new ContextualInfo();
		// No IP address is set here; getContextualInfoFromLoginParams adds it afterwards.
		info.setGeolocation(g);
		return info;
	}

	@Override
	public void addLoginParamsToEvent(IEvent event, Map<String, String> params) {
		// A null event or a null params map makes this a no-op.
		if (event != null && params != null) {
			if (params.containsKey(PARAM_REMOTE_ADDR) && !params.get(PARAM_REMOTE_ADDR).isEmpty()) {
				event.setField(PARAM_REMOTE_ADDR, params.get(PARAM_REMOTE_ADDR));
			}

			// Coordinates are copied only as a pair, so an event never holds one without the
			// other.
			if (params.containsKey(PARAM_LATITUDE) && !params.get(PARAM_LATITUDE).isEmpty() &&
					params.containsKey(PARAM_LONGITUDE) && !params.get(PARAM_LONGITUDE).isEmpty()) {
				event.setField(PARAM_LATITUDE, params.get(PARAM_LATITUDE));
				event.setField(PARAM_LONGITUDE, params.get(PARAM_LONGITUDE));
			}

			if (params.containsKey(PARAM_IS_ROOTED) && !params.get(PARAM_IS_ROOTED).isEmpty()) {
				event.setField(PARAM_IS_ROOTED, params.get(PARAM_IS_ROOTED));
			}
		}
	}

	@Override
	public Map<String, String> getLoginParamsFromEvent(IEvent event) {
		// This reverses addLoginParamsToEvent: only non-null fields are copied, and coordinates
		// only as a pair, so the map can be passed back into getContextualInfoFromLoginParams.
		// Unlike the add method, it does not check event for null.
		Map<String, String> params = new HashMap<String, String>();
		if (event.getFieldAsString(PARAM_REMOTE_ADDR) != null) {
			params.put(PARAM_REMOTE_ADDR, event.getFieldAsString(PARAM_REMOTE_ADDR));
		}
		if (event.getFieldAsString(PARAM_LATITUDE)!=null && event.getFieldAsString(PARAM_LONGITUDE)!=null) {
			params.put(PARAM_LATITUDE, event.getFieldAsString(PARAM_LATITUDE));
			params.put(PARAM_LONGITUDE, event.getFieldAsString(PARAM_LONGITUDE));
		}
		if (event.getFieldAsString(PARAM_IS_ROOTED) != null) {
			params.put(PARAM_IS_ROOTED, event.getFieldAsString(PARAM_IS_ROOTED));
		}
		return params;
	}

}
