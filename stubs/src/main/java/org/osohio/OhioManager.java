// Stand-in for the open-source OHIO implementation (org.osohio): opens sessions to
// TN5250 hosts. The sessions it opens emulate no terminal and never connect (see OhioSession).
package org.osohio;

import java.util.Properties;

import org.ohio.iOhioSession;

public class OhioManager {

	/**
	 * Opens a session to the host named by OS_OHIO_SESSION_HOST and OS_OHIO_SESSION_HOST_PORT in
	 * the properties.
	 */
	public iOhioSession openSession(Properties properties, String configurationResource, String sessionName) {
		return new OhioSession(properties.getProperty("OS_OHIO_SESSION_HOST"),
				properties.getProperty("OS_OHIO_SESSION_HOST_PORT"), sessionName);
	}
}
