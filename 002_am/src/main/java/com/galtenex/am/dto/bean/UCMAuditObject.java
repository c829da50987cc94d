package com.galtenex.am.dto.bean;

import java.util.Date;

/**
 * Audit Report Entity
 *
 */

public class UCMAuditObject extends UCMReportObject implements Comparable<UCMAuditObject>
{
    /**
     * Fixed so serialized instances stay compatible as long as the field layout is kept.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id of the audit record.
     */
    private long id;

    /**
     * Time the event was recorded.
     */
    private long reportedTime;

    /**
     * Type of event.
     */
    private String eventType;

    /**
     * Credential id. 
     */
    private String credentialId = "-";

    /**
     * Remark string for corresponding registering audit object.
     */
    private String remark;

    /**
     * User name of the event actor.
     */
    private String userName;

    /**
     * Audit event result.
     */
    private String eventResult;

    /**
     * Audit Event Message. This is mainly for the failure condition's message of event.
     */
    private String eventMessage;

    /**
     * Client ip address of the event actor.
     */
    private String actorIpAddress;

    /**
     * Id of client in caller.
     */
    private String clientId;

    /**
     * Type of client in caller.
     */
    private String clientType;

    /**
     * Functional id.
     */
    private String functionalId;

    /**
     * Id of the gateway.
     */
    private String gatewayId;

    /**
     * Id of the shared root.
     */
    private String sharedRootId;

    /**
     * Name of the user store.
     */
    private String userStore;

    /**
     * Id of the target resource.
     */
    private String targetResourceId;

    /**
     * UUID of the request
     */
    private String requestUUID;

    /**
     * Title of the request
     */
    private String requestTitle;

    /**
     * Identifier of the server that processed the request
     */
    private String serverId;

    /**
     * Device identifier
     */
    private String deviceId;

    /**
     * User id of next user to approve
     */
    private String nextApprover;

    /**
     * Custodian of the credential
     */
    private String custodian;

    /**
     * Host of the auto launcher
     */
    private String autoLauncherHost;

    /**
     * Checkout expiry time
     */
    private Date checkoutExpiryTime;

    /**
     * Leaves id and reportedTime at 0, and credentialId at "-" rather than null, so callers should
     * not treat 0 or "-" as a real record value.
     */
    public UCMAuditObject() {
        // No arg constructor
    }

    /**
     * timeStamp is stored as reportedTime. Every other field stays at its default, including
     * credentialId as "-".
     */
    public UCMAuditObject(long id, long timeStamp, String eventType) {
        super();
        this.id = id;
        this.reportedTime = timeStamp;
        this.eventType = eventType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportedTime() {
        return reportedTime;
    }

    public void setReportedTime(long reportedTime) {
        this.reportedTime = reportedTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns "-" when no credential was set, not null, unless a caller has explicitly set null.
     */
    public String getCredentialId() {
        return credentialId;
    }

    /**
     * Accepts null, which replaces the "-" default.
     */
    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEventResult() {
        return eventResult;
    }

    public void setEventResult(String eventResult) {
        this.eventResult = eventResult;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public void setEventMessage(String eventMessage) {
        this.eventMessage = eventMessage;
    }

    public String getActorIpAddress() {
        return actorIpAddress;
    }

    public void setActorIpAddress(String actorIpAddress) {
        this.actorIpAddress = actorIpAddress;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * Only id, event type and credential id are rendered. The other fields are left out of this
     * text.
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("Audit {");
        sb.append("Id=").append(getId()).append(",");
        sb.append("Type=").append(getEventType()).append(",");
        sb.append("Time=").append(new Date()).append(",");
        sb.append("Credential=").append(getCredentialId()).append("}");

        return sb.toString();
    }

    /**
     * Orders by id descending, so the record with the larger id sorts first. For example, ids 7
     * and 3 sort as 7, 3.
     */
    @Override
    public int compareTo(UCMAuditObject o) {
        return Long.compare(o.getId(), getId());
    }

    /**
     * @param functionalId the functionalId to set
     */
    public void setFunctionalId(String functionalId) {
        this.functionalId = functionalId;
    }

    /**
     * @return the functionalId
     */
    public String getFunctionalId() {
        return functionalId;
    }

    /**
     * @param gatewayId the gatewayId to set
     */
    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    /**
     * @return the gatewayId
     */
    public String getGatewayId() {
        return gatewayId;
    }

    /**
     * @param sharedRootId the sharedRootId to set
     */
    public void setSharedRootId(String sharedRootId) {
        this.sharedRootId = sharedRootId;
    }

    /**
     * @return the sharedRootId
     */
    public String getSharedRootId() {
        return sharedRootId;
    }

    /**
     * @param userStore the userStore to set
     */
    public void setUserStore(String userStore) {
        this.userStore = userStore;
    }

    /**
     * @return the userStore
     */
    public String getUserStore() {
        return userStore;
    }

    /**
     * @param targetResourceId the targetResourceId to set
     */
    public void setTargetResourceId(String targetResourceId) {
        this.targetResourceId = targetResourceId;
    }

    /**
     * @return the targetResourceId
     */
    public String getTargetResourceId() {
        return targetResourceId;
    }

    /**
     * @return the requestUUID
     */
    public String getRequestUUID() {
        return requestUUID;
    }

    /**
     * @param requestUUID the requestUUID to set
     */
    public void setRequestUUID(String requestUUID) {
        this.requestUUID = requestUUID;
    }

    /**
     * @return the requestTitle
     */
    public String getRequestTitle() {
        return requestTitle;
    }

    /**
     * @param requestTitle the requestTitle to set
     */
    public void setRequestTitle(String requestTitle) {
        this.requestTitle = requestTitle;
    }

    /**
     * @return the serverId
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the nextApprover
     */
    public String getNextApprover() {
        return nextApprover;
    }

    /**
     * @param nextApprover the nextApprover to set
     */
    public void setNextApprover(String nextApprover) {
        this.nextApprover = nextApprover;
    }

    /**
     * @return the custodian
     */
    public String getCustodian() {
        return custodian;
    }

    /**
     * @param custodian the custodian to set
     */
    public void setCustodian(String custodian) {
        this.custodian = custodian;
    }

    /**
     * @return the autoLauncherHost
     */
    public String getAutoLauncherHost() {
        return autoLauncherHost;
    }

    /**
     * @param autoLauncherHost the autoLauncherHost to set
     */
    public void setAutoLauncherHost(String autoLauncherHost) {
        this.autoLauncherHost = autoLauncherHost;
    }

    /**
     * @return the checkoutExpiryTime
     */
    public Date getCheckoutExpiryTime() {
        return checkoutExpiryTime;
    }

    /**
     * @param checkoutExpiryTime the checkoutExpiryTime to set
     */
    public void setCheckoutExpiryTime(Date checkoutExpiryTime) {
        this.checkoutExpiryTime = checkoutExpiryTime;
    }
}
