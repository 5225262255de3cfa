/*
 * Field marker kept at runtime, so code that prints property values can find this one and hold it
 * back.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
/**
 * Marks a property whose value is never shown in logs.
 */
public @interface SensitiveProperty {
}
