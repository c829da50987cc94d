package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

/**
 * One address of a UCM resource, parsed from its "Address" attribute: the launcher to use and the
 * host, port, database and URL to connect to. Parts not given stay null.
 */
public class UCMResourceAddressTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	private String launcher;
	private String host;
	/**
	 * The port is kept as text and never checked as a number. It is null when the address gives
	 * none.
	 */
	private String port;
	private String database;
	private String url;

	public UCMResourceAddressTO() {
	}

	public String getLauncher() {
		return launcher;
	}

	public void setLauncher(String launcher) {
		this.launcher = launcher;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
