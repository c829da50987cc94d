/*
 * Sends a SAML attribute query to the default identity provider for a user session, returns the
 * parsed response, and records the outcome as an audit event. The constructor builds a
 * SAMLHTTPSOAPBinding, which fixes the endpoint and service provider once.
 * sendReceiveAttributeQuery asks SAMLService for the query, gives it and its ID to the binding,
 * sends it, and has the binding validate and parse the reply. The request and response IDs and the
 * user identity go into a Challenge that is attached to the success report; a SAMLException is
 * reported as a failure, logged and rethrown.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

import org.jfree.util.Log;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.ws.soap.soap11.Envelope;

public class SAMLAttributeQuery{
	
	private SAMLHTTPSOAPBinding HTTPSOAPbinding;
	private String SPIssuerId;
	
	public static String SESSION_SUBJECT ="subject";
	
	/**
	 * Uses the first attribute query service of the default identity provider, so an empty array
	 * there throws an index exception. An unknown SPIssuerId makes the binding constructor throw
	 * InvalidRequest.
	 */
	public SAMLAttributeQuery(String SPIssuerId) throws SAMLException.InvalidRequest {
		//the attribute query endpoint is taken from the default identity provider in the repository
		String serviceEndPoint = J2seServerContext.getInstance().getSAMLService().getRepository().getDefaultIdentityProvider().getAttributeQuerySvc()[0];
		this.HTTPSOAPbinding = new SAMLHTTPSOAPBinding(SPIssuerId, SAMLHTTPSOAPBinding.REQUEST_TYPE_ATTRIBUTE_QUERY, serviceEndPoint);
		this.SPIssuerId = SPIssuerId;
				
	}
	
	public SAMLResponse sendReceiveAttributeQuery(ISession userSession, String nameFormat, Map<String, String> desiredAttributeNamesAndFrienlyNames) throws SAMLException{
		SAMLService.SAMLEventReporter reporter = (new SAMLService.SAMLEventReporter(userSession, J2seServerContext.getInstance().getSAMLService().getRepository().getDefaultIdentityProvider().getId(),
				SPIssuerId));
		Envelope envelope;
		Challenge response = new Challenge();
		// The request ID must be set on the binding before the reply is parsed, because the
		// binding compares the response's InResponseTo with it. The reqId audit field is only
		// recorded once the send has succeeded.
		try{
			//build the attribute query
			AttributeQuery attributeQuery = J2seServerContext.getInstance().getSAMLService().generateAttributeQuery(nameFormat,userSession, desiredAttributeNamesAndFrienlyNames);
	
			//create the SOAP envelope
			this.HTTPSOAPbinding.addXMLObjectToBeEnveloped(attributeQuery);
			//save the request id for later verification with the received attribute query response InResponseTo
			this.HTTPSOAPbinding.setRequestId(attributeQuery.getID());
	
			//sending the SOAP Message
			envelope = this.HTTPSOAPbinding.sendSOAPRequest();
			response.setAttribute(SAMLEvent.AUDITFIELDNAME_reqId,attributeQuery.getID());
			//validate and parse the received SOAP Message
			SAMLResponse resp = this.HTTPSOAPbinding.receiveParseResponse(envelope);
			response.setAttribute(SAMLEvent.AUDITFIELDNAME_respId,resp.getResponseId());
			response.setAttribute(SAMLEvent.AUDITFIELDNAME_userIdentity,resp.getUserIdentity());
			reporter.setExtraAuditFieldsResponse(response);
			reporter.reportSuccess(EnumConstant.EventCategoryTO.SAML, EnumConstant.EventTypeTO.SAMLGenParseAttributeQueryResponse, userSession.getUser(), null);
			return resp;
		}catch(SAMLException s)
		{
			// Only SAMLException reaches this failure report, and the session user is passed as
			// both target and actor.
			reporter.reportFailed(EnumConstant.EventCategoryTO.SAML, EnumConstant.EventTypeTO.SAMLGenParseAttributeQueryResponse, userSession.getUser(), userSession.getUser(),s);
			Log.info("failed to generate/parse attribute query response", s);
			throw s;
		}
	}
	
}
