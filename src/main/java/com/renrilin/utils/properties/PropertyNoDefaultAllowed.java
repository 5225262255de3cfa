/*
 * Field marker kept at runtime, so reflection can find properties that have to be supplied rather
 * than defaulted.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
/**
 * Marks a property that must be set from outside: it has no default.
 */
public @interface PropertyNoDefaultAllowed {
}
