/*
 * Holds token specification values as XML attributes and @Property fields. The string fields are
 * application id, authentication mode, algorithm and suite. The integer fields are response format
 * length, time interval, time, time drift and counter. Each is reached through a matching getter
 * and setter with no checks or conversion.
 */
package com.galtenex.am.dto.bean;

import javax.xml.bind.annotation.XmlAttribute;

public class TokenSpecTO extends BaseObjectInfoBean {
	/**
	 * Fixed serial version id. Changing it stops instances serialized under the current value from
	 * deserializing.
	 */
	private static final long serialVersionUID = -7912379645965694400L;
	@XmlAttribute
	@Property
	private String appId;
	@XmlAttribute
	@Property
	private String authMode;
	@XmlAttribute
	@Property
	private String algorithm;
	@XmlAttribute
	@Property
	private String suite;
	/**
	 * This and the following int fields default to 0, so an unset value cannot be told apart from
	 * an explicit zero.
	 */
	@XmlAttribute
	@Property
	private int responseFormatLength;
	@XmlAttribute
	@Property
	private int timeInterval;
	@XmlAttribute
	@Property
	private int time;
	@XmlAttribute
	@Property
	private int timeDrift;
	@XmlAttribute
	@Property
	private int counter;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAuthMode() {
		return authMode;
	}

	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getSuite() {
		return suite;
	}

	public void setSuite(String suite) {
		this.suite = suite;
	}

	public int getResponseFormatLength() {
		return responseFormatLength;
	}

	public void setResponseFormatLength(int responseFormatLength) {
		this.responseFormatLength = responseFormatLength;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTimeDrift() {
		return timeDrift;
	}

	public void setTimeDrift(int timeDrift) {
		this.timeDrift = timeDrift;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
