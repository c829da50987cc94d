package com.galtenex.am.core.util;

import com.galtenex.am.core.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of string-valued enumerations. Each constant made with a value registers under its
 * class's {@link #getClassName()}, where {@link #valueOf(String, String)} and
 * {@link #getAllValues(String)} find it; constants made with the no-argument constructor are not
 * registered.
 */
public abstract class StringEnum implements IsSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Constants by value, in the order they were made, by class name.
	 */
	private static final Map<String, Map<String, StringEnum>> registry = new HashMap<String, Map<String, StringEnum>>();

	private String enumValue;

	private String label;

	protected StringEnum() {
	}

	/**
	 * The label is the value itself.
	 */
	protected StringEnum(String value) {
		this(value, value);
	}

	/**
	 * Registers this constant; when its class already has a constant of this value, the earlier
	 * one stays registered.
	 */
	protected StringEnum(String value, String label) {
		this.enumValue = value;
		this.label = label;
		// Runs before the subclass constructor body, so the constant is in the registry before the
		// subclass's own fields are set.
		register(this);
	}

	/**
	 * The name the constants of this class register under. It is called from the constructor, so
	 * it must not depend on the subclass's instance fields.
	 */
	public abstract String getClassName();

	public String getEnumValue() {
		return enumValue;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The value, so that {@link #valueOf(String, String)} reads back what this writes.
	 */
	public String toString() {
		return enumValue;
	}

	/**
	 * Equal when both have the same class name and value.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StringEnum)) {
			return false;
		}
		StringEnum other = (StringEnum) o;
		// Compares getClassName, not getClass, so constants of two classes that share a class name
		// and a value are equal.
		return getClassName().equals(other.getClassName())
				&& (enumValue == null ? other.enumValue == null : enumValue.equals(other.enumValue));
	}

	public int hashCode() {
		// Built from the same two parts as equals, so equal constants hash alike.
		return 31 * getClassName().hashCode() + (enumValue == null ? 0 : enumValue.hashCode());
	}

	/**
	 * Synchronized like getEnum and getAllValues; together they guard the one shared registry.
	 */
	private static synchronized void register(StringEnum e) {
		Map<String, StringEnum> values = registry.get(e.getClassName());
		if (values == null) {
			values = new LinkedHashMap<String, StringEnum>();
			registry.put(e.getClassName(), values);
		}
		// A null value is kept as a key like any other.
		if (!values.containsKey(e.enumValue)) {
			values.put(e.enumValue, e);
		}
	}

	/**
	 * Returns the registered constant, or null when there is none.
	 */
	public static synchronized StringEnum getEnum(String className, String value) {
		Map<String, StringEnum> values = registry.get(className);
		return values != null ? values.get(value) : null;
	}

	/**
	 * Like {@link #getEnum(String, String)}, but when nothing is registered under a class name
	 * that names a loadable class, that class is initialized first so that its constants
	 * register. Returns null when there is no such constant.
	 */
	public static StringEnum valueOf(String className, String value) {
		StringEnum e = getEnum(className, value);
		// A null className or value skips the class loading and returns what getEnum found.
		if (e == null && className != null && value != null) {
			try {
				// Initializing the class runs its static initializers, which make and register its
				// constants. The class is loaded through StringEnum's class loader.
				Class.forName(className, true, StringEnum.class.getClassLoader());
				e = getEnum(className, value);
			} catch (ClassNotFoundException ex) {
				// the class name is only a registry key
			}
		}
		return e;
	}

	/**
	 * A new list of the constants registered under the class name, in the order they were made.
	 */
	public static synchronized List<StringEnum> getAllValues(String className) {
		Map<String, StringEnum> values = registry.get(className);
		return values != null ? new ArrayList<StringEnum>(values.values()) : new ArrayList<StringEnum>();
	}
}
