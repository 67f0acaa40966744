/*
 * Holds one runnable item with its module and platforms, and checks a device's platform against
 * them.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

data class RunItem(
    val kind: ItemKind,
    val itemId: String,
    val itemName: String,
    val moduleId: String?,
    val moduleName: String,
    val platforms: Set<DevicePlatform>,
) {
    /**
     * Recomputed from kind and itemId on every read.
     */
    val key: String get() = ItemKeys.keyOf(kind, itemId)
    fun runsOn(device: ConnectedDevice): Boolean = device.platform in platforms
}
