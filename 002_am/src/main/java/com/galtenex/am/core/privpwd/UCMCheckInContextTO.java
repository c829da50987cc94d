/*
 * Carries the inputs of one credential check-in: the session, credential and workflow request UUID
 * given at construction, plus an overdue-task flag, an expiry date and an optional persistence
 * session wrapper that are set afterwards.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.infra.HibernatePersistenceProvider;

import java.util.Date;

public class UCMCheckInContextTO {

    public ISession session;
	private UCMCredentialTO credentialTO;
	private String workflowRequestUUID;
	/**
	 * False unless setCheckInByCheckInOverdueTask is called; the overdue task sets it to true.
	 */
	private boolean isCheckInByCheckInOverdueTask;
	/**
	 * Defaults to the moment this object is created, unless setExpiryDate replaces it.
	 */
	private java.util.Date expiryDate = new Date();
	
	
    /**
     * Stays null until setSessionWrapper is called, because the constructor does not set it.
     */
    private HibernatePersistenceProvider.SessionWrapper sessionWrapper;

	
	
	public ISession getSession() {
		return session;
	}

	public UCMCredentialTO getCredentialTO() {
		return credentialTO;
	}

	public String getWorkflowRequestUUID() {
		return workflowRequestUUID;
	}

	public void setCheckInByCheckInOverdueTask(
			boolean isCheckInByCheckInOverdueTask) {
		this.isCheckInByCheckInOverdueTask = isCheckInByCheckInOverdueTask;
	}
	
	
	public UCMCheckInContextTO(ISession session, UCMCredentialTO credentialTO, String workflowRequestUUID){
		this.session=session;
		this.credentialTO= credentialTO;
		this.workflowRequestUUID=workflowRequestUUID;
	}

	public boolean isCheckInByCheckInOverdueTask() {
		return isCheckInByCheckInOverdueTask;
	}

    public void setExpiryDate(java.util.Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public java.util.Date getExpiryDate() {
        return expiryDate;
    }

    public HibernatePersistenceProvider.SessionWrapper getSessionWrapper() {
        return sessionWrapper;
    }

    public void setSessionWrapper(HibernatePersistenceProvider.SessionWrapper sessionWrapper) {
        this.sessionWrapper = sessionWrapper;
    }
}
