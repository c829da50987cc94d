package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * Checkout entity
 * 
 * <p>Unless the checkout is discarded, an exclusive lock is maintained until 
 * it is checked back in or until the expiry time.
 */
public class UCMCheckoutEntry extends DataTransferObject
{
    /**
     * Get identifier for the locking requestor.
     */
    public String getRequestorUUID()
    {
        // Plain key accessors; the times are stored as Date values, and checkout, expiry and
        // checkin ordering is not enforced here.
        return getString("requestorUUID");
    }
    
    /**
     * Set identifier for the locking requestor.
     */
    public void setRequestorUUID(String uuid)
    {
        set("requestorUUID", uuid);
    }
    
    /**
     * Get the time after which the resource is checked out to the requester.
     */
    public Date getCheckoutTime()
    {
        return getDate("checkoutTime");
    }

    /**
     * Set the time after which the resource is checked out to the requester.
     */
    public void setCheckoutTime(Date t)
    {
        set("checkoutTime", t);
    }
    
    /**
     * Get the time after which the lock is expired for requester.
     */
    public Date getExpiryTime()
    {
        return getDate("expiryTime");
    }
    
    /**
     * Set the time after which the lock is expired for requester.
     */
    public void setExpiryTime(Date t)
    {
        set("expiryTime", t);
    }
    
    /**
     * Get time for requester to check the object back in.
     */
    public Date getCheckinTime()
    {
        return getDate("checkinTime");
    }
    
    /**
     * Set time for requester to check the object back in.
     */
    public void setCheckinTime(Date t)
    {
        set("checkinTime", t);
    }
    
    /**
     * Get remark from locking request.
     */
    public String getRemark()
    {
        return getString("remark");
    }
    
    /**
     * Set remark from locking request
     */
    public void setRemark(String remark)
    {
        set("remark", remark);
    }

    /**
     * Get updated serialized locking request string.
     */
	public String getLockingRequest() {
		// Returns the serialized request as a string; it is not parsed here.
		return getString("lockingRequest");
	}
	
	/**
	 * Set updated serialized locking request string
	 * @param request
	 */
	public void setLockingRequest(String request) {
		set("lockingRequest", request);
	}
}
