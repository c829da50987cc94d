/*
 * Publishes a single REST operation, getDPParams, that restores the caller's session from its
 * token, asks the server context's data protection service for a module's parameters and writes
 * them as JSON or as a fault. The operation is added to a list and a name map while the fields
 * initialise, and is found through getMethod or getMethods.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataProtectionException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.rest.RestServlet.IMethod;
import com.galtenex.am.server.rest.RestServlet.IRequest;
import com.galtenex.am.server.rest.RestServlet.IResponse;
import com.galtenex.am.server.rest.RestServlet.IService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class DataProtectionSvc implements IService {
	
	/**
	 * Must be declared before the operation field, whose initialiser calls add.
	 */
	private ArrayList<IMethod> methods = new ArrayList<IMethod>();
	private HashMap<String, IMethod> map = new HashMap<String, IMethod>();
	private AbstractMethod add(AbstractMethod m) {
		methods.add(m);
		map.put(m.getName(), m);
		return m;
	}

	/**
	 * Nothing to set up; the operation needs no state created here.
	 */
	public void init(ServletConfig cfg) {
	}

	public IMethod getMethod(String function) {
		return map.get(function);
	}
	public IMethod[] getMethods() {
		return methods.toArray(new IMethod[methods.size()]);
	}
	
	private final IMethod getDPParams = add(
		new AbstractMethod(
			"getDPParams",
			"Get Data Protection Params",
			"GET,POST") {
			public void exec(IRequest req, IResponse resp)
			throws ServletException, IOException {
				HashMap<String, String> params = RestUtil.readParams(req);
				
				String sessionToken = req.getParameter("sessionToken");
				String moduleId = req.getParameter("moduleId");
				
				// Runs outside the try, so anything Session.restore throws leaves exec rather than
				// being written as a fault.
				Session session = Session.restore(sessionToken);
				IServerContext cx = J2seServerContext.getInstance();
				// BaseRuntimeException and DataProtectionException are both turned into faults on
				// the response.
				try {
					DPParams rs = cx.getDataProtectionService().getDPParams(session, moduleId, params);					
					resp.write(RestUtil.toResult(new JsonDPParams(rs)));					
				} catch (BaseRuntimeException e) {
					resp.write(RestUtil.toFault(e));
				} catch (DataProtectionException e) {
					resp.write(RestUtil.toFault(e));
				}
			}
		}
	)
		.addInputParam("sessionToken", false, "Logged in session ID")
		.addInputParam("moduleId", true, "Module ID")
		;

}
