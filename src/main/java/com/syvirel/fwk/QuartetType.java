package com.syvirel.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as the implementation of an interface that the {@link Registry} creates, see
 * {@link Registry#create(Class, Object...)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetType {

	/**
	 * @return the interface that the class implements for the registry
	 */
	Class<?> intf();

	/**
	 * @return a description of the implementation
	 */
	String description() default "";

}
