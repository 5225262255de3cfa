package com.renrilin.utils.properties

/**
 * Marks that a listen event has occurred that should notify a specific [AbstractProperty] for that name.
 */
interface PropertyChangeHandler {

    /**
     * Asynchronously notify listeners about the property name's value change, in order of registration. This currently
     * just uses a single thread for notification queue that is in FIFO order.
     */
    fun handleChange(property: AbstractProperty<*>)

    /**
     * Asynchronously notify listeners about the property name's value change, in order of registration. This currently
     * just uses a single thread for notification queue that is in FIFO order.
     */
    fun handleChange(propertyName: String)

    /**
     * Synchronously notify listeners about the property name's value change, in order of registration. This guarantees
     * that listeners have been notified before this method returns. Usually [handleChange] should be used unless the
     * property value is needed immediately after being set.
     */
    fun handleChangeImmediately(property: AbstractProperty<*>)

    /**
     * Synchronously notify listeners about the property name's value change, in order of registration. This guarantees
     * that listeners have been notified before this method returns. Usually [handleChange] should be used unless the
     * property value is needed immediately after being set.
     */
    fun handleChangeImmediately(propertyName: String)

    /**
     * re-reads the properties and notifies listeners on any that were changed as a result.
     */
    fun handlePropertiesReload(propReloader: PropertyReloadCallback)
}
