package app.regression

/**
 * Pairs a notice's text with a flag marking it as blocking.
 */
data class PresetNotice(val text: String, val blocking: Boolean)
