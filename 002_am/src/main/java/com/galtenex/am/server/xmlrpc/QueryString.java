package com.galtenex.am.server.xmlrpc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the name/value pairs of a URL-encoded query string ("n1=v1&amp;n2=v2"), such as the fault
 * strings MapSerializer.buildFaultString writes.
 */
public class QueryString {

	/**
	 * Decoded values by decoded name, in the order the names first appear.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * A pair with no '=' counts as a name with an empty value. When a name is repeated, the first
	 * value is kept.
	 */
	public QueryString(String query) {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			// Empty pairs, as in "a=1&&b=2", are skipped; split already drops trailing ones.
			if (pair.length() == 0) {
				continue;
			}
			// Only the first '=' splits, so "a=b=c" gives name a and value "b=c".
			int i = pair.indexOf('=');
			// Name and value are decoded after splitting, so an encoded '&' or '=' (%26, %3D)
			// stays inside them.
			String name = decode(i < 0 ? pair : pair.substring(0, i));
			String value = i < 0 ? "" : decode(pair.substring(i + 1));
			if (!parameters.containsKey(name)) {
				parameters.put(name, value);
			}
		}
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	/**
	 * Returns null when the name is not in the query string.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Text that is not validly encoded, such as a plain message holding a lone '%', is kept as it
	 * is.
	 */
	private static String decode(String s) {
		try {
			// Besides %XX sequences, URLDecoder also turns '+' into a space.
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}
}
