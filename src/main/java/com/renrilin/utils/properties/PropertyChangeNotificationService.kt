/*
 * Keeps a registry of Runnable callbacks keyed by property name and runs them when that property
 * changes. registerCallback fills the map. handleChange hands each callback to the executor, while
 * handleChangeImmediately runs them on the caller's thread. handlePropertiesReload takes a
 * SystemProperties snapshot for every registered name, calls the reload callback, takes a second
 * snapshot, and dispatches asynchronously only the names whose value differs.
 */
package com.renrilin.utils.properties

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.SystemProperties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Manages property change listeners and [PropertyChangeListener] property updates.
 */
open class PropertyChangeNotificationService @JvmOverloads constructor(
    private val executor: Executor = Executors.newSingleThreadExecutor()
) : PropertyChangeListener, PropertyChangeHandler {

    /**
     * Each name maps to a LinkedHashSet, so callbacks keep registration order and the same
     * Runnable registered twice is stored once.
     */
    private val propertyChangeCallbacks: MutableMap<String, MutableSet<Runnable>> = ConcurrentHashMap()

    override fun registerCallback(property: AbstractProperty<*>, callback: Runnable) {
        val propertyName = property.getPropertyName()
        registerCallback(propertyName, callback)
    }

    @Synchronized
    override fun registerCallback(propertyName: String, callback: Runnable) {
        // getOrPut creates the set the first time a name is registered.
        propertyChangeCallbacks.getOrPut(propertyName) { LinkedHashSet() }.add(callback)
    }

    override fun handleChange(property: AbstractProperty<*>) {
        val propertyName = property.getPropertyName()
        handleChange(propertyName)
    }

    override fun handleChange(propertyName: String) {
        // With the default single-thread executor, callbacks run one at a time in submission
        // order; a name with no callbacks does nothing.
        propertyChangeCallbacks.getOrDefault(propertyName, emptySet()).forEach(executor::execute)
    }

    override fun handleChangeImmediately(property: AbstractProperty<*>) {
        val propertyName = property.getPropertyName()
        handleChangeImmediately(propertyName)
    }

    override fun handleChangeImmediately(propertyName: String) {
        propertyChangeCallbacks.getOrDefault(propertyName, emptySet()).forEach(Runnable::run)
    }

    override fun handlePropertiesReload(propReloader: PropertyReloadCallback) {
        // Only registered names are sampled, so a property nobody listens to never causes a
        // notification.
        val originalValues = propertyChangeCallbacks.keys.associateWith(SystemProperties::getOptional)
        propReloader.reloadProperties()
        val newValues = propertyChangeCallbacks.keys.associateWith(SystemProperties::getOptional)
        // For example, a name whose value goes from 5 to 6 is dispatched, while one that stays at
        // 5 is skipped.
        newValues.filterNot { originalValues[it.key] == it.value }
            .forEach {
                log.debug(
                    "Listened for property ${it.key} changed during reload. old="
                        + originalValues[it.key] + " new=" + it.value
                )
                handleChange(it.key)
            }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(PropertyChangeNotificationService::class.java)
    }
}
