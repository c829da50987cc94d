package com.galtenex.am.server.csv.dto;

import java.util.Arrays;

/**
 * Mutable holder for one resource row; connector id, launcher ids and addresses are set after
 * construction.
 */
public class UcmCsvResource {

	private String id;
	private String name;
	private String description;
	private String connectorId;
	private String[] launcherId;
	private String[] address;

	public UcmCsvResource(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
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

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String[] getLauncherId() {
		// The array itself is returned, and the setters store the one given, so element changes
		// show in this resource.
		return launcherId;
	}

	public void setLauncherId(String[] launcherId) {
		this.launcherId = launcherId;
	}

	public String[] getAddress() {
		return address;
	}

	public void setAddress(String[] address) {
		this.address = address;
	}

	/**
	 * Null fields print as "null", null arrays as empty; meant for logs rather than parsing.
	 */
	@Override
	public String toString() {
		String str = "{";
		str += "id:" + getId() + ",";
		str += "name:" + getName() + ",";
		str += "description:" + getDescription() + ",";
		str += "connectorId:" + getConnectorId() + ",";
		// For example, launcher ids {"l1","l2"} print as launcherId:[l1, l2], and a null array as
		// launcherId: with nothing after the colon.
		str += "launcherId:" + (getLauncherId() != null ? Arrays.asList(getLauncherId()).toString() : "") + ",";
		str += "address:" + (getAddress() != null ? Arrays.asList(getAddress()).toString() : "") + ",";
		str += "}";
		return str;
	}
}
