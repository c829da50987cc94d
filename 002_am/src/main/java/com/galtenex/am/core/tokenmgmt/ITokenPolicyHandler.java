package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IModuleHandler;

/**
 * Token policy handler interface.
 */
public interface ITokenPolicyHandler extends IModuleHandler {

    /**
     * An optional feature a token policy handler may also implement. It decides whether the
     * server's transport key is sent encrypted or in plain text.
     */
    public static interface EncryptedTransportKeyFeature {

        /**
         * Returns true if the transport key from the server side is to be
         * encrypted and decrypted on the client side. Returns false if
         * the transport key is sent in plain-text.
         */
        public boolean isTransportKeyEncryptionEnabled();

        /**
         * Decrypts the transport key sent back from the server.
         * @param encryptedKey The encrypted transport key.
         */
        public String decryptTransportKey(String encryptedKey);
    }

}
