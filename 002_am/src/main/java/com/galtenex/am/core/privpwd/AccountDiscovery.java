package com.galtenex.am.core.privpwd;

import java.io.Serializable;

/**
 * A row of the AccountDiscovery table: an account of a target resource that is found only in UCM
 * or only on the target resource.
 */
public class AccountDiscovery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String targetResourceId;
    private String targetResourceType;
    private String host;
    private String roles;
    private String credentialIdType;
    /**
     * Nothing here keeps the two flags exclusive. Both, one or neither may be true, exactly as
     * given.
     */
    private boolean availOnlyInUCM;
    private boolean availOnlyInTargetResource;

    /**
     * For the persistence layer, which loads rows into an empty object.
     */
    protected AccountDiscovery() {
    }

    /**
     * Values are stored as given, with no null checks. There are no setters, so a row is fixed
     * once built.
     */
    public AccountDiscovery(String userId, String targetResourceId, String targetResourceType, String host,
            String roles, String credentialIdType, boolean availOnlyInUCM, boolean availOnlyInTargetResource) {
        this.userId = userId;
        this.targetResourceId = targetResourceId;
        this.targetResourceType = targetResourceType;
        this.host = host;
        this.roles = roles;
        this.credentialIdType = credentialIdType;
        this.availOnlyInUCM = availOnlyInUCM;
        this.availOnlyInTargetResource = availOnlyInTargetResource;
    }

    public String getUserId() {
        return userId;
    }

    public String getTargetResourceId() {
        return targetResourceId;
    }

    /**
     * The handler class of the target resource.
     */
    public String getTargetResourceType() {
        return targetResourceType;
    }

    public String getHost() {
        return host;
    }

    public boolean isAvailOnlyInUCM() {
        return availOnlyInUCM;
    }

    public boolean isAvailOnlyInTargetResource() {
        return availOnlyInTargetResource;
    }
}
