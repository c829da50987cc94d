// Stand-in for TomcatMonitoringValve (com.galtenex.amutil.tomcat): a Tomcat valve that reports how
// busy the request threads of the servlet container's connector are. The real valve extends
// Tomcat's ValveBase, which no dependency of this build provides, so this stand-in is a plain
// class. It reads the same figures from the ThreadPool MBeans Tomcat registers in the platform
// MBean server (Catalina:type=ThreadPool,name=...); outside Tomcat there are none, and the counts
// are 0 and the connector name null.
package com.galtenex.amutil.tomcat;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TomcatMonitoringValve {

	private static final String THREAD_POOL_QUERY = "*:type=ThreadPool,*";

	private TomcatMonitoringValve() {
	}

	/**
	 * @return the number of the connector's threads serving a request, 0 when there is no connector
	 */
	public static int getThreadBusyCount() {
		return getIntAttribute("currentThreadsBusy");
	}

	/**
	 * @return the number of threads in the connector's pool, 0 when there is no connector
	 */
	public static int getThreadCurrentCount() {
		return getIntAttribute("currentThreadCount");
	}

	/**
	 * @return the connector's name, e.g. "http-nio-8080", or null when there is no connector
	 */
	public static String getConnectorName() {
		ObjectName pool = findThreadPool();
		if (pool == null) {
			return null;
		}
		String name = pool.getKeyProperty("name");
		// ObjectName values may be quoted
		if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			name = ObjectName.unquote(name);
		}
		return name;
	}

	private static int getIntAttribute(String attribute) {
		ObjectName pool = findThreadPool();
		if (pool == null) {
			return 0;
		}
		try {
			Object value = ManagementFactory.getPlatformMBeanServer().getAttribute(pool, attribute);
			return value instanceof Number ? ((Number) value).intValue() : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The first thread pool by name, when Tomcat runs several connectors.
	 */
	private static ObjectName findThreadPool() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> pools = new TreeSet<ObjectName>(server.queryNames(new ObjectName(THREAD_POOL_QUERY), null));
			return pools.isEmpty() ? null : pools.iterator().next();
		} catch (Exception e) {
			return null;
		}
	}
}
