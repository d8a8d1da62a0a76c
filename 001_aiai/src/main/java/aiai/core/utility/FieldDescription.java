package aiai.core.utility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes what the setting named by a String constant does; read at run time to document the
 * settings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldDescription {
	/**
	 * Kept at run time so the settings can be documented by reading it from each field.
	 */
	String desc();
}
