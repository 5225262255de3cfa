/*
 * Specializes ClassFinder to return the types that carry one given annotation, as found through
 * reflections().
 */
package com.renrilin.utils;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * Finds the classes marked with an annotation.
 */
public class AnnotationFinder extends ClassFinder<Object> {

    private final Class<? extends Annotation> annotation;

    public AnnotationFinder(final Class<? extends Annotation> annotation) {
        this.annotation = annotation;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Set<Class<?>> getClasses() {
        // The raw cast only changes the element type the compiler sees; the set is returned just
        // as getTypesAnnotatedWith gave it.
        return (Set) reflections().getTypesAnnotatedWith(annotation);
    }
}
