/*
 * Holds an operation result as named values in the base transfer object: integer codes plus string
 * fields for messages, challenges and device and account details. Each getter reads the key that
 * its setter writes.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class NAFResultTO extends AbstractTransferObject {
	public void setExtendedCode(int value) {
		set("extendedCode", value);
	}

	public int getExtendedCode() {
		return getint("extendedCode");
	}

	/**
	 * "extendedMessage" and "extendedCode" are kept apart from "message" and "code", so both pairs
	 * can be set at once.
	 */
	public void setExtendedMessage(String value) {
		set("extendedMessage", value);
	}

	public String getExtendedMessage() {
		return getString("extendedMessage");
	}

	/**
	 * Stored as an int and read back through getint.
	 */
	public void setCode(int value) {
		set("code", value);
	}

	public int getCode() {
		return getint("code");
	}

	public void setMessage(String value) {
		set("message", value);
	}

	public String getMessage() {
		return getString("message");
	}

	public void setChallenge(String value) {
		set("challenge", value);
	}

	public String getChallenge() {
		return getString("challenge");
	}

	public void setSecurityCharacterCode(String value) {
		set("securityCharacterCode", value);
	}

	public String getSecurityCharacterCode() {
		return getString("securityCharacterCode");
	}

	/**
	 * The key is "URLMessage" with a capitalised prefix, unlike the other camel-case keys.
	 */
	public void setURLMessage(String value) {
		set("URLMessage", value);
	}

	public String getURLMessage() {
		return getString("URLMessage");
	}

	public void setDeviceId(String value) {
		set("deviceId", value);
	}

	public String getDeviceId() {
		return getString("deviceId");
	}

	public void setDeviceType(String value) {
		set("deviceType", value);
	}

	public String getDeviceType() {
		return getString("deviceType");
	}

	public void setEndUser(String value) {
		set("endUser", value);
	}

	public String getEndUser() {
		return getString("endUser");
	}

	public void setAccountStatus(String value) {
		set("accountStatus", value);
	}

	public String getAccountStatus() {
		return getString("accountStatus");
	}

	public void setTwoFADevice(String value) {
		set("twoFADevice", value);
	}

	public String getTwoFADevice() {
		return getString("twoFADevice");
	}

	/**
	 * Uses its own "challenge2" key, so it can hold a second challenge alongside "challenge".
	 */
	public void setChallenge2(String value) {
		set("challenge2", value);
	}

	public String getChallenge2() {
		return getString("challenge2");
	}

}
