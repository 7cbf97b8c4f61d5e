package com.selsaren.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to mark IDEAs.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Idea {
	
	/**
	 * Retained only in source, so this annotation is invisible at run time.
	 */
	String author();
	
	String description() default "";
	
}
