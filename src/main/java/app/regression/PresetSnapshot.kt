/*
 * Resolves a preset definition against online devices and timing data. fromDefinition turns each
 * preset item into a RunItem by looking up its scenario or chain, and drops any item it cannot
 * find. It names modules through the definition's mappings, keeps only online devices, and re-keys
 * durations by item key. The constructor computes the estimate and indexes items by key for
 * findItem.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

class PresetSnapshot(
    val items: List<RunItem>,
    val devices: List<ConnectedDevice>,
    val durations: Map<String, Long>,
    private val definition: PresetDefinition
) {
    /**
     * This is computed once here, from whatever durations map the constructor receives.
     */
    val estimateMillis: Long = DeviceGrouping.estimateMillis(durations, 30_000L)
    /**
     * If two items share a key, associateBy keeps the later one.
     */
    private val itemsByKey: Map<String, RunItem> = items.associateBy { it.key }

    fun findItem(key: String): RunItem? {
        return itemsByKey[key]
    }

    fun findDevice(serial: String): ConnectedDevice? {
        return devices.firstOrNull { it.serial == serial }
    }

    companion object {
        fun fromDefinition(
            definition: PresetDefinition,
            devices: List<ConnectedDevice>,
            platformsByItem: Map<String, Set<DevicePlatform>>,
            durations: Map<String, Long>
        ): PresetSnapshot {
            // If several mappings share a source, the last one wins.
            val mappings = definition.mappings.associateBy({ it.source }) { it.target }
            val items = definition.items.mapNotNull { presetItem ->
                // Item name and module id of the referenced scenario or chain
                val nameAndModule = when (presetItem.kind) {
                    ItemKind.SCENARIO -> definition.scenarios.firstOrNull { it.id == presetItem.id }
                        ?.let { it.name to it.moduleId }
                    ItemKind.CHAIN -> definition.chains.firstOrNull { it.id == presetItem.id }
                        ?.let { it.name to it.moduleId }
                } ?: return@mapNotNull null
                val itemKey = ItemKeys.keyOf(presetItem.kind, presetItem.id)
                RunItem(
                    kind = presetItem.kind,
                    itemId = presetItem.id,
                    itemName = nameAndModule.first,
                    moduleId = nameAndModule.second,
                    moduleName = nameAndModule.second?.let { mappings[it] }.orEmpty(),
                    platforms = platformsByItem[itemKey] ?: DevicePlatform.all().toSet()
                )
            }
            val itemDurations = items.mapNotNull { item ->
                durations[item.itemId]?.let { duration -> item.key to duration }
            }.toMap()
            return PresetSnapshot(
                items = items,
                devices = devices.filter { it.isOnline },
                durations = itemDurations,
                definition = definition
            )
        }
    }
}
