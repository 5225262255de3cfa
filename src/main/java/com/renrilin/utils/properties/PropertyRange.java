/*
 * Runtime field annotation holding the bounds as text, so one form serves every number type.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The closed range a number property must lie in; a blank bound leaves that side open.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyRange {

    String lower() default "";

    String upper() default "";
}
