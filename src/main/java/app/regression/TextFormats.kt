package app.regression

/**
 * Pluralisation helpers for summary text.
 */
fun formatCount(count: Int, label: String): String =
    "$count $label${if (count == 1) "" else "s"}"

/**
 * This plural is irregular, so formatCount's appended "s" can't produce it.
 */
fun retryLabel(count: Int): String = if (count == 1) "1 retry" else "$count retries"
