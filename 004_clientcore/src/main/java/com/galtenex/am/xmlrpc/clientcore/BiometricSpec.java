/*
 * Holds the search criteria that findBiometricData sends: an int vendor code, an int type code and
 * a label, each under its own key in the inherited store.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class BiometricSpec extends DataTransferObject {

    public BiometricSpec() {
    }

    public int getVendor() {
        return getint("vendor");
    }

    public void setVendor(int value) {
        set("vendor", value);
    }

    public int getType() {
        return getint("type");
    }

    public void setType(int value) {
        set("type", value);
    }

    public String getLabel() {
        return getString("label");
    }

    public void setLabel(String value) {
        set("label", value);
    }
}
