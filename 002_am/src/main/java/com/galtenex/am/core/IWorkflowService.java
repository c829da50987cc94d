/*
 * Operations on workflow requests, each taking the caller's session and, in most cases, a string
 * parameter map. create and edit return editable requests, doAction, submit, approve and reject
 * return the request after the step, and delete returns nothing. Queries find requests by id,
 * entry id or UUID and list next actions and workflow names. evaluateWorkflowRules names the rule,
 * if any, for an action on an object.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.workflow.IEditableWorkflowRequest;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IWorkflowService {

    // CRUD functions.

    IEditableWorkflowRequest create(ISession session, String workflowType,
            Map<String, String> params);

    /**
     * Generic step: the action is given as a string, whereas submit, approve and reject each name
     * their step in the method.
     */
    IWorkflowRequest doAction(ISession session, IWorkflowRequest workflowRequest,
            String action, Map<String, String> params);

    IWorkflowRequest submit(ISession session, IWorkflowRequest workflowRequest,
            Map<String, String> params);

    IWorkflowRequest approve(ISession session, IWorkflowRequest workflowRequest,
            Map<String, String> params);

    IWorkflowRequest reject(ISession session, IWorkflowRequest workflowRequest,
            Map<String, String> params);

    void delete(ISession session, IWorkflowRequest workflowRequest, Map<String, String> params);

    IEditableWorkflowRequest edit(ISession session, IWorkflowRequest workflowRequest,
            Map<String, String> params);

    IWorkflowRequest getComplete(ISession session, IWorkflowRequest workflowRequest,
            Map<String, String> params);

    // Query functions.

    IWorkflowRequest findById(ISession session, String id, Map<String, String> params);

    /**
     * Returns a raw List, so the element type is not fixed by the signature; listByIdStatusType
     * returns typed IWorkflowRequest elements.
     */
    List listById(ISession session, String id, Map<String, String> params);

    List<IWorkflowRequest> listByIdStatusType(ISession session, String id, String status,
            String workflowType, Map<String, String> params);

    /**
     * Looks up by entry UId; the parameter that carries it is named instanceId.
     */
    IWorkflowRequest findByEntryUId(ISession session, String instanceId, Map<String, String> params);

    /**
     * Unlike its neighbours, takes a raw Map for params.
     */
    IWorkflowRequest findByUUID(ISession session, String id, Map params);

    List<String> getNextActions(ISession session, IWorkflowRequest workflowRequest,
            Map<String, String> params);

    String[] getWorkflowNames(ISession session, Map<String, String> params);

    IWorkflowRequest setCommentForLatestAction(ISession session, IWorkflowRequest workflowRequest, String comment);

    /**
     * Returns the name of the workflow rule (if any) that applies to the given action on an object.
     * 
     * @param session
     *            The session to use
     * @param object
     *            The object acted upon
     * @param action
     *            The action type (create, update, destroy, ...)
     * @return The name rule or null if there is no applicable rule
     */
    public String evaluateWorkflowRules(ISession session, IBaseObject object,
            EnumConstant.ObjectClass objectClass, AdminOperationTO.ActionTO action,
            Map<String, String> params);

    /**
     * Collection form of the rule lookup above, taking several object classes and actions at once.
     */
    public String evaluateWorkflowRules(ISession session, IBaseObject object,
            Collection<EnumConstant.ObjectClass> objectClasses,
            Collection<AdminOperationTO.ActionTO> actions, Map<String, String> params);

    public boolean CheckAuthorizationOfActorAndTarget(ISession session,
            IWorkflowRequest workflowRequest, Map<String, String> params);
    
    /**
     * Returns a Boolean object rather than a primitive, so callers that unbox it must allow for
     * null.
     */
    public Boolean isUserWorkflowReqModifiedByOtherAdmin(ISession session, String id, Map<String, String> params);
}
