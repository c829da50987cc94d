/*
 * Exposes three authentication operations (preauthenticate, logout, login) as REST methods that
 * read request parameters, call the authentication backends and write either a JSON result or a
 * fault. Each operation is an anonymous AbstractMethod registered through add while the field
 * initialisers run, so getMethod and getMethods work once the object is constructed.
 * preauthenticate and login go through the AuthenticationService created with the object, while
 * logout goes through the XML-RPC service that init creates.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.rest.RestServlet.IMethod;
import com.galtenex.am.server.rest.RestServlet.IRequest;
import com.galtenex.am.server.rest.RestServlet.IResponse;
import com.galtenex.am.server.rest.RestServlet.IService;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.xmlrpc.XmlRpcException;

public class AuthnSvc implements IService {

	/**
	 * These two collections must stay declared above the operation fields: initialisers run in
	 * textual order, and add would otherwise meet null collections.
	 */
	private ArrayList<IMethod> methods = new ArrayList<IMethod>();
	private HashMap<String, IMethod> map = new HashMap<String, IMethod>();
	/**
	 * A second method with the same name replaces the first in the map, but both stay in the list.
	 */
	private AbstractMethod add(AbstractMethod m) {
		methods.add(m);
		map.put(m.getName(), m);
		return m;
	}

	private AuthenticationService as = new AuthenticationService();
	/**
	 * Null until init runs, so logout depends on init having been called first.
	 */
	private XmlRpcAuthnService svc;

	public void init(ServletConfig cfg) {
		svc = new XmlRpcAuthnService();
	}

	public IMethod getMethod(String function) {
		return map.get(function);
	}
	public IMethod[] getMethods() {
		return methods.toArray(new IMethod[methods.size()]);
	}
	
	private final IMethod preauthenticate = add(
		new AbstractMethod(
			"preauthenticate",
			"Preauthenticate: get required parameters before authentication",
			"GET,POST") {
			public void exec(IRequest req, IResponse resp)
			throws ServletException, IOException {
				HashMap<String, String> params = RestUtil.readParams(req);
				String loginModuleId = req.getParameter("loginModuleId");
				
				try {
					if (params.get("fault") != null) {
						// a "fault" parameter forces a session fault
						MapSerializer.handleException(new SystemException.SecurityException.SessionInvalid("No session"));
					}
					// The returned challenge is wrapped in JsonChallenge; an XmlRpcException or
					// BaseRuntimeException from this call is written back as a fault instead of
					// propagating.
					ChallengeTO m = as.preauthenticate(loginModuleId, params);
					resp.write(RestUtil.toResult(new JsonChallenge(m)));
				} catch (XmlRpcException e) {
					resp.write(RestUtil.toFault(e));
				} catch (BaseRuntimeException e) {
					resp.write(RestUtil.toFault(e));
				}
			}
		}
	).addInputParam("loginModuleId", true, "The E2EE Login Module ID");
	
	private final IMethod logout = add(
		new AbstractMethod(
			"logout",
			"Logout",
			"GET,POST") {
			public void exec(IRequest req, IResponse resp)
			throws ServletException, IOException {
				HashMap<String, String> params = RestUtil.readParams(req);
				String sessionToken = req.getParameter("sessionToken");
				
				try {
					if (params.get("fault") != null) {
						// a "fault" parameter forces a session fault
						MapSerializer.handleException(new SystemException.SecurityException.SessionInvalid("No session"));
					}
					// Only XmlRpcException is caught here; the boolean outcome is written as the
					// result.
					boolean m = svc.logout(sessionToken, params);
					resp.write(RestUtil.toResult(m));
				} catch (XmlRpcException e) {
					resp.write(RestUtil.toFault(e));
				}
			}
		}
	).addInputParam("sessionToken", false, "Logged in session ID");
	
	/**
	 * Accepts POST only, unlike the other two operations.
	 */
	private final IMethod login = add(
		new AbstractMethod(
			"login",
			"Login",
			"POST") {
			public void exec(IRequest req, IResponse resp)
			throws ServletException, IOException {
				HashMap<String, String> params = RestUtil.readParams(req);

				String sessionToken = req.getParameter("sessionToken");
				String userId = req.getParameter("userId");
				String password = req.getParameter("password");
				ChallengeTO chal = null;
				String ch_token = req.getParameter("challengeToken");
				// A challenge object is sent only when a non-empty challengeToken is given; it
				// carries the token both as its constructor argument and as the challengeToken
				// attribute.
				if (ch_token != null && ch_token.length() > 0) {
					chal = new ChallengeTO(ch_token);
					chal.setAttribute("challengeToken", ch_token);
				}
				UserInfoBean userTemplate = null;
				// userTemplate is read from the map built by RestUtil.readParams, not straight
				// from the request; its JSON text fills an empty UserInfoBean that is passed to
				// loginEx2.
				String u_tpl = params.get("userTemplate");
				if (u_tpl != null && u_tpl.length() > 0) {
					// ask for the principal so that user info can be returned
					params.put("retrievePrincipal", "true");
					userTemplate = new UserInfoBean();
					new JsonUserInfoBean(userTemplate).set(JSONUtil.toJSONObject(u_tpl));
				}
				try {
					// chal and userTemplate stay null when the client sent neither; a
					// BaseRuntimeException becomes a fault.
					AuthResultTO rs = as.loginEx2(
							sessionToken, userId, password, chal, params, userTemplate);
					resp.write(RestUtil.toResult(new JsonAuthResult(rs)));
				} catch (BaseRuntimeException e) {
					resp.write(RestUtil.toFault(e));
				}				
			}
		}
	)
	.addInputParam("sessionToken", false, "Logged in session ID")
	.addInputParam("userId", true, "User ID")
	.addInputParam("password", true, "Password or credential")
	.addInputParam("challengeToken", false, "If there is a challenge object to be passed")
	.addInputParam("param.realmId", false, "Realm ID; defaults to SystemRealm")
	.addInputParam("param.userTemplate", false, "If user info is to be retrieved, pass in a JSON UserInfoBean template structure to indicate fields to retrieve")
	;

}
