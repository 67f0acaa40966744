/*
 * Builds the columns of the device grid from a DeviceSelectionStore. buildColumns groups the
 * selected devices by platform and asks DeviceGrouping to split the selected item keys across each
 * group's serials. It then resolves each key to an item and applies the shared search filter,
 * adding a column for items no selected device can run. buildDeviceColumns instead lists every
 * ordered device with the keys the store holds for it.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

internal fun buildColumns(store: DeviceSelectionStore): List<DeviceColumn> {
    val planned = groupByPlatform(store)
    val columns = ArrayList<DeviceColumn>()

    store.selectedDevices.forEach { device ->
        val refs = planned[device.serial]?.refs ?: emptyList()
        // Keys that findItem cannot resolve are dropped here, so position (index + 1) is assigned
        // before the search filter: numbering stays stable while searching, and total counts every
        // resolved item.
        val items = refs.mapNotNull { store.repository.findItem(it.key) }
        columns += DeviceColumn(
            key = device.serial,
            device = device,
            items = items.mapIndexed { index, item ->
                ColumnItem(item, index + 1)
            }.filter { matchesSearch(store, it.item) },
            total = items.size,
            tag = historyTag(store, items),
        )
    }

    // Selected items that none of the selected devices can run
    val cantRun = store.selectedItems.filter { item ->
        store.selectedDevices.isNotEmpty() && store.selectedDevices.none { item.runsOn(it) }
    }
    // An empty device selection makes cantRun empty, so this column appears only when devices are
    // selected.
    if (cantRun.isNotEmpty()) {
        columns += DeviceColumn(
            key = "cant-run",
            device = null,
            items = cantRun.filter { matchesSearch(store, it) }.map { ColumnItem(it) },
            total = cantRun.size,
            tag = RunTag("won't run", LabelLevel.Warn),
            warn = true,
        )
    }
    return columns
}

/** Every ordered device as a column, listing the items whose keys the store holds for that device. */
internal fun buildDeviceColumns(store: DeviceSelectionStore): List<DeviceColumn> =
    store.orderedDevices.map { device ->
        val items = store.repository.items.filter { it.key in store.getKeysForDevice(device.serial) }
        DeviceColumn(
            key = device.serial,
            device = device,
            items = items.map { ColumnItem(it) },
            total = items.size,
            tag = RunTag(""),
        )
    }

/**
 * A blank or whitespace-only query matches everything; " Login " is trimmed and matches module
 * "login-flow" case-insensitively.
 */
internal fun matchesSearch(store: DeviceSelectionStore, item: RunItem): Boolean {
    val query = store.searchQuery.trim()
    return query.isEmpty() ||
        item.itemName.contains(query, ignoreCase = true) ||
        item.moduleName.contains(query, ignoreCase = true)
}

/**
 * The key separates physical iOS devices from other iOS devices; each group gets only items
 * listing its platform, plus their durations. associateBy keeps the last group per key.
 */
private fun groupByPlatform(store: DeviceSelectionStore): Map<String, DeviceGrouping.PlatformGroup> {
    val byKey = LinkedHashMap<Pair<DevicePlatform, Boolean>, MutableList<ConnectedDevice>>()
    store.selectedDevices.forEach { device ->
        val key = device.platform to (device.platform == DevicePlatform.IOS && device.isPhysicalIos)
        byKey.getOrPut(key) { mutableListOf() }.add(device)
    }

    return byKey.flatMap { (key, devices) ->
        val keys = store.selectedItems
            .filter { key.first in it.platforms }
            .map { it.key }
        DeviceGrouping.group(
            itemKeys = keys,
            serials = devices.map { it.serial },
            durations = store.repository.durations
                .filterKeys { it in keys }
                .toMap(linkedMapOf()),
            estimateMillis = store.repository.estimateMillis,
        )
    }.associateBy { it.key }
}
