/*
 * Records one token assignment for transfer: token UUID and serial number, holder UUID, id and
 * class, assignment time, token start and end times, and an optional sharing id with its users. It
 * is a plain bean of getters and setters with no checks, so any field may be null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class TokenAssignmentTO implements ITransferObject {
    
    private static final long serialVersionUID = 1L;
    
    @Property
    private String tokenUUID;
    
    @Property
    private String holderUUID;

    @Property
    private EnumConstant.ObjectClass holderClass;
    
    @Property
    private Date assignedTime;

    /**
     * Nothing here relates the start and end times to each other or to assignedTime.
     */
    @Property
    private Date tokenStartTime;
    
    @Property
    private Date tokenEndTime;

    @Property
    private String tokenSerialNum;
    
    @Property
    private String holderId;
    
    /**
     * The sharing id and users have no separate setters. setTokenSharing sets both in one call, so
     * they always change together.
     */
    @Property
    private String tokenSharingId;
    
    @Property
    private UserTO[] tokenSharingUsers;
    
    public EnumConstant.ObjectClass getHolderClass() {
        return holderClass;
    }
    
    public void setHolderClass(EnumConstant.ObjectClass holderClass) {
        this.holderClass = holderClass;
    }
    public String getHolderUUID() {
        return holderUUID;
    }
    
    public void setHolderUUID(String holderUUID) {
        this.holderUUID = holderUUID;
    }
    
    public String getTokenUUID() {
        return tokenUUID;
    }
    
    public void setTokenUUID(String tokenUUID) {
        this.tokenUUID = tokenUUID;
    }
    
    public Date getAssignedTime() {
        return assignedTime;
    }
    
    public void setAssignedTime(Date assignedTime) {
        this.assignedTime = assignedTime;
    }
    
    public Date getTokenEndTime() {
        return tokenEndTime;
    }
    
    public void setTokenEndTime(Date tokenEndTime) {
        this.tokenEndTime = tokenEndTime;
    }
    
    public Date getTokenStartTime() {
        return tokenStartTime;
    }
    
    public void setTokenStartTime(Date tokenStartTime) {
        this.tokenStartTime = tokenStartTime;
    }
    
    public String getHolderId() {
        return holderId;
    }
    
    public void setHolderId(String holderId) {
        this.holderId = holderId;
    }
    
    public String getTokenSerialNum() {
        return tokenSerialNum;
    }
    
    public void setTokenSerialNum(String tokenSerialNum) {
        this.tokenSerialNum = tokenSerialNum;
    }
    
    public String getTokenSharingId() {
        return tokenSharingId;
    }
    
    /**
     * Stores the users array itself, and getTokenSharingUsers returns that same array.
     */
    public void setTokenSharing(String id, UserTO[] users) {
        this.tokenSharingId = id;
        this.tokenSharingUsers = users;
    }
    
    public UserTO[] getTokenSharingUsers() {
        return tokenSharingUsers;
    }
    
}
