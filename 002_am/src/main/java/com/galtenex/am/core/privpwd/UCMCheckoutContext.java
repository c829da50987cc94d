package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;

import java.util.Date;

/**
 * Holds the inputs for one credential checkout; the session, credential, workflow request UUID and
 * expiry are fixed at construction, while the two mode flags are set afterwards and default to
 * false.
 */
public class UCMCheckoutContext
{
	private ISession session;
	private IUCMCredential credential;
	private String workflowRequestUUID;
	private Date expiryDate;
	private boolean isSharedRootAccess;		
	private boolean viewPasswordOnlyWithoutCheckout;


	/** 
	 * The flag indicates shared root access mode at check out.
	 */
	
	public boolean isSharedRootAccess() {
		return isSharedRootAccess;
	}

	
	/**
	 * Set true to indicate shared root access mode for this checkout. 
	 * 
	 * <p>It means this credential will be shared by multiple target accounts. 
	 * Once of them is assigned, the others can't use it at the same time and 
	 * becomes unassignable until check-in.</p>
	 * 
	 * <p>Typically, use this mode for shared-root credentials of UNIX/Linux.</p>
	 * 
	 * <p>Default is to be exclusive. Once it's checked out, others can't use it 
	 * until the first lock is released. Which credential would be exclusively 
	 * checked out or not depends on its configuration.</p>
	 */
	public void setSharedRootAccess(boolean isSharedRootAccess) {
		this.isSharedRootAccess = isSharedRootAccess;
	}


	/**
	 * Get the flag indicates view only mode if check out is not necessary .
	 * 
	 * @return true, if view only mode
	 */
	public boolean isViewPasswordOnlyWithoutCheckout()
	{
		return viewPasswordOnlyWithoutCheckout;
	}

	/**
	 * Used for viewing password without check out.
	 * 
	 * @param viewPasswordOnlyWithoutCheckout, the default is false.
	 */
	public void setViewPasswordOnlyWithoutCheckout(boolean viewPasswordOnlyWithoutCheckout)
	{
		this.viewPasswordOnlyWithoutCheckout = viewPasswordOnlyWithoutCheckout;
	}


	/**
	 * createCheckoutEntry reads the requester UUID from this session, so it must not be null when
	 * this context is used to create a lock.
	 */
	public ISession getSession()
	{
		return this.session;
	}


	/**
	 * createCheckoutEntry takes the locked credential's UUID and version from here, so it must not
	 * be null for that use.
	 */
	public IUCMCredential getCredential()
	{
		return credential;
	}

	public String getWorkflowRequestUUID()
	{
		return workflowRequestUUID;
	}

	public Date getExpiryDate()
	{
		return expiryDate;
	}


	/**
	 * The expiryTime argument becomes the value returned by getExpiryDate(), which
	 * createCheckoutEntry copies into the lock entry as its expiry time.
	 */
	public UCMCheckoutContext(ISession session, IUCMCredential credential, String workflowRequestUUID, Date expiryTime)
	{
		super();
		this.session = session;
		this.credential = credential;
		this.workflowRequestUUID = workflowRequestUUID;
		this.expiryDate = expiryTime;
	}

}
