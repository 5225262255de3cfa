package com.renrilin.utils.properties

/**
 * Contract for reacting to property changes, addressed either by the property object or by its
 * name, and for running reloads.
 */
interface PropertyChangeHandler {
    /**
     * Handles changes in the values of properties.
     *
     * @param property - The property that changed.
     */
    fun handleChange(property: AbstractProperty<*>)

    /**
     * Handles changes in the value of a property.
     *
     * @param propertyName - The name of the property that changed.
     */
    fun handleChange(propertyName: String)

    /**
     * Reloads properties and handles any changes that occurred as a result of the reload.
     *
     * @param propReloader - The action used to reload properties.
     */
    fun handlePropertiesReload(propReloader: PropertyReloadCallback)
}
