/*
 * Holds a set of HSM key ids, picks one at random and encodes ids as bytes for function-module
 * parameters.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.am.util.hsm.FMProtocol;

import java.util.Random;

import org.apache.commons.httpclient.util.EncodingUtil;

public class KeyIdSet {
    private Object keyIds[];
    private Random ran = new Random(System.currentTimeMillis());

    public KeyIdSet(Object[] objs) {
        keyIds = objs;
    }

    /**
     * Converts each id through toString to an Integer; a non-numeric id throws
     * NumberFormatException.
     */
    public static KeyIdSet newIntegerSet(Object[] ids) {
        Object[] keyIds = new Object[ids.length];
        for (int i = 0; i < keyIds.length; i++) {
            keyIds[i] = Integer.valueOf(ids[i].toString());
        }
        return new KeyIdSet(keyIds);
    }

    /**
     * A Number is written by FMProtocol.writeBE into 2 bytes from its int value, a String becomes
     * its UTF-8 bytes, and any other type, including null, gives null.
     */
    public static byte[] toIdBytes(Object id) {
        if (id instanceof Number) {
            byte x[] = new byte[2];
            FMProtocol.writeBE(x, ((Number)id).intValue(), 2);
            return x;
        } else if (id instanceof String) {
            return EncodingUtil.getBytes((String)id, "UTF-8");
        } else {
            return null;
        }
    }

    /**
     * An empty id array makes nextInt(0) throw IllegalArgumentException.
     */
    public Object pickKeyId() {
        return keyIds[ran.nextInt(keyIds.length)];
    }
}
