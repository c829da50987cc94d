package com.galtenex.am.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of objects whose data is a set of named fields, such as results and commands. Subclasses
 * offer typed setters over setFieldInternal; once lockInternal has been called, the fields can no
 * longer be set.
 */
public class FieldBasedObject implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A field holding null and an absent field look alike to every getter here.
	 */
	private final Map<String, Object> fields = new HashMap<String, Object>();

	private boolean locked;

	/**
	 * A null value is kept as a field holding null. Throws IllegalStateException once locked.
	 * Returns this so subclasses' setters can chain.
	 */
	protected FieldBasedObject setFieldInternal(String name, Object value) {
		ensureNotLocked();
		fields.put(name, value);
		return this;
	}

	/**
	 * Removes all fields. Throws IllegalStateException once locked.
	 */
	protected void clear() {
		ensureNotLocked();
		fields.clear();
	}

	private void ensureNotLocked() {
		if (locked) {
			throw new IllegalStateException("Object is locked, fields cannot be changed");
		}
	}

	/**
	 * Locking is one-way; nothing here clears the flag.
	 */
	protected void lockInternal() {
		locked = true;
	}

	/**
	 * Returns null when the field is not set or holds null.
	 */
	public Object getField(String name) {
		return fields.get(name);
	}

	/**
	 * The field cast to what the caller expects; a mismatch surfaces as a ClassCastException at
	 * the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFieldAndCast(String name) {
		return (T) fields.get(name);
	}

	/**
	 * The field's toString(), or null when the field is not set.
	 */
	public String getFieldAsString(String name) {
		Object value = fields.get(name);
		return value != null ? value.toString() : null;
	}

	/**
	 * True for Boolean.TRUE or the string "true" (any case); false otherwise, also when the field
	 * is not set.
	 */
	public boolean getFieldAsBoolean(String name) {
		Object value = fields.get(name);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		// Any other value goes by its text, e.g. "TRUE" is true, while "yes" or the Integer 1 is
		// false.
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * The names of the fields that are set; the set is a read-only view.
	 */
	public Set<String> getFieldNames() {
		// The view follows later changes to the fields but cannot be used to change them.
		return Collections.unmodifiableSet(fields.keySet());
	}

	/**
	 * The fields by name, as a read-only view.
	 */
	public Map<String, Object> getFieldsAsMap() {
		return Collections.unmodifiableMap(fields);
	}
}
