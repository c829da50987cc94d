/*
 * Holds an owner UUID, a role UUID, and a start and end time as entries of the inherited
 * DataTransferObject store. The values are read with getString or getDate and written with set.
 * The no-argument constructor adds nothing beyond the superclass constructor.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class Privilege extends DataTransferObject {
    public Privilege() {
        
    }

    public String getOwnerUUID() {
        return getString("ownerUUID");
    }

    public void setOwnerUUID(String ownerUUID) {
        set("ownerUUID",ownerUUID);
    }

    public String getRoleUUID() {
        return getString("roleUUID");
    }

    public void setRoleUUID(String roleUUID) {
        set("roleUUID",roleUUID);
    }

    public Date getStartTime() {
        return getDate("startTime");
    }

    public void setStartTime(Date startTime) {
        set("startTime",startTime);
    }

    public Date getEndTime() {
        return getDate("endTime");
    }

    public void setEndTime(Date endTime) {
        set("endTime",endTime);
    }

    
}
