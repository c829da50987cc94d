/*
 * Records a logout with its time, reason text and realm id, each under one key. Unlike
 * LoginEventTO, it extends AbstractTransferObject rather than DataTransferObject.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class LogoutEvent extends AbstractTransferObject {
    public Date getTime() {
        return getDate("time");
    }
    public void setTime(Date time) {
        set("time", time);
    }
    public String getReason() {
        return getString("reason");
    }
    public void setReason(String reason) {
        set("reason", reason);
    }
    public String getRealmId() {
        return getString("realmId");
    }
    public void setRealmId(String realmId) {
        set("realmId", realmId);
    }
}
