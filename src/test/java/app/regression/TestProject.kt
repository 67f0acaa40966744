/*
 * Shared fixtures for the regression UI tests. TestProject.store copies the sample project into a
 * new temp folder, with a presets file of its own. TestProject.devices holds the online devices
 * read from a file. Home mounts HomeScreen on the rule with callbacks that record what was copied
 * and run. Its await and type helpers wait for tagged nodes and fill text fields.
 */
package app.regression

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import ge.devtool.app.HomeScreen
import ge.devtool.app.devices.DeviceList
import ge.devtool.app.devices.RegressionRunner
import ge.devtool.app.storage.ProjectData
import ge.devtool.app.storage.ProjectStore
import java.io.File
import java.nio.file.Files

/** A fresh copy of the sample project with its own app-presets file, and the sample devices online. */
object TestProject {
    fun store(edit: (ProjectData) -> ProjectData = { it }): ProjectStore {
        val dir = Files.createTempDirectory("project").toFile()
        // The sample folder is resolved against the working directory of the test run.
        File("sample").copyRecursively(dir)
        // Loading, editing and saving back means the screen reads the edited project from disk.
        return ProjectStore(dir, File(dir, "app/presets.json")).also { it.save(edit(it.load())) }
    }

    /**
     * Read once when the object is first used; offline devices are dropped, so screens and stores
     * never see them.
     */
    val devices = DeviceList.read(File("stubs/devices.txt")).filter { it.isOnline }
}

/** The home screen as the program joins it, with what was copied and run recorded. */
class Home(val rule: ComposeContentTestRule, val project: ProjectStore = TestProject.store()) {
    /**
     * Every string the screen passes to its copy callback, in order.
     */
    val copied = mutableListOf<String>()
    /**
     * Each RegressionResult that the screen starts, recorded before RegressionRunner.run receives
     * it.
     */
    val runs = mutableListOf<RegressionResult>()

    init {
        rule.setContent {
            // The runner lambda records the result and then delegates; the trailing lambda records
            // copied text.
            HomeScreen(project, TestProject.devices, { r, s, out -> runs += r; RegressionRunner.run(r, s, out) }) { copied += it }
        }
    }

    /** Waits for the node tagged [tag], e.g. a run dialog read off the UI thread. */
    fun await(tag: String) = rule.waitUntil(5_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Types [text] into the text field inside the node tagged [tag]. */
    fun type(tag: String, text: String): SemanticsNodeInteraction =
        rule.onAllNodes(hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag)))).onFirst()
            .also { it.performTextReplacement(text) }
}
