/*
 * Converts between REST requests and JSON text. readParams collects request parameters whose names
 * start with "param." into a plain map. The toResult overloads wrap a value under "result", and
 * the toFault overloads wrap an exception's JSON form under "fault". Each method builds a fresh
 * JSONObject and returns its string form.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;

import java.util.Enumeration;
import java.util.HashMap;

import org.apache.xmlrpc.XmlRpcException;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestUtil
{
    /** Extract all parameters that are aliased with name starting with "param.":
            getParameter("param.Foo") --> map.put("Foo", value);
     */
    public static HashMap<String, String> readParams(RestServlet.IRequest req)
    {
        Enumeration<String> nn = req.getParameterNames();
        HashMap<String, String> map = new HashMap<String, String>();
        while (nn.hasMoreElements())
        {
            String n = nn.nextElement();
            // The prefix match is case-sensitive. A parameter named exactly "param." maps to the
            // empty key.
            if (n.startsWith("param.")) {
                // For a multi-valued parameter, only the value getParameter returns is kept.
                String val = req.getParameter(n);
                String key = n.substring("param.".length());
                map.put(key, val);
            }
        }
        return map;
    }
    
    public static String toResult(Boolean o) {
        JSONObject j = new JSONObject();
        // o must not be null, since booleanValue is called on it.
        JSONUtil.put(j, "result", o.booleanValue());
        return j.toString();
    }
    
    public static String toResult(JSONArray o) {
        JSONObject j = new JSONObject();
        JSONUtil.put(j, "result", o);
        return j.toString();
    }
    
    public static String toResult(JSONObject o) {
        JSONObject j = new JSONObject();
        JSONUtil.put(j, "result", o);
        return j.toString();
    }
    
    public static String toResult(IJsonObject o) {
        JSONObject j = new JSONObject();
        // The wrapped JSON value comes from IJsonObject.get().
        JSONUtil.put(j, "result", o.get());
        return j.toString();
    }
    
    public static String toFault(XmlRpcException e)
    {
        JSONObject x = new JSONObject();
        // The exception is converted by its JSON wrapper, and that JSON is nested under "fault",
        // e.g. {"fault": {...}}.
        JSONUtil.put(x, "fault", new JsonXmlRpcException(e).get());
        return x.toString();
    }
    
    public static String toFault(BaseException e)
    {
        JSONObject x = new JSONObject();
        JSONUtil.put(x, "fault", new JsonBaseException(e).get());
        return x.toString();
    }
    
    public static String toFault(BaseRuntimeException e)
    {
        JSONObject x = new JSONObject();
        JSONUtil.put(x, "fault", new JsonBaseRuntimeException(e).get());
        return x.toString();
    }
}
