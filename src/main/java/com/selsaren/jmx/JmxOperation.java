package com.selsaren.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that a monitored component exposes as a JMX operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxOperation {

	/** @return the name of the operation, the method's name when empty */
	String name() default "";

	/** @return the description of the operation */
	String desc() default "";

	/** @return the names of the parameters, in order */
	String[] params() default {};

}
