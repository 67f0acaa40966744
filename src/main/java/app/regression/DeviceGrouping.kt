package app.regression

/** The expected split of a shared queue, from the history durations. */
object DeviceGrouping {
    data class Ref(val key: String)

    /** The items one device (serial [key]) is expected to take, in order. */
    data class PlatformGroup(val key: String, val refs: List<Ref>)

    /** The estimate for an item with no history: the mean of the known durations, or [fallback]. */
    fun timeoutMillis(durations: Map<String, Long>, fallback: Long): Long =
        if (durations.isEmpty()) fallback else durations.values.average().toLong()

    /**
     * Hands [itemKeys] out in order, each to the device of [availablePlatforms] that is free first,
     * an item taking its duration from [customGroups] or [extraGroups] without one.
     */
    fun group(
        itemKeys: List<String>,
        availablePlatforms: List<String>,
        customGroups: Map<String, Long>,
        extraGroups: Long,
    ): List<PlatformGroup> {
        if (availablePlatforms.isEmpty()) return emptyList()
        val busyUntil = LongArray(availablePlatforms.size)
        val refs = availablePlatforms.map { mutableListOf<Ref>() }
        itemKeys.forEach { key ->
            val next = busyUntil.indices.minBy { busyUntil[it] }
            busyUntil[next] += customGroups[key] ?: extraGroups
            refs[next] += Ref(key)
        }
        return availablePlatforms.mapIndexed { i, serial -> PlatformGroup(serial, refs[i]) }
    }
}
