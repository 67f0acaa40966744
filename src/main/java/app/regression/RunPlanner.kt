package app.regression

import ge.devtool.app.model.DevicePlatform

private const val AUTO_COLLAPSE_ABOVE = 40

fun nullToEmpty(value: String?): String = value ?: ""

/** Module header rows, each followed by its matching item rows while the module is open. */
fun buildRows(store: DeviceSelectionStore): List<RunRow> {
    val query = store.searchQuery.trim()
    val search = query.isNotEmpty()
    val groups = mutableMapOf<String?, MutableList<RunItem>>()
    // mutableMapOf keeps insertion order, so modules appear in the order of their first item.
    // Items with a null moduleId share one group.
    store.repository.items.forEach { groups.getOrPut(it.moduleId) { mutableListOf() } += it }
    val rows = mutableListOf<RunRow>()
    groups.forEach { (_, moduleItems) ->
        val filtered = moduleItems.filter {
            query.isEmpty() || it.itemName.contains(query, true) || it.moduleName.contains(query, true)
        }
        // A module with no matching item is dropped, header included.
        if (filtered.isEmpty()) return@forEach
        // The null-module group gets the key "" so toggledModules can store it like any other module.
        val key = nullToEmpty(moduleItems.first().moduleId)
        // While searching, every module with a match is shown open, whatever its saved open or
        // closed state.
        val open = search || isModuleOpen(store, key)
        // The tag is built from every item of the module, not only the ones matching the search.
        rows += RunRow.Module(
            key = key,
            name = moduleItems.first().moduleName.ifEmpty { "No module" },
            items = filtered,
            open = open,
            tag = groupTag(store, moduleItems),
        )
        if (open) rows += filtered.map { RunRow.Item(it, itemTag(store, it)) }
    }
    return rows
}

/**
 * Lists of up to 40 items start with every module open and [toggledModules] holds the closed
 * module keys; larger lists start closed and [toggledModules] holds the open ones.
 */
fun isModuleOpen(store: DeviceSelectionStore, key: String): Boolean =
    if (store.repository.items.size <= AUTO_COLLAPSE_ABOVE) key !in store.toggledModules
    else key in store.toggledModules

/** Per-item status tag: "not in preset"/"no app id" flags or a run-time estimate. */
fun itemTag(store: DeviceSelectionStore, item: RunItem): RunTag = when (store.mode) {
    RunMode.EACH_DEVICE -> {
        // No tag when the item is in the preset and runs on every selected device.
        val sel = store.selectedDevices
        val onCount = sel.count { item.runsOn(it) }
        // With no device selected there is nothing to check against, so no tag is shown.
        if (sel.isEmpty() || (item.key in store.itemKeys && onCount == sel.size)) {
            RunTag("")
        } else when {
            item.key !in store.itemKeys -> RunTag("not in preset")
            onCount == 0 -> missingAppIdTag(store, item)
            // Runs on some of the selected devices but not on all of them.
            else -> RunTag("not on ${platformNames(store, item)}: no app id", LabelLevel.Warn)
        }
    }
    // One selected device able to run the item is enough to show a time estimate.
    RunMode.SHARED_QUEUE -> if (store.selectedDevices.isEmpty() || store.selectedDevices.any { item.runsOn(it) })
        historyTag(store, listOf(item)) else missingAppIdTag(store, item)
    RunMode.OWN_LIST -> RunTag("")
}

/**
 * Module tag: the tag all items share, otherwise a count of the warned items, or
 * "varies" when none is warned.
 */
fun groupTag(store: DeviceSelectionStore, items: List<RunItem>): RunTag {
    if (store.mode == RunMode.SHARED_QUEUE) {
        val amber = items.map { itemTag(store, it) }.count { it.tone == LabelLevel.Warn }
        return if (amber > 0) RunTag("$amber can't run", LabelLevel.Warn) else historyTag(store, items)
    }
    val tags = items.map { itemTag(store, it) }
    if (tags.distinct().size == 1) return tags.first()
    val amber = tags.count { it.tone == LabelLevel.Warn }
    return when {
        amber == 0 -> RunTag("varies")
        store.mode == RunMode.EACH_DEVICE -> RunTag("$amber not on every device", LabelLevel.Warn)
        else -> RunTag("$amber can't run", LabelLevel.Warn)
    }
}

/** Warns that the item has no app id for some of the selected devices' platforms. */
private fun missingAppIdTag(store: DeviceSelectionStore, item: RunItem): RunTag =
    RunTag("no ${platformNames(store, item)} app id", LabelLevel.Warn)

/** Platforms of the selected devices that the item has no app id for, joined with "/". */
private fun platformNames(store: DeviceSelectionStore, item: RunItem): String =
    store.selectedDevices.map { it.platform }.distinct()
        .filter { it !in item.platforms }
        .joinToString("/") { with(RunSummaryFormatter) { it.shortLabel() } }

/** Estimated run time from history; items without history are counted as new. */
fun historyTag(store: DeviceSelectionStore, items: List<RunItem>): RunTag {
    val hist = items.mapNotNull { store.repository.durations[it.key] }
    // For example, 3 items with history only for two, 60 and 90, give "≈ format(150) + 1 new".
    val missing = items.size - hist.size
    return when {
        hist.isEmpty() -> RunTag("no history")
        missing == 0 -> RunTag("≈ ${DurationFormat.format(hist.sum())}")
        else -> RunTag("≈ ${DurationFormat.format(hist.sum())} + $missing new")
    }
}

/** Header text describing how the selected items are spread over the devices. */
fun summaryText(store: DeviceSelectionStore): String {
    val devices = store.visibleDevices
    val items = store.selectedItems
    return when (store.mode) {
        RunMode.EACH_DEVICE -> if (devices.all { d -> items.all { it.runsOn(d) } })
            "${formatCount(items.size, "item")} on each of ${formatCount(devices.size, "device")}"
        else "${formatCount(store.countSelectedKeys(), "run")} on ${formatCount(devices.size, "device")}"

        RunMode.SHARED_QUEUE -> {
            // Physical iOS devices and iOS simulators are separate queues. Two Android phones, one
            // physical iPhone and one simulator make 3.
            val queues = devices.map { it.platform to (it.platform == DevicePlatform.IOS && it.isPhysicalIos) }
                .distinct().size
            // An item counts only if at least one visible device can run it.
            val shared = items.count { item -> devices.any { item.runsOn(it) } }
            "${formatCount(shared, "item")} shared by ${formatCount(devices.size, "device")}" +
                if (queues > 1) " · $queues queues" else ""
        }

        RunMode.OWN_LIST -> if (store.countSelectedKeys() == 0) "Nothing assigned yet: you decide which device runs what"
        else "${formatCount(store.countSelectedKeys(), "run")} on ${formatCount(devices.size, "device")}, as you assigned them"
    }
}
