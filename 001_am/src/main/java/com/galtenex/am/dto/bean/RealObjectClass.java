package com.galtenex.am.dto.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names, on a bean's constructor, the clientcore transfer object class the bean wraps. Read at
 * runtime.
 */
@Target(ElementType.CONSTRUCTOR)
@Retention(RetentionPolicy.RUNTIME)
public @interface RealObjectClass
{
	Class<?> value();
}
