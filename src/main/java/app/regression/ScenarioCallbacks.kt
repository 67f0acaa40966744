package app.regression

/**
 * Callbacks shared by the regression run UI.
 */
class ScenarioCallbacks(
    val onPlanChange: (Preset) -> Unit,
    val nameMatcher: (String, String) -> Boolean,
    val onMessage: (String) -> Unit,
)
