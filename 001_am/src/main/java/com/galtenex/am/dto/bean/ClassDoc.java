package com.galtenex.am.dto.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a bean class with its name and Chinese name. Read at runtime.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassDoc
{
	/**
	 * Every element has no default, so each use of the annotation must give both name and
	 * chineseName.
	 */
	String name();
	String chineseName();
}
