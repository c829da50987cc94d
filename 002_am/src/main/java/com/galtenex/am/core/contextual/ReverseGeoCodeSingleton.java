/*
 * Finds the nearest named place to a latitude and longitude, using a GeoNames text file loaded
 * once into a shared ReverseGeoCode. getInstance loads it on first use and logs, then rethrows,
 * any failure. getGeolocation fills a Geolocation with that place's country code, name and
 * timezone.
 */
package com.galtenex.am.core.contextual;

import com.galtenex.am.core.contextual.geocode.GeoName;
import com.galtenex.am.core.contextual.geocode.ReverseGeoCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReverseGeoCodeSingleton {
	
	private static final Logger logger = LogManager.getLogger(ReverseGeoCodeSingleton.class);
	
    private static ReverseGeoCodeSingleton instance = null;
    
    private static String databaseFilePath = "res/geonames-custom.txt";
    
    private static ReverseGeoCode reverseGeoCode;

    private ReverseGeoCodeSingleton() {}

    public static ReverseGeoCodeSingleton getInstance() throws Exception {
    	if (instance == null) {
			try {
				// The instance is set only after the data loads, so a failed load is retried on
				// the next call.
				reverseGeoCode = new ReverseGeoCode(new FileInputStream(databaseFilePath), true);
				instance = new ReverseGeoCodeSingleton();
				logger.info("ReverseGeoCodeSingleton initialized successfully");
			} catch (FileNotFoundException e) {
				logger.error("GeoNames database file '" + databaseFilePath + "' not found.");
				throw e;
			} catch (IOException e) {
				logger.error("Error loading GeoNames database file '" + databaseFilePath + "'.");
				throw e;
			} catch (Exception e) {
				logger.error("Unexpected exception in 'ReverseGeoCodeSingleton'.");
				throw e;
			}
    	}
        return instance;
    }

    public Geolocation getGeolocation(String latitude, String longitude) throws Exception {
    	Geolocation geolocation = new Geolocation();

		// Double.valueOf throws NumberFormatException for text that is not a number, and a null
		// argument also fails there.
		GeoName geoname = reverseGeoCode.nearestPlace(Double.valueOf(latitude), Double.valueOf(longitude));

		geolocation.setCountryIsoCode(geoname.countrycode);
		geolocation.setCity(geoname.name);
		// The caller's coordinate strings are echoed back unchanged, not the coordinates of the
		// nearest place.
		geolocation.setLatitude(latitude);
		geolocation.setLongitude(longitude);
		geolocation.setTimezone(geoname.timezone);
		
        return geolocation;
    }

}
