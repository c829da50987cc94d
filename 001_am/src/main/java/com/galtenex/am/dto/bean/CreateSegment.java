/*
 * Describes a segment to create under a parent segment, as a fluent bean over a core CreateSegment
 * cached in the inherited $to field. The two-id constructor builds the core object from the parent
 * segment id and the new id, then wraps it through setFrom. Later setters reach that object
 * through convertCreateSegment and return this. Array helpers map instruction lists in both
 * directions and keep null as null.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class CreateSegment extends AbstractInstruction {

	public CreateSegment(com.galtenex.am.xmlrpc.clientcore.CreateSegment to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.CreateSegment convertCreateSegment() {
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.CreateSegment)
			return (com.galtenex.am.xmlrpc.clientcore.CreateSegment) this.$to;
		final Map map = this.toMap();
		// Both constructor ids are null here, and the values from toMap() are applied next through
		// setFrom.
		this.$to = new com.galtenex.am.xmlrpc.clientcore.CreateSegment(null, null);
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.CreateSegment) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.CreateSegment[] convertCreateSegments(
			CreateSegment[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.CreateSegment[] rv = new com.galtenex.am.xmlrpc.clientcore.CreateSegment[value.length];
		// Elements must be non-null, and each output slot shares the bean's cached core object.
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertCreateSegment();
		return rv;
	}

	public static CreateSegment[] readCreateSegments(com.galtenex.am.xmlrpc.clientcore.CreateSegment[] value) {
		if (value == null)
			return null;
		final CreateSegment[] rv = new CreateSegment[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new CreateSegment(value[r]);
		return rv;
	}

	/**
	 * Argument order matters: the parent comes first, then the new segment's id. For example,
	 * ("root", "sales") makes sales a child of root.
	 */
	public CreateSegment(String parentSegmentId, String id) {
		this(new com.galtenex.am.xmlrpc.clientcore.CreateSegment(parentSegmentId, id));
	}

	public CreateSegment setName(String name) {
		this.convertCreateSegment().setName(name);
		return this;
	}

	public CreateSegment setDescription(String description) {
		this.convertCreateSegment().setDescription(description);
		return this;
	}

	/**
	 * Each attribute setter forwards its name, typed value and encrypted flag without checks.
	 */
	public CreateSegment setStringAttribute(String name, String value, boolean encrypted) {
		this.convertCreateSegment().setStringAttribute(name, value, encrypted);
		return this;
	}

	public CreateSegment setStringArrayAttribute(String name, String[] value, boolean encrypted) {
		this.convertCreateSegment().setStringArrayAttribute(name, value, encrypted);
		return this;
	}

	public CreateSegment setIntAttribute(String name, int value, boolean encrypted) {
		this.convertCreateSegment().setIntAttribute(name, value, encrypted);
		return this;
	}

	public CreateSegment setTimestampAttribute(String name, Date value, boolean encrypted) {
		this.convertCreateSegment().setTimestampAttribute(name, value, encrypted);
		return this;
	}

	public CreateSegment setBooleanAttribute(String name, boolean value, boolean encrypted) {
		this.convertCreateSegment().setBooleanAttribute(name, value, encrypted);
		return this;
	}
}
