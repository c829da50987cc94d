/*
 * Holds the outcome of one login module: whether the user authenticated and passed the policy
 * check, and whether the password may or must be changed and why. It also holds the password
 * expiry date and a handler class name. Each boolean has a setter, a get form and an is form; the
 * is form just calls the get form, so both read the same key.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class LoginModuleState extends DataTransferObject {
    public void setLoginModuleId(String value) {
        set("loginModuleId",value);
    }
    public String getLoginModuleId() {
        return getString("loginModuleId");
    }
    
    public void setAuthenticated(boolean value) {
        set("authenticated", value);
    }
    public boolean getAuthenticated() {
        return getboolean("authenticated");
    }
    public boolean isAuthenticated() {
        return getAuthenticated();
    }
    
    public void setPolicyChecked(boolean value) {
        set("policyChecked", value);
    }
    public boolean getPolicyChecked() {
        return getboolean("policyChecked");
    }
    public boolean isPolicyChecked() {
        return getPolicyChecked();
    }
    
    public void setCanChangePassword(boolean value) {
        set("canChangePassword", value);
    }
    public boolean getCanChangePassword() {
        return getboolean("canChangePassword");
    }
    public boolean isCanChangePassword() {
        return getCanChangePassword();
    }
    public void setForceChangePassword(boolean value) {
        set("forceChangePassword", value);
    }
    public boolean getForceChangePassword() {
        return getboolean("forceChangePassword");
    }
    public boolean isForceChangePassword() {
        return getForceChangePassword();
    }
    
    public void setPasswordExpiryDate(Date value) {
        set("passwordExpiryDate", value);
    }
    public Date getPasswordExpiryDate() {
        return getDate("passwordExpiryDate");
    }
    
    /**
     * Stores the class name as a plain String; nothing here loads or checks it.
     */
    public void setLoginModuleHandlerClass(String value) {
        set("loginModuleHandlerClass", value);
    }
    public String getLoginModuleHandlerClass() {
        return getString("loginModuleHandlerClass");
    }

    /**
     * Reason codes for forceChangePasswordReason: 1 for not specified, 2 for expired, 3 for reset.
     * The setter below accepts any int and does not check it against these codes.
     */
    public static final int ForceChangePassword_NotSpecified = 0x01;
    public static final int ForceChangePassword_Expired = 0x02;
    public static final int ForceChangePassword_Reset = 0x03;

    public int getForceChangePasswordReason() {
        return getint("forceChangePasswordReason");
    }

    public void setForceChangePasswordReason(int reason) {
        set("forceChangePasswordReason", reason);
    }
    
}
