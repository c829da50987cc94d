/*
 * Carries one biometric record between client and server: vendor and type codes, a label, a
 * threshold, the template text, the owning user under three separate identifiers, a status code
 * and the vendor class. Each accessor reads or writes one key of the inherited store. BiometricSvc
 * sends this object to its enroll, verify and renew calls and builds arrays of it from
 * findBiometricData replies.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class BiometricTO extends DataTransferObject {

    public BiometricTO() {
    }

    public int getBioVendor() {
        return getint("bioVendor");
    }

    public void setBioVendor(int value) {
        set("bioVendor", value);
    }

    public int getBioType() {
        return getint("bioType");
    }

    public void setBioType(int value) {
        set("bioType", value);
    }

    public String getBioLabel() {
        return getString("bioLabel");
    }

    public void setBioLabel(String value) {
        set("bioLabel", value);
    }

    public int getThreshold() {
        return getint("threshold");
    }

    public void setThreshold(int value) {
        set("threshold", value);
    }

    public String getTemplate() {
        return getString("template");
    }

    public void setTemplate(String value) {
        set("template", value);
    }

    /**
     * userId, userStoreId and userUUID are independent keys, so setting one leaves the others
     * untouched.
     */
    public String getUserId() {
        return getString("userId");
    }

    public void setUserId(String value) {
        set("userId", value);
    }

    public String getUserStoreId() {
        return getString("userStoreId");
    }

    public void setUserStoreId(String value) {
        set("userStoreId", value);
    }

    public String getUserUUID() {
        return getString("userUUID");
    }

    public void setUserUUID(String value) {
        set("userUUID", value);
    }

    public int getStatus() {
        return getint("status");
    }

    public void setStatus(int value) {
        set("status", value);
    }

    /**
     * The vendor class is a String, as the setter stores it and the server sends it.
     */
    public String getVendorClass() {
        return getString("vendorClass");
    }

    public void setVendorClass(String value) {
        set("vendorClass", value);
    }
}
