/*
 * Lists the supported symmetric ciphers, each pairing an algorithm name with a key length in bits.
 */
package com.galtenex.am.core.dataprotect;

public enum SymmetricAlgorithm {

    AES128("AES", 128), AES256("AES", 256);
    
    public final String algorithm;
    public final int keyLength;

    private SymmetricAlgorithm(String algorithm, int keyLength) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

}
