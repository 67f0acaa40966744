/*
 * Defines the data a regression run passes around. This covers item references and their string
 * keys, the three ways to split items over devices, and saved presets with their device targets.
 * It also covers per-device key lists and the final bundle handed to the runner. Presets name
 * devices either by serial or as platform pools, and RequestMatcher resolves these against the
 * devices online.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform

/** The two kinds of runnable item. */
enum class ItemKind { SCENARIO, CHAIN }

/** Points at one scenario or chain. */
data class ItemRef(val kind: ItemKind, val id: String)

object ItemKeys {
    /** The one key form used by presets, history and lists, e.g. "SCENARIO:login". */
    fun keyOf(kind: ItemKind, id: String): String = "$kind:$id"
}

/** How the picked items are split over the picked devices. */
enum class RunMode {
    /** Every item on each picked device. */
    EACH_DEVICE,
    /** One shared queue: each device takes the next item when it is free. */
    SHARED_QUEUE,
    /** Each device runs its own list. */
    OWN_LIST;

    companion object {
        /**
         * entries yields the constants in declaration order, so callers list EACH_DEVICE,
         * SHARED_QUEUE and OWN_LIST in that order.
         */
        fun allModes(): List<RunMode> = entries
    }
}

/** The tone of a status tag. */
enum class LabelLevel { Dim, Warn }

/** A suite: its name and the tags whose items it runs. */
data class Suite(val text: String, val tags: List<String>)

/** A device a preset names: one device by serial, or a pool of [count] devices of a platform. */
data class DeviceTarget(
    val platform: DevicePlatform,
    val serial: String?,
    val label: String?,
    val count: Int?,
) {
    companion object {
        /**
         * A named target leaves count null, and RequestMatcher ignores count for targets that have
         * a serial.
         */
        fun of(platform: DevicePlatform, serial: String, label: String?) = DeviceTarget(platform, serial, label, null)
        /**
         * A pool target has no serial or label, and RequestMatcher reads a null count as one
         * device.
         */
        fun forPlatform(platform: DevicePlatform, count: Int) = DeviceTarget(platform, null, null, count)
    }
}

/** A saved way to run: devices, split, retries and stop flag; [inWorkspace] keeps it in the project's run-presets.json. */
data class Preset(
    val name: String,
    val mode: RunMode,
    val devices: List<DeviceTarget>,
    val parallelMax: Int,
    val stopOnFirstFail: Boolean,
    val inWorkspace: Boolean = false,
)

/** The project's items for one suite, as [PresetSnapshot.fromDefinition] reads them. */
data class PresetDefinition(
    val mappings: List<Mapping>,
    val items: List<Item>,
    val scenarios: List<Entry>,
    val chains: List<Entry>,
) {
    /** Module id [source] to module name [target]. */
    data class Mapping(val source: String, val target: String)

    data class Item(val kind: ItemKind, val id: String)

    /** A scenario or chain: id, name and module id. */
    data class Entry(val id: String, val name: String, val moduleId: String?)
}

/** Which device runs which item keys: only [OWN_LIST][RunMode.OWN_LIST] carries lists. */
data class KeyAssignments(val mode: RunMode, val keysByDevice: Map<String, List<String>> = emptyMap()) {
    /**
     * fromMap always marks the map as OWN_LIST. The other modes come from the constructor, whose
     * map defaults to empty.
     */
    companion object {
        fun fromMap(keysByDevice: Map<String, List<String>>) = KeyAssignments(RunMode.OWN_LIST, keysByDevice)
    }
}

/** What a run hands to the runner. */
data class RegressionResult(
    val items: List<Pair<ItemKind, String>>,
    val devices: List<ConnectedDevice>,
    val assignments: KeyAssignments,
    val retries: Int,
    val stopOnFirstFailure: Boolean,
)
