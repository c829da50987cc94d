/*
 * Builds an audit event for a single token by wrapping a BaseEvent, optionally adding
 * token-assignment holder data, sessions, exceptions, parameters and a notification id. The static
 * reportEvent overloads and readySuccessEventToReport all go through readyEventToReport. That
 * method composes a message, attaches sessions, base info, exceptions and parameters, fills the
 * response and converts it to an IEvent. reportEvent then sends the event to the singleton's event
 * service. getTokenEvent and ev_set build events from a token found by vendor and serial number,
 * by UUID, or through an assignment.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TokenEvent
implements IDomainEvent {
	
	static Logger logger = Logger.getLogger(TokenEvent.class);
	/**
	 * Null when the event was built with the no-argument constructor, in which case no token
	 * fields are written to the response.
	 */
	Token token;
	private ISession firstUserSession;
	private TokenAssignment tokenAssignment;
	private BaseEvent baseEvent;
	/**
	 * Copied onto the IEvent in toEvent only when it is non-null; ev_set fills it from the
	 * "eventNotificationPolicyId" parameter.
	 */
	private String eventNotificationId;
	
	public void setEventNotificationId(String id) {
		eventNotificationId = id;
	}
	
	//Constructor
	public TokenEvent (Token token) {
		// The token and its UUID, serial number and vendor must all be non-null.
		Preconditions.ensureParametersNotNull(token);
		Preconditions.ensureParametersNotNull(token.getUUID(), token.getSerialNum(), token.getVendor());
		this.token=token;
		baseEvent = new BaseEvent ();
	}
	
	public TokenEvent () {
		baseEvent = new BaseEvent ();
	}
	
	//--API
	
	public IResponse toEventResponseData(IResponse res) {
		// A null response is replaced with a new Challenge, so callers may pass null and use the
		// returned object.
		if (res == null)
			res = new Challenge();
		if (token != null && res != null) {
			res.setAttribute ("tokenUUID", token.getUUID());
			res.setAttribute("tokenSerNum", token.getSerialNum());
			res.setAttribute("tokenStatus", token.getStatus().name());
			res.setAttribute("startTime", token.getStartTime());
			res.setAttribute("endTime", token.getEndTime());
			res.setAttribute("vendorId", token.getVendor());
			res.setAttribute("tokenStatus", token.getStatus().name());
			res.setAttribute("tokenModel", token.getModel());
		}
		
		//	Set token assignment data
		if (tokenAssignment != null) {
			res.setAttribute("holderUUID", tokenAssignment.getHolderUUID());
			IUser h = tokenAssignment.getHolder();
			if (h != null) {
				res.setAttribute("holderId", h.getId());
				res.setAttribute("holderName", h.getName());
			}
		}
		
		// This block runs after the token block, so when the event target is itself a Token, its
		// status, vendor and UUID override the values written from the wrapped token.
		IHasUUID target = baseEvent.baseEventInfo.getTargetUser();
		if (baseEvent.baseEventInfo.getTargetUser() != null
				&& target.getObjectClass() == EnumConstant.ObjectClass.Token) {
			// Add token details of the event target
			Token tok = (Token)target;
			res.setAttribute("tokenStatus", tok.getStatus().name());
			res.setAttribute("vendorId", tok.getVendor());
			res.setAttribute("tokenUUID", tok.getUUID());
		}

		// The base event adds its data to the same response; this method returns that response
		// regardless of what the base event returns.
		baseEvent.toEventResponseData(res);
		return res ;
	}

	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategoryTO,
			EnumConstant.EventTypeTO eventTypeTO, IHasUUID target, IHasUUID actor,
			EventResult eventResult) {
		baseEvent.setBaseEventInfo( eventCategoryTO,  eventTypeTO,  target,  actor,eventResult);

	}

	public IEvent toEvent(IResponse res) {
		// External audit values are applied to the created event, and the notification id is set
		// only when one was given.
		IEvent event = baseEvent.toEvent(res, true);
		baseEvent.setExternalAuditValues(event);
		if (eventNotificationId != null)
			event.setEventNotificationId(eventNotificationId);
		return event;
	}

	public void addTokenAssignmentData(TokenAssignment t) {
		tokenAssignment = t;
	}

	/**
	 * Stores the session and session list on this instance and returns it, rather than creating a
	 * new event.
	 */
	public TokenEvent newEventForToken(ISession firstUserSession, List<ISession> sessions) {
		this.firstUserSession = firstUserSession;
		baseEvent.setSessionList(sessions);
		return this;
	}

	public void setMessage(String message) {
		baseEvent.setMessage(message);
	}
	
	public void setParams(Map params) {
		baseEvent.setParams(params);
	}

	public void setBaseException(BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}

	public void setBaseRuntimeException(BaseRuntimeException baseRuntimeException) {
		baseEvent.setBaseRuntimeException(baseRuntimeException);
	}
	
	/**
	 * Each row of tokenvendorSerials is read as vendor at index 0 and serial at index 1, so a row
	 * needs at least two entries. Every row with a non-empty serial is resolved to a token UUID,
	 * and an unknown token throws ObjectNotFound. The wrapping one-element arrays make the outer
	 * loop run exactly once. An event, carrying bre, is returned only when there is exactly one
	 * row whose UUID was resolved. A null input, several rows, or a single row with an empty
	 * serial yields null.
	 */
	public static TokenEvent getTokenEvent(String storeId,
										String[][] tokenvendorSerials,
										BaseRuntimeException bre) {
		TokenEvent tEvent=null;
		IResponse res = new Challenge();
		Map<String, String> params = new HashMap<String, String>();
		String[] tokenUuids= new String[0];
		if (tokenvendorSerials != null) {
			tokenUuids = new String[tokenvendorSerials.length];
		}
		String[][] uuids = new String[][] {tokenUuids};
		String[][][] vsns = new String[][][] { tokenvendorSerials};
		for (int i=0; i<uuids.length; i++) {
			logger.trace("uuids[" + i + "]" +  " = " + uuids[i].length);
	
			for (int j=0; j<uuids[i].length; j++) {
				if (vsns[i][j][1] != null && vsns[i][j][1].length() != 0) { //Resolve the token UUID from its vendor and serial number
					Token token = getTokenBySerialNum(Session.SERVER_SESSION,
							storeId, vsns[i][j][0], vsns[i][j][1], false,
							params);
					uuids[i][j] = token.getUUID();
				}
			}
		}
		if (tokenUuids.length > 0) {
			Token t=null;
			StringBuffer tokenRange = new StringBuffer();
			
			if (tokenUuids.length == 1 &&
				tokenUuids[0] != null && tokenUuids[0].length() > 0) {
				
				
				// The single UUID is turned back into a Token from the cache, and ev_set builds
				// the event from that token's own TokenEvent.
				t = (Token) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(tokenUuids[0]);
				tEvent = ev_set(res, t, params);
				tEvent.setBaseRuntimeException(bre);
			} else {
				for (String tok: tokenUuids) {
					if (tokenRange.length() > 0) {
						tokenRange.append(", ");
					}
					tokenRange.append(tok);
				}
			}
		}
		return tEvent;
	}
	
	/** Builds an event (on the TokenEvent) and reports it to the EventService
	 * 
	 * @param te	The TokenEvent to report
	 * @param sessions	All sessions involved
	 * @param cat	Event category
	 * @param type	Event type
	 * @param result	Success or failure
	 * @param token	IHasUUID target of the event
	 * @param res	IResponse
	 * @param actor	End user (if any) 
	 * @param exc	TokenException (if any)
	 * @param authnExc	AuthenticationException (if any)
	 */
	public static void reportEvent(TokenEvent te,List<ISession> sessions, EnumConstant.EventCategoryTO cat, EnumConstant.EventTypeTO type, EventResult result,
			 IHasUUID token, IResponse res, IUser actor,TokenException exc,  AuthenticationException authnExc, String rangeOfTokenUUIDs, 
			 List<IDomainEvent> domainEvents, Map<String, String> params)
	 {
		// Same as the full overload with no BaseRuntimeException.
		reportEvent(te,sessions, cat, type, result, token, res, actor, exc,authnExc, null, rangeOfTokenUUIDs, domainEvents, params);
	 }


	 public static IEvent readySuccessEventToReport(TokenEvent te,  List<ISession> sessions,EnumConstant.EventCategoryTO cat, EnumConstant.EventTypeTO type, 
			 IHasUUID target, IResponse res, 
			 IUser actor,  String rangeOfTokenUUIDs,List<IDomainEvent> domainEvents, Map<String, String> params)
	 {
		 // Builds, but does not send, a successful event with no exceptions attached.
		 return readyEventToReport(te,sessions,cat, type, EventResult.SUCCESSFUL, target, res, actor, null,null,null,rangeOfTokenUUIDs, domainEvents, params);
		}
	
	 /** Builds an event (on the TokenEvent) and reports it to the EventService
	 * 
	 * @param te	The TokenEvent to report
	 * @param sessions	All sessions involved
	 * @param cat	Event category
	 * @param type	Event type
	 * @param result	Success or failure
	 * @param target	IHasUUID target of the event
	 * @param res	IResponse
	 * @param actor	End user (if any) 
	 * @param exc	TokenException (if any)
	 * @param authnExc	AuthenticationException (if any)
	 * @param bre	BaseRuntimeException (if any)
	 */
	public static void reportEvent(TokenEvent te,List<ISession> sessions, EnumConstant.EventCategoryTO cat, EnumConstant.EventTypeTO type, EventResult result,
			 IHasUUID target, IResponse res, IUser actor,TokenException exc,  AuthenticationException authnExc, BaseRuntimeException bre,
			 String rangeOfTokenUUIDs, List<IDomainEvent> domainEvents, Map<String, String> params)
	 {
		
		IEvent event = null;

		// The event is fully built, with its response filled in, before it is handed to the event
		// service.
		event = readyEventToReport(te, sessions, cat, type, result, target,res,actor,exc, authnExc,bre,rangeOfTokenUUIDs,domainEvents,params);
		J2seServerContext.getInstance().getEventService().reportEvent(event);
	}
	
	private static IEvent readyEventToReport(TokenEvent te,
											List<ISession> sessions, 
											EnumConstant.EventCategoryTO cat,
											EnumConstant.EventTypeTO type,
											EventResult result,
		 									IHasUUID target, 
		 									IResponse res, 
		 									IUser actor,
		 									TokenException exc,
		 									AuthenticationException authnExc,
		 									BaseRuntimeException bre, 
		 									String rangeOfTokenUUIDs,
		 									List<IDomainEvent> domainEvents, 
		 									Map<String, String> params) {
		
		StringBuilder s;
		String msg = type.name();
		ISession session = null;

		// The message starts with the type name. A range gives "T: a - b" for type T and range "a
		// - b", and otherwise a BaseObject target adds ": " and its id. A non-BaseObject target
		// clears the message to empty, and with neither a range nor a target the type name stands
		// alone.
		if (rangeOfTokenUUIDs != null) {
			msg = msg + ": " + rangeOfTokenUUIDs;
		} else if (target != null) {
			String id = null;
			if(target instanceof BaseObject){
				BaseObject baseObject = (BaseObject)target;
				id = baseObject.getId();
				msg = msg + ": " + id;
			}else {
				msg="";
			}
		}
		//Use the first session as the user session
		if (sessions != null && !sessions.isEmpty() && sessions.get(0) != null) {
			session = sessions.get(0);
		}
		// Without a given event a token-less TokenEvent is used, so the response carries only
		// target, assignment and base data.
		if (te == null) {
			te = new TokenEvent();
		}
		te = te.newEventForToken(session, sessions);
		te.setBaseEventInfo(cat,type,target,actor,result);
		
		// All three exception arguments may be set at once; authnExc and bre both go through
		// setBaseRuntimeException, with bre applied after authnExc.
		if (exc != null) {
			te.setBaseException((BaseException) exc);
		}
		if (authnExc != null) {
			te.setBaseRuntimeException((BaseRuntimeException) authnExc);
		}
		if (bre != null) {
			te.setBaseRuntimeException(bre);
		}
		te.setMessage(msg);
		if (params != null) {
			te.setParams(params);
		}
		// The parameter string is built only when trace logging is enabled.
		if (logger.isTraceEnabled()) {
			s=logTokenParams(params);
			if (s != null && s.length() > 0)
				logger.trace(s.toString());
		}
		// The response is filled before toEvent so that the created event carries the collected
		// attributes.
		res = te.toEventResponseData(res);
		return te.toEvent(res);
	}
	/**
	 * Joins entries as "param name=k value=v" separated by ", "; a null or empty map gives an
	 * empty builder.
	 */
	private static StringBuilder logTokenParams(Map params) {
		StringBuilder s=new StringBuilder();
		if (params != null) {
			for (Object key: params.keySet()) {
				if (s.length() > 0)
					s.append(", ");
				s.append("param name=").append(key).append(" value=").append(params.get(key));
			}
		}
		
		return s;
	}

	public static TokenEvent ev_set (IResponse res, Token t, Map params) {
		// Starts from the token's own TokenEvent, passes params on as given, and picks the
		// notification id from the "eventNotificationPolicyId" entry when present.
		TokenEvent tokenEvent = t.toTokenEvent();
		tokenEvent.setParams(params);
		if (params != null
				&& params.get("eventNotificationPolicyId") != null) {
			tokenEvent.setEventNotificationId((String) params.get("eventNotificationPolicyId"));
		}
    	if (logger.isTraceEnabled()) {
			StringBuilder s=logTokenParams(params);
			if (s != null && s.length() > 0)
				logger.trace(s.toString());
		}
		return tokenEvent;
	}

	static TokenEvent ev_set (IResponse res, TokenAssignment t) {  
		// Attaching the assignment makes toEventResponseData add the holder UUID, and the holder
		// id and name when a holder is found.
		TokenEvent tokenEvent = t.getToken().toTokenEvent();
		tokenEvent.addTokenAssignmentData(t);
		return tokenEvent;
	}
	
	
	private static Token getTokenBySerialNum(ISession session, String storeId,
			String vendor, String serialNum, boolean withProperties,
			Map<String, String> params) {
		// Resolution takes two cache lookups, first the identity by vendor and serial and then the
		// token by the identity's UUID; a miss at either step throws ObjectNotFound.
		TokenIdentity identity = J2seServerContext.getInstance().getCachedObjectRepository().getTokenIdentityByVendorSerialNum(vendor, serialNum);
		if (identity == null) {
			throw new QueryException.ObjectNotFound(
					"Token with serial number " + serialNum+ " not found");
		}
		Token tok = (Token) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(identity.getUUID());
		if (tok == null) {
			throw new QueryException.ObjectNotFound(
					"Token with serial number " + serialNum+ " not found");
		}
		return tok;
	}

	

}
