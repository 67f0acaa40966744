/*
 * Builds the picker's row list for the focused device. It groups that device's items by module id,
 * keeping modules in the order their first item appears. It then filters items by the trimmed
 * search text against the item or module name. Each group with matches yields a module row,
 * followed by one row per matching item while the module is open. It returns empty when no serial
 * is focused or the repository cannot find that device.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice

internal object PresetGrouper {
    fun buildPickerRows(store: DeviceSelectionStore): List<ListRow> {
        val serial = store.focusedSerial ?: return emptyList()
        val device = store.repository.findDevice(serial) ?: return emptyList()
        val selected = store.getKeysForDevice(serial)
        val filter = store.searchQuery.trim()
        val deviceItems = store.getItemsForDevice(device)
        // A null moduleId is a valid key here, so items without a module form one group of their
        // own.
        val groups = LinkedHashMap<String?, MutableList<RunItem>>()
        deviceItems.forEach { item ->
            groups.getOrPut(item.moduleId) { mutableListOf() }.add(item)
        }
        val rows = mutableListOf<ListRow>()
        for ((moduleId, itemsInModule) in groups) {
            val filtered = itemsInModule.filter {
                filter.isEmpty() ||
                    it.itemName.contains(filter, ignoreCase = true) ||
                    it.moduleName.contains(filter, ignoreCase = true)
            }
            if (filtered.isEmpty()) continue
            val moduleKey = nullToEmpty(moduleId)
            // A search keeps every matching module expanded
            val open = filter.isNotEmpty() || isModuleOpen(store, moduleKey)
            rows += ListRow.Module(
                key = moduleKey,
                name = itemsInModule.first().moduleName.ifEmpty { "No module" },
                keys = filtered.map { it.key },
                picked = filtered.count { selected.contains(it.key) },
                open = open
            )
            if (open) {
                filtered.forEach { item ->
                    rows += ListRow.Item(
                        item = item,
                        picked = selected.contains(item.key),
                        elsewhere = store.getDevicesForKey(item.key).filterNot { entry: ConnectedDevice ->
                            entry.serial == serial
                        }
                    )
                }
            }
        }
        return rows
    }
}
