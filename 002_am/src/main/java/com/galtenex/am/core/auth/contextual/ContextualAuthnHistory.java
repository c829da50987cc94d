/*
 * Holds one recorded login as plain mutable fields: whose login it was, its result, the client
 * address, the geolocation parts, the time, the module and the rooted flag. Each getter and setter
 * reads or assigns its field directly, with no checks or conversion, so any field may be null.
 * toString lists every field by name.
 */
package com.galtenex.am.core.auth.contextual;

import java.io.Serializable;
import java.util.Date;

/**
 * One login recorded for contextual authentication (persisted by Hibernate as
 * ContextualAuthnHistory): the user, when, through which login module, the result, the client's
 * IP address, geolocation and rooted status. AuthnEventListenerForContextualLogging writes it;
 * ContextualAuthnService reads it back as ContextualAuthnHistoryTO.
 */
public class ContextualAuthnHistory implements Serializable {

	/**
	 * Java serialization compares this value when reading an instance back, so it must change
	 * whenever a change to the fields should make older serialized forms be rejected.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Identifies this record, and is kept apart from userUUID; the accessors getUUID and setUUID
	 * match its capitalised name.
	 */
	private String UUID;
	private String userUUID;
	private String userId;
	/**
	 * Kept as free text; this class neither restricts nor checks its values.
	 */
	private String authnResult;
	private String ip;
	private String country;
	private String countryIsoCode;
	private String subdivision;
	private String subdivisionIsoCode;
	private String city;
	/**
	 * Latitude and longitude are stored as text, so any distance or range check must parse them
	 * first.
	 */
	private String latitude;
	private String longitude;
	private String geoTimezone;
	/**
	 * The setter keeps the given Date object itself, so a later change to that object also shows
	 * in this record.
	 */
	private Date date;
	private String module;
	/**
	 * A string rather than a boolean, so null or any text other than "true" or "false" is stored
	 * and returned unchanged.
	 */
	private String isRooted;

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthnResult() {
		return authnResult;
	}

	public void setAuthnResult(String authnResult) {
		this.authnResult = authnResult;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

	public String getSubdivision() {
		return subdivision;
	}

	public void setSubdivision(String subdivision) {
		this.subdivision = subdivision;
	}

	public String getSubdivisionIsoCode() {
		return subdivisionIsoCode;
	}

	public void setSubdivisionIsoCode(String subdivisionIsoCode) {
		this.subdivisionIsoCode = subdivisionIsoCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getGeoTimezone() {
		return geoTimezone;
	}

	public void setGeoTimezone(String geoTimezone) {
		this.geoTimezone = geoTimezone;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getIsRooted() {
		return isRooted;
	}

	public void setIsRooted(String isRooted) {
		this.isRooted = isRooted;
	}

	@Override
	public String toString() {
		// The output includes the user, the IP address and the coordinates, so any log line built
		// from it carries them too.
		return "ContextualAuthnHistory [UUID=" + UUID + ", userUUID=" + userUUID + ", userId=" + userId + ", authnResult=" + authnResult
				+ ", ip=" + ip + ", country=" + country + ", countryIsoCode=" + countryIsoCode + ", subdivision=" + subdivision
				+ ", subdivisionIsoCode=" + subdivisionIsoCode + ", city=" + city + ", latitude=" + latitude + ", longitude=" + longitude
				+ ", geoTimezone=" + geoTimezone + ", date=" + date + ", module=" + module + ", isRooted=" + isRooted + "]";
	}
}
