/*
 * Tests the run planner's labels and state holders: per-item and group tags, the summary line for
 * each run mode, which modules start open, the suite search editor, and how RunSuiteState turns a
 * loading failure into a message. Stores come from storeOf with a preset name and the selected
 * device serials. Each toggleDevice or changeMode call changes what the next assertion expects, so
 * the steps within a test depend on their order.
 */
package app.regression

import ge.devtool.app.model.DevicePlatform.ANDROID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CancellationException

class RulesPlannerTest {
    /**
     * Looks an item up by its "KIND:id" key; the !! makes a mistyped key fail the test at once.
     */
    private fun DeviceSelectionStore.tag(key: String) = itemTag(this, repository.findItem(key)!!)
    private fun DeviceSelectionStore.group(vararg keys: String) = groupTag(this, keys.map { repository.findItem(it)!! })
    private val warn = LabelLevel.Warn

    @Test
    fun itemAndGroupTags() {
        val store = storeOf("Nightly", IPH)
        // With only IPH selected, reset-password gets a warning because it has no iOS app id,
        // while refund gets an empty tag.
        assertEquals(RunTag("no iOS app id", warn), store.tag("SCENARIO:reset-password"))
        assertEquals(RunTag(""), store.tag("SCENARIO:refund"))
        val outside = RunItem(ItemKind.SCENARIO, "login", "Log in", "auth", "Auth", setOf(ANDROID))
        // An item that is not in the preset gets a plain tag without the warning level.
        assertEquals(RunTag("not in preset"), itemTag(store, outside))
        store.toggleDevice(EMU)
        // After EMU is added both platforms are selected, so an item blocked on iOS warns. A group
        // tag counts how many of its items can't run on every device.
        assertEquals(RunTag("not on iOS: no app id", warn), store.tag("CHAIN:onboarding"))
        assertEquals(RunTag("1 not on every device", warn), store.group("CHAIN:checkout", "CHAIN:onboarding"))
        store.changeMode(RunMode.SHARED_QUEUE)
        // In SHARED_QUEUE mode the tags become time estimates. An item with no duration says "no
        // history", and in a group it is counted as "+ 1 new" instead of adding time.
        assertEquals(RunTag("≈ 1m 35s"), store.tag("SCENARIO:card-payment"))
        assertEquals(RunTag("no history"), store.tag("SCENARIO:reset-password"))
        assertEquals(RunTag("≈ 5m 35s + 1 new"), store.group("SCENARIO:card-payment", "SCENARIO:reset-password", "CHAIN:checkout"))
        store.toggleDevice(IPH)
        // Toggling IPH off leaves only EMU, so refund now warns that it lacks an Android app id.
        assertEquals(RunTag("no Android app id", warn), store.tag("SCENARIO:refund"))
        assertEquals(RunTag("1 can't run", warn), store.group("SCENARIO:refund", "SCENARIO:card-payment"))
    }

    @Test
    fun summaryTextPerMode() {
        val store = storeOf("Smoke", EMU, R58)
        assertEquals("4 items on each of 2 devices", summaryText(store))
        store.changeMode(RunMode.SHARED_QUEUE)
        assertEquals("4 items shared by 2 devices", summaryText(store))
        store.selectAllDevices()
        assertEquals("4 items shared by 4 devices · 3 queues", summaryText(store))
        store.toggleDevice(EMU)
        store.toggleDevice(R58)
        assertEquals("4 items shared by 2 devices · 2 queues", summaryText(store))
        store.changeMode(RunMode.OWN_LIST)
        // In OWN_LIST mode nothing runs until items are assigned. Assigning every key to the
        // focused device gives 4 runs on 1 device.
        assertEquals("Nothing assigned yet: you decide which device runs what", summaryText(store))
        store.setKeysForFocusedDevice(store.repository.items.map { it.key })
        assertEquals("4 runs on 1 device, as you assigned them", summaryText(store))
        val nightly = storeOf("Nightly", EMU, IPH)
        assertEquals("7 runs on 2 devices", summaryText(nightly))
    }

