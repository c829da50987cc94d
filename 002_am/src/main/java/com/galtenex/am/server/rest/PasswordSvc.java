/*
 * Exposes password change and password reset as REST methods. Each method is an AbstractMethod
 * subclass registered by add() in a field initializer, which fills both the ordered list used for
 * listing and the name map used for lookup. init() must run before any exec, because both bodies
 * call the PasswordService it creates. A method reads its named request parameters, wraps a
 * non-empty challenge token in a ChallengeTO and calls the service. It then writes the JSON auth
 * result, or a fault on BaseRuntimeException.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.rest.RestServlet.IMethod;
import com.galtenex.am.server.rest.RestServlet.IRequest;
import com.galtenex.am.server.rest.RestServlet.IResponse;
import com.galtenex.am.server.service.PasswordService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class PasswordSvc implements RestServlet.IService {

	/**
	 * methods keeps registration order for getMethods(), and map gives lookup by name for
	 * getMethod(); both are filled during construction.
	 */
	private ArrayList<IMethod> methods = new ArrayList<IMethod>();
	private HashMap<String, IMethod> map = new HashMap<String, IMethod>();
	private PasswordService svc;

	/**
	 * Returns its argument so the field declaration can chain addInputParam calls. A repeated name
	 * would replace the map entry while both entries stay in the list.
	 */
	private AbstractMethod add(AbstractMethod m) {
		methods.add(m);
		map.put(m.getName(), m);
		return m;
	}

	@Override
	public void init(ServletConfig cfg) {
		svc = new PasswordService();
	}

	@Override
	public IMethod getMethod(String function) {
		// An unknown function name returns null.
		return map.get(function);
	}

	@Override
	public IMethod[] getMethods() {
		// Returns a new array on each call, sized to the current list.
		return methods.toArray(new IMethod[methods.size()]);
	}

	/**
	 * Field initializers run in declaration order, after methods and map above are created, so
	 * add() finds its collections ready.
	 */
	private final IMethod changePassword = add(new AbstractMethod("changePassword", "Change password", "POST"){

		@Override
		public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
			// The full parameter map goes to the service alongside the individual fields extracted
			// below.
			HashMap<String, String> params = RestUtil.readParams(req);
			String sessionToken = req.getParameter("sessionToken");
			String loginModuleId = req.getParameter("loginModuleId");
			String oldPassword = req.getParameter("oldPassword");
			String newPassword = req.getParameter("newPassword");
			ChallengeTO challenge = null;
			String challengeToken = req.getParameter("challengeToken");
			// Null and an empty string both mean no challenge, so the service then receives null.
			if (challengeToken != null && challengeToken.length() > 0) {
				challenge = new ChallengeTO(challengeToken);
			}
			try {
				AuthResultTO rs = svc.changePasswordEx(sessionToken, loginModuleId, oldPassword, newPassword, challenge, params);
				// Only BaseRuntimeException becomes a fault response; anything else propagates out
				// of exec.
				resp.write(RestUtil.toResult(new JsonAuthResult(rs)));
			} catch (BaseRuntimeException e) {
				resp.write(RestUtil.toFault(e));
			}
		}
		
	}).addInputParam("sessionToken", true, "Logged in session ID")
	.addInputParam("loginModuleId", true, "Login Module ID")
	.addInputParam("oldPassword", true, "")
	.addInputParam("newPassword", true, "")
	.addInputParam("challengeToken", false, "Optional: if challenge needs to be passed back");

	private final IMethod resetPassword = add(new AbstractMethod("resetPassword", "Reset password", "POST"){

		@Override
		public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
			HashMap<String, String> params = RestUtil.readParams(req);
			String sessionToken = req.getParameter("sessionToken");
			String loginModuleId = req.getParameter("loginModuleId");
			String userId = req.getParameter("userId");
			String userStoreId = req.getParameter("userStoreId");
			String newPassword = req.getParameter("newPassword");
			ChallengeTO challenge = null;
			String challengeToken = req.getParameter("challengeToken");
			if (challengeToken != null && challengeToken.length() > 0) {
				challenge = new ChallengeTO(challengeToken);
			}
			try {
				// userStoreId is null when the optional parameter is omitted and is passed through
				// unchanged.
				AuthResultTO rs = svc.resetPasswordEx(sessionToken, userId, userStoreId, loginModuleId, newPassword, challenge, params);
				resp.write(RestUtil.toResult(new JsonAuthResult(rs)));
			} catch (BaseRuntimeException e) {
				resp.write(RestUtil.toFault(e));
			}
		}
		
	}).addInputParam("sessionToken", true, "Logged in session ID")
	.addInputParam("loginModuleId", true, "Login Module ID")
	.addInputParam("userId", true, "User ID")
	.addInputParam("userStoreId", false, "User Store ID: optional, defaults to SystemStore")
	.addInputParam("newPassword", true, "")
	.addInputParam("challengeToken", false, "Optional: if challenge needs to be passed back");
	
}
