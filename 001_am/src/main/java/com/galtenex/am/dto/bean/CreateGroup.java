/*
 * Describes a group to create, with attributes and application or admin-role assignments, as a
 * fluent bean over a core CreateGroup held in the inherited $to field. Both constructors go
 * through setFrom, and the no-arg one first builds a fresh core object. Every setter, assign and
 * unassign call reaches the core object through convertCreateGroup, forwards its arguments
 * unchanged and returns this for chaining. Array helpers convert whole instruction lists in either
 * direction and pass null through.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class CreateGroup extends AbstractInstruction {

	public CreateGroup(com.galtenex.am.xmlrpc.clientcore.CreateGroup to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.CreateGroup convertCreateGroup() {
		// Reusing the cached core object means chained calls all edit one instance rather than
		// rebuilding it each time.
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.CreateGroup)
			return (com.galtenex.am.xmlrpc.clientcore.CreateGroup) this.$to;
		final Map map = this.toMap();
		// This core type has a no-arg constructor, so no placeholder arguments are needed before
		// the map is applied.
		this.$to = new com.galtenex.am.xmlrpc.clientcore.CreateGroup();
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.CreateGroup) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.CreateGroup[] convertCreateGroups(
			CreateGroup[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.CreateGroup[] rv = new com.galtenex.am.xmlrpc.clientcore.CreateGroup[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertCreateGroup();
		return rv;
	}

	public static CreateGroup[] readCreateGroups(com.galtenex.am.xmlrpc.clientcore.CreateGroup[] value) {
		if (value == null)
			return null;
		final CreateGroup[] rv = new CreateGroup[value.length];
		// One wrapper is made per input element, in the same order, and each is populated through
		// setFrom from its core object.
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new CreateGroup(value[r]);
		return rv;
	}

	public CreateGroup() {
		this(new com.galtenex.am.xmlrpc.clientcore.CreateGroup());
	}

	public CreateGroup setSegment(String storeId, String segmentId) {
		this.convertCreateGroup().setSegment(storeId, segmentId);
		return this;
	}

	public CreateGroup setId(String id) {
		this.convertCreateGroup().setId(id);
		return this;
	}

	public CreateGroup setName(String name) {
		this.convertCreateGroup().setName(name);
		return this;
	}

	public CreateGroup setDescription(String description) {
		this.convertCreateGroup().setDescription(description);
		return this;
	}

	public CreateGroup setDN(String dn) {
		this.convertCreateGroup().setDN(dn);
		return this;
	}

	/**
	 * The typed attribute setters share one shape: an attribute name, a value of the given type
	 * and an encrypted flag, all forwarded unchanged to the core object.
	 */
	public CreateGroup setStringAttribute(String name, String value, boolean encrypted) {
		this.convertCreateGroup().setStringAttribute(name, value, encrypted);
		return this;
	}

	public CreateGroup setStringArrayAttribute(String name, String[] value, boolean encrypted) {
		this.convertCreateGroup().setStringArrayAttribute(name, value, encrypted);
		return this;
	}

	public CreateGroup setIntAttribute(String name, int value, boolean encrypted) {
		this.convertCreateGroup().setIntAttribute(name, value, encrypted);
		return this;
	}

	public CreateGroup setTimestampAttribute(String name, Date value, boolean encrypted) {
		this.convertCreateGroup().setTimestampAttribute(name, value, encrypted);
		return this;
	}

	public CreateGroup setBooleanAttribute(String name, boolean value, boolean encrypted) {
		this.convertCreateGroup().setBooleanAttribute(name, value, encrypted);
		return this;
	}

	public CreateGroup assignESSOApplication(String appId) {
		this.convertCreateGroup().assignESSOApplication(appId);
		return this;
	}

	/**
	 * The five strings are passed through in this order: appId, then the user group's store id,
	 * segment id and id, then appGroupId, so callers must keep that order.
	 */
	public CreateGroup assignESSOApplicationWithPasswordSharing(String appId,
			String userGroupStoreId, String userGroupSegmentId, String userGroupId, String appGroupId) {
		this.convertCreateGroup().assignESSOApplicationWithPasswordSharing(
			appId, userGroupStoreId, userGroupSegmentId, userGroupId, appGroupId);
		return this;
	}

	public CreateGroup assignUserApplication(String appId, String role) {
		this.convertCreateGroup().assignUserApplication(appId, role);
		return this;
	}

	public CreateGroup assignAdminRole(String roleId) {
		this.convertCreateGroup().assignAdminRole(roleId);
		return this;
	}

	public CreateGroup unassignAdminRole(String roleId) {
		this.convertCreateGroup().unassignAdminRole(roleId);
		return this;
	}
}
