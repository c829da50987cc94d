// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): a NAS (RADIUS client)
// the server answers: its address, its name and the secret it shares with the server.
package com.theorem.radserver3;

import java.net.InetAddress;

public class NAS {

	public final InetAddress NAS_Address;

	final String name;

	final String secret;

	public NAS(InetAddress address, String name, String secret) {
		this.NAS_Address = address;
		this.name = name;
		this.secret = secret;
	}
}
