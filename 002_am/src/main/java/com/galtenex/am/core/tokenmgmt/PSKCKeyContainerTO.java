/*
 * Holds what was read from a PSKC key container: three presence flags, plus algorithm names and
 * key bytes. The constructor sets only the flags, and the other fields stay null until assigned.
 */
package com.galtenex.am.core.tokenmgmt;

class PSKCKeyContainerTO {

    boolean hasTransportKey = false;
    boolean hasMACMethod = false;
    boolean hasSignature = false;

    String encryptionKeyAlgorithm;
    byte[] transportKey;
    String MACMethodAlgorithm;
    byte[] MACKey;

    PSKCKeyContainerTO(boolean hasTransportKey, boolean hasMACMethod, boolean hasSignature) {
        this.hasTransportKey = hasTransportKey;
        this.hasMACMethod = hasMACMethod;
        this.hasSignature = hasSignature;
    }

}
