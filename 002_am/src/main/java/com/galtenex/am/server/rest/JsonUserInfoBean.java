/*
 * Serializes a user bean to JSON and reads one back. get() starts from the base object fields and
 * appends the token sharing id and nested arrays, rendering each element with its own converter:
 * JsonAuthnAccount, JsonLoginAccount, JsonBaseObjectInfoBean, JsonLoginEvent or JsonLogoutEvent.
 * set() mirrors this. The superclass reads the base fields, then each array present in the input
 * replaces the matching list with new elements, each filled through the same converter's set(). A
 * list whose key is absent keeps its previous value.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AuthnAccountTO;
import com.galtenex.am.dto.bean.GroupInfoBean;
import com.galtenex.am.dto.bean.LoginAccountTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.UserTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUserInfoBean extends JsonBaseObjectInfoBean implements IJsonObject {

	/**
	 * The same object passed to super, held under its user type.
	 */
	private UserInfoBean u;

	public JsonUserInfoBean(UserInfoBean user) {
		super(user);
		this.u = user;
	}

	@Override
	public JSONObject get() {
		JSONObject json = super.get();
		JSONUtil.put(json, "tokenSharingId", u.getTokenSharingId());
		// Accounts and groups are skipped when empty as well as when null, while the event lists
		// below are written whenever non-null, so an empty event list still appears as [].
		if (u.authnAccounts != null && u.authnAccounts.size() > 0) {
			JSONArray a = new JSONArray();
			for (AuthnAccountTO to : u.authnAccounts) {
				a.put(new JsonAuthnAccount(to).get());
			}
			JSONUtil.put(json, "authnAccounts", a);
		}

		if (u.loginAccounts != null && u.loginAccounts.size() > 0) {
			JSONArray a = new JSONArray();
			for (LoginAccountTO to : u.loginAccounts) {
				a.put(new JsonLoginAccount(to).get());
			}
			JSONUtil.put(json, "loginAccounts", a);
		}
		if (u.groups != null && u.groups.size() > 0) {
			JSONArray a = new JSONArray();
			for (GroupInfoBean g : u.groups) {
				a.put(new JsonBaseObjectInfoBean(g).get());
			}
			JSONUtil.put(json, "groups", a);
		}
		if (u.loginSuccessfulEvents != null) {
			JSONArray a = new JSONArray();
			for (UserTO.LoginEventTO ev : u.loginSuccessfulEvents) {
				a.put(new JsonLoginEvent(ev).get());
			}
			JSONUtil.put(json, "loginSuccessfulEvents", a);
		}
		if (u.loginFailedEvents != null) {
			JSONArray a = new JSONArray();
			for (UserTO.LoginEventTO ev : u.loginFailedEvents) {
				a.put(new JsonLoginEvent(ev).get());
			}
			JSONUtil.put(json, "loginFailedEvents", a);
		}
		if (u.logoutEvents != null) {
			JSONArray a = new JSONArray();
			for (UserTO.LogoutEvent ev : u.logoutEvents) {
				a.put(new JsonLogoutEvent(ev).get());
			}
			JSONUtil.put(json, "logoutEvents", a);
		}
		return json;
	}

	@Override
	public void set(JSONObject jo) {
		super.set(jo);
		// optString gives "" for a missing key, so the sharing id is reset to empty rather than
		// kept.
		u.setTokenSharingId(jo.optString("tokenSharingId"));

		// An absent array leaves the current list untouched, and a present one, even empty,
		// replaces it: "groups":[] gives an empty list.
		JSONArray a = jo.optJSONArray("groups");
		if (a != null) {
			u.groups = new ArrayList<GroupInfoBean>();
			for (int i = 0; i < a.length(); i++) {
				GroupInfoBean g = new GroupInfoBean();
				// a.optJSONObject(i) is null when an element is not a JSON object, and that null
				// is handed to set() as it is.
				new JsonBaseObjectInfoBean(g).set(a.optJSONObject(i));
				u.groups.add(g);
			}
		}
		a = jo.optJSONArray("authnAccounts");
		if (a != null) {
			u.authnAccounts = new ArrayList<AuthnAccountTO>();
			for (int i = 0; i < a.length(); i++) {
				AuthnAccountTO g = new AuthnAccountTO();
				new JsonAuthnAccount(g).set(a.optJSONObject(i));
				u.authnAccounts.add(g);
			}
		}
		a = jo.optJSONArray("loginAccounts");
		if (a != null) {
			u.loginAccounts = new ArrayList<LoginAccountTO>();
			for (int i = 0; i < a.length(); i++) {
				LoginAccountTO g = new LoginAccountTO();
				new JsonLoginAccount(g).set(a.optJSONObject(i));
				u.loginAccounts.add(g);
			}
		}
		// Successful and failed events share LoginEventTO and JsonLoginEvent; only the target list
		// differs.
		a = jo.optJSONArray("loginSuccessfulEvents");
		if (a != null) {
			u.loginSuccessfulEvents = new ArrayList<UserTO.LoginEventTO>();
			for (int i = 0; i < a.length(); i++) {
				UserTO.LoginEventTO g = new UserTO.LoginEventTO();
				new JsonLoginEvent(g).set(a.optJSONObject(i));
				u.loginSuccessfulEvents.add(g);
			}
		}
		a = jo.optJSONArray("loginFailedEvents");
		if (a != null) {
			u.loginFailedEvents = new ArrayList<UserTO.LoginEventTO>();
			for (int i = 0; i < a.length(); i++) {
				UserTO.LoginEventTO g = new UserTO.LoginEventTO();
				new JsonLoginEvent(g).set(a.optJSONObject(i));
				u.loginFailedEvents.add(g);
			}
		}
		a = jo.optJSONArray("logoutEvents");
		if (a != null) {
			u.logoutEvents = new ArrayList<UserTO.LogoutEvent>();
			for (int i = 0; i < a.length(); i++) {
				UserTO.LogoutEvent g = new UserTO.LogoutEvent();
				new JsonLogoutEvent(g).set(a.optJSONObject(i));
				u.logoutEvents.add(g);
			}
		}
	}

}
