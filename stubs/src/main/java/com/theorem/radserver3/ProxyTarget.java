// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): a RADIUS server that
// requests of a realm are forwarded to (ProxyInfo.addProxyTarget).
package com.theorem.radserver3;

import java.net.InetAddress;

public class ProxyTarget {

	final String realm;

	final InetAddress address;

	final int authPort;

	final int acctPort;

	final String secret;

	public ProxyTarget(String realm, InetAddress address, int authPort, int acctPort, String secret) {
		this.realm = realm;
		this.address = address;
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.secret = secret;
	}
}
