/*
 * Unit tests that drive DeviceSelectionStore directly, with no UI, over the sample project.
 * storeOf builds a store for one named suite with some serials already selected. Each test then
 * calls the store's mutators in turn and checks the selection, the ordered lists, the per-device
 * keys, the built snapshots, the notices or the preset name. The store keeps its state between
 * calls, so within a test the order of calls is part of what is checked.
 */
package app.regression

import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The four serials that selectAllDevices picks from TestProject.devices in these tests.
 */
internal const val EMU = "emulator-5554"
internal const val R58 = "R58M123ABC"
internal const val IPH = "00008110-001A"
internal const val SIM = "iPhone-15-sim"

/** A store over the sample suite [suite] with [serials] selected. */
internal fun storeOf(suite: String, vararg serials: String, counter: BoundedCounter = BoundedCounter()): DeviceSelectionStore {
    // Each call copies the sample project into a new temp folder, so no test sees another test's
    // edits.
    val project = TestProject.store()
    val data = project.load()
    // first throws if no suite has the text [suite]; the serials go in as given, and the store
    // decides which of them it keeps.
    return DeviceSelectionStore(project.snapshot(data, data.suites.first { it.text == suite }, TestProject.devices),
        serials.toList(), counter)
}

class RulesStoreTest {
    // Nightly: reset-password (Android), card-payment, refund (iOS), checkout, onboarding (Android).
    private val reset = "SCENARIO:reset-password"
    private val card = "SCENARIO:card-payment"
    private val refund = "SCENARIO:refund"
    private val checkout = "CHAIN:checkout"
    private val onboarding = "CHAIN:onboarding"

    @Test
    fun toggleAndSelectAllDevices() {
        val store = storeOf("Smoke", EMU)
        // An unknown serial is ignored rather than added.
        store.toggleDevice("nope")
        assertEquals(setOf(EMU), store.selectedSerials)
        store.toggleDevice(IPH)
        store.toggleDevice(EMU)
        assertEquals(setOf(IPH), store.selectedSerials)
        // selectAllDevices acts as a toggle: with only some devices selected it selects all four,
        // and with all four selected it clears them.
        store.selectAllDevices()
        assertEquals(setOf(EMU, R58, IPH, SIM), store.selectedSerials)
        store.selectAllDevices()
        assertEquals(emptySet<String>(), store.selectedSerials)
    }

    @Test
    fun ownListSeedsTheOrderOnceAndKeepsItAfterwards() {
        // IPH is passed before EMU, yet the own list starts as EMU, IPH. So the list is seeded in
        // device-list order, not selection order, and focus lands on its first entry.
        val store = storeOf("Smoke", IPH, EMU)
        store.changeMode(RunMode.OWN_LIST)
        assertEquals(listOf(EMU, IPH), store.orderedSerials)
        assertEquals(EMU, store.focusedSerial)
        // Once seeded, the list is not rebuilt. After EMU is removed, the mode is changed twice
        // and SIM is selected, the list is still just IPH.
        store.removeOrderedDevice(EMU)
        store.changeMode(RunMode.EACH_DEVICE)
        store.toggleDevice(SIM)
        store.changeMode(RunMode.OWN_LIST)
        assertEquals(listOf(IPH), store.orderedSerials)
    }

    @Test
    fun focusedDeviceKeysSkipWhatItCannotRun() {
        val store = storeOf("Nightly", EMU)
        store.changeMode(RunMode.OWN_LIST)
        val all = listOf(reset, card, refund, checkout, onboarding)
        // EMU is Android, so the iOS-only refund is skipped when all keys are set.
        store.setKeysForFocusedDevice(all)
        assertEquals(setOf(reset, card, checkout, onboarding), store.getKeysForDevice(EMU))
        // Toggling refund has no effect on EMU, while toggling card removes it.
        store.toggleKeyForFocusedDevice(refund)
        store.toggleKeyForFocusedDevice(card)
        assertEquals(setOf(reset, checkout, onboarding), store.getKeysForDevice(EMU))
        // setKeysForFocusedDevice toggles over the runnable keys. With card missing it sets all
        // four again, and with all four already set it clears them.
        store.setKeysForFocusedDevice(all)
        assertEquals(setOf(reset, card, checkout, onboarding), store.getKeysForDevice(EMU))
        store.setKeysForFocusedDevice(all)
        assertEquals(emptySet<String>(), store.getKeysForDevice(EMU))
        store.toggleKeyForFocusedDevice(card)
        assertEquals(setOf(card), store.getKeysForDevice(EMU))
    }

