// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): an Access-Request as
// the proxy hook sees it. In changeRequest the packet in hand is the request; the hook names the
// realm the request goes to (setTransparentProxy), adds the servers of that realm and may set the
// attributes to forward. In changeResponse the packet in hand is the proxied server's answer; the
// hook sets the type and attributes of the answer sent back to the NAS.
package com.theorem.radserver3;

import java.util.ArrayList;
import java.util.List;

public class ProxyInfo extends AccessInfo {

	private final String hostRealm;

	private final List<ProxyTarget> targets = new ArrayList<ProxyTarget>();

	private String proxyRealm;

	/** Type and attributes of the packet in hand. */
	private int packetType;

	private AttributeList packetAttributes;

	int responseType;

	ProxyInfo(AccessInfo ai, String hostRealm, int packetType) {
		super(ai);
		this.hostRealm = hostRealm;
		this.packetType = packetType;
		this.packetAttributes = ai.requestAttributes;
		this.responseType = packetType;
	}

	/** The realm of this server (RADIUSServer.setServerInfo): requests sent to it stay here. */
	public String getHostRealm() {
		return hostRealm;
	}

	/** Sends the request on, unchanged apart from set attributes, to the servers of the realm. */
	public void setTransparentProxy(String realm) {
		this.proxyRealm = realm;
	}

	public void addProxyTarget(ProxyTarget target) {
		targets.add(target);
	}

	/** The type (code) of the packet in hand. */
	public int getPacketType() {
		return packetType;
	}

	/** The attributes of the packet in hand. */
	public AttributeList getRequestAttributes() {
		return packetAttributes;
	}

	/** The type (code) of the answer sent back to the NAS. */
	public void setResponseType(int type) {
		this.responseType = type;
	}

	/** The server the request is forwarded to; null when it is handled here. */
	ProxyTarget target() {
		if (proxyRealm == null || proxyRealm.equals(hostRealm)) {
			return null;
		}
		for (ProxyTarget target : targets) {
			if (proxyRealm.equals(target.realm)) {
				return target;
			}
		}
		return null;
	}

	/** Puts the proxied server's answer in hand, for changeResponse. */
	void answerInHand(int type, AttributeList attributes) {
		this.packetType = type;
		this.packetAttributes = attributes;
		this.responseType = type;
		this.responseAttributes = null;
	}
}
