/*
 * Adapts the pin-mailer operations onto the remote proxy held by a ProxyImpl, so callers work with
 * PinMailer beans rather than raw responses. Each method calls the matching method on
 * impl.$proxy.getPinMailerService() and wraps what comes back. Lookups that can match several
 * mailers pass the response to PinMailer.readPinMailers, while single-mailer calls hand it to the
 * PinMailer constructor. Submission first converts the SubmitPinMailer instruction and wraps the
 * reply in SubmitPinMailerResult. The one ProxyImpl given at construction is shared by every call,
 * and any XmlRpcException from the remote call propagates unchanged.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.PinMailer;
import com.galtenex.am.dto.bean.SubmitPinMailer;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class PinMailerSvc implements IPinMailerService {

    private ProxyImpl impl;

    PinMailerSvc(ProxyImpl pp) {
        this.impl = pp;
    }

    public PinMailer[] findPinMailersByStatus(String sessionToken, String moduleId, String status, Map params)
        throws XmlRpcException
    {
        // The response holds a set of mailers, so readPinMailers builds the array; criteria such
        // as status and moduleId are passed through as given.
        return PinMailer.readPinMailers(impl.$proxy.getPinMailerService().findPinMailersByStatus(sessionToken, moduleId,
                                                                                                 status, params));
    }
    public PinMailer findPinMailerByUUID(String sessionToken, String mailerUUID, Map params)
        throws XmlRpcException
    {
        return new PinMailer(impl.$proxy.getPinMailerService().findPinMailerByUUID(sessionToken, mailerUUID, params));
    }
    public PinMailer[] findPinMailersByExactCriteria(String sessionToken, Map criteria, String[] operators, Map params)
        throws XmlRpcException
    {
        // The criteria map and operators array are forwarded untouched, so how they pair up is
        // decided by the remote service.
        return PinMailer.readPinMailers(impl.$proxy.getPinMailerService().findPinMailersByExactCriteria(sessionToken,
                                                                                                       criteria,
                                                                                                       operators,
                                                                                                       params));
    }
    public PinMailer doAction(String sessionToken, String pinMailerUUID, String action, Map params)
        throws XmlRpcException
    {
        // The remote call returns the mailer after the action, and it is wrapped like a lookup
        // result.
        return new PinMailer(impl.$proxy.getPinMailerService().doAction(sessionToken, pinMailerUUID, action, params));
    }
    public SubmitPinMailer.SubmitPinMailerResult executeSubmitPinMailer(String sessionToken,
                                                                        SubmitPinMailer instruction,
                                                                        Map params)
        throws XmlRpcException
    {
        // The instruction must be non-null because convertSubmitPinMailer is called on it before
        // the request is sent.
        return new SubmitPinMailer.SubmitPinMailerResult(impl.$proxy.getPinMailerService().executeSubmitPinMailer(sessionToken,
                                                                                                                  instruction.convertSubmitPinMailer(),
                                                                                                                  params));
    }
}