    @Test
    fun buildSnapshotInEachMode() {
        // The counter's 2 and true come back as the last two fields of every RegressionResult
        // below.
        val store = storeOf("Nightly", counter = BoundedCounter(2, true))
        // With no device selected there is nothing to run, so there is no snapshot.
        assertNull(store.buildSnapshot())
        store.toggleDevice(EMU)
        val emu = store.selectedDevices
        // Maps keys to the (kind, itemId) pairs that RegressionResult holds; an unknown key fails
        // the test through the !!.
        fun items(vararg keys: String) = keys.map { store.repository.findItem(it)!!.let { i -> i.kind to i.itemId } }
        // In EACH_DEVICE with only EMU selected, refund is dropped because no selected device can
        // run it.
        assertEquals(RegressionResult(items(reset, card, checkout, onboarding), emu, KeyAssignments(RunMode.EACH_DEVICE), 2, true),
            store.buildSnapshot())
        store.toggleDevice(IPH)
        store.changeMode(RunMode.SHARED_QUEUE)
        // With IPH added, the shared queue holds all five items.
        assertEquals(RegressionResult(items(reset, card, refund, checkout, onboarding), store.selectedDevices,
            KeyAssignments(RunMode.SHARED_QUEUE), 2, true), store.buildSnapshot())
        store.changeMode(RunMode.OWN_LIST)
        // No device has keys yet in OWN_LIST, and buildSnapshot gives null while SIM is focused.
        store.focusDevice(SIM)
        assertNull(store.buildSnapshot())
        store.focusDevice(IPH)
        store.setKeysForFocusedDevice(listOf(checkout, refund))
        store.focusDevice(EMU)
        // Keys are set as checkout, reset and as checkout, refund, yet the assignments below list
        // them as reset, checkout and refund, checkout.
        store.setKeysForFocusedDevice(listOf(checkout, reset))
        // SIM has no keys and is left out; each item is listed once, in repository order.
        assertEquals(RegressionResult(items(reset, refund, checkout), store.selectedDevices,
            KeyAssignments.fromMap(mapOf(EMU to listOf(reset, checkout), IPH to listOf(refund, checkout))), 2, true),
            store.buildSnapshot())
    }

    @Test
    fun applyRequestSetsTheStateOrANotice() {
        val store = storeOf("Smoke", SIM)
        // One named iPhone, one serial that is not online and a request for any three Android
        // devices.
        val preset = Preset("P", RunMode.OWN_LIST, listOf(DeviceTarget.of(IOS, IPH, "My iPhone"),
            DeviceTarget.of(ANDROID, "gone", "Old phone"), DeviceTarget.forPlatform(ANDROID, 3)), 3, true)
        store.applyRequest(preset)
        assertEquals(RunMode.OWN_LIST, store.mode)
        // The iPhone is picked along with the only two online Androids, in the preset's order. The
        // shortfall becomes a notice flagged false, and the preset is still applied.
        assertEquals(setOf(IPH, EMU, R58), store.selectedSerials)
        assertEquals(listOf(IPH, EMU, R58), store.orderedSerials)
        assertEquals(3 to true, store.options.count to store.options.selected)
        assertEquals("P", store.presetName)
        assertEquals(PresetNotice("Old phone is not online; only 2 of 3 Android online", false), store.status)
        // When no device of the preset is online, the notice is flagged true and the preset name
        // stays P.
        store.applyRequest(preset.copy(name = "Q", devices = listOf(DeviceTarget.of(IOS, "gone", null))))
        assertEquals(PresetNotice("No device of preset \"Q\" is online.", true), store.status)
        assertEquals("P", store.presetName)
        // A preset whose devices are all online clears the notice.
        store.applyRequest(preset.copy(mode = RunMode.SHARED_QUEUE, devices = listOf(DeviceTarget.of(IOS, SIM, null))))
        assertEquals(RunMode.SHARED_QUEUE to setOf(SIM), store.mode to store.selectedSerials)
        assertNull(store.status)
    }

    @Test
    fun restoreStateKeepsKnownSerialsInOrder() {
        val store = storeOf("Smoke", EMU)
        // Unlike applyRequest, restoreState keeps only the named serials that are online, in
        // preset order. The unknown serial and the any-two-Android entry add nothing here.
        store.restoreState(Preset("R", RunMode.OWN_LIST, listOf(DeviceTarget.of(IOS, SIM, null),
            DeviceTarget.of(ANDROID, "gone", null), DeviceTarget.forPlatform(ANDROID, 2), DeviceTarget.of(ANDROID, R58, null)), 4, true))
        assertEquals(RunMode.OWN_LIST, store.mode)
        assertEquals(setOf(SIM, R58), store.selectedSerials)
        assertEquals(listOf(SIM, R58), store.orderedSerials)
        assertEquals(SIM, store.focusedSerial)
        assertEquals(4 to true, store.options.count to store.options.selected)
        assertEquals("R", store.presetName)
    }

    @Test
    fun presetNameChangesOnlyFromTheCurrentValue() {
        val store = storeOf("Smoke")
        // The name is stored trimmed, as a.
        store.updatePresetName(" a ")
        // replacePresetName and clearPresetName act only when their first argument equals the
        // current name. Here b does not match a, so nothing changes.
        store.replacePresetName("b", "c")
        assertEquals("a", store.presetName)
        store.replacePresetName("a", " c ")
        assertEquals("c", store.presetName)
        store.clearPresetName("a")
        assertEquals("c", store.presetName)
        store.clearPresetName("c")
        assertNull(store.presetName)
    }
}
