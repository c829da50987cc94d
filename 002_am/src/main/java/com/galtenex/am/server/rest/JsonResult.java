/*
 * Converts a result record into JSON with an optional "challenge" object and a "responses" array
 * holding one object per response map, each built by JsonMap.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.ResultTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResult implements IJsonObject {

	private ResultTO rs;

	public JsonResult(ResultTO r) {
		this.rs = r;
	}

	@Override
	public JSONObject get() {
		JSONObject json = new JSONObject();
		if (rs.getValue() != null) {
			JSONUtil.put(json, "challenge", new JsonChallenge(rs.getValue()).get());
		}
		List<Map<String, Serializable>> resps = rs.getAllResponses();
		// A null list leaves the "responses" key out, while an empty list yields an empty array.
		if (resps != null) {
			JSONArray a = new JSONArray();
			for (Map<String, Serializable> m : resps) {
				a.put(new JsonMap(m).get());
			}
			JSONUtil.put(json, "responses", a);
		}
		if (rs.getWorkflowRequest() != null) {
		}

		return json;
	}

	@Override
	public void set(JSONObject jo) {
	}
}
