/*
 * Is read by reflection at runtime from property fields and supplies their name, their default and
 * flags; defaultToNull is a separate member because an annotation member can never itself hold
 * null, so a null default can only be asked for this way.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a property field and gives its default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    /** The system property the value is read from. */
    String name();

    /** The default in text form; the marker value means none was given. */
    String defaultValue() default "ThisIsADefaultValue";

    /** Whether the default is null. */
    boolean defaultToNull() default false;

    /** Whether a changed value takes effect only after a restart. */
    boolean requiresRestart() default true;

    boolean exposed() default false;

    boolean webRequestable() default false;
}
