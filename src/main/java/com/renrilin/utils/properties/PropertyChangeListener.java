/*
 * Lets code attach a callback to a property, either by its object or by its name.
 */
package com.renrilin.utils.properties;

/**
 * Takes callbacks to be run when a property's value changes.
 */
public interface PropertyChangeListener {

    void registerCallback(AbstractProperty<?> property, Runnable callback);

    void registerCallback(String propertyName, Runnable callback);
}
