/*
 * Holds a device-activation result as named values in the base transfer object, with typed getters
 * and setters for each key.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class NAFActivatedDeviceTO extends AbstractTransferObject {
    public void setExtendedCode(int value) {
    	set("extendedCode", value);
    }
    public int getExtendedCode() {
    	return getint("extendedCode");
    }
    public void setMessage(String value) {
    	set("extendedMessage", value);
    }
    /**
     * The message accessors read and write the "extendedMessage" key, not a separate "message"
     * key.
     */
    public String getMessage() {
    	return getString("extendedMessage");
    }
    public void setDeviceId(String value) {
    	set("deviceId", value);
    }
    public String getDeviceId() {
    	return getString("deviceId");
    }
    public void setNafUserName(String value) {
    	set("nafUserName",value);
    }
    public String getNafUserName() {
    	return getString("nafUserName");
    }
    /**
     * Read through getboolean, matching the boolean set by setHasMultipleDevices.
     */
    public boolean getHasMultipleDevices() {
    	return getboolean("hasMultipleDevices");
    }
    public void setHasMultipleDevices(boolean value) {
    	set("hasMultipleDevices",value);
    }
    public void setDeviceGroup(String value) {
    	set("deviceGroup", value);
    }
    public String getDeviceGroup() {
    	return getString("deviceGroup");
    }
}
