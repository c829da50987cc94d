package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredentialGatewayAcctTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.exception.SystemException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entity {@link IUCMCredential}'s check out lock information which
 * contains these information:
 * 
 * <ul>
 * <li>The check in time, see {@link #getCheckinTime()}</li>
 * <li>The check out time, see {@link #getCheckoutTime()}</li>
 * <li>The requester for the lock, see {@link #getRequester()}</li>
 * <li>The {@link UCMRequest} which triggered the lock,
 * see {@link #getLockingRequest()}</li>
 * </ul>
 */
public class UCMCheckoutEntry implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String lockingRequest;
    private  String credentialUUID;
    private String requestorUUID;
    private Date checkoutTime;
    private Date checkinTime;
    private Date expiryTime;
    private String remark;

    // customized attributes
    private Integer attr1Int = 0;
    private String attr1Str32;

    // additional attributes stored as JSON
    private String attrJson;
    
    // ensure the TO where the lock is fetched from is for the right version
    // see IUCMCredential.getVersion() for the checkout lock rebinding
    private long credentialVersion; 
	private static Logger logger = Logger.getLogger(UCMCheckoutEntry.class);

	// JSON key of target account gateway credential for credential check-out.
	public static final String JSON_GATEWAY_CREDENTIAL = "$0";

    /**
     * Private so that instances come only from fromCheckoutEntryTO or createCheckoutEntry.
     */
    private UCMCheckoutEntry()
    {}

    /**
     * Get the credential's check-in time.
     *
     * @return null if it hasn't been requested to check in.
     */
    public Date getCheckinTime()
    {
	return checkinTime;
    }

    private void setCheckinTime(Date checkinTime)
    {
	this.checkinTime = checkinTime;
    }

    /**
     * Get the credential's check out time.
     * 
     * @return null if it hasn't been requested by anyone and never been
     * checked in as well.
     */
    public Date getCheckoutTime()
    {
	return checkoutTime;
    }

    private void setCheckoutTime(Date checkoutTime)
    {
	this.checkoutTime = checkoutTime;
    }

    public Date getExpiryTime()
    {
    	return expiryTime;
    }

    private void setExpiryTime(Date expiryTime)
    {
    	this.expiryTime = expiryTime;
    }

    /**
     * Get the user who initiated the check out.
     * 
     * @return null if it hasn't been requested by anyone and never been
     * check in as well.
     */
    public IUser getRequester()
    {
	IUser requester = null;
	String uuid = getRequestorUUID();
	if(uuid != null)
	{
	    // found the requester or not
	    requester = UserRepository.findCompleteUserByUUID(Session.SERVER_SESSION,
		    uuid);
	}
	return requester; 
    }

    public String getRequestorUUID()
    {
	return requestorUUID;
    }

    private void setRequestorUUID(String requestorUUID)
    {
	this.requestorUUID = requestorUUID;
    }

    public String getCredentialUUID()
    {
	return credentialUUID;
    }

    private void setCredentialUUID(String credentialUUID)
    {
	this.credentialUUID = credentialUUID;
    }

    public long getCredentialVersion()
    {
	return credentialVersion;
    }

    private void setCredentialVersion(long credentialVersion)
    {
	this.credentialVersion = credentialVersion;
    }

    public String getRemark()
    {
    	return remark;
    }

    private void setRemark(String remark)
    {
    	this.remark = remark;
    }

    /**
     * 
     * @return The UUID of the workflow request which holds the lock
     */
    public String getLockingRequest()
    {
	return lockingRequest;
    }

    private void setLockingRequest(String lockingRequest)
    {
	this.lockingRequest = lockingRequest;
    }

    @Override
    public int hashCode()
    {
	final int PRIME = 31;
	int result = 1;
	result = PRIME * result +
	(credentialUUID == null ? 0 : credentialUUID.hashCode());
	return result;
    }

    /**
     * Equality compares the credential and requester UUIDs, but hashCode uses only the credential
     * UUID; equal entries therefore hash alike, as hash-based collections require. A null
     * credential UUID on this side throws a NullPointerException here.
     */
    @Override
    public boolean equals(Object obj)
    {
	if(obj instanceof UCMCheckoutEntry) {
	    UCMCheckoutEntry entry = (UCMCheckoutEntry)obj;
	    return credentialUUID.equals(entry.getCredentialUUID()) &&
	    requestorUUID.equals(entry.getRequestorUUID());
	}

	return false;
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("UCMCheckoutEntry {");
	sb.append("credential=").append(getCredentialUUID()).append(",");
	sb.append("requester=").append(getRequestorUUID()).append(",");
	sb.append("checkoutTime=").append(getCheckoutTime()).append(",");
	sb.append("checkinTime=").append(getCheckinTime()).append(",");
	sb.append("expiryTime=").append(getExpiryTime()).append(",");
	sb.append("request=").append(getLockingRequest()).append(",");
	sb.append("version=").append(getCredentialVersion()).append(",");
	sb.append("attr1Int=").append(attr1Int).append(",");
	sb.append("attr1Str32=").append(attr1Str32).append(",");
	sb.append("remark=").append(getRemark()).append("}");
	return sb.toString();
    }

    private Integer getAttr1Int()
    {
        return attr1Int;
    }

    private void setAttr1Int(Integer attr1Int)
    {
        this.attr1Int = attr1Int;
    }


    private String getAttr1Str32()
    {
        return attr1Str32;
    }

    private void setAttr1Str32(String attr1Str32)
    {
        this.attr1Str32 = attr1Str32;
    }


    // bit 1 of attr1Int marks shared root access mode
    public boolean ucmIsWithSharedRootAccess()
    {
    	// A null value is first replaced with 0 in the field itself, so calling this getter can
    	// change the entry's state.
    	if (attr1Int == null) attr1Int = 0;
    	// Bit 0 of attr1Int holds the shared root flag; for example attr1Int = 3 reads as true and
    	// attr1Int = 2 reads as false.
    	return (attr1Int & 1) != 0;
    }

    
    private void ucmSetWithSharedRootAccess()
    {
    	if (attr1Int == null) attr1Int = 0;
    	// The OR sets only the shared root bit, so other bits already stored in attr1Int are kept,
    	// and calling it twice has the same effect as once.
    	attr1Int = attr1Int | 1;
    }

    
    /**
     * Find the gateway credential in {@link UCMCredentialGatewayTO} which is registered as check-out lock 
     * at the moment.
     */
    public IUCMCredential getOptionalRDPGatewayCredential()
    {
    	String uuid = getGatewayCredentialUUID();
    	if (uuid == null) 
    		return null;
    	
    	UCMRepository rpo = new UCMRepository();
    	// The lookup uses the server session, so it does not depend on the caller's access rights;
    	// a credential that no longer exists gives null, not an error.
    	UCMCredentialTO cTO = rpo.findCredentialByUUID(Session.SERVER_SESSION, uuid, null);  
    	if (cTO == null)
    		return null;
    	
    	return new UCMCredential(cTO);
    }

    /**
     * Retrieve the gateway credential which is used to check out target account access if any.
     * @return the gateway credential UUID. 
     */
    public String getGatewayCredentialUUID()
    {
    	// With no stored JSON there is no gateway. If the JSON is present but has no "$0" key,
    	// optString returns null.
    	if (attrJson == null) 
    		return null;
    	
    	try {
	    	JSONObject o = new JSONObject(attrJson);
	    	return o.optString(JSON_GATEWAY_CREDENTIAL, null);
		} catch (JSONException e) {
			// JSON that cannot be parsed is raised as an unchecked SystemException rather than
			// read as "no gateway", so bad stored data shows up at once.
			throw new SystemException.JavaRuntimeException("Failed to parse JSON for gwCred uuid:" + attrJson, e);
		}
    }


    private void setGatewayCredentialUUID(String uuid)
    {
    	// This replaces all of attrJson with a single-key object, so any other keys stored there
    	// are lost. A null UUID gives an object without the key, because JSONObject.put removes
    	// the key on null.
    	setAttrJson(toJSONObject(uuid).toString());
    }

    public static JSONObject toJSONObject(String gatewayUUID) {
    	JSONObject o = new JSONObject();
    	try {
            o.put( JSON_GATEWAY_CREDENTIAL, gatewayUUID );
        } catch (JSONException e) {
            // A failed put is only logged, and the object comes back without the gateway key.
            logger.error(e.getMessage(), e);
        }
		return o;
	}


    public String getAttrJson()
    {
        return attrJson;
    }

    private void setAttrJson(String attrJson)
    {
        this.attrJson = attrJson;
    }

    /**
     * Translate to TO portion, excluding its checked out target accounts.
     * 
     * @return a new TO instance.
     */
    public UCMCheckoutEntryTO toCheckoutEntryTO()
    {
    	UCMCheckoutEntryTO entry = new UCMCheckoutEntryTO();
    	entry.setLockingRequest(getLockingRequest());
    	entry.setCredentialUUID(getCredentialUUID());
    	entry.setRequestorUUID(getRequestorUUID());
    	entry.setCheckoutTime(getCheckoutTime());
    	entry.setCheckinTime(getCheckinTime());
    	entry.setExpiryTime(getExpiryTime());
    	entry.setRemark(getRemark());
    	entry.setCredentialVersion(getCredentialVersion());
    	entry.setCheckoutWithSharedRootAccess(ucmIsWithSharedRootAccess());
    	entry.setGatewayCredentialUUID(getGatewayCredentialUUID());
    	return entry;
    }
    
    
    /**
     * Translate from a credential check out entry TO with the portion only, excluding 
     * its checked out target accounts.  
     * 
     * @param entryTO A credential check out entry with only the portion. 
     * @return a new check out entry instance.
     */
    public static UCMCheckoutEntry fromCheckoutEntryTO(UCMCheckoutEntryTO entryTO)
    {
    	UCMCheckoutEntry entry = new UCMCheckoutEntry();
    	entry.setLockingRequest(entryTO.getLockingRequest());
    	entry.setCredentialUUID(entryTO.getCredentialUUID());
    	entry.setRequestorUUID(entryTO.getRequestorUUID());
    	entry.setCheckoutTime(entryTO.getCheckoutTime());
    	entry.setCheckinTime(entryTO.getCheckinTime());
    	entry.setExpiryTime(entryTO.getExpiryTime());
    	entry.setRemark(entryTO.getRemark());
    	entry.setCredentialVersion(entryTO.getCredentialVersion());
    	if (entryTO.isCheckoutWithSharedRootAccess())
    		entry.ucmSetWithSharedRootAccess();
    	// This always writes attrJson, even when the TO has no gateway UUID.
    	entry.setGatewayCredentialUUID(entryTO.getGatewayCredentialUUID());
    	return entry;
    }
    
    
    /**
     * The checkout time is the current clock, taken once, and the expiry comes from the context;
     * the entry records the credential version so a lock can be matched against the credential
     * version it was taken for.
     */
    public static UCMCheckoutEntry createCheckoutEntry(UCMCheckoutContext checkoutCtx, IUCMCredential optionalGatewayCredential)
    {
    	long now = System.currentTimeMillis();
    	IUCMCredential checkOutCredential = checkoutCtx.getCredential();
		UCMCheckoutEntry entry = new UCMCheckoutEntry();
		entry.setCredentialUUID(checkOutCredential.getUUID());
		entry.setCredentialVersion(checkOutCredential.getVersion());
		entry.setExpiryTime(checkoutCtx.getExpiryDate());
		entry.setCheckoutTime(new Date(now));
		entry.setRequestorUUID(checkoutCtx.getSession().getUserUUID());
		entry.setLockingRequest(checkoutCtx.getWorkflowRequestUUID());
		if (checkoutCtx.isSharedRootAccess())
			entry.ucmSetWithSharedRootAccess();
		
		// record the gateway credential used to check out a non-gateway credential
		if (optionalGatewayCredential != null && optionalGatewayCredential.isRDPGatewayCredential() 
				&& !checkOutCredential.isRDPGatewayCredential()) 
		{
			entry.setGatewayCredentialUUID(optionalGatewayCredential.getUUID());
		}
		return entry;
    }

    /**
     * Find this entry's credential among the given gateway credentials, if the user is its requester.
     */
    public UCMCredentialGatewayAcctTO findExistingCheckedoutGatewayCredentialByUser(ISession userSession, Collection<UCMCredentialTO> gwCredentials)
    {
    	// This throws a NullPointerException if the entry has no requester. The cast expects every
    	// matching TO in gwCredentials to be a UCMCredentialGatewayAcctTO.
    	if (getRequestorUUID().equals( userSession.getUserUUID()) ) {
        	for (UCMCredentialTO credential : gwCredentials) {
        		if (getCredentialUUID().equals(credential.getUUID())) {
        			return (UCMCredentialGatewayAcctTO) credential;
        		}
        	}
    	}
    	return null;
    }
}
