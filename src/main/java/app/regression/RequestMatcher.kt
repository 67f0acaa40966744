/*
 * Matches a preset's device targets to the online devices in two passes: named serials first, then
 * platform pools. Each shortfall becomes a warning. Matching fails only when nothing is picked at
 * all; otherwise it returns the picks together with the preset's settings.
 */
package app.regression

import ge.devtool.app.model.DevicePlatform

/** An online device as the matcher sees it. */
data class DeviceSummary(val serial: String, val platform: DevicePlatform)

sealed interface MatchResult {
    /** The devices picked for the preset, its [retries] and [stopOnFirstFailure] flag, and what it lacked. */
    data class Matched(
        val devices: List<DeviceSummary>,
        val retries: Int,
        val stopOnFirstFailure: Boolean,
        val warnings: List<String>,
    ) : MatchResult

    data class Failure(val message: String) : MatchResult
}

/** Fits a preset's device targets to the devices online now. */
object RequestMatcher {
    fun match(preset: Preset, online: List<DeviceSummary>): MatchResult {
        val picked = mutableListOf<DeviceSummary>()
        val warnings = mutableListOf<String>()
        // Named devices first, so a pool never takes a device a target names.
        preset.devices.filter { it.serial != null }.forEach { target ->
            val device = online.firstOrNull { it.serial == target.serial }
            // A missing named device gives a warning, not a failure. The message uses the target's
            // label when set, else its serial.
            if (device == null) warnings += "${target.label ?: target.serial} is not online"
            else if (device !in picked) picked += device
        }
        preset.devices.filter { it.serial == null }.forEach { pool ->
            val wanted = pool.count ?: 1
            val free = online.filter { it.platform == pool.platform && it !in picked }.take(wanted)
            picked += free
            if (free.size < wanted) {
                warnings += "only ${free.size} of $wanted ${with(RunSummaryFormatter) { pool.platform.shortLabel() }} online"
            }
        }
        if (picked.isEmpty()) return MatchResult.Failure("No device of preset \"${preset.name}\" is online.")
        return MatchResult.Matched(picked, preset.parallelMax, preset.stopOnFirstFail, warnings)
    }
}
