/*
 * Carries three strings, preSessionId, randomNumber and publicKeyString. Each is written with set
 * and read with getString under a key of the same name in the inherited DataTransferObject store.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class PreSessionResult extends DataTransferObject {
    public void setPreSessionId(String preSessionId) {
        set("preSessionId",preSessionId);
    }
    public String getPreSessionId() {
        return getString("preSessionId");
    }
    public void setRandomNumber(String randomNumber) {
        set("randomNumber",randomNumber);
    }
    public String getRandomNumber() {
        return getString("randomNumber");
    }
    public void setPublicKeyString(String publicKeyString) {
        set("publicKeyString",publicKeyString);
    }
    public String getPublicKeyString() {
        return getString("publicKeyString");
    }
    
}
