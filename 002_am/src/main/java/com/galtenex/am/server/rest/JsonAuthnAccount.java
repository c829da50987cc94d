/*
 * Renders an authentication account record as JSON for REST replies, copying its login success and
 * failure times and addresses, validity period, logout time and status; set is a no-op.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AuthnAccountTO;

import org.json.JSONObject;

public class JsonAuthnAccount implements IJsonObject {
	private AuthnAccountTO la;

	public JsonAuthnAccount(AuthnAccountTO b) {
		this.la = b;
	}

	public JSONObject get() {
		JSONObject json = new JSONObject();		
		// The "id" key carries the realm id of the account.
		JSONUtil.put(json, "id", la.getRealmId());
        JSONUtil.put(json, "lastLoginSuccessTime", la.getLastLoginSuccessTime());
        JSONUtil.put(json, "lastLoginFailureTime", la.getLastLoginFailureTime());
        JSONUtil.put(json, "lastLoginSuccessAddr", la.getLastLoginSuccessAddr());
        JSONUtil.put(json, "lastLoginFailureAddr", la.getLastLoginFailureAddr());
        JSONUtil.put(json, "startTime", la.getStartTime());
        JSONUtil.put(json, "endTime", la.getEndTime());
        JSONUtil.put(json, "lastLogoutTime", la.getLastLogoutTime());
        JSONUtil.put(json, "lastStatusChanged", la.getLastStatusChanged());
        JSONUtil.put(json, "lastStatusChanged", la.getLastStatusChanged());
        // Status is written as its constant name and omitted when null.
        if (la.getStatus()!=null)
        	JSONUtil.put(json, "status", la.getStatus().name());
		return json;
	}

	public void set(JSONObject jo) {
	}
}
