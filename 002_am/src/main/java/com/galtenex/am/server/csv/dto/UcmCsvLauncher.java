package com.galtenex.am.server.csv.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable holder for one launcher row; the type is the launcher's handler class and the
 * attributes are set after construction.
 */
public class UcmCsvLauncher {

	private String id;
	private String name;
	private String description;
	private String type;
	private Map<String, String> attributes = new HashMap<String, String>();

	public UcmCsvLauncher(String id, String name, String description, String type) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	/**
	 * Empty unless set.
	 */
	public Map<String, String> getAttributes() {
		// The map itself is returned, not a copy, so changes made through it change this launcher.
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		// A null map is stored as given; getAttributes then returns null and toString prints
		// attributes:null.
		this.attributes = attributes;
	}

	/**
	 * Null fields print as "null"; meant for logs rather than parsing.
	 */
	@Override
	public String toString() {
		String str = "{";
		str += "id:" + getId() + ",";
		str += "name:" + getName() + ",";
		str += "description:" + getDescription() + ",";
		str += "type:" + getType() + ",";
		str += "attributes:" + getAttributes() + ",";
		str += "}";
		return str;
	}
}
