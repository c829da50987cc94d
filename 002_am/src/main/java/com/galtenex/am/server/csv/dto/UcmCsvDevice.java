package com.galtenex.am.server.csv.dto;

/**
 * Mutable holder for one device row; description and model are set after construction.
 */
public class UcmCsvDevice {

	private String id;
	private String name;
	private String description;
	private String vendor;
	private String type;
	private String model;

	/**
	 * description and model stay null until their setters are called.
	 */
	public UcmCsvDevice(String id, String name, String vendor, String type) {
		this.id = id;
		this.name = name;
		this.vendor = vendor;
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

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVendor() {
		return vendor;
	}

	public String getType() {
		return type;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Null fields print as "null"; meant for logs rather than parsing.
	 */
	@Override
	public String toString() {
		// Every field, the last too, ends with a comma, e.g.
		// {id:d1,name:n1,description:null,vendor:v1,type:t1,model:null,}.
		String str = "{";
		str += "id:" + getId() + ",";
		str += "name:" + getName() + ",";
		str += "description:" + getDescription() + ",";
		str += "vendor:" + getVendor() + ",";
		str += "type:" + getType() + ",";
		str += "model:" + getModel() + ",";
		str += "}";
		return str;
	}
}
