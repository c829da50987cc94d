package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * DPClientConfig.
 * 
 *
 */
public class DPClientConfig implements ITransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * These two collections have no default value and stay null until they are set.
     */
    @XmlAttribute
    @Property(type = ArrayList.class, entryType = KeyMetadataTO.class)
    private Collection<KeyMetadataTO> asymKeys;

    @XmlAttribute
    @Property(type = ArrayList.class, entryType = Integer.class)
    private Collection<Integer> activeKeyIndexes;

    @XmlAttribute
    @Property
    private String browserCipherParams;

    /**
     * Unset numeric fields default to zero.
     */
    @XmlAttribute
    @Property
    private int randomNumberLength;

    @XmlAttribute
    @Property
    private int configRefreshIntervalInMinutes;

    @XmlAttribute
    @Property
    private long moduleVersion;

    /**
     * Gets the Asymmetric Keys
     * 
     * @return the Collection of Asymmetric Keys
     */
    public Collection<KeyMetadataTO> getAsymKeys() {
        // The live collection is returned, not a copy.
        return asymKeys;
    }
    /**
     * Sets the Asymmetric Keys
     * 
     * @param asymKeys
     *              the Collection of Asymmetric Keys
     */
    public void setAsymKeys(Collection<KeyMetadataTO> asymKeys) {
        // The collection is stored by reference, so later changes by the caller are visible here.
        this.asymKeys = asymKeys;
    }
    /**
     * Gets the Active Key Indexes
     * 
     * @return the Collection of Active Key Indexes
     */
    public Collection<Integer> getActiveKeyIndexes() {
        return activeKeyIndexes;
    }
    /**
     * Sets the Active Key Indexes
     * 
     * @param activeKeyIndexes
     *          the Collection of Active Key Indexes
     */
    public void setActiveKeyIndexes(Collection<Integer> activeKeyIndexes) {
        // The collection is stored by reference, so later changes by the caller are visible here.
        this.activeKeyIndexes = activeKeyIndexes;
    }
    /**
     * Gets the Browser Cipher Parameters
     * 
     * @return the Browser Cipher Parameters
     */
    public String getBrowserCipherParams() {
        return browserCipherParams;
    }
    /**
     * Sets the Browser Cipher Parameters
     * 
     * @param browserCipherParams
     *              the Browser Cipher Parameters
     */
    public void setBrowserCipherParams(String browserCipherParams) {
        this.browserCipherParams = browserCipherParams;
    }
    /**
     * Gets the length of random number
     * 
     * @return the length of random number
     */
    public int getRandomNumberLength() {
        return randomNumberLength;
    }
    /**
     * Sets the length of random number
     * 
     * @param randomNumberLength
     *              the length of random number
     */
    public void setRandomNumberLength(int randomNumberLength) {
        this.randomNumberLength = randomNumberLength;
    }
    /**
     * Gets the interval (in minutes) between two configuration refreshes.
     * 
     * @return the interval.
     */
    public int getConfigRefreshIntervalInMinutes() {
        return configRefreshIntervalInMinutes;
    }
    /**
     * Sets the interval (in minutes) between two configuration refreshes.
     * 
     * @param configRefreshIntervalInMinutes
     *              the interval.
     */
    public void setConfigRefreshIntervalInMinutes(int configRefreshIntervalInMinutes) {
        this.configRefreshIntervalInMinutes = configRefreshIntervalInMinutes;
    }
    /**
     * Gets the Version of the DataProtector Module
     * 
     * @return the DataProtector Module Version.
     */
    public long getModuleVersion() {
        return moduleVersion;
    }
    /**
     * Sets the Version of the DataProtector Module
     * 
     * @param moduleVersion
     *              the DataProtector Module Version.
     */
    public void setModuleVersion(long moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    /**
     * KeyMetadataTO.
     *
     */
    public static class KeyMetadataTO implements ITransferObject {

        private static final long serialVersionUID = 1L;

        @XmlAttribute
        @Property
        private String publicKey;

        /**
         * This object carries private key material as well as the public key.
         */
        @XmlAttribute
        @Property
        private String privateKey;

        @XmlAttribute
        @Property
        private int index;

        @XmlAttribute
        @Property
        private long expiryTime;

        public KeyMetadataTO() {
        }

        /**
         * Creates a KeyMetadataTO with the specified publicKey, privateKey, index and expiryTime.
         * 
         * @param publicKey
         *             the public key to set
         * @param privateKey
         *             the private key to set
         * @param index
         *             the index to set
         * @param expiryTime
         *             the expiry time to set
         */
        public KeyMetadataTO(String publicKey, String privateKey, int index, long expiryTime) {
            // The fields are set only here, because the class has no setters.
            this.publicKey = publicKey;
            this.privateKey = privateKey;
            this.index = index;
            this.expiryTime = expiryTime;
        }

        /**
         * Gets the public key.
         * 
         * @return the public key
         */
        public String getPublicKey() {
            return publicKey;
        }

        /**
         * Gets the private key
         * 
         * @return the private key
         */
        public String getPrivateKey() {
            return privateKey;
        }

        /**
         * Gets the index
         * 
         * @return the index
         */
        public int getIndex() {
            return index;
        }

        /**
         * Gets the expiry Time
         * 
         * @return the expiryTime
         */
        public long getExpiryTime() {
            return expiryTime;
        }
    }
}
