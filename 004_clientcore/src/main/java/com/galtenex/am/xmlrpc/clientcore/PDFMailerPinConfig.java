/*
 * Holds PIN settings for the PDF mailer: the PIN character set, a skip flag, and a nested set of
 * E2EE parameters. The nested object is not stored as itself. setE2EEParamForEncryptedPIN flattens
 * it to a Map with toMap and stores that Map. getE2EEParamForEncryptedPIN builds a fresh instance
 * from the stored Map with setFrom, so each call returns a new object.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * pin configuration.
 */
public class PDFMailerPinConfig extends DataTransferObject
{
    public String getPINCharacterSet(){return getString("pinCharacterSet");}
    public void setPINCharacterSet(String pinCharacterSet){set("pinCharacterSet", pinCharacterSet);}

    public boolean getSkipEncryptedPIN(){return getboolean("skipEncryptedPIN");}
    public void setSkipEncryptedPIN(boolean skipEncryptedPIN){set("skipEncryptedPIN", skipEncryptedPIN);}

    public static class E2EEParamForEncryptedPIN extends AbstractTransferObject
    {
        public String getE2EESid() { return getString("e2eeSid");}
        public String getPublicKey() { return getString("publicKey");}
        public String getServerRandom() { return getString("serverRandom");}
        
        public E2EEParamForEncryptedPIN setE2EESid(String v) { set("e2eeSid", v); return this;}
        public E2EEParamForEncryptedPIN setPublicKey(String v) { set("publicKey", v);return this; }
        public E2EEParamForEncryptedPIN setServerRandom(String v) { set("serverRandom", v);return this; }        
    }

    public E2EEParamForEncryptedPIN getE2EEParamForEncryptedPIN()
    {
        Object rawValue = getObject("e2eeParamForEncryptedPIN");
        if (rawValue == null)
            return null;
        
        E2EEParamForEncryptedPIN e2eeParamForEncryptedPIN = null;
        // Returns null when the entry is absent, and any stored value other than a Map falls
        // through and also yields null.
        if (rawValue instanceof Map)
        {
            e2eeParamForEncryptedPIN = new E2EEParamForEncryptedPIN();
            e2eeParamForEncryptedPIN.setFrom((Map)rawValue);
        }
        
        return e2eeParamForEncryptedPIN;
    }
    
    public void setE2EEParamForEncryptedPIN(E2EEParamForEncryptedPIN e2eeParamForEncryptedPIN)
    {
        // Calling toMap on a null argument throws NullPointerException, so null cannot be used to
        // clear the entry.
        Object value = e2eeParamForEncryptedPIN.toMap();
        set("e2eeParamForEncryptedPIN", value);
    }

    
}
