/*
 * Offers a query REST service with one registered method, getSystemInfo. Field initializers
 * register AbstractMethod instances in a list and a name map, and init() creates the
 * XmlRpcQueryService the method delegates to. The returned system info map is wrapped as a JSON
 * result, and an XmlRpcException becomes a fault response.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.rest.RestServlet.IMethod;
import com.galtenex.am.server.rest.RestServlet.IRequest;
import com.galtenex.am.server.rest.RestServlet.IResponse;
import com.galtenex.am.server.xmlrpc.XmlRpcQueryService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.xmlrpc.XmlRpcException;

public class QuerySvc implements RestServlet.IService {

	/**
	 * Writes one name=value pair with each side URL-encoded as UTF-8; for example, ("a b", "x&y")
	 * gives a+b=x%26y.
	 */
	private void writePair(IResponse resp, String name, String value) throws UnsupportedEncodingException, IOException {
		resp.write(URLEncoder.encode(name, "UTF-8"));
		resp.write('=');
		resp.write(URLEncoder.encode(value, "UTF-8"));
	}

	/**
	 * These must be declared before getSystemInfo, because its initializer calls add() during
	 * construction.
	 */
	private ArrayList<IMethod> methods = new ArrayList<IMethod>();
	private HashMap<String, IMethod> map = new HashMap<String, IMethod>();

	private AbstractMethod add(AbstractMethod m) {
		methods.add(m);
		map.put(m.getName(), m);
		return m;
	}

	private final IMethod getSystemInfo = add(new AbstractMethod("getSystemInfo", "Get system information", "GET,POST") {

		@SuppressWarnings("unchecked")
		@Override
		public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
			HashMap<String, String> params = RestUtil.readParams(req);
			String sessionToken = req.getParameter("sessionToken");
			try {
				// a "fault" parameter forces a session fault response
				if (params.get("fault") != null) {
					MapSerializer.handleException(new SystemException.SecurityException.SessionInvalid("No session"));
				}
				// xqs is assigned in init(), so init() must precede exec; the raw Map is why the
				// method suppresses unchecked warnings.
				Map m = xqs.getSystemInfo(sessionToken, params);
				resp.write(RestUtil.toResult(new JsonMap(m)));
			} catch (XmlRpcException e) {
				resp.write(RestUtil.toFault(e));
			}
		}
		
	}).addInputParam("sessionToken", false, "Logged in session ID; may be empty")
	.addInputParam("paramNames", false, "List of comma-separated system params to return; if not specified all params will be returned");

	/**
	 * Declared after the method field, but it is only read when exec runs, not during
	 * construction, so the order does not matter.
	 */
	private XmlRpcQueryService xqs;

	@Override
	public void init(ServletConfig cfg) {
		xqs = new XmlRpcQueryService();
	}

	@Override
	public IMethod getMethod(String function) {
		return map.get(function);
	}

	@Override
	public IMethod[] getMethods() {
		return methods.toArray(new IMethod[methods.size()]);
	}

}
