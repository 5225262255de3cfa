/*
 * Supplies the reload step that handlePropertiesReload runs between its two value snapshots.
 */
package com.renrilin.utils.properties

fun interface PropertyReloadCallback {
    fun reloadProperties()
}
