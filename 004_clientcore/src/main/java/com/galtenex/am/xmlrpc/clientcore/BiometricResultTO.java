/*
 * Holds the result of a template-based biometric call: a match flag, a score kept as a String, the
 * matched user's UUID and a free-form attributes map. Each value is read and written under one key
 * of the inherited store.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class BiometricResultTO extends DataTransferObject {

    public BiometricResultTO() {
    }

    public void setIsMatch(boolean isMatch) {
        set("isMatch", isMatch);
    }

    public boolean getIsMatch() {
        return getboolean("isMatch");
    }

    public void setMatchScore(String matchScore) {
        set("matchScore", matchScore);
    }

    public String getMatchScore() {
        return getString("matchScore");
    }

    public void setUserUUID(String userUUID) {
        set("userUUID", userUUID);
    }

    public String getUserUUID() {
        return getString("userUUID");
    }

    public void setAttributes(java.util.Map attributes) {
        set("attributes", attributes);
    }

    public java.util.Map getAttributes() {
        return getMap("attributes");
    }

}
