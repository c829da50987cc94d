/*
 * Builds an application-creation instruction fluently. Each setter or add call forwards to a core
 * CreateApplication cached in the inherited $to field and returns this, so calls can be chained.
 * The appId constructor wraps a fresh core object through setFrom. The no-arg constructor leaves
 * the bean empty until the first forwarded call converts it from toMap(). Static helpers convert
 * arrays of instructions either way and pass null through.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class CreateApplication extends AbstractInstruction {

	public CreateApplication() {
	}

	public CreateApplication(com.galtenex.am.xmlrpc.clientcore.CreateApplication to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.CreateApplication convertCreateApplication() {
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.CreateApplication)
			return (com.galtenex.am.xmlrpc.clientcore.CreateApplication) this.$to;
		final Map map = this.toMap();
		// The constructor gets null for the app id, and the map taken from toMap() is then applied
		// to the new instance through setFrom.
		this.$to = new com.galtenex.am.xmlrpc.clientcore.CreateApplication(null);
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.CreateApplication) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.CreateApplication[] convertCreateApplications(
			CreateApplication[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.CreateApplication[] rv = new com.galtenex.am.xmlrpc.clientcore.CreateApplication[value.length];
		// Each element must be non-null. The output holds the same cached core instances the beans
		// keep, so later edits through a bean show up in this array.
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertCreateApplication();
		return rv;
	}

	public static CreateApplication[] readCreateApplications(com.galtenex.am.xmlrpc.clientcore.CreateApplication[] value) {
		if (value == null)
			return null;
		final CreateApplication[] rv = new CreateApplication[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new CreateApplication(value[r]);
		return rv;
	}

	public CreateApplication(String appId) {
		this(new com.galtenex.am.xmlrpc.clientcore.CreateApplication(appId));
	}

	/**
	 * Returning this lets a caller write one expression such as new
	 * CreateApplication(id).setName(n).addRole(r, d).
	 */
	public CreateApplication setSegment(String storeId, String segmentId) {
		this.convertCreateApplication().setSegment(storeId, segmentId);
		return this;
	}

	public CreateApplication setName(String name) {
		this.convertCreateApplication().setName(name);
		return this;
	}

	public CreateApplication setDescription(String description) {
		this.convertCreateApplication().setDescription(description);
		return this;
	}

	public CreateApplication addResource(String resource, String description) {
		this.convertCreateApplication().addResource(resource, description);
		return this;
	}

	public CreateApplication addMethod(String method, String description) {
		this.convertCreateApplication().addMethod(method, description);
		return this;
	}

	public CreateApplication addRole(String role, String description) {
		this.convertCreateApplication().addRole(role, description);
		return this;
	}

	public CreateApplication addPermission(String resource, String method, String[] roles) {
		this.convertCreateApplication().addPermission(resource, method, roles);
		return this;
	}

	public CreateApplication setStringAttribute(String name, String value, boolean encrypted) {
		this.convertCreateApplication().setStringAttribute(name, value, encrypted);
		return this;
	}
}
