/*
 * Class-level marker kept at runtime; PropertyContainerInitializer finds marked classes through
 * AnnotationFinder and fills their static property fields.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
/**
 * Marks a class whose static AbstractProperty fields are filled from their annotations.
 */
public @interface PropertyContainer {
}
