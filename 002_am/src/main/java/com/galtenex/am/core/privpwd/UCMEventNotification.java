/*
 * Holds the data for a notification about a credential request: the credential, request id,
 * reason, comment and action, the approval level and workflow state, the users involved, the next
 * approver and custodian UUIDs, and an auto-login URL. The shorter constructors chain into the
 * full one and fill in defaults: an empty request id, "-" for the reason and comment, 0 for the
 * approval level and workflow state, and null for the session user, the next approver and the
 * custodian. Only the auto-login URL can be changed after construction.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IUser;

public class UCMEventNotification {

    private IUCMCredential credential;
    private String requestId;
    private String requestReason;
    private String requestComment;
    private String requestAction;
    private Integer requestCurrentAppLvl;
    private Integer workflowState;
    private IUser requester;
    private IUser sessionUser;
    private String ucmAutoLoginUrl;
    private String nextApproverUUID;
    private String custodianUUID;
    
    public UCMEventNotification(IUCMCredential credential, String requestAction, IUser user)
    {
    	// The single user passed here becomes the requester, and the session user stays null.
    	this(credential, "", "-", "-", requestAction, user);
    }
    
    public UCMEventNotification(IUCMCredential credential, String requestId, String requestAction, IUser user)
    {
    	this(credential, requestId, "-", "-", requestAction, user);
    }
    
    public UCMEventNotification(IUCMCredential credential, String requestId, String requestReason, String requestComment, String requestAction, IUser user)
    {
    	// The user argument fills the requester parameter, not sessionUser, which is passed as
    	// null.
    	this(credential, requestId, requestReason, requestComment, requestAction, 0, 0, null, user);
    }
    
    public UCMEventNotification(IUCMCredential credential, String requestId, String requestReason, String requestComment, String requestAction,
    		Integer requestCurrentAppLvl, Integer workflowState, IUser sessionUser, IUser requester)
    {
    	this(credential, requestId, requestReason, requestComment, requestAction, requestCurrentAppLvl, workflowState, sessionUser, requester, null, null);
    }
    
    public UCMEventNotification(IUCMCredential credential, String requestId, String requestReason, String requestComment, String requestAction,
    		Integer requestCurrentAppLvl, Integer workflowState, IUser sessionUser, IUser requester, String nextApproverUUID, String custodianUUID)
    {
        this.credential = credential;
        this.requestId = requestId;
        this.requestReason = requestReason;
        this.requestComment = requestComment;
        this.requestAction = requestAction;
        this.requestCurrentAppLvl = requestCurrentAppLvl;
        this.workflowState = workflowState;
        this.requester = requester;
        this.sessionUser = sessionUser;
        this.nextApproverUUID = nextApproverUUID;
        this.custodianUUID = custodianUUID;
    }

	public IUCMCredential getCredential() {
		return credential;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getRequestReason() {
		return requestReason;
	}

	public String getRequestComment() {
		return requestComment;
	}
	
	public String getRequestAction() {
		return requestAction;
	}

	public Integer getRequestCurrentAppLvl() {
		return requestCurrentAppLvl;
	}

	public Integer getWorkflowState() {
		return workflowState;
	}

	public IUser getRequester() {
		return requester;
	}

	public IUser getSessionUser() {
		return sessionUser;
	}

	public String getUcmAutoLoginUrl() {
		return ucmAutoLoginUrl;
	}

	public void setUcmAutoLoginUrl(String ucmAutoLoginUrl) {
		this.ucmAutoLoginUrl = ucmAutoLoginUrl;
	}

	public String getNextApproverUUID() {
		return nextApproverUUID;
	}

	public String getCustodianUUID() {
		return custodianUUID;
	}
}
