/*
 * Holds one past authentication as a read-only bean. The full constructor sets every field, and
 * the getters return those fields unchanged. There are no setters, so an instance made with the
 * no-argument constructor keeps every field null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * One past authentication of a user, with where it came from (IP address and geolocation), when,
 * through which login module, its result and whether the device was rooted.
 */
public class ContextualAuthnHistoryTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	@Property
	private String UUID;
	@Property
	private String userUUID;
	@Property
	private String userId;
	@Property
	private String authnResult;
	@Property
	private String ip;
	@Property
	private String country;
	@Property
	private String countryIsoCode;
	@Property
	private String subdivision;
	@Property
	private String subdivisionIsoCode;
	@Property
	private String city;
	/**
	 * Latitude and longitude are held as text, not numbers, so nothing here parses them or checks
	 * their range.
	 */
	@Property
	private String latitude;
	@Property
	private String longitude;
	@Property
	private String geoTimezone;
	@Property
	private Date date;
	@Property
	private String module;
	/**
	 * Held as a String rather than a boolean, so it carries whatever text the creator passed,
	 * including null.
	 */
	@Property
	private String isRooted;

	/**
	 * Leaves every field null, and no member shown here can set them afterwards.
	 */
	public ContextualAuthnHistoryTO() {
	}

	/**
	 * Arguments are assigned in the order the fields are declared. Every parameter but date is a
	 * String, so swapping two neighbours such as latitude and longitude, or country and
	 * countryIsoCode, still compiles and stores the values in the wrong fields.
	 */
	public ContextualAuthnHistoryTO(String UUID, String userUUID, String userId, String authnResult, String ip,
			String country, String countryIsoCode, String subdivision, String subdivisionIsoCode, String city,
			String latitude, String longitude, String geoTimezone, Date date, String module, String isRooted) {
		this.UUID = UUID;
		this.userUUID = userUUID;
		this.userId = userId;
		this.authnResult = authnResult;
		this.ip = ip;
		this.country = country;
		this.countryIsoCode = countryIsoCode;
		this.subdivision = subdivision;
		this.subdivisionIsoCode = subdivisionIsoCode;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
		this.geoTimezone = geoTimezone;
		this.date = date;
		this.module = module;
		this.isRooted = isRooted;
	}

	public String getUUID() {
		return UUID;
	}

	public String getUserUUID() {
		return userUUID;
	}

	public String getUserId() {
		return userId;
	}

	public String getAuthnResult() {
		return authnResult;
	}

	public String getIp() {
		return ip;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public String getSubdivision() {
		return subdivision;
	}

	public String getSubdivisionIsoCode() {
		return subdivisionIsoCode;
	}

	public String getCity() {
		return city;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getGeoTimezone() {
		return geoTimezone;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so a caller that changes it also changes
	 * this record.
	 */
	public Date getDate() {
		return date;
	}

	public String getModule() {
		return module;
	}

	public String getIsRooted() {
		return isRooted;
	}
}
