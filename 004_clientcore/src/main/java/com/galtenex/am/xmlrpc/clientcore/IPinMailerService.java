/*
 * Declares the XML-RPC client calls for PIN mailers: finding them by status, by UUID or by exact
 * search fields, applying a named action to one mailer, and submitting a new one. Every call takes
 * a session id and a context map and reports failures as XmlRpcException.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IPinMailerService {

    PinMailer[] findPinMailersByStatus(String sessionId, String upn,
            String userId, Map contextProperties)
            throws XmlRpcException;

    PinMailer findPinMailerByUUID(String sessionId, String contextId,
            Map contextProperties) throws XmlRpcException;

    /**
     * searchFields is an untyped map, and returnFields lists the fields to be sent back.
     */
    PinMailer[] findPinMailersByExactCriteria(String sessionId, Map searchFields,
            String[] returnFields, Map contextProperties) 
        throws XmlRpcException;

    PinMailer doAction(String sessionId, String actionName, 
            String contextId, Map contextProperties)
            throws XmlRpcException;

    /**
     * Returns the result type nested in SubmitPinMailer.
     */
    SubmitPinMailer.SubmitPinMailerResult executeSubmitPinMailer(String sessionId,
            SubmitPinMailer submitPinMailer, Map contextProperties) 
        throws XmlRpcException;
    
}
