/*
 * Records one login attempt: whether it succeeded, the realm id, the remote host and the time.
 * Each is kept under its own key through the inherited typed accessors, and isSuccessful only
 * calls getSuccessful.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class LoginEventTO extends DataTransferObject {
    public boolean getSuccessful() {
        return getboolean("successful");
    }
    public void setSuccessful(boolean value) {
        set("successful", value);
    }
    public boolean isSuccessful() {
        return getSuccessful();
    }
    public String getRealmId() {
        return getString("realmId");
    }
    public void setRealmId(String value) {
        set("realmId", value);
    }
    public String getRemoteHost() {
        return getString("remoteHost");
    }
    public void setRemoteHost(String value) {
        set("remoteHost", value);
    }
    public Date getTime() {
        return getDate("time");
    }
    public void setTime(Date value) {
        set("time", value);
    }
}
