/*
 * Tests the project store's run presets, suite tags and the runSuite command against the
 * TestProject fixture. Presets go either to run-presets.json or to app/presets.json according to
 * the inRepo flag, and the tests read those files to check which one a save wrote. The expected
 * lists start from the fixture's preset "Two Androids" and its suites Smoke and Nightly.
 */
package app.regression

import ge.devtool.app.devices.RegressionRunner
import ge.devtool.app.model.DevicePlatform.IOS
import ge.devtool.app.runSuite
import ge.devtool.app.storage.ProjectStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class RulesFilesTest {
    private val store = TestProject.store()
    private val repoFile = File(store.folder, "run-presets.json")
    private val appFile = File(store.folder, "app/presets.json")
    /**
     * Builds an EACH_DEVICE preset with no devices, where only the name and the inRepo flag vary
     * between calls.
     */
    private fun preset(name: String, inRepo: Boolean) = Preset(name, RunMode.EACH_DEVICE, emptyList(), 0, false, inRepo)
    private fun names() = store.presets().map { it.name }

    @Test
    fun savePresetPicksTheFileAndRefusesTakenNames() {
        // A null result means success; a taken name returns an error message instead. A null
        // second argument saves a new preset rather than replacing one.
        assertNull(store.savePreset(preset("Mine", false), null))
        assertNull(store.savePreset(preset("Team", true), null))
        assertTrue(appFile.readText().contains("Mine") && !appFile.readText().contains("Team"))
        assertTrue(repoFile.readText().contains("Team") && !repoFile.readText().contains("Mine"))
        assertEquals("Another preset is named \"Mine\".", store.savePreset(preset("Mine", true), null))
        // The second argument names the preset being replaced. Renaming Mine to Team still
        // clashes, because Team belongs to another preset.
        assertEquals("Another preset is named \"Team\".", store.savePreset(preset("Team", false), "Mine"))
        // first() is the fixture preset "Two Androids". It is saved under its own name, so the
        // name check does not refuse it.
        val edited = store.presets().first().copy(parallelMax = 3)
        assertNull(store.savePreset(edited, "Two Androids"))
        // In the expected order the repo presets come before the app preset.
        assertEquals(listOf("Two Androids", "Team", "Mine"), names())
        assertEquals(edited, store.presets().first { it.name == "Two Androids" })
        // Saving with the old name given replaces Mine instead of adding a fourth preset.
        assertNull(store.savePreset(preset("Mine 2", false), "Mine"))
        assertEquals(listOf("Two Androids", "Team", "Mine 2"), names())
    }

    @Test
    fun renameAndDeletePresets() {
        store.savePreset(preset("Mine", false), null)
        // A blank name and a taken name are both refused with false, leaving the list unchanged
        // until the valid rename.
        assertFalse(store.renamePreset("Mine", " "))
        assertFalse(store.renamePreset("Mine", "Two Androids"))
        assertTrue(store.renamePreset("Mine", "Ours"))
        assertEquals(listOf("Two Androids", "Ours"), names())
        // deletePreset also returns null on success, and the deleted name must be gone from the
        // repo file as well as from the list.
        assertNull(store.deletePreset("Two Androids"))
        assertEquals(listOf("Ours"), names())
        assertFalse(repoFile.readText().contains("Two Androids"))
    }

    @Test
    fun projectDataTagsCardsAndUncovered() {
        val data = store.load()
        val avatar = ItemRef(ItemKind.SCENARIO, "edit-avatar")
        // In the fixture, edit-avatar is the only item no suite covers, Smoke counts 4 items and
        // Nightly counts 5.
        assertEquals(listOf(UncoveredItem(avatar, "Edit avatar")), store.uncovered(data))
        assertEquals(listOf(SuiteCard("Smoke", 4, listOf("SMOKE"), "regression --suite \"Smoke\""),
            SuiteCard("Nightly", 5, listOf("NIGHTLY", "PAYMENTS"), "regression --suite \"Nightly\"")), store.cards(data))
        // withItemTags returns a changed copy; data itself stays the untagged baseline for the
        // checks below.
        val tagged = store.withItemTags(data, avatar, listOf("smoke"))
        assertEquals(listOf("smoke"), tagged.scenarios.first { it.id == "edit-avatar" }.tags)
        assertEquals(data.chains, tagged.chains)
        assertEquals(emptyList<UncoveredItem>(), store.uncovered(tagged))
        // Tagging edit-avatar with "smoke" brings Smoke from 4 to 5, so the lowercase tag matches
        // the suite's SMOKE.
        assertEquals(5, store.cards(tagged).first().count)
        val retagged = store.withItemTags(data, ItemRef(ItemKind.CHAIN, "checkout"), emptyList())
        assertEquals(data, store.withItemTags(data, ItemRef(ItemKind.CHAIN, "login"), emptyList()))
        // Clearing the checkout chain's tags drops Smoke to 3. Clearing login's tags returns data
        // unchanged, so login had no tags to lose.
        assertEquals(3, store.cards(retagged).first().count)
        store.save(tagged.copy(suites = tagged.suites + Suite("Auth", listOf("auth"))))
        // A second ProjectStore on the same folder shows that save wrote both the new suite and
        // the item tags to disk.
        val reread = ProjectStore(store.folder).load()
        assertEquals(Suite("Auth", listOf("auth")), reread.suites.last())
        assertEquals(listOf("smoke"), reread.scenarios.first { it.id == "edit-avatar" }.tags)
    }

    @Test
    fun runSuiteExitCodesAndOutput() {
        // The expected results are exit code 0 on success, 2 for an unknown suite and 1 when
        // nothing in the suite fits the online devices. Normal lines go to out and errors to err.
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        fun run(name: String, devices: List<ge.devtool.app.model.ConnectedDevice>) =
            runSuite(store, name, devices, RegressionRunner::run, { out += it }, { err += it })
        assertEquals(0, run("Smoke", TestProject.devices))
        val all = "Log in, Log out, Pay by card, Checkout flow"
        // The Android items are split between EMU and R58, while each iOS device gets the whole
        // list: 2 + 2 + 4 + 4 = 12 runs.
        assertEquals(listOf("$EMU: Log in, Checkout flow", "$R58: Log out, Pay by card", "$IPH: $all", "$SIM: $all",
            "Started 12 runs on 4 devices (Balanced)"), out)
        assertEquals(2, run("Nope", TestProject.devices))
        assertEquals(listOf("Unknown suite \"Nope\". Suites: Smoke, Nightly"), err)
        assertEquals(1, run("Smoke", emptyList()))
        assertEquals("Nothing of suite \"Smoke\" can run on the online devices.", err.last())
        out.clear()
        assertEquals(0, run("Nightly", TestProject.devices.filter { it.platform == IOS }.take(1)))
        // With one iOS device, Nightly's three iOS items all run there and the summary names the
        // mode "Same on each".
        assertEquals(listOf("$IPH: Pay by card, Refund, Checkout flow", "Started 3 runs on 1 device (Same on each)"), out)
    }
}
