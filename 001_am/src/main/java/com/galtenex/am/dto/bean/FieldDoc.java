package com.galtenex.am.dto.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a bean field on its accessor: field name, Chinese name, default value and whether
 * it may be empty ("是" yes / "否" no). Read at runtime.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDoc
{
	/**
	 * No element has a default, so each use must give all four values.
	 */
	String name();
	String chineseName();
	String defaultValue();
	String notNull();
}
