package com.galtenex.am.dto.bean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * DPUnidirClientConfig.
 * 
 *
 */
public class DPUnidirClientConfig extends DPClientConfig {
    private static final long serialVersionUID = 1L;
    
    /**
     * The boolean flags default to false until they are set.
     */
    @XmlAttribute
    @Property
    private boolean hasIntegrityCheck;

    @XmlAttribute
    @Property
    private String integrityCheckAlgo;

    @XmlAttribute
    @Property
    private boolean useSymmetricCipher;

    @XmlAttribute
    @Property
    private String symmetricAlgo;

    /**
     * Defaults to zero until it is set.
     */
    @XmlAttribute
    @Property
    private int symmetricKeyLength;
    
    /**
     * Creates a DPUnidirClientConfig.
     */
    public DPUnidirClientConfig() {
    }
    /**
     * Gets Integrity Check flag.
     * 
     * @return the Integrity Check flag
     */
    public boolean hasIntegrityCheck() {
        // The getter is named hasIntegrityCheck rather than getX, and the setter drops the "has".
        return hasIntegrityCheck;
    }
    /**
     * Sets Integrity Check flag.
     * 
     * @param hasIntegrityCheck
     *              the Integrity Check flag to set
     */
    public void setIntegrityCheck(boolean hasIntegrityCheck) {
        this.hasIntegrityCheck = hasIntegrityCheck;
    }
    /**
     * Gets the Integrity Check algorithm.
     * 
     * @return the Integrity Check algorithm
     */
    public String getIntegrityCheckAlgo() {
        return integrityCheckAlgo;
    }
    /**
     * Sets the Integrity Check algorithm.
     * 
     * @param integrityCheckAlgo
     *            the Integrity Check algorithm. 
     */
    public void setIntegrityCheckAlgo(String integrityCheckAlgo) {
        this.integrityCheckAlgo = integrityCheckAlgo;
    }
    /**
     * Gets the use Symmetric Cipher flag.
     * 
     * @return the use Symmetric Cipher flag
     */
    public boolean useSymmetricCipher() {
        // The getter is named useSymmetricCipher rather than getX, and the setter drops the "use".
        return useSymmetricCipher;
    }
    /**
     * Sets the use Symmetric Cipher flag.
     * 
     * @param useSymmetricCipher
     *             the use Symmetric Cipher flag to set
     */
    public void setSymmetricCipher(boolean useSymmetricCipher) {
        this.useSymmetricCipher = useSymmetricCipher;
    }
    /**
     * Gets the symmetric algorithm.
     * 
     * @return the symmetric algorithm
     */
    public String getSymmetricAlgo() {
        return symmetricAlgo;
    }
    /**
     * Sets the symmetric algorithm.
     * 
     * @param symmetricAlgo
     *          the symmetric algorithm
     */
    public void setSymmetricAlgo(String symmetricAlgo) {
        this.symmetricAlgo = symmetricAlgo;
    }
    /**
     * Gets the symmetric key length.
     * 
     * @return the symmetricKeyLength
     */
    public int getSymmetricKeyLength() {
        return symmetricKeyLength;
    }
    /**
     * Sets the symmetric key length.
     * 
     * @param symmetricKeyLength
     *               set the symmetric key length
     */
    public void setSymmetricKeyLength(int symmetricKeyLength) {
        this.symmetricKeyLength = symmetricKeyLength;
    }
}
