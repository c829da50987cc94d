/*
 * Holds the state of a temporary end-to-end encryption session as string attributes of a wrapped
 * ChallengeTO, stored under the KEY_ names: key id, module id, public key, random number and
 * temporary session id. Each setter writes straight into that object and returns this for
 * chaining, and getChallenge hands out a clone of it.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.dto.bean.ChallengeTO;

import java.io.Serializable;

public class TemporaryE2eeSession implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String KEY_keyId = "keyId";
    public static final String KEY_moduleId = "moduleId";
    public static final String KEY_pk = "pk";
    public static final String KEY_randomNumber = "randomNumber";
    public static final String KEY_tempSessionId = "tempSessionId";

    /**
     * Never null: the constructor creates an empty ChallengeTO when none is given.
     */
    private final ChallengeTO challenge;

    /**
     * Starts from a new empty challenge holding only the two ids.
     */
    public TemporaryE2eeSession(String tempSessionId, String moduleId) {
        this(null);
        setTemporarySessionId(tempSessionId);
        setModuleId(moduleId);
    }

    public TemporaryE2eeSession(ChallengeTO challenge) {
        if (challenge == null) {
            challenge = new ChallengeTO();
        }
        this.challenge = challenge;
    }

    /**
     * Returns a clone rather than the held instance, so values set later appear only in clones
     * taken afterwards.
     */
    public ChallengeTO getChallenge() {
        return (ChallengeTO)this.challenge.clone();
    }

    public String getKeyId() {
        return challenge.getAttribute(KEY_keyId);
    }

    public TemporaryE2eeSession setKeyId(String keyId) {
        return setAttribute(KEY_keyId, keyId);
    }

    public String getModuleId() {
        return challenge.getAttribute(KEY_moduleId);
    }

    public TemporaryE2eeSession setModuleId(String moduleId) {
        return setAttribute(KEY_moduleId, moduleId);
    }

    public String getPublicKeyString() {
        return challenge.getAttribute(KEY_pk);
    }

    public TemporaryE2eeSession setPublicKeyString(String pk) {
        return setAttribute(KEY_pk, pk);
    }

    public String getRandomNumberString() {
        return challenge.getAttribute(KEY_randomNumber);
    }

    public TemporaryE2eeSession setRandomNumberString(String randomNumber) {
        return setAttribute(KEY_randomNumber, randomNumber);
    }

    public String getTempSessionId() {
        return challenge.getAttribute(KEY_tempSessionId);
    }

    /**
     * Private, so the temporary session id comes only from the two-argument constructor or from a
     * ChallengeTO passed in.
     */
    private TemporaryE2eeSession setTemporarySessionId(String tempSessionId) {
        return setAttribute(KEY_tempSessionId, tempSessionId);
    }

    private TemporaryE2eeSession setAttribute(String key, String value) {
        challenge.setAttribute(key, value);
        return this;
    }
}
