/*
 * Sends module function calls to an HSM through a JCPROV wrapper, encoding each call with
 * FMProtocol and decoding the reply. createModuleObject packages a PIN and token labels into an
 * opaque handle, which init must receive before exec is used. init picks a single-token or
 * failover wrapper based on the label count. exec sends the encoded request through C_Digest and,
 * when the caller includes the re-init marker parameter, retries once after reinitializing the
 * library.
 */
package com.galtenex.am.util.hsm;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.JcprovUtil;
import com.galtenex.am.util.PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A implementation of IHostCommApi for SafeNet HSM using JCPROV.
 */
public class HostCommJcprov implements IFMConsts, IHostCommApi {
    
    /**
     * Chosen in init and null until then.
     */
    private JcprovUtil.SelfManagedJcprov jcprov;
    
    private Module mod = null;
    
    public static Object createModuleObject(String userPin, String tokenLabel) {
        return createModuleObject(userPin, new String[] { tokenLabel });
    }
    
    public static Object createModuleObject(String userPin, String[] tokenLabels) {
        Module m = new Module();
        // The PIN is converted with the platform default charset, and a null PIN throws here.
        m.userPin = userPin.getBytes();
        m.tokenLabels = tokenLabels;
        return m;
    }
    
    private static class Module {
        
        byte[] userPin;
        
        String[] tokenLabels;
    }
    
    /**
     * Execute the host command and return the response message. The command is
     * retried once after re-initialization if the re-init parameter is given.
     */
    public FMProtocol.FMRespMsg exec(int funcId, FMProtocol.FMParam[] params, int expectedRespBufferLen) throws HostCommException {
        try {
            // Calling exec before init leaves mod null, and the resulting NullPointerException is
            // reported as a HostCommException.
            StringBuilder tokens = new StringBuilder(this.mod.tokenLabels[0]);
            for (int i = 1; i < this.mod.tokenLabels.length; i++) {
                tokens.append(',').append(this.mod.tokenLabels[i]);
            }
            logger.debug("exec token=" + tokens + " " + this.jcprov);
            boolean retry = false;
            for (FMProtocol.FMParam p : params) {
                if (p.id == 43963) {
                    // The data is decoded with the platform default charset before it is compared
                    // with the marker.
                    String s = new String(p.data);
                    if (s.equals("JcprovUtil.AM-2491")) {
                        retry = true;
                        break;
                    }
                }
            }
            if (retry) {
                logger.info("Retry with re-init option is specified");
            }
            FMProtocol.FMRespMsg res = null;
            try {
                res = C_Digest(jcprov, mod.userPin, funcId, params, expectedRespBufferLen);
            } catch (JcprovUtil.JcprovException e) {
                // Without the marker, a library error fails the call at once. With it, only one
                // retry is made, and a second failure propagates.
                if (!retry) throw e;
                int expectedInitId = JcprovUtil.getCurrentInitId();
                logger.error("Re-init with ID=" + expectedInitId + " due to " + "JcprovException 0x" + Long.toHexString(e.getReturnCode()) + " func="
                        + e.getFunction(), e);
                JcprovUtil.reinitializeWithSelfManagedBlocking(expectedInitId);
                res = C_Digest(jcprov, mod.userPin, funcId, params, expectedRespBufferLen);
            }
            return res;
        } catch (Exception e) {
            throw new HostCommException("failed exec", e);
        }
    }
    
    public static FMProtocol.FMRespMsg C_Digest(JcprovUtil.SelfManagedJcprov jcprov, byte[] userPin, int funcId, FMProtocol.FMParam[] params,
            int expectedRespBufferLen) throws IOException, JcprovUtil.JcprovException {
        // Request layout: one version byte, a 2-byte function id, a 2-byte application tag and a
        // 2-byte zero. Each parameter then adds a 2-byte id, a 2-byte length and its data, so two
        // parameters of 3 and 5 bytes give 7 + 7 + 9 = 23 bytes.
        ByteArrayOutputStream breq = new ByteArrayOutputStream();
        // 1. version
        breq.write(1);
        // 2. method
        FMProtocol.writeBE2(breq, funcId);
        // 3. app name
        FMProtocol.writeBE2(breq, 43962);
        FMProtocol.writeBE2(breq, 0);
        for (int i = 0; i < params.length; i++) {
            FMProtocol.writeBE2(breq, params[i].id);
            FMProtocol.writeBE2(breq, params[i].data.length);
            breq.write(params[i].data);
        }
        breq.close();
        byte[] data = breq.toByteArray();
        // The caller sizes the reply buffer. replySize starts at that capacity, and its value
        // after the call is used as the response length, with the FM status fixed at 0.
        byte[] reply = new byte[expectedRespBufferLen];
        JcprovUtil.LongRef replySize = new JcprovUtil.LongRef(reply.length);
        jcprov._digest(new byte[][] { userPin }, data, data.length, reply, replySize);
        return new FMProtocol.FMRespMsg(0, reply, (int) replySize.value);
    }
    
    public void init(IServerContext cx, Object module) throws HostCommException {
        try {
            // A module not made by createModuleObject, including null, ends in the generic "init
            // failed" HostCommException, because the Throwable handler catches the inner
            // exception.
            if (!(module instanceof Module)) {
                throw new HostCommException("Init not supported for module type " + module.getClass().getName(), null);
            }
            this.mod = (Module) module;
            logger.info("Auto-reinitialize feature: " + AUTO_REINIT_PROP + "=" + isAutoReinit() + ", tokenLabels=" + this.mod.tokenLabels.length);
            // Several labels select a failover wrapper, which reinitializes only when the system
            // property is true. A single label uses a plain wrapper, and an empty array fails at
            // index 0.
            if (this.mod.tokenLabels.length > 1) {
                if (isAutoReinit()) {
                    this.jcprov = new JcprovUtil.FailoverJcprovWithReinit(this.mod.tokenLabels);
                } else {
                    this.jcprov = new JcprovUtil.FailoverJcprov(this.mod.tokenLabels);
                }
            } else {
                this.jcprov = new JcprovUtil.NormalJcprov(this.mod.tokenLabels[0]);
            }
        } catch (JcprovUtil.JcprovException e) {
            // Library errors surface as ConnectionException carrying the library return code and
            // text, not as HostCommException.
            SystemException.ConnectionException ex = new SystemException.ConnectionException(e.getMessage(), e);
            ex.setExtendedCode((int) e.getReturnCode());
            ex.setExtendedMessage(e.toString());
            throw ex;
        } catch (Throwable e) {
            throw new HostCommException("init failed", e);
        }
    }
    
    public void shutdown() {}
    
    @Override
    public String toString() {
        return super.toString() + ":" + jcprov + ":labels=" + this.mod.tokenLabels.length;
    }
    
    static Logger logger = Logger.getLogger(HostCommJcprov.class);
    
    static final String AUTO_REINIT_PROP = "am.crypto.e2ee.SafenetPSG.auto-reinit";
    
    /**
     * Read from the system properties on every call, defaulting to false when unset.
     */
    boolean isAutoReinit() {
        Properties props = System.getProperties();
        return PropertiesUtil.getPropertyAsBoolean(props, AUTO_REINIT_PROP, false);
    }
}
