package com.galtenex.am.core.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Job metadata.
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface JobDescription {
    /**
     * Job name; when blank, the class's simple name is used, and nameGenerator takes precedence
     * over both.
     */
    String name() default "";

    /**
     * IJobNameGenerator itself is the marker for no generator; any other class is instantiated
     * through its no-argument constructor for each submission.
     */
    Class<?extends IJobNameGenerator> nameGenerator() default IJobNameGenerator.class;

    /**
     * Suggestively specify the product name of the subsystem.
     */
    String productName();

    /**
     * Suggestively specify the module name of the subsystem.
     */
    String moduleName();
}
