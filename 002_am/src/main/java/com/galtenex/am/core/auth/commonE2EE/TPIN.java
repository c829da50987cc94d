/*
 * Holds a TPIN as a key id, an optional algorithm id and the raw pin bytes, and converts it to and
 * from the comma-separated hex form "key,algoId,pin" or "key,pin". Static helpers choose the
 * algorithm id and derive an initialisation vector from request params.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;

import java.util.Map;

/**
 * @exclude 
 * TPIN
 *
 */
public class TPIN {
    private Object key;
    private byte[] rawPin;
    private byte[] algoId;

    public TPIN(Object keyId, byte[] algoId, byte[] raw) {
        key = keyId;
        rawPin = raw;
        this.algoId = algoId;
    }

    public Object getKeyId() {
        return key;
    }

    public byte[] getKeyIdAsBytes() {
        return KeyIdSet.toIdBytes(key);
    }

    /**
     * The key id becomes an int when the module's first configured TPIN key index is an Integer,
     * with 0 passed as the parse default. Otherwise it stays a String. The index array must not be
     * empty.
     */
    static Object toKeyId(IModuleCtx modCtx, String rawId) {
        if (modCtx.getHSMTpinKeyIndexes()[0] instanceof Integer)
            return TypeUtil.parseInt(rawId, 0);
        else
            return rawId;
    }

    public byte[] getRawPin() {
        return rawPin;
    }

    public byte[] getAlgoId() {
        return algoId;
    }

    public static TPIN parse(IModuleCtx mc, String s) {
        String[] ss = s.split(",");
        byte[] algoId = null;
        // Only three or more fields carry an algorithm id, taken from the second field, and the
        // pin is always the last field. For example, "7,0102,AABB" gives algoId 01 02 and pin AA
        // BB, while "7,AABB" leaves algoId null.
        if (ss.length > 2) {
            algoId = HexBin.decode(ss[1].getBytes());
        }
        return new TPIN(toKeyId(mc, ss[0]), algoId, HexBin.decode(ss[ss.length - 1].getBytes()));
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        // Writes the same form that parse reads back, leaving out the algorithm field when it is
        // null.
        s.append(key);
        if (algoId != null)
            s.append(",").append(new String(HexBin.encode(algoId)));
        s.append(",").append(new String(HexBin.encode(rawPin)));
        return s.toString();
    }

    /**
     * Algorithm id from the "algoId" param, else from the tpin, else the
     * module default.
     */
    public static byte[] resolveAlgoId(IModuleCtx cx, Map<String, String> params, TPIN tpin) {
        // An explicit param wins even when the tpin carries its own algorithm id.
        if (params != null && params.get("algoId") != null) {
            return HexBin.decode(params.get("algoId").getBytes());
        }
        if (tpin != null && tpin.algoId != null) {
            return tpin.algoId;
        }
        return cx.getDefaultAlgoId();
    }

    /**
     * IV of the given length, filled from the SHA-1 digest of the "IV.seed"
     * param, or of userInfo when no seed is given.
     */
    public static byte[] getInitVector(int len, Map<String, String> params, String userInfo) {
        byte[] iv = new byte[len];
        byte[] seed = null;
        if (params != null) {
            String s = params.get("IV.seed");
            if (s != null)
                seed = EncodingUtil.toBytes(s);
        }
        if (seed == null)
            seed = EncodingUtil.toBytes(userInfo);
        seed = CryptoUtil.sha1Digest(seed);

        // The 20-byte SHA-1 digest is repeated cyclically. For len 32, bytes 20 to 31 copy digest
        // bytes 0 to 11.
        for (int i = 0; i < iv.length; i++) {
            if (i < seed.length)
                iv[i] = seed[i];
            else
                iv[i] = seed[i % seed.length];
        }

        return iv;
    }
}
