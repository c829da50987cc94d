/*
 * Holds the stored OATH state for one token (seeds, counters, timing, windows, lockout and suite
 * data) and converts it to and from a JSON object. That object keeps a positional array under the
 * "oath" key. The JSONObject constructor stores the object and decodes it at once through
 * toDataObject and fromBlobOfJSONArrToDataObject. toJSONBlob goes the other way through
 * toBlobOfJSONArr. Both directions share one index-to-field layout, so adding or reordering a
 * field means editing both methods together. String getters and setters turn null into "", so text
 * fields are never handed out as null.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.BaseRuntimeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OATHTokenBlob {

    /**
     * One key is shared by toJSONBlob and toDataObject, so data written by one is found by the
     * other; JSON kept under any other key will not decode.
     */
    private static final String BLOB_KEY = "oath";
    
    /**
     * toDataObject reads from this object. The constructor argument replaces it, and the
     * no-argument constructor leaves it empty, so toDataObject would then throw because "oath" is
     * absent.
     */
    private JSONObject json = new JSONObject();
    

    /**
     * Decoding happens during construction. A JSONObject without an "oath" array fails here with
     * BaseRuntimeException, and a null argument fails with an unwrapped NullPointerException.
     */
    public OATHTokenBlob(JSONObject o) {
        json = o;
        toDataObject();
    }

    /**
     * The clear seed has no array position, unlike the encrypted seed at index 0, so it does not
     * survive a toJSONBlob-then-constructor round trip.
     */
    private String secret;
    private String secureSecret;
    private String challenge;
    private long   counter;
    private long   time;
    private int    timeInterval;
    private long   timeDrift;
    private String manufacturer;
    private String algorithm;
    private int    badLoginCount;
    private String status;
    private long   eventWindow;
    private long   timeWindow;
    private long   signatureWindow;
    private int    syncWindowSize;
    private long   lastSuccAuth;
    private long   lastFailedAuth;
    private boolean locked;
    private long   challengeFormatLength;
    private long   responseFormatLength;
    private String ocraSuite;
    private String suite;
    private long   lastTotp;
    /**
     * Like the clear seed, this has no array position and must be set again after decoding.
     */
    private long   reqtime;
    
    public long getReqtime()
    {
    	return this.reqtime;
    }
    public void setReqtime( long reqtime)
    {
    	this.reqtime = reqtime;
    }
    
    /**
     * Returns "" rather than null when the seed was never set, for example on a blob built with
     * the no-argument constructor.
     */
    public String getClearTokenSecretSeed(){
        return ( (secret==null) ? "" : secret );
    }

    /**
     * Stores "" for null, and every other string setter follows the same rule.
     */
    public void setClearTokenSecretSeed(String secret){
        this.secret = ( (secret==null) ? "" : secret );
    }

    public String getEncryptedTokenSecretSeed(){
        return ( (secureSecret==null) ? "" : secureSecret );
    }

    public void setEncryptedTokenSecretSeed(String secureSecret){
         this.secureSecret = ( (secureSecret==null) ? "" : secureSecret );
    }
    
    public String getChallenge(){
        return ( (challenge==null) ? "" :challenge );
    }
    
    public void setChallenge(String challenge){
        this.challenge = ( (challenge==null) ? "" : challenge );
    }
    
    public long getCounter(){
        return counter;
    }

    public void setCounter(long counter){
        this.counter = counter;
    }
    
    public long getTime(){
        return time;
    }

    public void setTime(long time){
        this.time = time;
    }

    public int getTimeInterval(){
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval){
        this.timeInterval = timeInterval;
    }

    public long getTimeDrift(){
        return timeDrift;
    }

    public void setTimeDrift(long timeDrift){
        this.timeDrift = timeDrift;
    }

    public String getManufacturer(){
        return ( (manufacturer==null) ? "" : manufacturer );
    }

    public void setManufacturer(String manufacturer){
         this.manufacturer = ( (manufacturer==null) ? "" : manufacturer );
    }

    public String getAlgorithm(){
        return ( (algorithm==null) ? "" : algorithm );
    }

    public void setAlgorithm(String algorithm){
        this.algorithm = ( (algorithm==null) ? "" : algorithm );
    }

    public int getBadLoginCount(){
        return badLoginCount;
    }

    public void setBadLoginCount(int badLoginCount){
        this.badLoginCount = badLoginCount;
    }

    public String getStatus(){
        return ( (status==null) ? "" : status );
    }

    public void setStatus(String status){
         this.status = ( (status==null) ? "" : status );
    }
    
    public long getEventWindow(){
        return eventWindow;
    }

    public void setEventWindow(long eventWindow){
        this.eventWindow = eventWindow;
    }
    
    public long getTimeWindow(){
        return timeWindow;
    }

    public void setTimeWindow(long timeWindow){
        this.timeWindow = timeWindow;
    }

    public long getSignatureWindow(){
        return signatureWindow;
    }

    public void setSignatureWindow(long signatureWindow){
        this.signatureWindow = signatureWindow;
    }

    public int getSyncWindowSize(){
        return syncWindowSize;
    }

    public void setSyncWindowSize(int syncWindowSize){
        this.syncWindowSize = syncWindowSize;
    }

    public long getLastSuccAuth(){
        return lastSuccAuth;
    }

    public void setLastSuccAuth(long lastSuccAuth){
        this.lastSuccAuth = lastSuccAuth;
    }

    public long getLastFailedAuth(){
        return lastFailedAuth;
    }

    public void setLastFailedAuth(long lastFailedAuth){
        this.lastFailedAuth = lastFailedAuth;
    }

    public boolean isLocked(){
        return locked;
    }

    public void setLocked(boolean locked){
        this.locked = locked;
    }
    
    public long getChallengeFormatLength(){
        return challengeFormatLength;
    }

    public void setChallengeFormatLength(long challengeFormatLength){
        this.challengeFormatLength = challengeFormatLength;
    }

    public long getResponseFormatLength(){
        return responseFormatLength;
    }

    public void setResponseFormatLength(long responseFormatLength){
        this.responseFormatLength = responseFormatLength;
    }

    public String getOcraSuite(){
        return ( (ocraSuite==null) ? "" : ocraSuite );
    }

    public void setOcraSuite(String ocraSuite){
         this.ocraSuite = ( (ocraSuite==null) ? "" : ocraSuite );
    }

    public String getSuite(){
        return ( (suite==null) ? "" : suite );
    }

    public void setSuite(String suite){
         this.suite = ( (suite==null) ? "" : suite );
    }
    
    public long getLastTotp(){
        return lastTotp;
    }

    public void setLastTotp(long lastTotp){
        this.lastTotp = lastTotp;
    }
    
    /**
     * The result has the {"oath": [...]} shape the JSONObject constructor expects, so new
     * OATHTokenBlob(b.toJSONBlob()) restores every field that has an array position.
     */
    public JSONObject toJSONBlob() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.putOpt(BLOB_KEY, toBlobOfJSONArr());
        
        return jsonObj;
    }
    
    /**
     * Can be called again to reload fields from json; only indices present in the array overwrite
     * earlier setter changes. A JSONException (missing key, or a value that is not an array) is
     * rethrown as BaseRuntimeException. A NumberFormatException from malformed numeric text is not
     * caught and passes through unwrapped.
     */
    public void toDataObject(){
        try {
            fromBlobOfJSONArrToDataObject(json.getJSONArray(BLOB_KEY));
        } catch (JSONException e) {
            throw new BaseRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * Every field keeps its Java default (0, false, null text read back as "") and nothing is
     * decoded, so set the fields before calling toJSONBlob.
     */
    public OATHTokenBlob() {
        
    }

    // Array positions map to fixed fields; the layout must match toBlobOfJSONArr().
    private void fromBlobOfJSONArrToDataObject(JSONArray jsonArr) throws JSONException {

        // Only indices that are present get applied. A 10-entry array sets indices 0 to 9 and
        // leaves the rest unchanged. Entries past index 21 match no case and are ignored.
        for(int index =0 ; index < jsonArr.length() ; index ++){
            // toBlobOfJSONArr writes numbers and the boolean as JSON values: each entry is read
            // as its text, e.g. 30 as "30".
            String value = jsonArr.get(index).toString();
            
            // Numeric cases throw NumberFormatException on non-numeric text. Index 16 uses
            // Boolean.parseBoolean, which gives true only for "true" in any case and false for
            // everything else.
            switch(index){
                case 0:
                    setEncryptedTokenSecretSeed(value);
                    break;
                case 1:
                    setChallenge(value);
                    break;
                case 2:
                    setCounter(Long.parseLong(value));
                    break;
                case 3:
                    setTime(Long.parseLong(value));
                    break;
                case 4:
                    // Parsed as int because index 4 is written from an int getter; a stored value
                    // outside int range would throw here.
                    setTimeInterval(Integer.parseInt(value));
                    break;
                case 5:
                    setTimeDrift(Long.parseLong(value));
                    break;
                case 6:
                    setManufacturer(value);
                    break;
                case 7:
                    setAlgorithm(value);
                    break;
                case 8:
                    setBadLoginCount(Integer.parseInt(value));
                    break;
                case 9:
                    setStatus(value);
                    break;
                case 10:
                    setEventWindow(Long.parseLong(value));
                    break;
                case 11:
                    setTimeWindow(Long.parseLong(value));
                    break;
                case 12:
                    setSignatureWindow(Long.parseLong(value));
                    break;
                case 13:
                    setSyncWindowSize(Integer.parseInt(value));
                    break;
                case 14:
                    setLastSuccAuth(Long.parseLong(value));
                    break;
                case 15:
                    setLastFailedAuth(Long.parseLong(value));
                    break;
                case 16:
                    setLocked(Boolean.parseBoolean(value));
                    break;
                case 17:
                    setChallengeFormatLength(Long.parseLong(value));
                    break;
                case 18:
                    setResponseFormatLength(Long.parseLong(value));
                    break;
                case 19:
                    setOcraSuite(value);
                    break;
                case 20:
                    setSuite(value);
                    break;
                case 21:
                    setLastTotp(Long.parseLong(value));
                    break;
            }
        }
    }
    
    /**
     * Each put index must have a case of the same Java type in fromBlobOfJSONArrToDataObject, or
     * the parse there fails or fills the wrong field.
     */
    private JSONArray toBlobOfJSONArr() throws JSONException {
        JSONArray jsonArr = new JSONArray();
        
        // An encrypted seed that was never set is written as "" rather than left out, so index 0
        // is always occupied.
        jsonArr.put(0, getEncryptedTokenSecretSeed());
        jsonArr.put(1, getChallenge());
        // Numbers and the boolean are stored as JSON values, not strings.
        jsonArr.put(2, getCounter());
        jsonArr.put(3, getTime());
        jsonArr.put(4, getTimeInterval());
        jsonArr.put(5, getTimeDrift());
        jsonArr.put(6, getManufacturer());
        jsonArr.put(7, getAlgorithm());
        jsonArr.put(8, getBadLoginCount());
        jsonArr.put(9, getStatus());
        jsonArr.put(10, getEventWindow());
        jsonArr.put(11, getTimeWindow());
        jsonArr.put(12, getSignatureWindow());
        jsonArr.put(13, getSyncWindowSize());
        jsonArr.put(14, getLastSuccAuth());
        jsonArr.put(15, getLastFailedAuth());
        jsonArr.put(16, isLocked());
        jsonArr.put(17, getChallengeFormatLength());
        jsonArr.put(18, getResponseFormatLength());
        jsonArr.put(19, getOcraSuite());
        jsonArr.put(20, getSuite());
        jsonArr.put(21, getLastTotp());

        
        return jsonArr;
    }
    
}