    @Test
    fun modulesStartOpenUpToFortyItems() {
        // Builds a store whose items all sit in module "m"; the devices, empty durations and empty
        // definition don't affect whether the module is open.
        fun store(n: Int) = DeviceSelectionStore(PresetSnapshot(List(n) { RunItem(ItemKind.SCENARIO, "s$it", "S", "m", "M", setOf(ANDROID)) },
            TestProject.devices, emptyMap(), PresetDefinition(emptyList(), emptyList(), emptyList(), emptyList())), emptyList(), BoundedCounter())
        val small = store(40)
        val large = store(41)
        // Forty items is the largest module that starts open. toggleModule flips whichever default
        // applies.
        assertTrue(isModuleOpen(small, "m"))
        assertFalse(isModuleOpen(large, "m"))
        small.toggleModule("m")
        large.toggleModule("m")
        assertFalse(isModuleOpen(small, "m"))
        assertTrue(isModuleOpen(large, "m"))
    }

    private val candidates = listOf(SuiteCandidate(ItemRef(ItemKind.SCENARIO, "a"), "A", null, listOf("SMOKE")),
        SuiteCandidate(ItemRef(ItemKind.SCENARIO, "b"), "B", null, listOf("other")))

    @Test
    fun searchStateChangesTagsAndCancel() {
        // A new suite, with no Suite given, has no changes until it has tags; a rename alone
        // doesn't count, and with no tags nothing matches.
        val fresh = SearchState(candidates, null, "New")
        fresh.suiteName = "Renamed"
        assertFalse(fresh.hasChanges())
        assertEquals(emptyList<SuiteCandidate>(), fresh.matchingItems)
        // Tags are split on commas and spaces, stripped of '#', lowercased and deduplicated in
        // first-seen order. Only candidate A, tagged SMOKE, matches "smoke".
        fresh.rebuildTags(listOf("#smoke, pay", "SMOKE Pay nightly"))
        assertEquals(listOf("smoke", "pay", "nightly"), fresh.tags)
        assertTrue(fresh.hasChanges())
        assertEquals(candidates.take(1), fresh.matchingItems)

        val edit = SearchState(candidates, Suite("Smoke", listOf("SMOKE")), "x")
        // When editing, the name is compared trimmed, so " Smoke " is no change but "Smoke2" is.
        // Changing the tags counts as a change too.
        edit.suiteName = " Smoke "
        assertFalse(edit.hasChanges())
        edit.suiteName = "Smoke2"
        assertTrue(edit.hasChanges())
        edit.suiteName = "Smoke"
        edit.rebuildTags(listOf("SMOKE", "pay"))
        assertTrue(edit.hasChanges())

        // cancelSearch keeps a non-blank name typed during the search, but restores the earlier
        // name when the typed one is blank.
        edit.beginSearch()
        edit.suiteName = "Sm"
        edit.cancelSearch()
        assertEquals("Sm", edit.suiteName)
        edit.beginSearch()
        edit.suiteName = "  "
        edit.cancelSearch()
        assertEquals("Sm", edit.suiteName)
        // revert drops the draft set by onTextChanged, restores the name from before it and leaves
        // search mode.
        edit.onTextChanged("typed")
        edit.suiteName = "typed"
        edit.revert()
        assertEquals("Sm" to null, edit.suiteName to edit.draft)
        assertFalse(edit.searching)
    }

    @Test
    fun runSuiteStateFailsWithTheMessageAndRethrowsCancellation() {
        // The loader lambda throws to stand in for a failed read. Failed carries the exception's
        // message, or the class's simple name when there is no message.
        fun create(e: Exception) = RunSuiteState.create(emptyList(), BoundedCounter()) { throw e }
        assertEquals(RunSuiteState.Failed("Couldn't read the regression suite: boom"), create(IllegalStateException("boom")))
        assertEquals(RunSuiteState.Failed("Couldn't read the regression suite: RuntimeException"), create(RuntimeException()))
        val cancel = CancellationException("stop")
        // A CancellationException is not turned into Failed; it propagates out of create.
        assertEquals(cancel, runCatching { create(cancel) }.exceptionOrNull())
    }
}
