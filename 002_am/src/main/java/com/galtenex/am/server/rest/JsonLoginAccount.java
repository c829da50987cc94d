/*
 * Builds a JSON view of one login account record for the REST layer. get() copies the module id,
 * timestamps and status into a new object on each call, and leaves out the counters and the reason
 * code unless they are positive.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.LoginAccountTO;

import org.json.JSONObject;

public class JsonLoginAccount implements IJsonObject {

	private LoginAccountTO la;

	public JsonLoginAccount(LoginAccountTO to) {
		la = to;
	}

	@Override
	public JSONObject get() {
		JSONObject json = new JSONObject();
		JSONUtil.put(json, "id", la.getLoginModuleId());
		// Counters are written only when positive: a count of 3 gives "badLoginCount":3, while 0
		// leaves the key out entirely.
		if (la.getBadLoginCount() > 0) {
			JSONUtil.put(json, "badLoginCount", la.getBadLoginCount());
		}
		if (la.getBadLoginCountForChangePwd() > 0) {
			JSONUtil.put(json, "badLoginCountForChangePwd", la.getBadLoginCountForChangePwd());
		}
		JSONUtil.put(json, "startTime", la.getStartTime());
		JSONUtil.put(json, "endTime", la.getEndTime());
		JSONUtil.put(json, "lastPasswordChanged", la.getLastPasswordChanged());
		JSONUtil.put(json, "lastStatusChanged", la.getLastStatusChanged());
		JSONUtil.put(json, "pwdExpiryTime", la.getPwdExpiryTime());
		if (la.getStatusChangeReason() > 0) {
			JSONUtil.put(json, "statusChangeReason", la.getStatusChangeReason());
		}
		// The status enum is written by its constant name, and a null status leaves the key out
		// instead of failing on name().
		if (la.getStatus() != null) {
			JSONUtil.put(json, "status", la.getStatus().name());
		}
		return json;
	}

	@Override
	public void set(JSONObject jo) {
	}

}
