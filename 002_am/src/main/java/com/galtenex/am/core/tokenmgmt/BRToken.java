/*
 * Wraps one stored token (IToken) with its security blob and the data fields to sign, and forwards
 * each token operation to a BRTokenAPI backend. restore builds the wrapper: it splits the
 * "dataSignature" parameter on '#' into the data array and reads the blob through BRTokenHandler,
 * and the vendor overload then picks the non-HSM or HSM backend. Each operation calls activate
 * first and then the backend method, passing the in-memory blob. The blob reaches the token again
 * only through updateBlob.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.TokenException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BRToken {
    private IToken token;
    private String[] data;
    private byte[] blob;
    private BRTokenAPI api;

    static Logger logger = Logger.getLogger(BRToken.class);

    public enum VENDOR {
        NON_HSM,
        SAFENET_HSM
    }

    /**
     * With a null params map or no "dataSignature" entry, data stays null; a value such as
     * "10#250" becomes {"10", "250"}. The blob is read from the token before returning, so a read
     * failure surfaces here as TokenException.
     */
    public static BRToken restore(IToken token, Map<String, String> params) throws TokenException {
        BRToken brtoken = new BRToken();
        brtoken.setToken(token);
        if (params != null) {
            String sData = params.get("dataSignature");
            if (sData != null) {
                brtoken.setData(sData.split("#"));
            }
        }
        brtoken.setBlob(brtoken.getBlobFromToken());
        return brtoken;
    }

    /**
     * The vendor is compared with equals, so a null vendor throws NullPointerException; the two
     * branches cover both enum constants, and each installs a new backend instance.
     */
    public static BRToken restore(IToken token, Map<String, String> params, VENDOR verdor) throws TokenException {
        BRToken brtoken = restore(token, params);
        if (verdor.equals(VENDOR.NON_HSM)) {
            brtoken.setApi(new BRTokenAPI_NonHsm());
        } else if (verdor.equals(VENDOR.SAFENET_HSM)) {
            brtoken.setApi(new BRTokenAPI_SafenetHsm());
        }
        return brtoken;
    }

    /**
     * Writes the current in-memory blob back to the token through BRTokenHandler; nothing else in
     * this class stores it.
     */
    public void updateBlob() throws TokenException {
        BRTokenHandler.setSecurityData(token, getBlob());
    }

    private byte[] getBlobFromToken() throws TokenException {
        return BRTokenHandler.getSecurityData(token);
    }

    public IToken getToken() {
        return token;
    }

    public void setToken(IToken token) {
        this.token = token;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    public byte[] getBlob() {
        return blob;
    }

    public void activate(boolean activate) throws TokenException {
        getApi().activateToken(getBlob(), true);
    }

    /**
     * Uses the data array set by restore or setData, whereas verifySignature takes its data as an
     * argument.
     */
    public String generateChallenge() throws TokenException {
        activate(true);
        return getApi().generateSigningCmd(getBlob(), getData());
    }

    /**
     * Returns normally when the backend accepts the signature; any other native result code comes
     * back as TokenException from checkSignature.
     */
    public void verifySignature(String[] data, String signature) throws TokenException {
        activate(true);
        getApi().generateSigningCmd(blob, data);
        getApi().checkSignature(blob, data, signature);
    }

    /**
     * sWnd is passed unchanged to the backend as the time window.
     */
    public void resync(int sWnd) throws TokenException {
        activate(true);
        getApi().openTokenWindow(getBlob(), sWnd);
    }

    public void syncTokenAndHost(String password1, String password2) throws TokenException {
        activate(true);
        getApi().syncToken(getBlob(), password1, password2);
    }

    /**
     * With the non-HSM backend, blockToken returns without doing anything, so only the activation
     * step reaches the library.
     */
    public void enable(boolean enable) throws TokenException {
        activate(true);
        getApi().blockToken(getBlob(), enable);
    }

    /**
     * The backend's map is copied into a new HashMap, so changing the returned map leaves the
     * backend's map untouched; the list always holds exactly one map.
     */
    public List<Map<String, String>> getProperties() throws TokenException {
        Map<String, String> property = new HashMap<String, String>();
        List<Map<String, String>> tokenProperties = new ArrayList<Map<String, String>>();
        activate(true);
        property.putAll(getApi().readSafeSIGNATUREInfo(getBlob()));
        tokenProperties.add(property);
        return tokenProperties;
    }

    public void verifyOTP(String otp) throws TokenException {
        activate(true);
        getApi().checkOTP(getBlob(), otp);
    }

    /**
     * A BRToken built by the two-argument restore gets the non-HSM backend on first use, and that
     * instance is reused for later calls.
     */
    public BRTokenAPI getApi() {
        if (api == null) {
            api = new BRTokenAPI_NonHsm();
        }
        return api;
    }

    public void setApi(BRTokenAPI api) {
        this.api = api;
    }
}
