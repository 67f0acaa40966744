package app.regression

/**
 * Callbacks shared by the regression run UI.
 */
class ScenarioCallbacks(
    val onSavePreset: (Preset) -> Unit,
    val onRenamePreset: (String, String) -> Boolean,
    val onMessage: (String) -> Unit,
)
