/*
 * Plain holder of the checkout count and last checkout time for one credential and user pair. It
 * defines no equals or hashCode, so two instances are equal only if they are the same object.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * How often and how lately a user checked out a credential; one stored row a credential and user.
 */
public class UCMCredentialUsageTO implements ITransferObject {

    private static final long serialVersionUID = 1L;
    private String credentialUUID;
    private String userUUID;
    /**
     * Starts at 0 in a new instance until set.
     */
    private int counter;
    /**
     * Null until set.
     */
    private Date lastCheckoutTime;

    public UCMCredentialUsageTO() {
    }

    public String getCredentialUUID() {
        return credentialUUID;
    }

    public void setCredentialUUID(String credentialUUID) {
        this.credentialUUID = credentialUUID;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    /**
     * Number of checkouts.
     */
    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public Date getLastCheckoutTime() {
        return lastCheckoutTime;
    }

    public void setLastCheckoutTime(Date lastCheckoutTime) {
        this.lastCheckoutTime = lastCheckoutTime;
    }

    @Override
    public String toString() {
        // A null UUID or time is appended as the text null.
        StringBuffer sb = new StringBuffer();
        sb.append("UCMCredentialUsage {");
        sb.append("credential=").append(getCredentialUUID()).append(",");
        sb.append("user=").append(getUserUUID()).append(",");
        sb.append("counter=").append(getCounter()).append(",");
        sb.append("lastCheckoutTime=").append(getLastCheckoutTime()).append("}");
        return sb.toString();
    }
}
