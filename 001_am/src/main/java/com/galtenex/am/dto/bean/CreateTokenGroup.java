/*
 * Builds a token-group creation instruction from a vendor, an id and a name. Optional description
 * and segment are then chained through setters that forward to a core CreateTokenGroup cached in
 * the inherited $to field and return this. Conversion reuses that cache, or rebuilds from toMap()
 * when $to holds another type. Array helpers convert either way and return null for null.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class CreateTokenGroup extends AbstractInstruction {

	public CreateTokenGroup(com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup convertCreateTokenGroup() {
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup)
			return (com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup) this.$to;
		final Map map = this.toMap();
		// All three constructor arguments are null here, and the map from toMap() is then applied
		// with setFrom.
		this.$to = new com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup(null, null, null);
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup[] convertCreateTokenGroups(
			CreateTokenGroup[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup[] rv = new com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertCreateTokenGroup();
		return rv;
	}

	public static CreateTokenGroup[] readCreateTokenGroups(com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup[] value) {
		if (value == null)
			return null;
		final CreateTokenGroup[] rv = new CreateTokenGroup[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new CreateTokenGroup(value[r]);
		return rv;
	}

	public CreateTokenGroup(String tokenVendor, String id, String name) {
		// The three strings go to the core constructor in the order vendor, id, name.
		this(new com.galtenex.am.xmlrpc.clientcore.CreateTokenGroup(tokenVendor, id, name));
	}

	public CreateTokenGroup setDescription(String description) {
		this.convertCreateTokenGroup().setDescription(description);
		return this;
	}

	public CreateTokenGroup setSegment(String storeId, String segmentId) {
		this.convertCreateTokenGroup().setSegment(storeId, segmentId);
		return this;
	}

	public CreateTokenGroup setStringAttribute(String name, String value, boolean encrypted) {
		this.convertCreateTokenGroup().setStringAttribute(name, value, encrypted);
		return this;
	}
}
