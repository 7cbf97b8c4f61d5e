/*
 * STAND-IN: annotation of the outside i18n library, which no registry serves.
 * It carries a message's default text; the datastore.properties bundle holds the same texts.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the text of the message whose key is the annotated constant's value.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface I18NMessage {

	/** @return the message text, with {0}-style placeholders */
	String value();

}
