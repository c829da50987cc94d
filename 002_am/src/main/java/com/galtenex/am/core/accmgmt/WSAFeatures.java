/*
 * Static registry of feature ids, each with a description and detail lines, filled once when the
 * class loads; getFeatureIds returns the registered ids.
 */
package com.galtenex.am.core.accmgmt;

import java.util.ArrayList;
import java.util.HashMap;

public class WSAFeatures {

	static class Feature {
		private String id;
		private String desc;
		private ArrayList<String> details = new ArrayList<String>();

		/**
		 * Returns this so detail lines can be chained after the static add.
		 */
		Feature add(String detail) {
			details.add(detail);
			
			return this;
		}
		
		private Feature(String id, String desc) {
			this.id = id;
			this.desc = desc;
		}
	}

	static final HashMap<String, Feature> featureMap = new HashMap<String, Feature>();
	static {
		// add(<id>, <description>) 
		add("AM-211", "Session local refresh")
			.add("XmlRpcAuthzService.getWebApplications return session idle timeout, expiry")
			.add("Session encrypted token should contain regenerated and userId attributes");
	}
	
	private static Feature add(String id, String desc) {
		Feature f = new Feature(id, desc);
		// A repeated id replaces the earlier feature in the map.
		featureMap.put(f.id, f);
		return f;
	}

	public static String[] getFeatureIds() {		
		// Order follows the HashMap, so it is not insertion order.
		return featureMap.keySet().toArray(new String[featureMap.size()]);
	}
	
}
