/*
 * Builds a Preset from the device-selection store and renders it as one summary line. buildPlan
 * copies the mode and options and converts each chosen device through toDeviceTarget; summarize
 * joins the device text with an options suffix.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/**
 * Turns the device-selection state into a [Preset] and builds one-line summaries of it.
 */
object RunSummaryFormatter {

    /**
     * Only OWN_LIST mode takes the store's ordered list; every other mode takes the selected
     * devices.
     */
    fun buildPlan(name: String, store: DeviceSelectionStore): Preset = Preset(
        name             = name,
        mode             = store.mode,
        devices          = (if (store.mode == RunMode.OWN_LIST) store.orderedDevices
                            else store.selectedDevices).map { it.toDeviceTarget() },
        parallelMax      = store.options.count,
        stopOnFirstFail  = store.options.selected,
    )

    fun ConnectedDevice.toDeviceTarget(): DeviceTarget =
        DeviceTarget.of(platform, serial, describeDevice(this))

    fun modeLabel(mode: RunMode): String = when (mode) {
        RunMode.EACH_DEVICE  -> "Same on each"
        RunMode.SHARED_QUEUE -> "Balanced"
        RunMode.OWN_LIST     -> "Manual"
    }

    fun summarize(preset: Preset): String =
        describeDevices(preset) + describeOptions(preset.parallelMax, preset.stopOnFirstFail)

    private fun describeDevices(preset: Preset): String {
        if (preset.devices.isEmpty()) return "No devices"
        return preset.devices.joinToString(", ") { target ->
            val serial = target.serial
            // A target without a serial means any device of that platform, and a missing count
            // reads as one, e.g. count 2 on IOS gives "Any 2 iOS"; otherwise the label is shown,
            // falling back to the serial.
            if (serial == null) "Any ${target.count ?: 1} ${target.platform.shortLabel()}"
            else target.label ?: serial
        }
    }

    fun describeOptions(retries: Int, stopOnFirstFailure: Boolean): String {
        var s = ""
        // Each part carries its own " · " prefix so the result attaches straight after the device
        // text, e.g. (3, true) gives " · 3 retries · stop on first failure", and (0, false) gives
        // "".
        if (retries > 0) s += " · " + retryLabel(retries)
        if (stopOnFirstFailure) s += " · stop on first failure"
        return s
    }

    fun DevicePlatform.shortLabel(): String = if (this == DevicePlatform.IOS) "iOS" else "Android"
}
