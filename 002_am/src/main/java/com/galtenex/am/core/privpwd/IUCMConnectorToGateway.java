/*
 * Sends JSON text to a gateway with a timeout in seconds and returns a JSONObject reply. The
 * constants fix POST and UTF-8, hold 1000 milliseconds per second, and name the reply fields, with
 * CODE_SUCCEED at 0.
 */
package com.galtenex.am.core.privpwd;

import org.json.JSONObject;

public interface IUCMConnectorToGateway {

	public static final String HTTP_REQUEST_METHOD = "POST";
	public static final String CHARSET = "UTF-8";
	public static final int ONE_SECONDS = 1000;
	public static final String RESPONSE_CODE = "code";
	public static final String RESPONSE_EXT_CODE = "extended_code";
	public static final String RESPONSE_MESSAGE = "message";
	public static final String RESPONSE_EXT_MESSAGE = "extended_message";
	public static final int CODE_SUCCEED = 0;
	
	/**
     * connect Gateway
     */
	public JSONObject connect(String jsonData, int timeoutSeconds);
}
