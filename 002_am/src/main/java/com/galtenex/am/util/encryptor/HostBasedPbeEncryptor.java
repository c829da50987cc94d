package com.galtenex.am.util.encryptor;

import com.galtenex.am.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This is a PBE encryptor based on password similar to {@link PbeEncryptor} but
 * the default password is a combination of the default salt and the host IP
 * address.
 */
public class HostBasedPbeEncryptor extends PbeEncryptor implements IEncryptor {
    
    protected String getDefaultUserSalt() {
        String alea;
        try {
            alea = getThreadProperty("agentIpAddr");
            if (alea == null || alea.length() == 0) alea = InetAddress.getLocalHost().getHostAddress();
            return super.getDefaultUserSalt() + "||" + alea;
        } catch (UnknownHostException ex) {
            // Without a resolvable host this falls back to the plain default, which gives a
            // different key than the host-based salt.
            return super.getDefaultUserSalt();
        }
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
}
