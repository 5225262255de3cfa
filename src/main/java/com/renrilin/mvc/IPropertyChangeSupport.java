package com.renrilin.mvc;

import java.beans.PropertyChangeListener;

/**
 * A model that tells listeners when one of its properties changes.
 */
public interface IPropertyChangeSupport {

    /**
     * Adds a listener for changes of the named property.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
