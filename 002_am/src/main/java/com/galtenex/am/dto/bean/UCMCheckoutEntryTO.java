/*
 * Records one checkout of a credential by a requestor: checkout, checkin and expiry times, the
 * credential version, a locking request and remark, a shared root access flag and a gateway
 * credential UUID. Identity rests on the credential and requestor UUIDs; the times and other
 * fields are plain data that affect neither equality nor hashing.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class UCMCheckoutEntryTO implements ITransferObject {

    private static final long serialVersionUID = 1L;
    private String lockingRequest;
    private String credentialUUID;
    private String requestorUUID;
    private Date checkoutTime;
    private Date checkinTime;
    private Date expiryTime;
    private String remark;
    /**
     * Primitive, so an unset version reads as 0 and the unset flag below as false.
     */
    private long credentialVersion;
    private boolean checkoutWithSharedRootAccess;
    private String gatewayCredentialUUID;

    public UCMCheckoutEntryTO() {
    }

    public Date getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(Date checkinTime) {
        this.checkinTime = checkinTime;
    }

    public Date getCheckoutTime() {
        return checkoutTime;
    }

    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getRequestorUUID() {
        return requestorUUID;
    }

    public void setRequestorUUID(String requestorUUID) {
        this.requestorUUID = requestorUUID;
    }

    public String getCredentialUUID() {
        return credentialUUID;
    }

    public void setCredentialUUID(String credentialUUID) {
        this.credentialUUID = credentialUUID;
    }

    public long getCredentialVersion() {
        return credentialVersion;
    }

    public void setCredentialVersion(long credentialVersion) {
        this.credentialVersion = credentialVersion;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLockingRequest() {
        return lockingRequest;
    }

    public void setLockingRequest(String lockingRequest) {
        this.lockingRequest = lockingRequest;
    }

    public boolean isCheckoutWithSharedRootAccess() {
        return checkoutWithSharedRootAccess;
    }

    public void setCheckoutWithSharedRootAccess(boolean checkoutWithSharedRootAccess) {
        this.checkoutWithSharedRootAccess = checkoutWithSharedRootAccess;
    }

    public String getGatewayCredentialUUID() {
        return gatewayCredentialUUID;
    }

    public void setGatewayCredentialUUID(String gatewayCredentialUUID) {
        this.gatewayCredentialUUID = gatewayCredentialUUID;
    }

    /**
     * Hashes only credentialUUID: 31 * 1 plus its hash, or 31 when it is null. Entries equal under
     * equals share a credentialUUID and so a hash; entries for one credential with different
     * requestors share a hash yet stay distinct in a HashSet.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((credentialUUID == null) ? 0 : credentialUUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Calls equals on this entry's own UUIDs, so both must be non-null here or a
        // NullPointerException is thrown; null UUIDs on the other entry just give false. The
        // requestor is compared only when the credentials match, and any other type, including
        // null, gives false.
        if (obj instanceof UCMCheckoutEntryTO) {
            UCMCheckoutEntryTO entry = (UCMCheckoutEntryTO) obj;
            return credentialUUID.equals(entry.getCredentialUUID()) && requestorUUID.equals(entry.getRequestorUUID());
        } else {
            return false;
        }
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
        // The gateway credential UUID is printed under the label attr1Int; the shared root access
        // flag is not printed at all.
        sb.append("attr1Int=").append(getGatewayCredentialUUID()).append(",");
        sb.append("remark=").append(getRemark()).append("}");
        return sb.toString();
    }
}
