package com.galtenex.am.core.contextual;

/**
 * Where a client is: country, subdivision and city (names and ISO codes), coordinates and time
 * zone, as found from its IP address (MaxMindGeoIpSingleton) or its coordinates
 * (ReverseGeoCodeSingleton). Any field may be null when the source does not know it.
 */
public class Geolocation {

	/**
	 * Names and ISO codes are set apart, so one may be null while the other is set.
	 */
	private String country;

	private String countryIsoCode;

	private String subdivision;

	private String subdivisionIsoCode;

	private String city;

	/**
	 * Latitude and longitude are strings; parse them before doing arithmetic.
	 */
	private String latitude;

	private String longitude;

	private String timezone;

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

	/**
	 * The IANA time zone ID, e.g. "Asia/Singapore".
	 */
	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	@Override
	public String toString() {
		// Lists every field, coordinates included, so logging a Geolocation logs where the client
		// is.
		return "Geolocation [country=" + country + ", countryIsoCode=" + countryIsoCode + ", subdivision="
				+ subdivision + ", subdivisionIsoCode=" + subdivisionIsoCode + ", city=" + city + ", latitude="
				+ latitude + ", longitude=" + longitude + ", timezone=" + timezone + "]";
	}
}
