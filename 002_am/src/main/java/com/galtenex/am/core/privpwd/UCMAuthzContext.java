package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;

/**
 * IUCMCredential's authorization context, contains information required for
 * authorization.
 */
public class UCMAuthzContext {

    /**
     * Constructor
     *
     * @param session user running the operation
     * @param credential credential for authorize
     * @param requiredRole required role imposed by hibernate and policies
     * @param workflowRequestTO workflow request associated with the operation;
     *            required for two-step operation
     * @param workflowAction type of operation of workflow request; required for
     *            two-step operation
     * @param requiredRolesSpec required role specification
     * @param isCheckRequester is check requester or not
     */
    public UCMAuthzContext(ISession session, IUCMCredential credential, IUCMConstant.Role requiredRole,
            UCMRequestTO workflowRequestTO, IUCMConstant.WorkflowAction workflowAction, String requiredRolesSpec,
            boolean isCheckRequester) {

        // Holds the inputs an authorization check needs. Any of them may be null, depending on
        // which constructor was used.
        this.userSession = session;
        this.credential = credential;
        this.requiredRole = requiredRole;
        this.workflowRequest = workflowRequestTO;
        this.workflowAction = workflowAction;
        this.requiredRolesSpec = requiredRolesSpec;
        this.isCheckRequester = isCheckRequester;
    }

    public UCMAuthzContext(ISession session, IUCMCredential credential, IUCMConstant.Role requiredRole,
            UCMRequestTO workflowRequestTO, IUCMConstant.WorkflowAction workflowAction) {
        // No role spec and no requester check.
        this(session, credential, requiredRole, workflowRequestTO, workflowAction, null, false);
    }

    public UCMAuthzContext(ISession session, IUCMCredential credential, IUCMConstant.Role requiredRole,
            UCMRequestTO workflowRequestTO) {
        this(session, credential, requiredRole, workflowRequestTO, null);
    }

    public UCMAuthzContext(ISession session, UCMRequestTO workflowRequestTO, String requiredRolesSpec, boolean isCheckRequester) {

        // A workflow-only context: there is no credential and no required role, and the role spec
        // string is used instead.
        this(session, null, null, workflowRequestTO, null, requiredRolesSpec, isCheckRequester);
    }

    public UCMAuthzContext(ISession session, UCMRequestTO workflowRequestTO) {

        this(session, null, null, workflowRequestTO);
    }

    /**
     * A credential-only context with no workflow request, so two-step workflow checks cannot
     * apply.
     */
    public UCMAuthzContext(ISession session, IUCMCredential credential) {

        this(session, credential, null, null, null, null, false);
    }

    public ISession getUserSession() {
        return userSession;
    }

    public IUCMCredential getCredential() {
        return credential;
    }

    public IUCMConstant.Role getRequiredRole() {
        return requiredRole;
    }

    public UCMRequestTO getWorkflowRequest() {
        return workflowRequest;
    }

    /**
     * Marks the authorization status of current operation.
     *
     * @param isAuthorizedByUCMCredentialAuthzProvider whether the operation has
     *            been authorized by {@link UCMCredentialAuthzProvider} filter.
     */
    public void setAuthorizedByUCMCredentialAuthzProvider(boolean isAuthorizedByUCMCredentialAuthzProvider) {
        // Starts as false; set once the credential authorization filter has approved the
        // operation.
        this.isAuthorizedByUCMCredentialAuthzProvider = isAuthorizedByUCMCredentialAuthzProvider;
    }

    public boolean isAuthorizedByUCMCredentialAuthzProvider() {
        return isAuthorizedByUCMCredentialAuthzProvider;
    }

    public IUCMConstant.WorkflowAction getWorkflowAction() {
        return workflowAction;
    }

    public String getRequiredRolesSpec() {
        return requiredRolesSpec;
    }

    public boolean isCheckRequester() {
        return isCheckRequester;
    }

    private ISession userSession;
    private IUCMCredential credential;
    private IUCMConstant.Role requiredRole;
    private UCMRequestTO workflowRequest;
    private boolean isAuthorizedByUCMCredentialAuthzProvider = false;
    private IUCMConstant.WorkflowAction workflowAction;
    private String requiredRolesSpec;
    private boolean isCheckRequester;
}
