/*
 * Predicts how a shared queue splits over devices by replaying it greedily: each item goes to the
 * device with the smallest running total, and that total then grows by the item's recorded or
 * estimated duration.
 */
package app.regression

/** The expected split of a shared queue, from the history durations. */
object DeviceGrouping {
    data class Ref(val key: String)

    /** The items one device (serial [key]) is expected to take, in order. */
    data class PlatformGroup(val key: String, val refs: List<Ref>)

    /** The estimate for an item with no history: the mean of the known durations, or [fallback]. */
    fun estimateMillis(durations: Map<String, Long>, fallback: Long): Long =
        if (durations.isEmpty()) fallback else durations.values.average().toLong()

    /**
     * Hands [itemKeys] out in order, each to the device of [serials] that is free first,
     * an item taking its duration from [durations] or [estimateMillis] without one.
     */
    fun group(
        itemKeys: List<String>,
        serials: List<String>,
        durations: Map<String, Long>,
        estimateMillis: Long,
    ): List<PlatformGroup> {
        /**
         * Without this return, minBy over an empty index range would throw.
         */
        if (serials.isEmpty()) return emptyList()
        val busyUntil = LongArray(serials.size)
        val refs = serials.map { mutableListOf<Ref>() }
        itemKeys.forEach { key ->
            val next = busyUntil.indices.minBy { busyUntil[it] }
            busyUntil[next] += durations[key] ?: estimateMillis
            refs[next] += Ref(key)
        }
        return serials.mapIndexed { i, serial -> PlatformGroup(serial, refs[i]) }
    }
}
