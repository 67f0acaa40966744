/*
 * Holds the selection state for a regression run in Compose state holders, so anything reading the
 * getters is notified when the values change. Outside OWN_LIST mode, the selected items run on
 * each selected device they support. In OWN_LIST mode, an ordered device list carries its own key
 * set per device, and those sets are edited through the focused device. Presets come in through
 * applyRequest, which matches them against connected devices, or through restoreState, and go out
 * through toPreset. buildSnapshot turns the current state into a RegressionResult.
 */
package app.regression

import androidx.compose.runtime.mutableStateOf
import ge.devtool.app.model.ConnectedDevice

/**
 * Serials in initialSerials that repository.findDevice cannot resolve are dropped. Presets write
 * their retry and stop values into options, and buildSnapshot reads them back.
 */
class DeviceSelectionStore(
    val repository: PresetSnapshot,
    initialSerials: Collection<String>,
    val options: BoundedCounter
) {
    private val modeState = mutableStateOf(RunMode.EACH_DEVICE)
    private val selectedSerialsState = mutableStateOf(
        initialSerials.filter { repository.findDevice(it) != null }.toSet()
    )
    /**
     * Starts with every repository item selected.
     */
    private val itemKeysState = mutableStateOf(repository.items.map { it.key }.toSet())
    private val orderedSerialsState = mutableStateOf<List<String>>(emptyList())
    /**
     * changeMode does not clear this map, so key sets survive a switch away from OWN_LIST and
     * back.
     */
    private val keysByDeviceState = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val searchQueryState = mutableStateOf("")
    private val toggledModulesState = mutableStateOf<Set<String>>(emptySet())
    private val focusedSerialState = mutableStateOf<String?>(null)
    private val presetNameState = mutableStateOf<String?>(null)
    private val statusState = mutableStateOf<PresetNotice?>(null)

    val mode: RunMode get() = modeState.value
    val selectedSerials: Set<String> get() = selectedSerialsState.value
    val itemKeys: Set<String> get() = itemKeysState.value
    val orderedSerials: List<String> get() = orderedSerialsState.value
    val keysByDevice: Map<String, Set<String>> get() = keysByDeviceState.value
    val searchQuery: String get() = searchQueryState.value
    val toggledModules: Set<String> get() = toggledModulesState.value
    val focusedSerial: String? get() = focusedSerialState.value
    val presetName: String? get() = presetNameState.value
    val status: PresetNotice? get() = statusState.value
    val selectedDevices get() = repository.devices.filter { it.serial in selectedSerials }
    val orderedDevices get() = orderedSerials.mapNotNull { repository.findDevice(it) }
    val selectedItems get() = repository.items.filter { it.key in itemKeys }
    /**
     * In OWN_LIST mode this keeps list order and hides devices that have no keys yet.
     */
    val visibleDevices
        get() = if (mode == RunMode.OWN_LIST) {
            orderedDevices.filter { getKeysForDevice(it.serial).isNotEmpty() }
        } else {
            selectedDevices
        }

    fun setSearchQuery(value: String) { searchQueryState.value = value }
    fun updatePresetName(value: String) { presetNameState.value = value.trim() }
    fun replacePresetName(previous: String, value: String) {
        // Replaces the name only if it still equals `previous`, so an edit based on an older
        // value cannot overwrite a newer one.
        if (presetName == previous) presetNameState.value = value.trim()
    }
    /**
     * Clears the name only when it still equals `value`.
     */
    fun clearPresetName(value: String) {
        if (presetName == value) presetNameState.value = null
    }
    /**
     * In own-list mode this counts the keys assigned per device. Otherwise it counts each selected
     * item once per selected device it runs on, so 3 items on 2 devices give 6.
     */
    fun countSelectedKeys() = if (mode == RunMode.OWN_LIST) {
        // For example, two listed devices with 2 and 0 keys give 2, because the second device is
        // not visible.
        visibleDevices.sumOf { getKeysForDevice(it.serial).size }
    } else {
        selectedDevices.sumOf { device ->
            selectedItems.count { it.runsOn(device) }
        }
    }
    fun hasSelection(): Boolean = countSelectedKeys() > 0
    fun getKeysForDevice(serial: String): Set<String> = keysByDevice[serial].orEmpty()
    fun getItemsForDevice(device: ConnectedDevice): List<RunItem> = repository.items.filter { it.runsOn(device) }
    fun getDevicesForKey(key: String): List<ConnectedDevice> = orderedDevices.filter { getKeysForDevice(it.serial).contains(key) }
    /**
     * Only flips membership; this class does not read the set anywhere else.
     */
    fun toggleModule(key: String) { toggledModulesState.value = if (key in toggledModules) toggledModules - key else toggledModules + key }

    fun toggleDevice(serial: String) {
        if (repository.findDevice(serial) == null) return
        selectedSerialsState.value = if (serial in selectedSerials) selectedSerials - serial else selectedSerials + serial
    }

    fun selectAllDevices() {
        // Works as a toggle: when every device is already selected, the selection is cleared
        // instead.
        selectedSerialsState.value = if (allDevicesSelected) emptySet() else repository.devices.map { it.serial }.toSet()
    }

    // True when there are devices and every one of them is already selected.
    val allDevicesSelected: Boolean
        get() = repository.devices.isNotEmpty() && repository.devices.all { it.serial in selectedSerials }

    fun changeMode(nextMode: RunMode) {
        // Only the first switch into OWN_LIST seeds the list from the current selection. A list
        // that already exists keeps its order, even if the selection has changed since.
        if (nextMode == RunMode.OWN_LIST && orderedSerials.isEmpty()) orderedSerialsState.value = selectedDevices.map { it.serial }
        // This reads orderedSerials after the seeding line, so a fresh list focuses its first
        // device.
        if (nextMode == RunMode.OWN_LIST) focusedSerialState.value = focusedSerial?.takeIf { it in orderedSerials } ?: orderedSerials.firstOrNull()
        modeState.value = nextMode
    }

    /**
     * Focusing a device also appends it to the ordered list if missing and clears the search text.
     */
    fun focusDevice(serial: String) {
        if (repository.findDevice(serial) == null) return
        addOrderedDevice(serial)
        focusedSerialState.value = serial
        searchQueryState.value = ""
    }

    fun toggleKeyForFocusedDevice(key: String) {
        // Every guard below returns silently: the focused device must be listed and known, and the
        // item must exist and run on it.
        val current = focusedSerial ?: return
        if (current !in orderedSerials) return
        val device = repository.findDevice(current) ?: return
        val item = repository.findItem(key) ?: return
        if (!item.runsOn(device)) return
        val keys = getKeysForDevice(current)
        putKeysForDevice(current, if (key in keys) keys - key else keys + key)
    }

    // Removes the applicable keys if all are already assigned, otherwise adds them.
    fun setKeysForFocusedDevice(keys: Collection<String>) {
        val current = focusedSerial ?: return
        if (current !in orderedSerials) return
        val device = repository.findDevice(current) ?: return
        // Unknown keys and keys the device cannot run are dropped. So with existing {a} and keys
        // {a, b}, the result is {a, b}; calling it again removes both. An empty `next` leaves the
        // set unchanged.
        val next = keys.filter { repository.findItem(it)?.runsOn(device) == true }.toSet()
        val existing = getKeysForDevice(current)
        putKeysForDevice(current, if (existing.containsAll(next)) existing - next else existing + next)
    }

    private fun putKeysForDevice(serial: String, keys: Set<String>) {
        // The whole map is replaced so the state holder sees a new value. An empty set is still
        // stored as an entry.
        keysByDeviceState.value = keysByDevice + (serial to keys)
    }

    fun addOrderedDevice(serial: String) {
        if (serial !in orderedSerials && repository.findDevice(serial) != null) {
            orderedSerialsState.value = orderedSerials + serial
        }
    }

    fun removeOrderedDevice(serial: String) {
        orderedSerialsState.value = orderedSerials - serial
        keysByDeviceState.value = keysByDevice - serial
        // `orderedSerials` is read after the removal, so the focus falls to the first remaining
        // device, or null.
        if (focusedSerial == serial) focusedSerialState.value = orderedSerials.firstOrNull()
    }

    fun applyRequest(request: Preset) {
        // The matcher only sees each connected device's serial and platform.
        val devices = repository.devices.map { DeviceSummary(it.serial, it.platform) }
        when (val result = RequestMatcher.match(request, devices)) {
            is MatchResult.Matched -> applyResult(request, result)
            is MatchResult.Failure -> statusState.value = PresetNotice(result.message, blocking = true)
        }
    }

    private fun applyResult(request: Preset, result: MatchResult.Matched) {
        // Matched devices that can no longer be found are dropped before anything is stored.
        val serials = result.devices.map { it.serial }.filter { repository.findDevice(it) != null }
        modeState.value = request.mode
        selectedSerialsState.value = serials.toSet()
        if (request.mode == RunMode.OWN_LIST) {
            orderedSerialsState.value = serials
            // Key sets of devices outside the match are discarded, while matched devices keep
            // their existing keys.
            keysByDeviceState.value = keysByDevice.filterKeys { it in serials }
            // Focus stays where it was if that device is still listed; otherwise it moves to the
            // first one.
            focusedSerialState.value = focusedSerial?.takeIf { it in orderedSerials } ?: orderedSerials.firstOrNull()
        }
        // The matched retries and stop-on-first-failure flag go into options.
        options.setCountAndSelected(result.retries, result.stopOnFirstFailure)
        presetNameState.value = request.name
        // Warnings are joined with "; " into a non-blocking notice. No warnings clears any earlier
        // notice.
        statusState.value = result.warnings.takeIf { it.isNotEmpty() }?.joinToString("; ")?.let {
            PresetNotice(it, blocking = false)
        }
    }

    fun restoreState(preset: Preset) {
        // Unlike applyRequest, this skips matching, leaves keysByDevice and the status untouched,
        // and ignores devices without a serial.
        val serials = preset.devices.mapNotNull { it.serial }.filter { repository.findDevice(it) != null }
        modeState.value = preset.mode
        selectedSerialsState.value = serials.toSet()
        if (preset.mode == RunMode.OWN_LIST) {
            orderedSerialsState.value = serials
            focusedSerialState.value = orderedSerials.firstOrNull()
        }
        options.setCountAndSelected(preset.parallelMax, preset.stopOnFirstFail)
        presetNameState.value = preset.name
    }

    fun clearStatus() { statusState.value = null }
    fun toPreset(name: String): Preset = RunSummaryFormatter.buildPlan(name.trim(), this)

    fun buildSnapshot(): RegressionResult? {
        // Returns null when countSelectedKeys is zero, so callers cannot build an empty run.
        if (!hasSelection()) return null
        val executionDevices = visibleDevices
        if (mode == RunMode.OWN_LIST) {
            // Items are kept in repository order, and only those assigned to at least one visible
            // device.
            val actualKeys = repository.items.filter { item ->
                executionDevices.any { getKeysForDevice(it.serial).contains(item.key) }
            }
            // Each device's key list follows repository order rather than the order in which the
            // keys were toggled.
            val targets = executionDevices.associate { device ->
                device.serial to actualKeys.filter { getKeysForDevice(device.serial).contains(it.key) }.map { it.key }
            }
            return RegressionResult(actualKeys.map { it.kind to it.itemId }, executionDevices, KeyAssignments.fromMap(targets), options.count, options.selected)
        }
        // Selected items that run on none of the selected devices are left out of the run.
        val actualKeys = selectedItems.filter { item -> executionDevices.any { item.runsOn(it) } }
        return RegressionResult(actualKeys.map { it.kind to it.itemId }, executionDevices, KeyAssignments(mode), options.count, options.selected)
    }
}
