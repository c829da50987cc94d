/*
 * Looks up a geographic location for an IP address in a MaxMind GeoLite2 City database loaded once
 * from a file. getInstance builds the shared reader on first use and rethrows any load failure
 * after logging it. getGeolocation then copies the country, most specific subdivision, city and
 * location fields that are present into a Geolocation.
 */
package com.galtenex.am.core.contextual;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MaxMindGeoIpSingleton {
	
	private static final Logger logger = LogManager.getLogger(MaxMindGeoIpSingleton.class);
	
    private static MaxMindGeoIpSingleton instance = null;
    
    /**
     * The relative path is resolved against the process working directory by FileInputStream.
     */
    private static String databaseFilePath = "res/GeoLite2-City.mmdb";
    
    private static DatabaseReader reader;

    private MaxMindGeoIpSingleton() {}

    public static MaxMindGeoIpSingleton getInstance() throws Exception {
    	if (instance == null) {
			try {
				// The instance is assigned only after the reader is built, so a failed load leaves
				// it null and the next call tries again.
				reader = new DatabaseReader.Builder(new FileInputStream(databaseFilePath)).build();
				instance = new MaxMindGeoIpSingleton();
				logger.info("MaxMindGeoIpSingleton initialized successfully");
			} catch (FileNotFoundException e) {
				logger.error("MaxMind database file '" + databaseFilePath + "' not found.");
				throw e;
			} catch (IOException e) {
				logger.error("Error loading MaxMind database file '" + databaseFilePath + "'.");
				throw e;
			} catch (Exception e) {
				logger.error("Unexpected exception in 'MaxMindGeoIpSingleton'.");
				throw e;
			}
    	}
        return instance;
    }

    public Geolocation getGeolocation(String ipString) throws Exception {
    	Geolocation geolocation = new Geolocation();

		InetAddress ipAddress;
		CityResponse response;
		
    	try {
			// A GeoIp2Exception, such as an address missing from the database, yields null. Other
			// exceptions, including an unresolvable host from getByName, propagate to the caller.
			ipAddress = InetAddress.getByName(ipString);
		    response = reader.city(ipAddress);
    	} catch (GeoIp2Exception e) {
    		return null;
		}

	    // Each section is copied only when present, so the fields of a missing section stay unset
	    // in the result.
	    if (response.getCountry() != null) {
	    	geolocation.setCountry(response.getCountry().getName());
	    	geolocation.setCountryIsoCode(response.getCountry().getIsoCode());
	    }
   	
   		if (response.getMostSpecificSubdivision() != null) {
   			geolocation.setSubdivision(response.getMostSpecificSubdivision().getName());
   			geolocation.setSubdivisionIsoCode(response.getMostSpecificSubdivision().getIsoCode());
   		}
   	
   		if (response.getCity() != null) {
   			geolocation.setCity(response.getCity().getName());
   		}

   		if (response.getLocation() != null) {
   			// Coordinates are stored as strings through Double.toString, for example 48.2 becomes
   			// "48.2".
   			geolocation.setLatitude(response.getLocation().getLatitude().toString());
   			geolocation.setLongitude(response.getLocation().getLongitude().toString());
   			geolocation.setTimezone(response.getLocation().getTimeZone());
   		}
   			    								
        return geolocation;
    }

}
