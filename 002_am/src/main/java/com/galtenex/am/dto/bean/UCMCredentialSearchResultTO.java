package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * A flat row from a credential search that carries connector details next to the credential's
 * state and last checkout. Every field may be null until set, except allowMultipleRequest, which
 * defaults to false.
 */
public class UCMCredentialSearchResultTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private String id;
    private String description;
    private String userId;
    private IUCMConstant.WorkflowState state;
    private Date lastCheckoutTime;
    private String lastCheckoutBy;
    private Date lastPasswordUpdateTime;
    private String connectorId;
    private String connectorName;
    private String connectorType;
    private boolean allowMultipleRequest;

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the state
     */
    public IUCMConstant.WorkflowState getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(IUCMConstant.WorkflowState state) {
        this.state = state;
    }

    /**
     * @return the lastCheckoutTime
     */
    public Date getLastCheckoutTime() {
        return lastCheckoutTime;
    }

    /**
     * @param lastCheckoutTime the lastCheckoutTime to set
     */
    public void setLastCheckoutTime(Date lastCheckoutTime) {
        this.lastCheckoutTime = lastCheckoutTime;
    }

    /**
     * @return the lastCheckoutBy
     */
    public String getLastCheckoutBy() {
        return lastCheckoutBy;
    }

    /**
     * @param lastCheckoutBy the lastCheckoutBy to set
     */
    public void setLastCheckoutBy(String lastCheckoutBy) {
        this.lastCheckoutBy = lastCheckoutBy;
    }

    /**
     * @return the lastPasswordUpdateTime
     */
    public Date getLastPasswordUpdateTime() {
        return lastPasswordUpdateTime;
    }

    /**
     * @param lastPasswordUpdateTime the lastPasswordUpdateTime to set
     */
    public void setLastPasswordUpdateTime(Date lastPasswordUpdateTime) {
        this.lastPasswordUpdateTime = lastPasswordUpdateTime;
    }

    /**
     * @return the connectorId
     */
    public String getConnectorId() {
        return connectorId;
    }

    /**
     * @param connectorId the connectorId to set
     */
    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * @return the connectorType
     */
    public String getConnectorType() {
        return connectorType;
    }

    /**
     * @param connectorType the connectorType to set
     */
    public void setConnectorType(String connectorType) {
        this.connectorType = connectorType;
    }

    /**
     * @return the allowMultipleRequest
     */
    public boolean isAllowMultipleRequest() {
        return allowMultipleRequest;
    }

    /**
     * @param allowMultipleRequest the allowMultipleRequest to set
     */
    public void setAllowMultipleRequest(boolean allowMultipleRequest) {
        this.allowMultipleRequest = allowMultipleRequest;
    }

    /**
     * @return the connectorName
     */
    public String getConnectorName() {
        return connectorName;
    }

    /**
     * @param connectorName the connectorName to set
     */
    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    /**
     * Uses the "credential" prefixed labels and semicolon separators, leaving no separator after
     * the last field. Null fields print as "null".
     */
    @Override
    public String toString() {
        String res = "";
        res += "credentialUUID=" + this.getUuid() + ";";
        res += "credentialId=" + this.getId() + ";";
        res += "credentialDescription=" + this.getDescription() + ";";
        res += "credentialUserId=" + this.getUserId() + ";";
        res += "credentialState=" + this.getState() + ";";
        res += "credentialLastCheckoutTime=" + this.getLastCheckoutTime() + ";";
        res += "credentialLastCheckoutBy=" + this.getLastCheckoutBy() + ";";
        res += "credentialLastPasswordUpdateTime=" + this.getLastPasswordUpdateTime() + ";";
        res += "connectorId=" + this.getConnectorId() + ";";
        res += "connectorName=" + this.getConnectorName() + ";";
        res += "connectorType=" + this.getConnectorType() + ";";
        // This is the only field with no trailing semicolon, so code that splits on semicolons
        // gets twelve fields.
        res += "allowMultipleRequest=" + this.isAllowMultipleRequest();
        return res;
    }

}
