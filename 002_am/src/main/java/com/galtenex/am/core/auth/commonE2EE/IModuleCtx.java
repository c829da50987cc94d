/*
 * Supplies the E2EE handlers with HSM settings (slot, user PIN, key indexes, host communication
 * API, debug mode), the default algorithm id, the login module and the password quality policy
 * UUID.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.util.hsm.IHostCommApi;

public interface IModuleCtx {
    public int getHSMSlotId();
    public String getHSMUserPin();
    public Object[] getHSMPublicKeyIndexes();
    public Object[] getHSMTpinKeyIndexes();
    public IHostCommApi getHostCommApi();
    public int getHSMDebugMode();

    public byte[] getDefaultAlgoId();
    public ILoginModule getLoginModule();
    public String getPasswordQualityPolicyUUID();
}
