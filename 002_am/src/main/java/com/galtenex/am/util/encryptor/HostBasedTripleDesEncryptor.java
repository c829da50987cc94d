package com.galtenex.am.util.encryptor;

import com.galtenex.am.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This is a DES-EDE encryptor based on key template similar to
 * {@link TripleDesEncryptor} but the default key template is a combination of
 * the default salt and the host IP address.
 */

public class HostBasedTripleDesEncryptor extends TripleDesEncryptor implements IEncryptor {
    
    protected String getDefaultUserSalt() {
        String alea;
        try {
            alea = getThreadProperty("agentIpAddr");
            if (alea == null || alea.length() == 0) alea = InetAddress.getLocalHost().getHostAddress();
            return super.getDefaultUserSalt() + "||" + alea;
        } catch (UnknownHostException ex) {
            // Falling back to the plain default changes the key, so data written with the
            // host-based salt won't decrypt here.
            return super.getDefaultUserSalt();
        }
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
}
