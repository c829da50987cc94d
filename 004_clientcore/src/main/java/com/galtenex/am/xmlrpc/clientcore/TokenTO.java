package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * Data entry class definition for the type of token objects managed 
 * by UCM server.
 */
public class TokenTO extends BaseObjectTO
{
    /**
     * Constructor
     */
    public TokenTO() { super(); }

    /**
     * Gets <tt>status</tt>.
     * @return
     */
    public String getStatus()
    {
        // Fields are read by key from the inherited store; int getters use getint, whose result
        // for a missing key is defined by the base class.
        return getString("status");
    }

    /**
     * Sets <tt>status</tt>.
     * @param status
     */
    public void setStatus(String status)
    {
        set("status", status);
    }
    
    /**
     * Gets <tt>lastAssignee</tt>.
     * @return
     */
    public String getLastAssignee()
    {
        return getString("lastAssignee");
    }
    
    /**
     * Sets <tt>lastAssignee</tt>.
     * @param assignee
     */
    public void setLastAssignee(String assignee)
    {
        set("lastAssignee", assignee);
    }
    
    /**
     * Gets time of {@link #getLastAssignee() lastAssignee's} assignment.
     * @return
     */
    public Date getLastAssignedTime()
    {
        return getDate("lastAssignedTime");
    }
    
    /**
     * Sets time of {@link #getLastAssignee() lastAssignee's} assignment.
     * 
     * @param assignTime
     */
    public void setLastAssignedTime(Date assignTime)
    {
        set("lastAssignedTime", assignTime);
    }
    
    /**
     * Gets token model, read from the registered attribute <tt>_Model</tt>.
     * @return
     */
    public String getModel() { return getAttrString("_Model"); }

    /**
     * Gets token vendor, extracted from {@link #getId()}.
     * @return
     */
    public String getVendor()
    {
    	//-- extract vendor from id
    	int k = getId().indexOf('-');
    	// An id with no dash is taken to carry no vendor, so the "_Vendor" attribute is used
    	// instead.
    	if (k < 0) //-- id has no vendor prefix
    		return getAttrString("_Vendor");
    	
        // Everything before the first dash is the vendor: for id "OATH-1234" this returns "OATH".
        return getId().substring(0, k);
    }
    
    /**
     * Gets serial no. of this token.
     * @return
     */
    public String getSerialNum()
    {
    	//-- extract serial number from id
    	String v = getVendor();
    	// Splits only when the id starts with the vendor, which holds when the vendor came from
    	// the id itself.
    	if (v != null && getId().startsWith(v)) {
	    	int k = getId().indexOf('-');
	        // Uses the first dash, so a serial that contains dashes stays whole: "OATH-12-34"
	        // gives "12-34".
	        return getId().substring(k+1);
    	} else { //-- id has no vendor prefix
    		// Also reached when the vendor came from the "_Vendor" attribute but the id does not
    		// start with it.
    		return getAttrString("_SerialNum");
    	}
    }
}
