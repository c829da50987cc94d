/*
 * Extends the base object JSON form with token fields. get() starts from the superclass object and
 * adds the uuid, serial number, model, vendor, user id lists, groups, batch and properties,
 * nesting JsonBaseObjectInfoBean and JsonMap for sub-objects. set() first lets the superclass read
 * the base fields, then reads the token's own scalar fields and checks which collection keys are
 * present.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.TokenInfoBean;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTokenInfoBean extends JsonBaseObjectInfoBean implements IJsonObject {

	/**
	 * The same bean passed to super, kept under its token type so token fields can be read without
	 * a cast.
	 */
	private TokenInfoBean tb;

	public JsonTokenInfoBean(TokenInfoBean b) {
		super(b);
		this.tb = b;
	}

	@Override
	public JSONObject get() {
		// Starting from super.get() puts the base fields and the token fields into one object.
		JSONObject json = super.get();

		JSONUtil.put(json, "uuid", tb.uuid);
		JSONUtil.put(json, "serialNum", tb.serialNum);
		JSONUtil.put(json, "model", tb.model);
		JSONUtil.put(json, "vendor", tb.vendor);

		// Each collection is added only when non-null, so null and empty stay distinguishable:
		// null drops the key, and an empty list gives [].
		if (tb.assignedUserIds != null) {
			JSONArray a = new JSONArray();
			for (String s : tb.assignedUserIds) {
				a.put(s);
			}
			JSONUtil.put(json, "assignedUserIds", a);
		}
		if (tb.assignedUserUUIDs != null) {
			JSONArray a = new JSONArray();
			for (String s : tb.assignedUserUUIDs) {
				a.put(s);
			}
			JSONUtil.put(json, "assignedUserUUIDs", a);
		}
		if (tb.groups != null) {
			JSONArray a = new JSONArray();
			for (BaseObjectInfoBean b : tb.groups) {
				a.put(new JsonBaseObjectInfoBean(b).get());
			}
			JSONUtil.put(json, "groups", a);
		}
		if (tb.batch != null) {
			JSONUtil.put(json, "batch", new JsonBaseObjectInfoBean(tb.batch).get());
		}

		if (tb.properties != null) {
			JSONArray a = new JSONArray();
			for (Map<String, String> p : tb.properties) {
				a.put(new JsonMap(p).get());
			}
			JSONUtil.put(json, "properties", a);
		}
		return json;
	}

	@Override
	public void set(JSONObject jo) {
		super.set(jo);
		// optString returns an empty string for an absent key, so a missing field overwrites the
		// bean's value with "" rather than keeping it.
		tb.serialNum = jo.optString("serialNum");
		tb.model = jo.optString("model");
		tb.vendor = jo.optString("vendor");

		// Only the presence of each key is checked here; a present key sets the field to a new
		// BaseObjectInfoBean or an empty list.
		JSONObject o = jo.optJSONObject("batch");
		if (o != null) {
			tb.batch = new BaseObjectInfoBean();
		}
		JSONArray a = jo.optJSONArray("groups");
		if (a != null) {
			tb.groups = new ArrayList<BaseObjectInfoBean>();
		}
		a = jo.optJSONArray("assignedUserIds");
		if (a != null) {
			tb.assignedUserIds = new ArrayList<String>();
		}
		a = jo.optJSONArray("assignedUserUUIDs");
		if (a != null) {
			tb.assignedUserUUIDs = new ArrayList<String>();
		}
		a = jo.optJSONArray("properties");
		if (a != null) {
			tb.properties = new ArrayList<Map<String, String>>();
		}
	}

}
