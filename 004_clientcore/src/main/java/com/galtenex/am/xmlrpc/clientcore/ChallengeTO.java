package com.galtenex.am.xmlrpc.clientcore;

/**
 * Returned by preEnrollTemplates and preVerifyTemplates.
 */
public class ChallengeTO extends DataTransferObject {

    public ChallengeTO() {
    }

    public String getMessage() {
        return (String) getString("message");
    }

    public void setMessage(String value) {
        set("message", (String) value);
    }

    /**
     * code is a String, distinct from the int authenticationCode.
     */
    public String getCode() {
        return (String) getString("code");
    }

    public void setCode(String value) {
        set("code", (String) value);
    }

    public int getAuthenticationCode() {
        return getint("authenticationCode");
    }

    public void setAuthenticationCode(int value) {
        set("authenticationCode", value);
    }

    public java.util.Map getParams() {
        return (java.util.Map) getMap("params");
    }

    public void setParams(java.util.Map value) {
        set("params", (java.util.Map) value);
    }

    public String getChallengeToken() {
        return (String) getString("challengeToken");
    }

    public void setChallengeToken(String value) {
        set("challengeToken", (String) value);
    }

}
