package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Adds the integrity check and symmetric cipher settings on top of DPClientConfig; the inherited
 * accessors go through convertDPClientConfig while these go through convertDPUnidirClientConfig.
 */
public class DPUnidirClientConfig extends DPClientConfig {

    public DPUnidirClientConfig() {}

    public DPUnidirClientConfig(
            com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig
            convertDPUnidirClientConfig() {
        // When $to is a DPUnidirClientConfig it also passes the parent's instanceof check, so both
        // accessor paths share one object; converting the other way copies the state through a
        // map.
        if (!($to instanceof
                com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig)) {
            Map map = toMap();
            $to = new
                    com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig[]
            convertDPUnidirClientConfigs(
            DPUnidirClientConfig[] values) {

        // Null gives null and an empty array gives an empty array, as in the parent's helpers.
        if (values == null) return null;

        com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig[] result =
                new com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertDPUnidirClientConfig();
        return result;
    }

    public static DPUnidirClientConfig[]
            readDPUnidirClientConfigs(
            com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig[] values) {

        if (values == null) return null;

        DPUnidirClientConfig[] result =
                new DPUnidirClientConfig[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new DPUnidirClientConfig(values[i]);
        return result;
    }

    /**
     * Returns true if an integrity check is used.
     *
     * @return true if an integrity check is used.
     */
    public boolean hasIntegrityCheck() {
        return convertDPUnidirClientConfig().hasIntegrityCheck();
    }

    /**
     * Set the flag indicating if an integrity check is used.
     *
     * @param hasIntegrityCheck a flag indicating if an integrity check is used.
     */
    public void setIntegrityCheck(boolean hasIntegrityCheck) {
        convertDPUnidirClientConfig().setIntegrityCheck(hasIntegrityCheck);
    }

    /**
     * Algorithm used by the integrity check.
     *
     * @return the algorithm used by the integrity check.
     */
    public String getIntegrityCheckAlgo() {
        return convertDPUnidirClientConfig().getIntegrityCheckAlgo();
    }

    /**
     * Set the algorithm used by the integrity check.
     *
     * @param integrityCheckAlgo the algorithm used by the integrity check.
     */
    public void setIntegrityCheckAlgo(String integrityCheckAlgo) {
        convertDPUnidirClientConfig().setIntegrityCheckAlgo(integrityCheckAlgo);
    }

    /**
     * Returns true if a symmetric cipher is used.
     *
     * @return true if a symmetric cipher is used.
     */
    public boolean useSymmetricCipher() {
        return convertDPUnidirClientConfig().useSymmetricCipher();
    }

    /**
     * Sets a flag indicating whether a symmetric cipher is used.
     *
     * @param useSymmetricCipher a flag indicating whether a symmetric cipher
     * is used.
     */
    public void setSymmetricCipher(boolean useSymmetricCipher) {
        convertDPUnidirClientConfig().setSymmetricCipher(useSymmetricCipher);
    }

    /**
     * The algorithm used by the symmetric cipher.
     *
     * @return the algorithm used by the symmetric cipher.
     */
    public String getSymmetricAlgo() {
        return convertDPUnidirClientConfig().getSymmetricAlgo();
    }

    /**
     * The algorithm used by the symmetric cipher.
     *
     * @param symmetricAlgo the algorithm used by the symmetric cipher.
     */
    public void setSymmetricAlgo(String symmetricAlgo) {
        convertDPUnidirClientConfig().setSymmetricAlgo(symmetricAlgo);
    }

    /**
     * The length of the symmetric key.
     *
     * @return the length of the symmetric key.
     */
    public int getSymmetricKeyLength() {
        return convertDPUnidirClientConfig().getSymmetricKeyLength();
    }

    /**
     * Set the length of the symmetric key.
     *
     * @param symmetricKeyLength the length of the symmetric key.
     */
    public void setSymmetricKeyLength(int symmetricKeyLength) {
        convertDPUnidirClientConfig().setSymmetricKeyLength(symmetricKeyLength);
    }
}
