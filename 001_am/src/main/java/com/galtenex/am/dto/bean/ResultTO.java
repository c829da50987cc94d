/*
 * Wraps a client-core operation result and exposes its value, an attached workflow request, a
 * challenge and the full list of responses. Every accessor goes through convertResultTO, which
 * builds the client-core object once from this object's map and caches it in $to. Nested
 * client-core objects are wrapped on the way out and unwrapped on the way in.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class ResultTO extends DataTransferObject {
    
    public ResultTO() {
    }
    
    public ResultTO(com.galtenex.am.xmlrpc.clientcore.ResultTO to) {
        setFrom(to);
    }
    
    /**
     * A new client-core ResultTO is built from toMap() only when $to does not already hold one;
     * later calls return the same object.
     */
    public final com.galtenex.am.xmlrpc.clientcore.ResultTO convertResultTO() {
        if (! ($to instanceof com.galtenex.am.xmlrpc.clientcore.ResultTO)) {
            Map map = this.toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.ResultTO();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.ResultTO)$to;
    }
    
    public static com.galtenex.am.xmlrpc.clientcore.ResultTO[] convertResultTOs(ResultTO[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ResultTO[] result = new com.galtenex.am.xmlrpc.clientcore.ResultTO[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertResultTO();
        }
        return result;
    }
    
    public static ResultTO[] readResultTOs(com.galtenex.am.xmlrpc.clientcore.ResultTO[] values) {
        if (values == null) {
            return null;
        }
        ResultTO[] result = new ResultTO[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new ResultTO(values[i]);
        }
        return result;
    }
    
    public Object getValue() {
        return convertResultTO().getValue();
    }
    
    public void setValue(Object value) {
        convertResultTO().setValue(value);
    }
    
    /**
     * Makes a new wrapper on each call, so two calls give distinct WorkflowRequestTO objects over
     * the same client-core request; null stays null.
     */
    public WorkflowRequestTO getWorkflowRequest() {
        com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO workflowRequest = convertResultTO().getWorkflowRequest();
        return workflowRequest != null ? new WorkflowRequestTO(workflowRequest) : null;
    }
    
    public void setWorkflowRequest(WorkflowRequestTO value) {
        // Unwraps the bean with convertWorkflowRequestTO before storing it; a null argument is
        // passed on as null.
        convertResultTO().setWorkflowRequest(value != null ? value.convertWorkflowRequestTO() : null);
    }
    
    public ChallengeTO getChallenge() {
        com.galtenex.am.xmlrpc.clientcore.ChallengeTO challenge = convertResultTO().getChallenge();
        return challenge != null ? new ChallengeTO(challenge) : null;
    }
    
    /**
     * Returned as the client-core object gives it, with no wrapping of the maps.
     */
    public Map[] getAllResponses() {
        return convertResultTO().getAllResponses();
    }
}
