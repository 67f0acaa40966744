/*
 * Three small helpers: TagMerger parses typed tag text into a list with no repeats that differ
 * only in case, TagMatcher decides suite membership by shared tags, and DurationFormat turns
 * milliseconds into a short label.
 */
package app.regression

object TagMerger {
    /** Adds each tag of [text] (split on spaces and commas, a leading # dropped) that [tags] lacks, ignoring case. */
    fun add(tags: List<String>, text: String): List<String> =
        text.split(' ', ',', '\n', '\t').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }
            .fold(tags) { acc, tag -> if (acc.any { it.equals(tag, ignoreCase = true) }) acc else acc + tag }
}

object TagMatcher {
    /** A suite takes every item that has any of its tags, ignoring case. */
    fun matches(itemTags: List<String>, suiteTags: Set<String>): Boolean =
        itemTags.any { tag -> suiteTags.any { it.equals(tag, ignoreCase = true) } }
}

object DurationFormat {
    /** 45_000 gives "45s", 200_000 "3m 20s", 3_900_000 "1h 5m". */
    fun format(ms: Long): String {
        // Milliseconds are truncated to whole seconds, so 59_999 gives "59s".
        val s = ms / 1000
        return when {
            s < 60 -> "${s}s"
            // Whole minutes drop the seconds, so 180_000 gives "3m".
            s < 3600 -> if (s % 60 == 0L) "${s / 60}m" else "${s / 60}m ${s % 60}s"
            else -> if (s / 60 % 60 == 0L) "${s / 3600}h" else "${s / 3600}h ${s / 60 % 60}m"
        }
    }
}
