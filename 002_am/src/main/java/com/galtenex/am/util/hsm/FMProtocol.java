/*
 * Builds and parses big-endian binary messages for a host module function call. FMParam holds one
 * tagged parameter, and FMRespMsg splits a reply buffer into a return value and a list of tagged
 * parameters. The static writeBE and readBE helpers, which both rely on, convert integers to and
 * from fixed-width big-endian byte runs.
 */
package com.galtenex.am.util.hsm;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.EncodingUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FMProtocol {
    
    private static Logger log = Logger.getLogger(FMProtocol.class);
    
    public static class FMParam implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        public int id;
        
        public byte[] data;
        
        public FMParam(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }
        
        public FMParam(int id, String s) {
            this(id, EncodingUtil.toBytes(s));
        }
        
        /**
         * The value is encoded in two bytes, most significant first, so 0x1234 becomes {0x12,
         * 0x34}; bits above the low 16 are dropped.
         */
        public FMParam(int id, int value) {
            this.id = id;
            this.data = new byte[2];
            writeBE(this.data, value, this.data.length);
        }
    }
    
    public static class FMRespMsg implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private int rv;
        
        private int fmStatus = 84;
        
        private FMParam[] params = new FMParam[0];
        
        public int getReturnValue() {
            return this.rv;
        }
        
        public int getFmStatus() {
            return this.fmStatus;
        }
        
        public FMParam[] getParams() {
            return this.params;
        }
        
        public int paramCount() {
            return this.params.length;
        }
        
        public FMParam paramAt(int i) {
            return this.params[i];
        }
        
        /**
         * Reply layout: byte 0 is skipped and bytes 1 and 2 hold the return value. Parameters
         * follow, each as a 2-byte id, a 2-byte length and that many data bytes. When responseLen
         * is zero or less, rv stays 0 and params stays empty.
         */
        public FMRespMsg(int fmstatus, byte[] response, int responseLen) {
            this.fmStatus = fmstatus;
            ArrayList<FMParam> rpData = new ArrayList<FMParam>();
            if (responseLen > 0) {
                int i = 1;
                this.rv = readBE2(response, i);
                FMProtocol.log.debug("hsmIndex=?hsmIndex rv=0x" + Integer.toHexString(this.rv) + "(" + this.rv + ")" + " " + "pRecvLen" + ": "
                        + responseLen);
                i = 3; // 1 and 2 are for return code
                while (i < responseLen) {
                    int paramId = readBE2(response, i);
                    if (paramId < 0) break;
                    i += 2;
                    int len = readBE2(response, i);
                    if (len < 0) break;
                    i += 2;
                    FMProtocol.log.debug(" parm id=0x" + Integer.toHexString(paramId) + " len=" + len);
                    byte[] dat = new byte[len];
                    // A declared length that runs past responseLen aborts the whole parse with
                    // ConnectionException instead of returning partial parameters. For example, at
                    // i=7 with len=10 and responseLen=12, 17 is greater than 12.
                    if (i + len > responseLen) {
                        String msg = "response buffer truncated: " + "i=" + i + " + len=" + len + " > responseLen=" + responseLen;
                        FMProtocol.log.warn(msg);
                        throw new SystemException.ConnectionException(msg);
                    }
                    System.arraycopy(response, i, dat, 0, len);
                    rpData.add(new FMParam(paramId, dat));
                    i += len;
                }
                this.params = rpData.toArray(new FMParam[rpData.size()]);
            }
        }
    }
    
    public static void writeBE2(OutputStream out, int i) throws IOException {
        writeBE(out, i, (short) 2);
    }
    
    public static void writeBE(byte[] out, int v, int numBytes) {
        writeBE(out, (long) v, numBytes);
    }
    
    public static void writeBE(byte[] out, long v, int numBytes) {
        // Writes the low numBytes bytes of v, most significant first, so v=0x1234 with two bytes
        // gives out[0]=0x12 and out[1]=0x34.
        int last = numBytes - 1;
        // When numBytes exceeds the array length, only the lowest out.length bytes of v are
        // written.
        if (numBytes > out.length) last = out.length - 1;
        for (int i = 0; i <= last; i++) {
            long k = v >> 8 * i;
            out[last - i] = (byte) k;
        }
    }
    
    public static void writeBE(OutputStream out, int v, short numBytes) throws IOException {
        byte[] bb = new byte[numBytes];
        FMProtocol.writeBE(bb, v, numBytes);
        out.write(bb);
    }
    
    public static int readBE2(byte[] bb, int start) {
        return readBE(bb, start, (short) 2);
    }
    
    public static int readBE(byte[] bb, int start, short numBytes) {
        return readBE(bb, start, (int) numBytes);
    }
    
    public static int readBE(byte[] bb, int start, int numBytes) {
        // The long result is narrowed to int, keeping its low 32 bits.
        return (int) readBELong(bb, start, numBytes);
    }
    
    public static long readBELong(byte[] bb, int start, short numBytes) {
        return readBELong(bb, start, (int) numBytes);
    }
    
    public static long readBELong(byte[] bb, int start, int numBytes) {
        // Bytes are combined from the last index downward. For {0x01, 0x02} at start 0, index 1
        // adds 2 and index 0 adds 256, giving 258. If the last index lies beyond the array, the
        // loop condition fails at once and the result is 0.
        long v = 0;
        for (int i = start + numBytes - 1; i >= start && i < bb.length; i--) {
            v += (bb[i] & 0xff) << 8 * (start + numBytes - 1 - i);
        }
        return v;
    }
}
