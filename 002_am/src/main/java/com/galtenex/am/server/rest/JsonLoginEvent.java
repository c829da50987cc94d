/*
 * Wraps one login event and renders its success flag, time, realm and remote host as a flat JSON
 * object; JsonUserInfoBean uses it once per element of a user's event lists.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.UserTO;

import org.json.JSONObject;

public class JsonLoginEvent implements IJsonObject {

	private UserTO.LoginEventTO ev;

	public JsonLoginEvent(UserTO.LoginEventTO ev) {
		this.ev = ev;
	}

	@Override
	public JSONObject get() {
		JSONObject j = new JSONObject();
		JSONUtil.put(j, "successful", ev.successful);
		JSONUtil.put(j, "time", ev.time);
		JSONUtil.put(j, "realmId", ev.realmId);
		JSONUtil.put(j, "remoteHost", ev.remoteHost);
		return j;
	}

	@Override
	public void set(JSONObject jo) {
	}
}
