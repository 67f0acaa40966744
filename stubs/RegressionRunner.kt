// Stand-in for the runner that drives the devices, which these machines lack: it runs no test, it
// works out from the RegressionResult which device runs which items, in order, prints one line a
// device and returns a one-line summary.
package ge.devtool.app.devices

import app.regression.DeviceGrouping
import app.regression.ItemKeys
import app.regression.PresetSnapshot
import app.regression.RegressionResult
import app.regression.RunMode
import app.regression.RunSummaryFormatter
import app.regression.formatCount

object RegressionRunner {
    fun run(result: RegressionResult, snapshot: PresetSnapshot, out: (String) -> Unit = ::println): String {
        val keys = result.items.map { (kind, id) -> ItemKeys.keyOf(kind, id) }
        val runsOn = { key: String, platform: Any -> snapshot.findItem(key)?.platforms?.contains(platform) == true }
        val plan: Map<String, List<String>> = when (result.assignments.mode) {
            RunMode.EACH_DEVICE -> result.devices.associate { d -> d.serial to keys.filter { runsOn(it, d.platform) } }
            // Physical iPhones and simulators queue apart, as the dialog's expected split shows.
            RunMode.SHARED_QUEUE -> result.devices.groupBy { it.platform to it.isPhysicalIos }.flatMap { (queue, devices) ->
                DeviceGrouping.group(keys.filter { runsOn(it, queue.first) }, devices.map { it.serial }, snapshot.durations, snapshot.estimateMillis)
            }.associate { group -> group.key to group.refs.map { it.key } }
            RunMode.OWN_LIST -> result.assignments.keysByDevice
        }
        val options = RunSummaryFormatter.describeOptions(result.retries, result.stopOnFirstFailure)
        plan.forEach { (serial, list) ->
            out("$serial: ${list.joinToString(", ") { snapshot.findItem(it)?.itemName ?: it }.ifEmpty { "nothing" }}$options")
        }
        val runs = plan.values.sumOf { it.size }
        return "Started ${formatCount(runs, "run")} on ${formatCount(plan.size, "device")} (${RunSummaryFormatter.modeLabel(result.assignments.mode)})$options"
    }
}
