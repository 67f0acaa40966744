package app.regression

import ge.devtool.app.model.ConnectedDevice

/** What the presets card hands back: new, edit by name, and run a suite (preset name, suite name). */
class PresetCallbacks(
    val onNew: () -> Unit,
    val onEdit: (String) -> Unit,
    val onRun: (String, String) -> Unit,
)

/** What the suites board shows; [connectedSerial] is the serial of the device already connected, if any. */
data class SuitesUiState(
    val suites: List<SuiteCard>,
    val uncovered: List<UncoveredItem>,
    val devices: List<ConnectedDevice>,
    val connectedSerial: String?,
)

/** What the suites board hands back; [onRun] gets a suite's name and the serials its Run bar picked. */
class SuitesActions(
    val onNewSuite: () -> Unit,
    val onSelectUncovered: (ItemRef) -> Unit,
    val onCopy: (String) -> Unit,
    val onEdit: (String) -> Unit,
    val onRun: (String, List<String>) -> Unit,
)
