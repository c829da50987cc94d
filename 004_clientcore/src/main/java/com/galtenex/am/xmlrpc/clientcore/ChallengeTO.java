/*
 * Holds the challenge data that BiometricSvc.preEnrollTemplates and preVerifyTemplates return. Its
 * values are a message, a string code, a separate int authentication code, a params map and a
 * challenge token, each under its own key in the inherited store.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class ChallengeTO extends DataTransferObject {

    public ChallengeTO() {
    }

    public String getMessage() {
        return getString("message");
    }

    public void setMessage(String value) {
        set("message", value);
    }

    public String getCode() {
        return getString("code");
    }

    public void setCode(String value) {
        set("code", value);
    }

    /**
     * An int held apart from the string "code" key; the two never affect each other.
     */
    public int getAuthenticationCode() {
        return getint("authenticationCode");
    }

    public void setAuthenticationCode(int value) {
        set("authenticationCode", value);
    }

    public java.util.Map getParams() {
        return getMap("params");
    }

    public void setParams(java.util.Map value) {
        set("params", value);
    }

    public String getChallengeToken() {
        return getString("challengeToken");
    }

    public void setChallengeToken(String value) {
        set("challengeToken", value);
    }

}
