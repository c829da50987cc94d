/*
 * Wrapper contract: get renders an object as JSON, set fills it from JSON.
 */
package com.galtenex.am.server.rest;

import org.json.JSONObject;

public interface IJsonObject {
	public JSONObject get();
	public void set(JSONObject jo);
}
