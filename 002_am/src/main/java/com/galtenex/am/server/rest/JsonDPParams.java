/*
 * Renders data protection parameters as JSON for REST replies; set does nothing.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.DPParams;

import org.json.JSONObject;

public class JsonDPParams implements IJsonObject {
	private DPParams dp;

	public JsonDPParams(DPParams b) {
		this.dp = b;
	}

	public JSONObject get() {
		JSONObject json = new JSONObject();
		// Keys differ from getter names: getPki goes to pubKeyIndex and getPk to pubKey.
		JSONUtil.put(json, "pubKeyIndex", dp.getPki());
		JSONUtil.put(json, "pubKey", dp.getPk());
		JSONUtil.put(json, "encryptedCookies", dp.getEncryptedCookies());
		JSONUtil.put(json, "randomNumber", dp.getRandomNumber());
		return json;
	}

	public void set(JSONObject jo) {
	}	
}
