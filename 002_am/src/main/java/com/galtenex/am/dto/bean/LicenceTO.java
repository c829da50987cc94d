package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AccessMatrix Licence represented in transfer object format. 
 */
public class LicenceTO implements ITransferObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A shared instance with no key, features or violations; because it is shared, changing its
	 * mutable state would affect every user of it.
	 */
	public static final LicenceTO DISABLED = new LicenceTO(null,null,null,null);
	
	@Property(type=HashMap.class,entryType=BaseModuleTO.class)
	private Map<String, BaseModuleTO> features = new HashMap<String, BaseModuleTO>();
	
	@Property(type=ArrayList.class,entryType=String.class)
	private List<String> featureNames = new ArrayList<String>();
	
	@Property
	private String key;
	
	@Property(type=HashMap.class,entryType=String.class)
	private Map<String,String> violations = new HashMap<String,String>();

	@Property(type=HashMap.class,entryType=String.class)
	private Map<String,String> warnings = new HashMap<String,String>();
	
	/**
	 * Not annotated with Property, unlike the other maps, so remarks are not carried by
	 * Property-based transfer.
	 */
	private Map<String,String> remarks = new HashMap<String,String>();

	/**
	 * Packed Flds from Packed in string format
	 */
	public static class PackedFlds {
		private ArrayList<String> flds = new ArrayList<String>();
		
		/**
		 * Make a new PackFlds which based on packed string format
		 * @param packed Packed string format
		 */
		public PackedFlds(String packed) {
			if(packed != null && packed.length() > 0) {
				// Note that String.split drops trailing empty fields, so "a;b;;" yields two fields
				// and a repack gives "a;b".
				String[] ss = packed.split(";");
				for(String s : ss) {
					flds.add(s);
				}
			}
		}
		
		/**
		 * Convert flds to packed string format
		 * @return Packed string format
		 */
		public String pack() {
			StringBuffer b = new StringBuffer();
			for(String s : flds) {
				if(b.length() > 0) {
					b.append(';');
				}
				b.append(s);
			}
			return b.toString();
		}
		
		/**
		 * Set specific index with value based on string format
		 * @param index Index
		 * @param value String format
		 */
		public void set(int index, String value) {
			// An index at or past the end appends instead of placing the value, so set(5, v) on a
			// two-field list stores v at index 2.
			if(index < flds.size()) {
				flds.set(index,value);
			} else {
				flds.add(value);				
			}
		}
		
		/**
		 * Set specific index with value based on integer format
		 * @param index Index
		 * @param value Integer format
		 */
		public void set(int index, int value) {
			if(index < flds.size()) {
				flds.set(index, ""+value);
			} else {
				flds.add(""+value);
			}
		}
		
		/**
		 * Get specific index with default value if index not found, based on string format
		 * @param index Index
		 * @param defaultVal Default Value
		 * @return String format
		 */
		public String getString(int index, String defaultVal) {
			if(index < flds.size()) {
				return flds.get(index);				
			} else {
				return defaultVal;
			}
		}
		
		/**
		 * Get specific index with default value if index not found, based on integer format
		 * @param index
		 * @param defaultVal
		 * @return Integer format
		 */
		public int getInt(int index, int defaultVal) {
			if(index < flds.size()) {
				try {
					return Integer.parseInt(flds.get(index));
				} catch (Exception ex) {
					return defaultVal;
				}
			} else {
				return defaultVal;
			}
		}
		
	}
	
	/**
	 * Make a new LicenceTO for data transfer object
	 */
	public LicenceTO() {
		
	}
	
	/**
	 * Make a new LicenceTO based on HashMap
	 * @param key Key
	 * @param features Features
	 * @param featureNames Feature names
	 * @param violations Violations
	 */
	public LicenceTO(String key, Map<String,BaseModuleTO> features, List<String> featureNames, Map<String,String> violations) {
		this.key = key;
		if(features != null) {
			this.features = features;
		}
		if(featureNames != null) { 
			this.featureNames = featureNames;
		} else {
			// With no names given, they are taken from the feature keys in HashMap iteration
			// order, which is unspecified.
			this.featureNames.addAll(this.features.keySet());
		}
		
		if(violations != null) {
			for(String s : violations.keySet()) {
				// Keys are sorted by suffix: those ending in ":WARN" go to warnings and those
				// ending in ":REMARKS" go to remarks, each keeping its full key, and every other
				// key counts as a violation.
				if(s.endsWith(":WARN")) {
					warnings.put(s, violations.get(s));
				} else if(s.endsWith(":REMARKS")) {
					remarks.put(s,violations.get(s));
				} else {
					this.violations.put(s,violations.get(s));
				}				
			}
		}
	}	

	/**
	 * Get features
	 * @return features
	 */
	public Map<String, BaseModuleTO> getFeatures() {
		// Returns a copy, so callers cannot change the stored map; getRemarks, by contrast,
		// returns the live map.
		return new HashMap<String, BaseModuleTO>(features);
	}

	/**
	 * Get Licence key
	 * @return licence key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get Violations
	 * @return Violations
	 */
	public Map<String, String> getViolations() {
		return new HashMap<String, String>(violations);
	}

	/**
	 * Get Warnings
	 * @return Warnings
	 */
	public Map<String, String> getWarnings() {
		return new HashMap<String, String>(warnings);
	}	
	
	/**Get Remarks
	 * @return Remarks
	 */
	public Map<String, String> getRemarks() {
		return remarks;
	}	

	/**
	 * BaseModuleTO that inherent to class LicenceTO
	 */
	public static class BaseModuleTO implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		@Property
		private String name;

		@Property
		private String description;

		@Property
		private boolean isEnabled;

		@Property(type=HashMap.class,entryType=String.class)
		private Map<String,String> attributes = new HashMap<String,String>();

		/**
		 * Make a new BaseModuleTO for data transfer object
		 */
		public BaseModuleTO() {
		}

		/**
		 * Make a new BaseModuleTO based on HashMap
		 * @param name Name
		 * @param description Description
		 * @param isEnabled Enabled
		 * @param attributes Attributes
		 */
		public BaseModuleTO(String name, String description, boolean isEnabled, Map<String,String> attributes) {
			this.name = name;
			this.description = description;
			this.isEnabled = isEnabled;
			if(attributes != null) {
				this.attributes = attributes;
			}
		}
		
		/**
		 * Get Name
		 * @return name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Get Description
		 * @return description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Get is TO Enabled
		 * @return Enabled
		 */
		public boolean isEnabled() {
			return isEnabled;
		}

		/**
		 * Get attributes
		 * @return attributes
		 */
		public Map<String, String> getAttributes() {
			return new HashMap<String, String>(attributes);
		}

		/**
		 * Get attribute
		 * @param key Key
		 * @param defaultVal Default Value
		 * @return attribute
		 */
		public String getAttribute(String key, String defaultVal) {
			String v = attributes.get(key);
			if(v == null) {
				v = defaultVal;
			}
			return v;
		}
		
		/**
		 * Get String Array Attribute
		 * @param key Key
		 * @param defaultVal Default Value
		 * @return String Array Attribute
		 */
		public String[] getStringArrayAttribute(String key, String[] defaultVal) {
			String v = attributes.get(key);
			if(v == null) {
				return defaultVal;
			}
			// A comma-separated value is split with no trimming, so "a, b" gives "a" and " b".
			return v.split(",");
		}
				
		/**
		 * Get sorted Attribute Names
		 * @return sorted attribute names as list
		 */
		public List<String> getSortedAttributeNames() {
			List<String> names = new ArrayList<String>(attributes.keySet());
			// Sorted without regard to case, so "b" and "B" keep no fixed order between them.
			Collections.sort(names,String.CASE_INSENSITIVE_ORDER);
			return names;
		}
	}
}
