package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Encapsulates the data protector parameters.
 */
public class DPParams implements ITransferObject {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    @Property
    private int pki;

    @XmlAttribute
    @Property
    private String pk;

    @XmlAttribute
    @Property
    private String randomNumber;

    @XmlAttribute
    @Property
    private String encryptedCookies;

    @XmlAttribute
    @Property
    private String e2eeSesToken;

    public DPParams() {
    }

    /**
     * The encrypted cookies and the session token start null and are set through their setters.
     */
    public DPParams(int pki, String pk, String randomNumber) {
        this.pki = pki;
        this.pk = pk;
        this.randomNumber = randomNumber;
    }

    /**
     * Gets the key index.
     * 
     * @return Key index.
     */
    public int getPki() {
        return pki;
    }

    /**
     * Gets the key string.
     * 
     * @return Key string.
     */
    public String getPk() {
        return pk;
    }

    /**
     * Gets the random number.
     * 
     * @return Random number.
     */
    public String getRandomNumber() {
        return randomNumber;
    }

    /**
     * Gets encrypted version of cookies.
     * 
     * @return the encryptedCookies.
     */
    public String getEncryptedCookies() {
        return encryptedCookies;
    }

    /**
     * Sets encrypted version of cookies.
     * 
     * @param encryptedCookies
     *              the encrypted cookies.
     */
    public void setEncryptedCookies(String encryptedCookies) {
        this.encryptedCookies = encryptedCookies;
    }

    public String getE2eeSesToken() {
        return e2eeSesToken;
    }

    public void setE2eeSesToken(String e2eeSesToken) {
        this.e2eeSesToken = e2eeSesToken;
    }
}
