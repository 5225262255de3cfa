/*
 * Runs once per class loader: finds every PropertyContainer class, reads each static field typed
 * as AbstractProperty, and hands the object with its field's annotations to PropertyPopulator.
 * Property names are gathered in a map only to detect duplicates, which are logged rather than
 * rejected.
 */
package com.renrilin.utils.properties;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AnnotationFinder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fills the static AbstractProperty fields of every class marked with PropertyContainer from their
 * annotations, once.
 */
final class PropertyContainerInitializer {

    private static final Logger log = LoggerFactory.getLogger(PropertyContainerInitializer.class);

    /**
     * Guarded by the class lock through the synchronized initialize; it is set before the work
     * starts, so a call after a failed run returns at once without retrying.
     */
    private static boolean initialized = false;

    private PropertyContainerInitializer() {
    }

    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        final Map<String, AbstractProperty<?>> defined = new HashMap<String, AbstractProperty<?>>();
        final Set<Class<?>> classes = new AnnotationFinder(PropertyContainer.class).getClasses();
        try {
            for (Class<?> clazz : classes) {
                for (Field field : clazz.getDeclaredFields()) {
                    if (!AbstractProperty.class.isAssignableFrom(field.getType())) {
                        continue;
                    }
                    // An instance field has no single object that get(null) could read, so it
                    // stops the whole run.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        throw new IllegalArgumentException("A property is defined in a non-static way.  propertyField = " + field);
                    }
                    field.setAccessible(true);
                    final AbstractProperty<?> prop = (AbstractProperty<?>) field.get(null);
                    // A static property field left null is skipped and never populated.
                    if (prop == null) {
                        continue;
                    }
                    PropertyPopulator.populate(prop, field.getAnnotations());
                    // When two fields share a name the later one takes the map slot and the clash
                    // is logged; the same object reached from two fields doesn't count as a clash.
                    final AbstractProperty<?> other = defined.put(prop.getPropertyName(), prop);
                    if (other != null && other != prop) {
                        log.warn("Property name collision: {} vs {}", other, prop);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not initialize properties. exception = {}", e.getMessage());
            // Reflection and populate failures alike are wrapped here, so callers see one
            // unchecked exception.
            throw new DebugRuntimeException("Could not initialize properties.", e);
        }
        log.debug("Initialized {} annotated properties", defined.size());
    }
}
