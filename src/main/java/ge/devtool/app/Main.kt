/*
 * Starts the program: with --suite it runs that suite on the online devices and exits with
 * runSuite's code; otherwise it opens the home window. runSuite repeats the run dialog's steps
 * without any UI: load the project, snapshot the suite, create the selection, pick the mode, build
 * the result and hand it to the runner.
 */
package ge.devtool.app

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.regression.BoundedCounter
import app.regression.PresetSnapshot
import app.regression.RegressionResult
import app.regression.RunMode
import app.regression.RunSuiteState
import ge.devtool.app.devices.DeviceList
import ge.devtool.app.devices.RegressionRunner
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.ProjectStore
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlin.system.exitProcess

/** `[project folder]` opens the home window; `--suite NAME` runs that suite with no window. */
fun main(args: Array<String>) {
    // A --suite with nothing after it gives an empty name; `proj --suite Smoke` gives "Smoke".
    val suite = args.indexOf("--suite").takeIf { it >= 0 }?.let { args.getOrElse(it + 1) { "" } }
    // The first argument that is neither a flag nor the suite name is the folder, so `proj --suite
    // Smoke` picks "proj"; the default is ".".
    val folder = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1) != "--suite" }.firstOrNull() ?: "."
    val project = ProjectStore(File(folder))
    // Read once, with offline devices dropped.
    val devices = DeviceList.read().filter { it.isOnline }
    if (suite != null) exitProcess(runSuite(project, suite, devices, RegressionRunner::run, ::println) { System.err.println(it) })
    application {
        Window(onCloseRequest = ::exitApplication, title = "Regression suites", state = rememberWindowState(width = 1280.dp, height = 860.dp)) {
            // Text drawn with no colour of its own reads light on the dark chrome.
            CompositionLocalProvider(LocalContentColor provides ConductorChromeTokens.text) {
                // Copy puts the text on the system clipboard.
                HomeScreen(project, devices, RegressionRunner::run) {
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(it), null)
                }
            }
        }
    }
}

/** Runs [name] on [devices] the way the Run bar does; returns the exit code. */
fun runSuite(
    project: ProjectStore,
    name: String,
    devices: List<ConnectedDevice>,
    runner: (RegressionResult, PresetSnapshot, (String) -> Unit) -> String,
    out: (String) -> Unit,
    err: (String) -> Unit,
): Int {
    // The exit code is 2 for an unknown suite, 1 when nothing can run, and 0 after the runner
    // returns.
    val data = project.load()
    val suite = data.suites.firstOrNull { it.text == name }
        ?: return 2.also { err("Unknown suite \"$name\". Suites: ${data.suites.joinToString { it.text }}") }
    val snapshot = project.snapshot(data, suite, devices)
    // All the given devices are selected, and the loader just returns the snapshot built above.
    val store = when (val state = RunSuiteState.create(devices.map { it.serial }, BoundedCounter()) { snapshot }) {
        is RunSuiteState.Ready -> state.state
        is RunSuiteState.Failed -> return 1.also { err(state.message) }
        RunSuiteState.Loading -> return 1
    }
    // Same rule as the run dialog uses when there is no preset.
    if (devices.size > 1) store.changeMode(RunMode.SHARED_QUEUE)
    val result = store.buildSnapshot() ?: return 1.also { err("Nothing of suite \"$name\" can run on the online devices.") }
    // out receives both the runner's log lines and its returned summary.
    out(runner(result, snapshot, out))
    return 0
}
