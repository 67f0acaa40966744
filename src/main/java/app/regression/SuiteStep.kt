package app.regression

/**
 * mono is false unless a caller sets it.
 */
private data class SuiteStep(
    val title: String,
    val example: String,
    val mono: Boolean = false,
)
