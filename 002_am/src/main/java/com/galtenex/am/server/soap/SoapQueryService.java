/*
 * Exposes read-only SOAP lookups of users, segments and challenge questions. Each operation logs
 * entry with a shortened session token, resolves the object through QueryService,
 * SegmentRepository or GenericRepository, and copies it into a bean whose populated fields follow
 * the caller's template. A missing object is thrown as a QueryException inside the try, so it
 * reaches the same catch as any other failure. Every Throwable goes to handleException, and the
 * finally block always logs exit. The lazily built QueryService and the repositories taken at
 * construction are shared by all calls on an instance.
 */
package com.galtenex.am.server.soap;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.server.soap.dto.IdentifierBean;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.SoapHelper;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebService(name = "QueryService", serviceName = "QueryService", portName = "QueryServicePort", targetNamespace = "http://service.am.galtenex.com/")
public class SoapQueryService {
	/**
	 * Created on first use by getQueryService; read it only through that getter so initialisation
	 * stays synchronized.
	 */
	private com.galtenex.am.server.service.QueryService query_service = null;

	private static final Logger log = LogManager.getLogger(SoapQueryService.class);

	/**
	 * The context and both repositories are fetched once per service instance, when it is
	 * constructed.
	 */
	private final IServerContext serverContext = J2seServerContext.getInstance();
	private final SegmentRepository segmentRepository = SegmentRepository.newInstance(serverContext);
	private final GenericRepository gr = GenericRepository.getInstance();
	
