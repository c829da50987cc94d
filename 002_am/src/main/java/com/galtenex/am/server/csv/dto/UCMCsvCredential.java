/*
 * Holds one credential record as fifteen final values fixed by a single constructor call and read
 * back through getters, plus the dirty flag required by the persistent-object interface it
 * implements. Callers build it with every value at once; the dirty flag is the only field that can
 * be reassigned after construction. The object is also Serializable, so all of its fields,
 * including the password text and the flag, are part of its serialized form.
 */
package com.galtenex.am.server.csv.dto;

import com.galtenex.am.dto.ISimplePersistentObject;
import com.galtenex.am.dto.bean.IUCMConstant;

import java.io.Serializable;

public class UCMCsvCredential implements ISimplePersistentObject, Serializable {

    /**
     * The fixed serialVersionUID lets earlier serialized instances be read back only while the
     * field layout stays compatible.
     */
    private static final long                 serialVersionUID = 1L;
    /**
     * Starts false and is not transient, so it is serialized with the object; markClean is the
     * only method that writes it after construction.
     */
    private boolean                           dirty            = false;

    private final String                      credentialType;
    private final String                      credentialId;
    private final String                      credentialDescription;
    private final IUCMConstant.WorkflowState  credentialWorkflowState;
    private final int                         credentialRequiredAppLvl;
    private final boolean                     credentialForceCheckinFlag;
    private final boolean                     credentialAutoPwdUpdateFlag;
    private final String                      credentialTargetResourceId;
    private final String                      credentialTargetResourceStoreId;
    private final String                      credentialPasswordSafeId;
    private final String                      credentialUserId;
    /**
     * Kept as an ordinary String field, so the password is included whenever the object is
     * serialized.
     */
    private final String                      credentialClearPassword;
    /**
     * The three arrays are stored by reference: the constructor keeps the caller's arrays and the
     * getters return those same arrays, so changing an element through any holder changes what
     * this object reports.
     */
    private final String[]                    credentialRequesters;
    private final String[]                    credentialApprovers;
    private final String[]                    credentialTag;


    /**
     * Takes the values in the same order as the fields are declared and stores each one without
     * checks; null strings, null arrays and any int for the required level are kept as given. The
     * parameter named type fills credentialType.
     */
    public UCMCsvCredential(String type,
                            String credentialId,
                            String credentialDescription,
                            IUCMConstant.WorkflowState workflowState,
                            int credentialRequiredAppLvl,
                            boolean credentialForceCheckinFlag,
                            boolean credentialAutoPwdUpdateFlag,
                            String credentialTargetResourceId,
                            String credentialTargetResourceStoreId,
                            String credentialPasswordSafeId,
                            String credentialUserId,
                            String credentialClearPassword,
                            String[] credentialRequesters,
                            String[] credentialApprovers,
                            String[] credentialTag) {

        this.credentialType = type;
        this.credentialId = credentialId;
        this.credentialDescription = credentialDescription;
        this.credentialWorkflowState = workflowState;
        this.credentialRequiredAppLvl = credentialRequiredAppLvl;
        this.credentialForceCheckinFlag = credentialForceCheckinFlag;
        this.credentialAutoPwdUpdateFlag = credentialAutoPwdUpdateFlag;
        this.credentialTargetResourceId = credentialTargetResourceId;
        this.credentialTargetResourceStoreId = credentialTargetResourceStoreId;
        this.credentialPasswordSafeId = credentialPasswordSafeId;
        this.credentialUserId = credentialUserId;
        this.credentialClearPassword = credentialClearPassword;
        this.credentialRequesters = credentialRequesters;
        this.credentialApprovers = credentialApprovers;
        this.credentialTag = credentialTag;
    }


    /**
     * Reports the flag as left by construction or by the last markClean call.
     */
    @Override public boolean isDirty() {
        return dirty;
    }


    @Override public void markClean() {
        this.dirty = false;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getCredentialDescription() {
        return credentialDescription;
    }

    public IUCMConstant.WorkflowState getCredentialWorkflowState() {
        return credentialWorkflowState;
    }

    public int getCredentialRequiredAppLvl() {
        return credentialRequiredAppLvl;
    }

    public boolean isCredentialForceCheckinFlag() {
        return credentialForceCheckinFlag;
    }

    public boolean isCredentialAutoPwdUpdateFlag() {
        return credentialAutoPwdUpdateFlag;
    }

    public String getCredentialTargetResourceId() {
        return credentialTargetResourceId;
    }

    public String getCredentialTargetResourceStoreId() {
        return credentialTargetResourceStoreId;
    }

    public String getCredentialPasswordSafeId() {
        return credentialPasswordSafeId;
    }

    public String getCredentialUserId() {
        return credentialUserId;
    }

    /**
     * Returns the password text exactly as it was passed to the constructor, with no
     * transformation.
     */
    public String getCredentialClearPassword() {
        return credentialClearPassword;
    }

    /**
     * Returns the caller's original array, not a copy, and null if null was passed in.
     */
    public String[] getCredentialRequesters() {
        return credentialRequesters;
    }

    public String[] getCredentialApprovers() {
        return credentialApprovers;
    }

    public String[] getCredentialTag() {
        return credentialTag;
    }
}
