package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * One licensed module (such as "CORE" or "UAS") as the server sends it inside LicenceTO's
 * "features"; each getter reads one key of the map.
 */
public class LicenceModuleTO extends DataTransferObject {

	public String getName() {
		return getString("name");
	}

	public String getDescription() {
		return getString("description");
	}

	/**
	 * The key keeps the "is" prefix ("isEnabled"), unlike the plain names the other getters read.
	 */
	public boolean isEnabled() {
		return getboolean("isEnabled");
	}

	/**
	 * Module attributes by name, as strings.
	 */
	public Map getAttributes() {
		return getMap("attributes");
	}
}
