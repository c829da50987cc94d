/*
 * Renders one logout event as a flat JSON object with its time and realm, plus the reason written
 * as its enum constant name.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.UserTO;

import org.json.JSONObject;

public class JsonLogoutEvent implements IJsonObject {

	private UserTO.LogoutEvent ev;

	public JsonLogoutEvent(UserTO.LogoutEvent ev) {
		this.ev = ev;
	}

	@Override
	public JSONObject get() {
		JSONObject j = new JSONObject();
		JSONUtil.put(j, "time", ev.time);
		JSONUtil.put(j, "realmId", ev.realmId);
		// A null reason leaves the key out instead of throwing on name().
		if (ev.reason != null) {
			JSONUtil.put(j, "reason", ev.reason.name());
		}
		return j;
	}

	@Override
	public void set(JSONObject jo) {
	}
}
