/*
 * Holds one device type's hardware-OTP login state and converts it to and from the JSON kept in
 * token internal data, and to a string map for display. The JSON is an object whose one key is the
 * device type id and whose value is a five-element array: the stored device type id, the bad login
 * count, the last failed and last successful auth times in epoch milliseconds, and the lock flag.
 * reqtime lives only in memory and is in neither form.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseRuntimeException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NAFHardwareOTPTokenState {
    private int badLoginCount;
    private String deviceTypeId;
    private long lastSuccAuth;
    private long lastFailedAuth;
    private boolean locked = false;
    private long reqtime;

    public long getReqtime() {
        return reqtime;
    }

    public void setReqtime(long reqtime) {
        this.reqtime = reqtime;
    }

    public void setBadLoginCount(int badLoginCount) {
        this.badLoginCount = badLoginCount;
    }

    public int getBadLoginCount() {
        return badLoginCount;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setLastSuccAuth(long lastSuccAuth) {
        this.lastSuccAuth = lastSuccAuth;
    }

    public long getLastSuccAuth() {
        return lastSuccAuth;
    }

    public void setLastFailedAuth(long lastFailedAuth) {
        this.lastFailedAuth = lastFailedAuth;
    }

    public long getLastFailedAuth() {
        return lastFailedAuth;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getLocked() {
        return locked;
    }

    /**
     * A missing key throws JSONException, which is rethrown unchecked as BaseRuntimeException; a
     * value that is not an array fails the cast.
     */
    public void setJSONData(JSONObject jsonObj, String deviceTypeId) {
		try {
			Object jsonArray = jsonObj.get(deviceTypeId);
			fromJSONArr((JSONArray)jsonArray);
		} catch (JSONException e) {
			throw new BaseRuntimeException(e.getMessage(), e);
		}
    }

    //to internal data
    public JSONObject toJSON(String deviceTypeId) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Replaces the stored device type id with its NAFDeviceTypes lookup before serializing, so
        // calling toJSON changes this object, and the array's first element can differ from the
        // object key.
        setDeviceTypeId(EnumConstant.NAFDeviceType.NAFDeviceTypes.get(deviceTypeId));
        jsonObj.putOpt(deviceTypeId, toJSONArr());
        return jsonObj;
    }

    private JSONArray toJSONArr() throws JSONException {
        JSONArray jsonArr = new JSONArray();
        // The array positions are fixed and must match the switch in fromJSONArr.
        jsonArr.put(0, getDeviceTypeId());
        jsonArr.put(1, getBadLoginCount());
        jsonArr.put(2, getLastFailedAuth());
        jsonArr.put(3, getLastSuccAuth());
        jsonArr.put(4, getLocked());
        return jsonArr;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        // appId carries the stored device type id, and deviceTypeId carries its NAFDeviceTypesId
        // lookup.
        map.put("appId", getDeviceTypeId());
        map.put("deviceTypeId", EnumConstant.NAFDeviceType.NAFDeviceTypesId.get(getDeviceTypeId()));
        map.put("errorCount", new Integer(getBadLoginCount()).toString());
        // A time of 0 (never set, or reset) becomes an empty string; other times use Date.toString
        // in the JVM default time zone.
        map.put("lastFailedAuth", (getLastFailedAuth() > 0 ? new Date(getLastFailedAuth()).toString() : ""));
        map.put("lastSuccAuth", (getLastSuccAuth() > 0 ? new Date(getLastSuccAuth()).toString() : ""));
        // thresholdExceeded reports the lock flag, the same key incrBadLoginCountOrLockToken puts
        // into its params.
        map.put("thresholdExceeded", new Boolean(getLocked()).toString());
        return map;
    }

    private void fromJSONArr(JSONArray jsonArr) throws JSONException {
        // Reads positions 0 to 4 as strings and parses them. A shorter array leaves the later
        // fields at their current values, extra elements are ignored, and a non-numeric count or
        // time throws NumberFormatException. For example, [d, 2, 0, 0, true] gives a count of 2,
        // no recorded times and locked true.
        for (int i = 0; i < jsonArr.length(); i++) {
        	String value = jsonArr.optString(i);
        	switch (i) {
        		case 0:
        			setDeviceTypeId(value);
        			break;
        		case 1:
        			setBadLoginCount(Integer.parseInt(value));
        			break;
        		case 2:
        			setLastFailedAuth(Long.parseLong(value));
        			break;
                case 3:
                    setLastSuccAuth(Long.parseLong(value));
                    break;
                case 4:
                    setLocked(Boolean.parseBoolean(value));
                    break;
        	}
        }
    }
}
