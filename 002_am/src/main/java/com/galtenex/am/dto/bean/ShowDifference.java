/*
 * Annotation for fields only, kept at runtime so it can be read by reflection, with an optional
 * name.
 */
package com.galtenex.am.dto.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface ShowDifference
{
	String name() default "";
}
