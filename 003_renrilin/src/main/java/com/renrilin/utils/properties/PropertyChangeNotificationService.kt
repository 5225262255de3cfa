package com.renrilin.utils.properties

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.SystemProperties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * A [PropertyChangeListener] implementation that manages the registered [Runnable] callback actions
 * to execute when the value for a property changes.
 */
open class PropertyChangeNotificationService @JvmOverloads constructor(private val executor: Executor = Executors.newSingleThreadExecutor()) : PropertyChangeListener, PropertyChangeHandler {
    private val propertyChangeCallbacks: MutableMap<String, MutableSet<Runnable>> = ConcurrentHashMap()

    /**
     * Registers a callback to be executed when a property's value changes.
     *
     * @param property - the property to be listened for
     * @param callback - the function to be performed when the property changes
     */
    override fun registerCallback(property: AbstractProperty<*>, callback: Runnable) {
        val propertyName: String = property.propertyName
        registerCallback(propertyName, callback)
    }

    @Synchronized
    override fun registerCallback(propertyName: String, callback: Runnable) {
        // Callbacks are kept per name in registration order; registering the same Runnable twice
        // for one name keeps a single copy, so it runs once per change.
        propertyChangeCallbacks.getOrPut(propertyName) { LinkedHashSet() }.add(callback)
    }

    override fun handleChange(property: AbstractProperty<*>) {
        val propertyName: String = property.propertyName
        handleChange(propertyName)
    }

    override fun handleChange(propertyName: String) {
        val callbacks: Set<Runnable> = (propertyChangeCallbacks as Map<String, Set<Runnable>>).getOrDefault(propertyName, emptySet())
        // Callbacks are handed to the executor, so this returns before they run; the default
        // single-thread executor runs them one at a time.
        for (command in callbacks) executor.execute(command)
    }

    override fun handlePropertiesReload(propReloader: PropertyReloadCallback) {
        // Only names with registered callbacks are read, and before the reload, so the comparison
        // afterwards sees the old values.
        val originalValues = propertyChangeCallbacks.keys.associateWith { propertyName: String -> SystemProperties.getOptional(propertyName) }
        propReloader.reloadProperties()
        val newValues = propertyChangeCallbacks.keys.associateWith { propertyName: String -> SystemProperties.getOptional(propertyName) }
        // Values that compare equal are skipped; only names whose value differs trigger their
        // callbacks.
        newValues.filterNot { (propertyName, value) -> originalValues[propertyName] == value }
                .forEach { (propertyName, value) ->
                    log.debug("Listened for property $propertyName changed during reload. old=${originalValues[propertyName]} new=$value")
                    handleChange(propertyName)
                }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(PropertyChangeNotificationService::class.java)
    }
}
