/*
 * Compose UI tests for the run dialog, the preset dialogs and the presets card on the home screen.
 * Each test starts from a Home over a fresh copy of the sample project. Each test clicks through
 * the UI by visible text, test tag or content description. It then checks the text shown, the
 * presets written to the project, or the RegressionResult that Home recorded in runs. The run
 * dialog reads the suite and devices off the UI thread, so tests wait for its tag before they
 * touch it.
 */
package app.regression

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import ge.devtool.app.model.DevicePlatform
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class RunJobsTest {
    /**
     * Home calls setContent on this rule, so each test builds at most one Home.
     */
    @get:Rule val rule = createComposeRule()

    /** Opens the run dialog of the first suite (Smoke) on the first device. */
    private fun Home.openRun() {
        // The first Run button belongs to the first suite card, which is Smoke on the sample
        // board.
        rule.onAllNodesWithText("Run").onFirst().performClick()
        await("home.regressionRun")
    }

    @Test
    fun runDialogShowsLoadingThenTheReasonItFailed() {
        val home = Home(rule)
        // The suite goes from the file after the board read it, so reading it for the run fails.
        home.project.save(home.project.load().copy(suites = emptyList()))
        // Freezing the clock keeps the dialog in its loading state long enough to see the loading
        // text; advanceTimeByFrame renders just one frame.
        rule.mainClock.autoAdvance = false
        rule.onAllNodesWithText("Run").onFirst().performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Reading the suite and devices…").assertIsDisplayed()
        // Letting the clock run again lets the read finish and fail; waitUntil polls for the error
        // text for up to five seconds.
        rule.mainClock.autoAdvance = true
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("Couldn't read the regression suite: there is no suite named \"Smoke\"").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun runHandsTheSnapshotWithRetriesAndStopToTheRunner() {
        val home = Home(rule)
        home.openRun()
        // Smoke's four items in EACH_DEVICE on the one selected emulator.
        rule.onNodeWithText("4 items on each of 1 device").assertIsDisplayed()
        // performClick returns the same node, so the chain clicks twice and gives 2 retries.
        rule.onNodeWithContentDescription("More retries").performClick().performClick()
        rule.onNodeWithText("Stop on first failure").performClick()
        // The Run button inside the dialog's run tag is matched, not the suite cards' Run buttons
        // with the same text.
        rule.onNode(hasText("Run") and hasAnyAncestor(hasTestTag("home.regressionRun.run"))).performClick()
        // Home records each result before it reaches the runner; single also checks that exactly
        // one run started.
        val run = home.runs.single()
        assertEquals(listOf("emulator-5554"), run.devices.map { it.serial })
        assertEquals(4, run.items.size)
        assertEquals(2 to true, run.retries to run.stopOnFirstFailure)
        // 4 items on 1 device give 4 runs, as the runner's summary counts them.
        rule.onNodeWithText("Started 4 runs on 1 device (Same on each) · 2 retries · stop on first failure").assertIsDisplayed()
    }

    @Test
    fun presetPickedInTheDialogIsApplied() {
        val home = Home(rule)
        home.openRun()
        rule.onNodeWithTag("home.regressionRun.presets").performClick()
        // Picking Two Androids switches the dialog to a shared queue over two devices.
        rule.onNode(hasText("Two Androids") and hasAnyAncestor(hasTestTag("home.presets.suites"))).performClick()
        rule.onNodeWithText("4 items shared by 2 devices").assertIsDisplayed()
        rule.onNodeWithText("Balanced").assertIsSelected()
    }

    @Test
    fun saveAsPresetKeepsTheCurrentSplitInTheApp() {
        val home = Home(rule)
        home.openRun()
        rule.onNodeWithText("Save as preset").performClick()
        home.type("home.regressionRun.savePreset", "Mine")
        rule.onNodeWithText("Save").performClick()
        val saved = home.project.presets().single { it.name == "Mine" }
        // The saved preset keeps the dialog's mode and its one device, with inWorkspace false.
        assertEquals(RunMode.EACH_DEVICE to false, saved.mode to saved.inWorkspace)
        assertEquals(listOf("emulator-5554"), saved.devices.map { it.serial })
    }

    @Test
    fun managePresetsRenamesThenDeletes() {
        val home = Home(rule)
        home.openRun()
        rule.onNodeWithText("Manage presets").performClick()
        // The sample project holds one preset, Two Androids; renaming rewrites it in place.
        rule.onNodeWithContentDescription("Rename Two Androids").performClick()
        home.type("home.regressionRun.managePresets", "Androids")
        rule.onNodeWithText("Rename").performClick()
        assertEquals(listOf("Androids"), home.project.presets().map { it.name })
        rule.onNodeWithContentDescription("Delete Androids").performClick()
        rule.onNodeWithText("Delete").performClick()
        assertEquals(emptyList<Preset>(), home.project.presets())
    }

    @Test
    fun presetsCardRunsASuiteWithThePreset() {
        val home = Home(rule)
        // Here the run starts from the presets card rather than a suite card; picking a suite
        // opens the run dialog with the preset applied.
        rule.onNodeWithTag("home.presets.run").performClick()
        rule.onNode(hasText("Nightly") and hasAnyAncestor(hasTestTag("home.presets.suites"))).performClick()
        home.await("home.regressionRun")
        rule.onNodeWithText("Run Nightly").assertIsDisplayed()
        rule.onNodeWithText("4 items shared by 2 devices").assertIsDisplayed()
    }

    @Test
    fun newPresetSavesAnyDevicesAndRefusesATakenName() {
        val home = Home(rule)
        rule.onNodeWithText("New preset").performClick()
        rule.onNodeWithTag("home.presetEditor").assertIsDisplayed()
        // One click on More Android devices asks for any one Android device.
        rule.onNodeWithContentDescription("More Android devices").performClick()
        rule.onNodeWithText("Save preset…").performClick()
        home.type("home.presetEditor.name", "Two Androids")
        rule.onNodeWithText("Save").performClick()
        // The sample already holds a preset with this name, so saving is refused and the editor
        // stays open.
        rule.onNodeWithText("Another preset is named \"Two Androids\".").assertIsDisplayed()
        home.type("home.presetEditor.name", "One Android")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithTag("home.presetEditor").assertDoesNotExist()
        val saved = home.project.presets().single { it.name == "One Android" }
        // The saved preset names no serial, only a platform and a count.
        assertEquals(listOf(DeviceTarget.forPlatform(DevicePlatform.ANDROID, 1)), saved.devices)
    }

    @Test
    fun editedPresetShowsItsAnyCountAndDeletes() {
        val home = Home(rule)
        rule.onNodeWithTag("home.presets.edit").performClick()
        // The sample preset's any-Android count of 2 shows inside the Any Android devices control.
        rule.onNode(hasText("2") and hasAnyAncestor(hasContentDescription("Any Android devices"))).assertIsDisplayed()
        rule.onNodeWithText("Delete preset").performClick()
        rule.onNodeWithText("Yes, delete").performClick()
        assertEquals(emptyList<Preset>(), home.project.presets())
        // With the last preset deleted, the card shows its empty text.
        rule.onNodeWithText("No presets yet. Save your devices and split once, then run any suite with them.").assertIsDisplayed()
    }

    @Test
    fun escClosesTheRunDialogAndTheEditorAfterTheirPromptClosed() {
        val home = Home(rule)
        // Escape is sent to the root node.
        val esc = { rule.onRoot().performKeyInput { pressKey(Key.Escape) } }
        home.openRun()
        rule.onNodeWithText("Save as preset").performClick()
        // The save prompt is closed first, so the next Escape closes the run dialog itself.
        rule.onNodeWithText("Cancel").performClick()
        esc()
        rule.onNodeWithTag("home.regressionRun").assertDoesNotExist()
        rule.onNodeWithTag("home.presets.edit").performClick()
        rule.onNodeWithText("Save preset…").performClick()
        // Cancel is matched inside the name prompt, to tell it from any other Cancel on screen.
        rule.onNode(hasText("Cancel") and hasAnyAncestor(hasTestTag("home.presetEditor.name"))).performClick()
        esc()
        rule.onNodeWithTag("home.presetEditor").assertDoesNotExist()
    }
}
