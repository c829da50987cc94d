/*
 * Turns an XML-RPC fault into JSON: the numeric code goes under "code", and each name/value pair
 * parsed from the fault message becomes its own top-level key.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.server.xmlrpc.QueryString;

import java.util.Enumeration;

import org.apache.xmlrpc.XmlRpcException;
import org.json.JSONObject;

public class JsonXmlRpcException implements IJsonObject {

	private XmlRpcException xe;

	public JsonXmlRpcException(XmlRpcException x) {
		xe = x;
	}

	@Override
	public JSONObject get() {
		JSONObject x = new JSONObject();
		JSONUtil.put(x, "code", xe.code);
		// Without a message, only the code is written.
		if (xe.getMessage() != null) {
			// the fault message is a query string of name/value pairs
			QueryString qs = new QueryString(xe.getMessage());
			@SuppressWarnings("unchecked")
			Enumeration<String> nn = qs.getParameterNames();
			String n = null;
			while (nn.hasMoreElements()) {
				n = nn.nextElement();
				JSONUtil.put(x, n, qs.getParameter(n));
			}
		}
		return x;
	}

	@Override
	public void set(JSONObject jo) {
	}

}
