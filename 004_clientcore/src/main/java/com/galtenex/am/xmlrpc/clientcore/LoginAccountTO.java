/*
 * Holds one login account's state for a login module. That state covers status, validity window,
 * bad-login counters, the forced-password-change flag, password and status change times, password
 * expiry and a map of custom attributes. Each property is stored under a single key through the
 * inherited typed accessors.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

public class LoginAccountTO extends DataTransferObject {
    public String getLoginModuleId() {
        return getString("loginModuleId");
    }
    public void setLoginModuleId(String value) {
        set("loginModuleId", value);
    }
    public String getStatus() {
        return getString("status");
    }
    public void setStatus(String value) {
        set("status", value);
    }
    public Date getStartTime() {
        return getDate("startTime");
    }
    public void setStartTime(Date value) {
        set("startTime", value);
    }
    public Date getEndTime() {
        return getDate("endTime");
    }
    public void setEndTime(Date value) {
        set("endTime", value);
    }
    public int getBadLoginCount() {
        return getint("badLoginCount");
    }
    public void setBadLoginCount(int value) {
        set("badLoginCount", value);
    }
    /**
     * The flag lives under "isForceChangePwd", so the key differs from the property name.
     * isForceChangePwd below only delegates here, and both read the same key.
     */
    public boolean getForceChangePwd() {
        return getboolean("isForceChangePwd");
    }
    public void setForceChangePwd(boolean value) {
        set("isForceChangePwd", value);
    }
    public boolean isForceChangePwd() {
        return getForceChangePwd();
    }
    public Date getLastPasswordChanged() {
        return getDate("lastPasswordChanged");
    }
    public void setLastPasswordChanged(Date value) {
        set("lastPasswordChanged", value);
    }
    public Date getLastStatusChanged() {
        return getDate("lastStatusChanged");
    }
    public void setLastStatusChanged(Date time) {
        set("lastStatusChanged", time);
    }
    /**
     * Returns whatever map is held under "customAttrs"; this class makes no copy of it.
     */
    public Map getCustomAttrs() {
        return getMap("customAttrs");
    }
    public void setCustomAttrs(Map attrs) {
        set("customAttrs", attrs);
    }
    /**
     * This class has no matching setter for "badLoginCountForChangePwd", only this reader.
     */
    public int getBadLoginCountForChangePwd() {
    	return getint("badLoginCountForChangePwd");
    }
    
    public Date getPwdExpiryTime() {
    	return getDate("pwdExpiryTime");
    }
    
    public void setPwdExpiryTime(Date time) {
    	set("pwdExpiryTime", time);
    }
}