	@WebMethod(operationName = "findUser")
	@WebResult(name = "findUserResponse")
	public UserInfoBean findUser(@WebParam(name = "session") java.lang.String sessionToken,
			@WebParam(name = "userIdentifier") com.galtenex.am.server.soap.dto.IdentifierBean userIdentifier, @WebParam(name = "userTemplate") com.galtenex.am.dto.bean.UserInfoBean userTemplate, @WebParam(name = "params") com.galtenex.am.server.soap.dto.SoapMap params) throws SoapException {

		// Only the first 16 characters of the token reach the log; the matching exit call sits in
		// the finally block, so it runs on failure too.
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUser", getShorterSessionToken(sessionToken));
		try {

			// Converts the SOAP parameter wrapper into a plain string map for the query layer.
			Map<String, String> lparams = SoapHelper.toMap(params, null);
			// The SOAP identifier is turned into a generic identifier, then into a map, and
			// rebuilt as a UserIdentifier.
			Identifiers.UserIdentifier identifier = Identifiers.UserIdentifier.fromMap(userIdentifier.toBaseObjectIdentifier().toMap());
			// The cast assumes the query service hands back a User for a user identifier.
			User user = (User) getQueryService().findUser(sessionToken, identifier, lparams);
			if (user == null) {
				throw new QueryException.ObjectNotFound();
			} else {
				// The template decides which fields of the complete user are copied into the returned bean.
				return QueryService.populateUserInfoBeanByTemplate(userTemplate, user, true);
			}
		} catch (Throwable t) {
			// The null return after this is reached only if SoapException.handleException returns
			// without throwing.
			handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}


	@WebMethod(operationName = "findUserById")
	@WebResult(name = "findUserByIdResponse")
	public UserInfoBean findUserById(@WebParam(name = "session") java.lang.String sessionToken, @WebParam(name = "userStoreId") java.lang.String userStoreId, @WebParam(name = "userId") java.lang.String userId, @WebParam(name = "userTemplate") com.galtenex.am.dto.bean.UserInfoBean userTemplate) throws SoapException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUserById", getShorterSessionToken(sessionToken));
		try {
			// The query service applies the template itself, so the bean it returns is passed
			// through unchanged.
			UserInfoBean obj = getQueryService().findUserInfoById(sessionToken, userStoreId, userId, userTemplate);
			if (obj == null)
				throw new QueryException.ObjectNotFound();
			return obj;
		} catch (Throwable t) {
			handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	@WebMethod(operationName = "findUserByIdInSegment")
	@WebResult(name = "findUserByIdInSegmentResponse")
	public UserInfoBean findUserByIdInSegment(@WebParam(name = "session") java.lang.String sessionToken, @WebParam(name = "userStoreId") java.lang.String userStoreId, @WebParam(name = "segmentId") java.lang.String segmentId, @WebParam(name = "userId") java.lang.String userId, @WebParam(name = "userTemplate") com.galtenex.am.dto.bean.UserInfoBean userTemplate) throws SoapException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUserByIdInSegment", getShorterSessionToken(sessionToken));
		try {
			// The caller's session is used to read users, while segment lookups below use the
			// server session.
			Session ses = Session.restore(sessionToken);
			UserInfoBean obj = new UserInfoBean();
			// With a null or empty segment id, the user is read straight from the user store,
			// bypassing segments.
			if (segmentId == null || segmentId.length() == 0) {
				HashMap<String, String> parms = new HashMap<String, String>();
				parms.put("persistence.parentUUID", "");
				User user = (User) gr.findObjectByIdClass(ses, userStoreId, userId, EnumConstant.ObjectClass.User, true, parms);
				if (user == null)
					throw new QueryException.ObjectNotFound();
				user.setUserInfo(obj, userTemplate);
			} else {
				ISegment seg;
				// a segment id with this prefix carries the segment's UUID instead of its id
				if (segmentId.startsWith("$segmentUUID=")) {
					// For example, "$segmentUUID=abc" yields the UUID "abc".
					String uuid = segmentId.substring("$segmentUUID=".length());
					seg = segmentRepository.findSegmentByUUID(serverContext.getServerSession(), uuid, false);
				} else {
					// A plain segment id is resolved within the given user store.
					seg = segmentRepository.findSegmentById(serverContext.getServerSession(), userStoreId, segmentId, false, null);
				}
				// A missing segment raises a different exception from a missing user, so callers
				// can tell the two cases apart.
				if (seg == null)
					throw new QueryException.SpecifiedParentObjectNotFound();
	
				// Filters the segment's users to those whose id equals userId; if several match,
				// only the first is used.
				Criterion crit = Restrictions.eq("id", userId);
				List<IBaseObject> oo = segmentRepository.listObjectsInSegment(ses, seg, EnumConstant.ObjectClass.User, crit, true, null);
				if (oo.size() == 0)
					throw new QueryException.ObjectNotFound();
				((User) oo.get(0)).setUserInfo(obj, userTemplate);
				
			}
			return obj;
		} catch (Throwable t) {
			handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}


	@WebMethod(operationName = "listChildSegment")
	@WebResult(name = "listChildSegmentResponse")
	public BaseObjectInfoBean[] listChildSegment(@WebParam(name = "session") java.lang.String sessionToken, @WebParam(name = "parentSegmentIdentifier") com.galtenex.am.server.soap.dto.IdentifierBean parentSegmentIdentifier, @WebParam(name = "childSegmentTemplate") com.galtenex.am.dto.bean.BaseObjectInfoBean childSegmentTemplate, @WebParam(name = "params") com.galtenex.am.server.soap.dto.SoapMap params) throws SoapException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "listChildSegment", getShorterSessionToken(sessionToken));
		try {
			Session ses = Session.restore(sessionToken);
			Map<String, String> lparams = SoapHelper.toMap(params, null);
			// The parent is resolved from the generic identifier; if none is found, the call
			// throws ObjectNotFound.
			Segment parentSeg = (Segment) segmentRepository.findSegment(Session.restore(sessionToken), parentSegmentIdentifier.toBaseObjectIdentifier(), false);
			if (parentSeg == null)
				throw new QueryException.ObjectNotFound();
			// Children are listed by the parent's UUID, and the caller's params are passed on to
			// the repository.
			Collection<ISegment> segs = segmentRepository.listChildren(ses, parentSeg.getUUID(), null, lparams);
			// The array is sized to the collection and filled in iteration order, so an empty
			// collection yields an empty array.
			BaseObjectInfoBean[] infos = new BaseObjectInfoBean[segs.size()];
			int i = 0;
			for (ISegment seg : segs) {
				infos[i] = new BaseObjectInfoBean();
				((Segment) seg).setBaseObjectInfo(infos[i], childSegmentTemplate);
				i++;
			}
			return infos;
		} catch (Throwable t) {
			handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}


	@WebMethod(operationName = "findSegment")
	@WebResult(name = "findSegmentResponse")
	public BaseObjectInfoBean findSegment(@WebParam(name = "session") java.lang.String sessionToken, @WebParam(name = "parentSegmentIdentifier") com.galtenex.am.server.soap.dto.IdentifierBean segmentIdentifier, @WebParam(name = "childSegmentTemplate") com.galtenex.am.dto.bean.BaseObjectInfoBean segmentTemplate, @WebParam(name = "params") com.galtenex.am.server.soap.dto.SoapMap params) throws SoapException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findSegment", getShorterSessionToken(sessionToken));
		try {
			// The parameter names say parent and child, but here they carry the segment to find
			// and its template.
			Segment seg = (Segment) segmentRepository.findSegment(Session.restore(sessionToken), segmentIdentifier.toBaseObjectIdentifier(), false);
			if (seg == null) {
				throw new QueryException.ObjectNotFound();
			} else {
				BaseObjectInfoBean info = new BaseObjectInfoBean();
				seg.setBaseObjectInfo(info, segmentTemplate);
				return info;
			}
		} catch (Throwable t) {
			handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}


	@WebMethod(operationName = "listAllChallengeQuestions")
	@WebResult(name = "listAllChallengeQuestionsResponse")
	public ChallengeQuestionTO.ChallengeQuestion[] listAllChallengeQuestions(@WebParam(name = "session") java.lang.String sessionToken, @WebParam(name = "onlyInUse") boolean onlyInUse, @WebParam(name = "params") com.galtenex.am.server.soap.dto.SoapMap params) throws SoapException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "listAllChallengeQuestions", getShorterSessionToken(sessionToken));
		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null);
			Collection<ChallengeQuestionTO.ChallengeQuestion> result = getQueryService().listAllChallengeQuestions_simple(sessionToken, onlyInUse, lparams);
			// Passing an array of exact size lets toArray fill it in place.
			return result.toArray(new ChallengeQuestionTO.ChallengeQuestion[result.size()]);
		} catch (Throwable t) {
			handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}


	/**
	 * Synchronized so that concurrent first calls share one QueryService instead of each building
	 * their own.
	 */
	private synchronized QueryService getQueryService() {
		if (query_service == null) {
			query_service = new QueryService();
		}
		return query_service;
	}

	/**
	 * A 40-character token logs as its first 16 characters, a 10-character token logs whole, and
	 * null logs as the text "null".
	 */
	private final String getShorterSessionToken(String sessionToken) {
		if (sessionToken == null) {
			return "null";
		} else if (sessionToken.length() < 16) {
			return sessionToken;
		} else {
			return sessionToken.substring(0, 16);
		}
	}

	private static void handleException(Throwable t) throws SoapException {
		// Logs the full stack trace before the conversion to a SOAP fault, because that conversion
		// may throw.
		log.error("Exception, msg=" + t.getMessage(), t);
		SoapException.handleException(t);
	}

}
