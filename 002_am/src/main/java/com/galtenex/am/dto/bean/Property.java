package com.galtenex.am.dto.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a transfer object as a property. For collection fields,
 * type and entryType give the concrete collection class and its element class.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	/**
	 * An empty name is the default; an Object.class type or entryType is the default for
	 * non-collection fields.
	 */
	String name() default "";
	Class<?> type() default Object.class;
	Class<?> entryType() default Object.class;
	boolean recordActualType() default false;
}
