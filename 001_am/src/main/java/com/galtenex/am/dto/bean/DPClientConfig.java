/*
 * Exposes a client configuration through a bean whose scalar accessors delegate to a client-core
 * DPClientConfig obtained from convertDPClientConfig. That method reuses the inherited $to field
 * when it already has the client-core type and otherwise copies toMap() into a new client-core
 * object stored in $to. The asymmetric keys take another route: they sit under the "asymKeys"
 * entry as an array of maps, read with getObjects and written with set, each map turned into or
 * out of a nested KeyMetaData. KeyMetaData applies the same convert-on-demand pattern through its
 * own convertKeyMetaData.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Left non-final; DPUnidirClientConfig extends it and adds its own converter over the same $to
 * field.
 */
public class DPClientConfig extends AbstractTransferObject {

    /**
     * Default constructor.
     */
    public DPClientConfig() { }

    public DPClientConfig(com.galtenex.am.xmlrpc.clientcore.DPClientConfig to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.DPClientConfig
    convertDPClientConfig() {
        // A null $to fails the instanceof test too, so the first call on a default-constructed
        // bean builds the client-core object.
        if (!($to instanceof
            com.galtenex.am.xmlrpc.clientcore.DPClientConfig)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.DPClientConfig();
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.DPClientConfig) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.DPClientConfig[] convertDPClientConfigs(
        DPClientConfig[] values) {

        // Null gives null and empty gives empty; a null element throws NullPointerException when
        // convertDPClientConfig is called on it.
        if (values == null) return null;

        com.galtenex.am.xmlrpc.clientcore.DPClientConfig[] result =
            new com.galtenex.am.xmlrpc.clientcore.DPClientConfig[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertDPClientConfig();
        return result;
    }

    public static DPClientConfig[] readDPClientConfigs(com.galtenex.am.xmlrpc.clientcore.DPClientConfig[] values) {

        if (values == null) return null;

        DPClientConfig[] result =
            new DPClientConfig[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new DPClientConfig(values[i]);
        return result;
    }

    /**
     * The cipher parameters to use for javascript browser encryption.
     */
    public String getBrowserCipherParams() {
        return convertDPClientConfig().getBrowserCipherParams();
    }

    /**
     * The cipher parameters to use for javascript browser encryption.
     */
    public void setBrowserCipherParams(String browserCipherParams) {
        convertDPClientConfig().setBrowserCipherParams(browserCipherParams);
    }

    /**
     * Get the random number length.
     *
     * @return the random number length.
     */
    public int getRandomNumberLength() {
        return convertDPClientConfig().getRandomNumberLength();
    }

    /**
     * Set the random number length.
     *
     * @param randomNumberLength the random number length.
     */
    public void setRandomNumberLength(int randomNumberLength) {
        convertDPClientConfig().setRandomNumberLength(randomNumberLength);
    }

    /**
     * Get the reconfiguration interval.
     *
     * @return the number of minutes between configuration refreshes.
     */
    public int getConfigRefreshIntervalInMinutes() {
        // This class offers no setter for the refresh interval or the module version, so they come
        // only from the state the bean was built from.
        return convertDPClientConfig().getConfigRefreshIntervalInMinutes();
    }

    /**
     * The version of the module.
     */
    public long getModuleVersion() {
        return convertDPClientConfig().getModuleVersion();
    }

    /**
     * Get the list of active key indexes.
     *
     * @return a list of active key indexes.
     */
    public int[] getActiveKeyIndexes() {
        return convertDPClientConfig().getActiveKeyIndexes();
    }

    /**
     * Set the active key indexes.
     *
     * @param activeKeyIndexes a list of active key indexes.
     */
    public void setActiveKeyIndexes(Integer[] activeKeyIndexes) {
        // The setter takes boxed Integer[] whereas getActiveKeyIndexes returns int[]; both go
        // straight to the client-core object, which owns any conversion between them.
        convertDPClientConfig().setActiveKeyIndexes(activeKeyIndexes);
    }

    /**
     * Returns the asymmetric keys.
     *
     * @return the key metadata, or null if none is set.
     */
    public KeyMetaData[] getAsymKeys() {
        // Reads the raw "asymKeys" entry, which setAsymKeys writes as an array of maps.
        Object[] result = getObjects("asymKeys");

        // An absent entry gives null, which callers can tell apart from an empty key array.
        if (result == null) {
            return null;
        }

        KeyMetaData[] keyMetaDatas = new KeyMetaData[result.length];

        for (int i = 0; i < keyMetaDatas.length; i++) {
            // Entries that are not maps are left null, so the result keeps the stored length and
            // positions, e.g. [map, "x", map] gives [key, null, key].
            if (result[i] instanceof Map) {
                keyMetaDatas[i] = new KeyMetaData();
                keyMetaDatas[i].setFrom((Map)result[i]);
            }
        }

        return keyMetaDatas;
    }

    /**
     * Sets the asymmetric keys.
     */
    public void setAsymKeys(KeyMetaData[] asymKeys) {
        // A null argument throws NullPointerException at .length and a null element throws at
        // toMap(), so this method has no way to clear the entry.
        Object[] result = new Object[asymKeys.length];
        for (int i = 0; i < result.length; i++) {
            // Each key is stored in its map form, the same shape getAsymKeys checks for when
            // reading it back.
            result[i] = asymKeys[i].toMap();
        }

        set("asymKeys", result);
    }

    /**
     * Metadata for a single key.
     */
    public static class KeyMetaData extends AbstractTransferObject {

        /**
         * getAsymKeys creates records through this constructor followed by setFrom(Map); the first
         * accessor then converts that state through convertKeyMetaData.
         */
        public KeyMetaData() { }

        public KeyMetaData(com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData  to) {
            setFrom(to);
        }

        public com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData
        convertKeyMetaData() {
            // Same rebuild rule as the outer class: a null or differently typed $to is replaced by
            // a client-core KeyMetaData filled from toMap().
            if (!($to instanceof
                com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData)
            ) {
                Map map = toMap();
                $to = new
                    com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData();
                $to.setFrom(map);
            }
            return (com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData) $to;
        }

        public static com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData[]
        convertKeyMetaDatas(
            KeyMetaData[] values) {

            // Null gives null and empty gives empty; result[i] is always the converted values[i].
            if (values == null) return null;

            com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData[] result =
                new com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData
                [values.length];
            for (int i = 0; i < result.length; i++)
                result[i] = values[i].convertKeyMetaData();
            return result;
        }

        public static KeyMetaData[]
        readKeyMetaDatas(
            com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData[] values) {

            if (values == null) return null;

            KeyMetaData[] result =
                new KeyMetaData[values.length];
            for (int i = 0; i < result.length; i++)
                result[i] = new KeyMetaData(values[i]);
            return result;
        }

        /**
         * The public key.
         */
        public String getPublicKey() {
            // Getters read from the client-core object, so a record created from a map reports
            // what that map held once converted.
            return convertKeyMetaData().getPublicKey();
        }

        /**
         * The private key.
         */
        public String getPrivateKey() {
            return convertKeyMetaData().getPrivateKey();
        }

        /**
         * The key index.
         */
        public int getIndex() {
            return convertKeyMetaData().getIndex();
        }

        /**
         * The key expiry time.
         */
        public long getExpiryTime() {
            return convertKeyMetaData().getExpiryTime();
        }

        /**
         * The public key.
         */
        public KeyMetaData setPublicKey(String publicKey) {
            // Unlike the outer class's void setters, these return the record so calls chain, e.g.
            // new KeyMetaData().setIndex(1).setExpiryTime(t).
            convertKeyMetaData().setPublicKey(publicKey);
            return this;
        }

        /**
         * The private key.
         */
        public KeyMetaData setPrivateKey(String privateKey) {
            convertKeyMetaData().setPrivateKey(privateKey);
            return this;
        }

        /**
         * The key index.
         */
        public KeyMetaData setIndex(int index) {
            convertKeyMetaData().setIndex(index);
            return this;
        }

        /**
        * The key expiry time.
        */
        public KeyMetaData setExpiryTime(long expiryTime) {
             convertKeyMetaData().setExpiryTime(expiryTime);
             return this;
        }
    }
}
