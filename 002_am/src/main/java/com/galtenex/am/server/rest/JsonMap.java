/*
 * Copies every entry of a string-keyed map into a new JSON object through JSONUtil.put; it is
 * reused for response maps, token properties and system info.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;

import java.util.Map;

import org.json.JSONObject;

public class JsonMap implements IJsonObject {

	private Map<String, ? extends Object> map;

	public JsonMap(Map<String, ? extends Object> map) {
		this.map = map;
	}

	@Override
	public JSONObject get() {
		JSONObject j = new JSONObject();
		for (String key : map.keySet()) {
			JSONUtil.put(j, key, map.get(key));
		}
		return j;
	}

	@Override
	public void set(JSONObject jo) {
	}

}
