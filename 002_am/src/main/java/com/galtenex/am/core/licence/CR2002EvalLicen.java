/*
 * Collects evaluation-licence settings into one Properties object: first every JVM system property
 * whose key starts with "$EvaluationLicence.", then name/value pairs from the server attribute,
 * which overwrite system properties of the same name.
 */
package com.galtenex.am.core.licence;

import com.galtenex.am.core.IServer;

import java.util.Properties;

public class CR2002EvalLicen {
	static Properties getProperties(IServer server) {
		Properties props = new Properties();

		for (Object o : System.getProperties().keySet()) {
			String key = (String) o;
			if (key.startsWith("$EvaluationLicence.")) {
				props.setProperty(key, System.getProperty(key));
			}
		}

		// Server attribute holds tab-separated name/value pairs
		String setting = server.getAttributeStringValue("_$EvaluationLicence");
		if (setting != null && setting.length() > 0) {
			String[] nvps = setting.split("\t");
			for (int i = 0; i < nvps.length; i += 2) {
				props.setProperty("$EvaluationLicence." + nvps[i], nvps[i + 1]);
			}
		}

		return props;
	}
}
