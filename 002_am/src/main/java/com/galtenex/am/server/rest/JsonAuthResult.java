/*
 * Turns an authentication result into a flat JSON object for REST replies: session fields at the
 * top level, session attributes under "attr." keys, login events, challenge and user info nested
 * through their own wrappers, and login module states as an array. Only get does work; set leaves
 * the result untouched.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserTO;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAuthResult implements IJsonObject {
	/**
	 * Must be non-null; get reads it without a check.
	 */
	private AuthResultTO rs;

	public JsonAuthResult(AuthResultTO rs) {
		this.rs = rs;
	}

	public JSONObject get() {
		JSONObject json = new JSONObject();
	    // With no session, none of the session keys, attributes included, are written.
	    if (rs.getSession()!=null) {
	        JSONUtil.put(json, "sessionToken", rs.getSession().getSessionToken());
	        JSONUtil.put(json, "authenticated", rs.getSession().isAuthenticated());
	        JSONUtil.put(json, "sessionIID", rs.getSession().getIId());
	        JSONUtil.put(json, "impersonatorUUID", rs.getSession().getImpersonatorUUID());
	        JSONUtil.put(json, "lastAccessTime", rs.getSession().getLastAccessTime());
	        JSONUtil.put(json, "loginTime", rs.getSession().getLoginTime());
	        JSONUtil.put(json, "loginLocation", rs.getSession().getLoginLocation());
	        JSONUtil.put(json, "loginUserAgent", rs.getSession().getLoginUserAgent());
	        JSONUtil.put(json, "realmId", rs.getSession().getRealmId());
	        JSONUtil.put(json, "remoteAddr", rs.getSession().getRemoteAddr());
	        JSONUtil.put(json, "serverId", rs.getSession().getServerId());
	        JSONUtil.put(json, "sessionFlags", rs.getSession().getSessionFlags());
	        JSONUtil.put(json, "userId", rs.getSession().getUserId());
	        JSONUtil.put(json, "userParentDN", rs.getSession().getUserParentDN());
	        JSONUtil.put(json, "userParentId", rs.getSession().getUserParentId());
	        JSONUtil.put(json, "userParentUUID", rs.getSession().getUserParentUUID());
	        JSONUtil.put(json, "userUUID", rs.getSession().getUserUUID());	    	
	        // Each attribute is written at the top level with an "attr." prefix, so attribute
	        // realm becomes key attr.realm.
	        if (rs.getSession().getAttributes()!=null)
	        	for (Map.Entry<String, String> ent : rs.getSession().getAttributes().entrySet())
	        		JSONUtil.put(json, "attr."+ent.getKey(), ent.getValue());	    			    		
	    }
	    // Each login event is added only when present, so a missing key means no such event.
	    UserTO.LoginEventTO loginSucc = rs.getLastSuccessfulLogin();
	    if (loginSucc!=null)
	        JSONUtil.put(json, "lastSuccessfulLogin", new JsonLoginEvent(loginSucc).get());
	    UserTO.LoginEventTO loginFail = rs.getLastFailedLogin();
	    if (loginFail!=null)
	        JSONUtil.put(json, "lastFailedLogin", new JsonLoginEvent(loginFail).get());
	    JSONUtil.put(json, "workflowRequestId", rs.getWorkflowRequestId());
	    // The challenge, if any, is written so the client can continue the login.
	    if (rs.getChallenge()!=null)
	        JSONUtil.put(json, "challenge", new JsonChallenge(rs.getChallenge()).get());
	    // One JSON object per login module, in the array's order.
	    SessionTO.LoginModuleState[] lms = rs.getLoginModuleStateArray();
	    if (lms!=null) {
	        JSONArray arr = new JSONArray();
	        for (int i = 0; i < lms.length; i++) {
	        	JSONObject j = new JSONObject();
	            JSONUtil.put(j, "id", lms[i].getLoginModuleId());
	            JSONUtil.put(j, "authenticated", lms[i].isAuthenticated());
	            JSONUtil.put(j, "canChangePassword", lms[i].isCanChangePassword());
	            // forceChangePassword is written only when true and forceChangePasswordReason only
	            // when non-zero, so an absent key means false or 0.
	            if (lms[i].isForceChangePassword())
	                JSONUtil.put(j, "forceChangePassword", lms[i].isForceChangePassword());
	            if (lms[i].forceChangePasswordReason!=0)
	                JSONUtil.put(j, "forceChangePasswordReason", lms[i].forceChangePasswordReason);
	            JSONUtil.put(j, "passwordExpiry", lms[i].getPasswordExpiryDate());
	            JSONUtil.put(j, "passwordWarning", lms[i].getPasswordExpiryWarning());
	            arr.put(j);
	        }
	        JSONUtil.put(json, "loginModuleStates", arr);
	    }
	    // userInfo is nested through JsonUserInfoBean only when the result carries one.
	    if (rs.userInfo!=null)
	        JSONUtil.put(json, "userInfo", new JsonUserInfoBean(rs.userInfo).get());
	    rs.getPinMailer();
		return json;
	}

	/**
	 * Output-only: incoming JSON is ignored.
	 */
	public void set(JSONObject jo) {
	}
	
}
