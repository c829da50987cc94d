// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): an Access-Request as
// the access hook sees it: the NAS that sent it, the User-Name (split at its last '@' into name
// and realm), the User-Password revealed with the NAS secret (RFC 2865 section 5.2) and all
// attributes; the hook may set the attributes of the Access-Accept.
package com.theorem.radserver3;

import java.net.InetAddress;

public class AccessInfo {

	final InetAddress sourceAddress;

	final NAS nas;

	final String userName;

	final String password;

	final AttributeList requestAttributes;

	/** Attributes of the answer; null until a hook sets them. */
	AttributeList responseAttributes;

	AccessInfo(InetAddress sourceAddress, NAS nas, String userName, String password,
			AttributeList requestAttributes) {
		this.sourceAddress = sourceAddress;
		this.nas = nas;
		this.userName = userName;
		this.password = password;
		this.requestAttributes = requestAttributes;
	}

	AccessInfo(AccessInfo ai) {
		this(ai.sourceAddress, ai.nas, ai.userName, ai.password, ai.requestAttributes);
	}

	/** The address the request came from. */
	public InetAddress getSourceAddress() {
		return sourceAddress;
	}

	/** The User-Name as the NAS sent it; null when it sent none. */
	public String getUserName() {
		return userName;
	}

	/** The User-Name without its realm ("bob" for "bob@corp"). */
	public String getName() {
		if (userName == null) {
			return null;
		}
		int at = userName.lastIndexOf('@');
		return at < 0 ? userName : userName.substring(0, at);
	}

	/** The realm of the User-Name ("corp" for "bob@corp"); null when it has none. */
	public String getRealm() {
		if (userName == null) {
			return null;
		}
		int at = userName.lastIndexOf('@');
		return at < 0 ? null : userName.substring(at + 1);
	}

	/** The User-Password in clear; null when the request carried none (e.g. CHAP). */
	public String getPassword() {
		return password;
	}

	/** The attributes of the request. */
	public AttributeList getRequestAttributeList() {
		return requestAttributes;
	}

	public void setResponseAttributes(AttributeList list) {
		this.responseAttributes = list;
	}
}
