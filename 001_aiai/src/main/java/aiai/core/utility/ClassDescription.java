package aiai.core.utility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A short description of a class, shown to the user (e.g. when choosing an AI).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassDescription {
	/**
	 * Kept at run time so the description can be read by reflection.
	 */
	String desc();
}
