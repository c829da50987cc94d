/*
 * Wraps a client-core reset password parameter object held in the to field and forwards each
 * option setter and reader to it, with no map conversion. convertResetPasswordParams simply
 * returns the held object, so the wrapper and the client-core object share all changes. The nested
 * option class supplies four named password generation choices that the client-core setter accepts
 * as its own type.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class ResetPasswordParams  {
    /**
     * Set once by the constructor and never replaced; if it is null, every delegating method
     * throws NullPointerException.
     */
    private com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams to;
    
    public ResetPasswordParams() {
        // The no-argument form starts from a fresh client-core object, so options begin at
        // whatever defaults that object has.
        this(new com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams());
    }
    
    public ResetPasswordParams(com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams to) {
        this.to = to;
    }
    
    public final com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams convertResetPasswordParams() {
        return to;
    }
    
    /**
     * A null array gives null and a null element throws NullPointerException. Otherwise each
     * result entry is the very object that wrapper holds, not a copy.
     */
    public static com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams[] convertResetPasswordParamss(ResetPasswordParams[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams[] result = new com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = values[i].convertResetPasswordParams();
        }
        return result;
    }
    
    /**
     * Each wrapper holds the given element itself, so changes made through a wrapper reach the
     * objects in the input array.
     */
    public static ResetPasswordParams[] readResetPasswordParamss(com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams[] values) {
        if (values == null) {
            return null;
        }
        ResetPasswordParams[] result = new ResetPasswordParams[values.length];
        for (int i=0; i<result.length; i++) {
            result[i] = new ResetPasswordParams(values[i]);
        }
        return result;
    }
    
    public void checkPasswordHistory(boolean value) {
        convertResetPasswordParams().checkPasswordHistory(value);
    }
    
    public void checkPasswordQuality(boolean value) {
        convertResetPasswordParams().checkPasswordQuality(value);
    }
    
    public boolean isCheckPasswordQuality() {
        return convertResetPasswordParams().isCheckPasswordQuality();
    }
    
    public boolean isForcePasswordChange() {
        return convertResetPasswordParams().isForcePasswordChange();
    }
    
    public void updateLastPasswordChangeTime(boolean value) {
        convertResetPasswordParams().updateLastPasswordChangeTime(value);
    }
    
    public void forcePasswordChange(boolean value) {
        convertResetPasswordParams().forcePasswordChange(value);
    }
    
    public void userInSegmentId(String segmentId) {
        convertResetPasswordParams().userInSegmentId(segmentId);
    }
    
    /**
     * The constructor is private, so code outside ResetPasswordParams cannot create more instances
     * than these four constants. Passing one to passwordGenerationOption works because it is also
     * the client-core option type.
     */
    public static class PasswordGenerationOption extends com.galtenex.am.xmlrpc.clientcore.ResetPasswordParams.PasswordGenerationOption {
        private PasswordGenerationOption(String name) {
            super(name);
        }
        public static final PasswordGenerationOption ManualEntry = new PasswordGenerationOption("ManualEntry");
        public static final PasswordGenerationOption SystemAssigned = new PasswordGenerationOption("SystemAssigned");
        public static final PasswordGenerationOption SystemAssignedPending = new PasswordGenerationOption("SystemAssignedPending");
        public static final PasswordGenerationOption RandomPasswordGeneration = new PasswordGenerationOption("RandomPasswordGeneration");
    }
    
    public void passwordGenerationOption(PasswordGenerationOption opt) {
        convertResetPasswordParams().passwordGenerationOption(opt);
    }
    
    /**
     * Returns the client-core object's map, which reflects every option set through this wrapper.
     */
    public Map toMap() {
        return convertResetPasswordParams().toMap();
    }
}
