// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): what the server knows
// of a request from an unknown NAS when it asks the NASCallBack.
package com.theorem.radserver3;

import java.net.InetAddress;

public class NASInfo {

	private final InetAddress sourceAddress;

	NASInfo(InetAddress sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public InetAddress getSourceAddress() {
		return sourceAddress;
	}
}
