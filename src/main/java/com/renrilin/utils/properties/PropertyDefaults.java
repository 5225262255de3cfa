/*
 * Container annotation Java uses to hold repeated PropertyDefault annotations on one field;
 * value() returns them all.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds several PropertyDefault entries of one field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyDefaults {

    PropertyDefault[] value();
}
