/*
 * STAND-IN: annotation of the outside i18n library, which no registry serves.
 * It names the resource bundle that a class's messages belong to.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the resource bundle that holds the messages of the annotated class.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface I18NResourceBundle {

	/** @return the bundle's base name */
	String baseName();

}
