/*
 * Represents a request with its workflow state, approval levels, creator, comments, checkout times
 * and single sign-on protocol settings. Most of these are held as named entries in the inherited
 * key-value store. The request converts to the XML-RPC client type of the same name through an
 * object cached in $to, and back through setFrom. The credential is the exception: it is kept on
 * that converted client object instead of in the store. getCredential and setCredential therefore
 * both go through convertUCMRequest and wrap or unwrap UCMCredential along the way.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class UCMRequest extends DataTransferObject {   

    public UCMRequest() {
    }
    public UCMRequest(com.galtenex.am.xmlrpc.clientcore.UCMRequest to) {
        setFrom(to);
    }
    /**
     * Copies the current entries into a new client request only when $to is not already one.
     * Otherwise it returns the stored object unchanged, together with any credential already set
     * on it.
     */
    public com.galtenex.am.xmlrpc.clientcore.UCMRequest convertUCMRequest() {
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.UCMRequest)) {
            com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject o;
            Map map_instance = this.toMap();
            this.$to = (o = new com.galtenex.am.xmlrpc.clientcore.UCMRequest());
            ((com.galtenex.am.xmlrpc.clientcore.UCMRequest) o).setFrom(map_instance);
        }
        return (com.galtenex.am.xmlrpc.clientcore.UCMRequest) this.$to;
    }
    /**
     * This is the array form of the conversion: null in gives null out, and the result has the
     * same length as the input. A null element throws NullPointerException.
     */
    public static com.galtenex.am.xmlrpc.clientcore.UCMRequest[] convertUCMRequests(UCMRequest[] object_instances) {
        if (object_instances == null) return null;
        com.galtenex.am.xmlrpc.clientcore.UCMRequest[] result =
                new com.galtenex.am.xmlrpc.clientcore.UCMRequest[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = object_instances[__pw_i].convertUCMRequest();
        }
        return result;
    }
    /**
     * Wraps each client request in a new bean, and null in gives null out.
     */
    public static UCMRequest[] readUCMRequests(com.galtenex.am.xmlrpc.clientcore.UCMRequest[] object_instances) {
        if (object_instances == null) return null;
        UCMRequest[] result = new UCMRequest[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = new UCMRequest(object_instances[__pw_i]);
        }
        return result;
    }

    /**
     * This key starts with an upper-case letter, unlike the other keys, and must be spelled the
     * same way wherever it is read or written.
     */
    public String getIsSharedRootEnabled() {
        return getString("IsSharedRootEnabled");
    }
    public void setIsSharedRootEnabled(String isSharedRootEnabled) {
        set("IsSharedRootEnabled", isSharedRootEnabled);
    }

    public String getUUID() {
        return getString("uuid");
    }
    public void setUUID(String uuid) {
        set("uuid", uuid);
    }

    public String getTitle() {
        return getString("title");
    }
    public void setTitle(String title) {
        set("title", title);
    }

    public String getWorkflowName() {
        return getString("workflowName");
    }
    public void setWorkflowName(String workflowName) {
        set("workflowName", workflowName);
    }

    public String getWorkflowId() {
        return getString("workflowId");
    }
    public void setWorkflowId(String workflowId) {
        set("workflowId", workflowId);
    }

    public String getWorkflowState() {
        return getString("workflowState");
    }
    public void setWorkflowState(String workflowState) {
        set("workflowState", workflowState);
    }

    public String getCurrentApprovalLevel() {
        return getString("currentApprovalLevel");
    }
    public void setCurrentApprovalLevel(String currentApprovalLevel) {
        set("currentApprovalLevel", currentApprovalLevel);
    }

    public String getRequiredApprovalLevels() {
        return getString("requiredApprovalLevels");
    }
    public void setRequiredApprovalLevels(int requiredApprovalLevels) {
        set("requiredApprovalLevels", requiredApprovalLevels);
    }

    public String getCreatorUUID() {
        return getString("creatorUUID");
    }
    public void setCreatorUUID(String creatorUUID) {
        set("creatorUUID", creatorUUID);
    }

    public String getCreatorId() {
        return getString("creatorId");
    }
    public void setCreatorId(String creatorId) {
        set("creatorId", creatorId);
    }

    public Date getCreatedTime() {
        return getDate("createdTime");
    }
    public void setCreatedTime(Date createdTime) {
        set("createdTime", createdTime);
    }

    /**
     * A single comment lives under "comment", while the history array uses the separate key
     * "comments", so setting one does not change the other.
     */
    public String getComment() {
        return getString("comment");
    }
    public void setComment(String comment) {
        set("comment", comment);
    }

    /**
     * The history is read back as a String array through getStrings.
     */
    public String[] getCommentHistory() {
        return getStrings("comments");
    }
    public void setCommentHistory(String[] comment) {
        set("comments", comment);
    }

    public String getReason() {
        return getString("reason");
    }
    public void setReason(String reason) {
        set("reason", reason);
    }

    public String getRequestIP() {
        return getString("requestIP");
    }
    public void setRequestIP(String requestIP) {
        set("requestIP", requestIP);
    }

    /**
     * Checkout durations are kept as Strings, and no parsing or unit handling is done here.
     */
    public String getCheckoutDuration() {
        return getString("checkoutDuration");
    }
    public void setCheckoutDuration(String checkoutDuration) {
        set("checkoutDuration", checkoutDuration);
    }

    public String getMaxCheckoutDuration() {
        return getString("maxCheckoutDuration");
    }
    public void setMaxCheckoutDuration(String maxCheckoutDuration) {
        set("maxCheckoutDuration", maxCheckoutDuration);
    }

    public Date getLastModifiedTime() {
        return getDate("lastModifiedTime");
    }
    public void setLastModifiedTime(Date lastModifiedTime) {
        set("lastModifiedTime", lastModifiedTime);
    }

    public String getLastModifierId() {
        return getString("lastModifierId");
    }
    public void setLastModifierId(String lastModifierId) {
        set("lastModifierId", lastModifierId);
    }

    /**
     * The start, end and expiry times are independent Date entries, and nothing here checks their
     * order.
     */
    public Date getCheckoutStartTime() {
        return getDate("checkoutStartTime");
    }
    public void setCheckoutStartTime(Date checkoutStartTime) {
        set("checkoutStartTime", checkoutStartTime);
    }

    public Date getCheckoutEndTime() {
        return getDate("checkoutEndTime");
    }
    public void setCheckoutEndTime(Date checkoutEndTime) {
        set("checkoutEndTime", checkoutEndTime);
    }

    public Date getCheckoutExpiryTime() {
        return getDate("checkoutExpiryTime");
    }
    public void setCheckoutExpiryTime(Date checkoutExpiryTime) {
        set("checkoutExpiryTime", checkoutExpiryTime);
    }

    public String getSsoProtocol() {
        return getString("ssoProtocol");
    }
    public void setSsoProtocol(String ssoProtocol) {
        set("ssoProtocol", ssoProtocol);
    }

    /**
     * The SSO port is a String here, whereas UCMExternalSessionLogTO stores its port as an int.
     */
    public String getSsoProtocolPort() {
        return getString("ssoProtocolPort");
    }
    public void setSsoProtocolPort(String ssoProtocolPort) {
        set("ssoProtocolPort", ssoProtocolPort);
    }
    /**
     * Reads the credential from the converted client request, building that request first if
     * needed, and wraps it in a new UCMCredential. A missing credential gives null rather than an
     * empty bean.
     */
    public UCMCredential getCredential() {
        com.galtenex.am.xmlrpc.clientcore.UCMCredential cred = convertUCMRequest().getCredential();
        return cred == null ? null : new UCMCredential(cred);
    }

    /**
     * Stores the credential's client form on the converted request, and passing null stores null.
     * Because this goes through convertUCMRequest, a first call creates the client request from
     * the current entries.
     */
    public void setCredential(UCMCredential credential) {
        convertUCMRequest().setCredential(
                credential == null ? null : credential.convertUCMCredential());
    }
}
