/*
 * Wraps the strings that TypeUtil.stringJoin builds with a comma and quote character in
 * parentheses.
 */
package com.galtenex.am.hibernate.util;

import com.galtenex.am.core.util.TypeUtil;

import java.util.Collection;

public class QueryHelper {

	private QueryHelper() {
	}

	public static String buildInQuery(Collection<String> collection) {
		return ("(" + TypeUtil.stringJoin(collection, ',', '\'') + ")");
	}
}
