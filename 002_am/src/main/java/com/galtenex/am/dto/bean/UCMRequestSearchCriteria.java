/*
 * Describes what a request lookup should return: an optional request UUID plus three flags that
 * ask for credentials, workflow and change history. All flags start false, so a new criteria asks
 * for none of the extra data. The no-argument include methods can only turn a flag on, while the
 * setters can also turn it off.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMRequestSearchCriteria implements ITransferObject
{
    private static final long serialVersionUID = 1L;
    private String reqUUID;
    private boolean includeCredentials = false;
    private boolean includeWorkflow = false;
    private boolean includeChgHistory = false;
    
    /**
     * Default constructor.
     */
    public UCMRequestSearchCriteria()
    {
        // Leaves the UUID null, which is also the field's default, so getRequestUUID returns null
        // until the other constructor is used.
        reqUUID = null;
    }
    
    public UCMRequestSearchCriteria(String reqUUID)
    {
        this.reqUUID = reqUUID;
    }

    /** 
     * Direct call is equivalent to setCredentials(true).
     */
    public void includeCredentials()
    {
        // There is no matching no-argument way to clear this flag; call setCredentials(false) to
        // undo it.
        includeCredentials = true;
    }

    /** 
     * Direct call is equivalent to setWorkflow(true).
     */
    public void includeWorkflow()
    {
        includeWorkflow = true;
    }

    /** 
     * Direct call is equivalent to setChgHistory(true).
     */
    public void includeChgHistory()
    {
        includeChgHistory = true;
    }

    public void setCredentials(boolean flag)
    {
        this.includeCredentials = flag;
    }
    
    public boolean isIncludeCredentials()
    {
        return includeCredentials;
    }

    public void setWorkflow(boolean flag)
    {
        this.includeWorkflow = flag;
    }
    
    public boolean isIncludeWorkflow()
    {
        return includeWorkflow;
    }

    public void setChgHistory(boolean flag)
    {
        this.includeChgHistory = flag;
    }
    
    public boolean isIncludeChgHistory()
    {
        return includeChgHistory;
    }
    
    public String getRequestUUID()
    {
        // The getter is named getRequestUUID, not after the field, and there is no setter, so the
        // UUID is fixed once constructed.
        return reqUUID;
    }
}
