/*
 * Tests how runs are split and matched to devices. DeviceGrouping hands each item to the
 * least-loaded device, and RequestMatcher resolves a preset's device targets against the online
 * devices. PresetSnapshot.fromDefinition builds items and durations from a definition,
 * BoundedCounter clamps a count, and PresetEditorState turns edited platform counts back into
 * targets.
 */
package app.regression

import app.regression.DeviceGrouping.PlatformGroup
import app.regression.DeviceGrouping.Ref
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesSplitTest {
    /**
     * Wraps each key in a Ref so the expected groups compare equal to the grouping output.
     */
    private fun refs(vararg keys: String) = keys.map { Ref(it) }

    @Test
    fun groupHandsEachItemToTheDeviceFreeFirst() {
        // Ties go to the first device; "d" has no duration and counts 40, so "e" goes to d2 (50) not d3 (30 + 40).
        val groups = DeviceGrouping.group(listOf("a", "b", "c", "d", "e"), listOf("d1", "d2", "d3"),
            mapOf("a" to 100L, "b" to 50L, "c" to 30L, "e" to 10L), 40L)
        // Loads after each step: a puts d1 at 100, b puts d2 at 50, c puts d3 at 30, d raises d3
        // to 70. e then picks d2, leaving d2 at 60.
        assertEquals(listOf(PlatformGroup("d1", refs("a")), PlatformGroup("d2", refs("b", "e")),
            PlatformGroup("d3", refs("c", "d"))), groups)
        // The estimate is the mean of the known durations, (100 + 50) / 2 = 75. With no durations
        // it falls back to the given value.
        assertEquals(75L, DeviceGrouping.estimateMillis(mapOf("a" to 100L, "b" to 50L), 7L))
        assertEquals(7L, DeviceGrouping.estimateMillis(emptyMap(), 7L))
    }

    private val online = listOf(DeviceSummary(R58, ANDROID), DeviceSummary(EMU, ANDROID), DeviceSummary(IPH, IOS))

    @Test
    fun matchPicksNamedDevicesAndPoolsOfFreeOnes() {
        // The targets are an Android pool of two, R58 by serial, an offline iOS phone by serial
        // and an iOS pool of one.
        val preset = Preset("P", RunMode.SHARED_QUEUE, listOf(DeviceTarget.forPlatform(ANDROID, 2),
            DeviceTarget.of(ANDROID, R58, "Galaxy"), DeviceTarget.of(IOS, "gone", "Old phone"),
            DeviceTarget.forPlatform(IOS, 1)), 3, true)
        // The pool never takes R58, which a target names, so it is one Android short.
        assertEquals(MatchResult.Matched(listOf(online[0], online[1], online[2]), 3, true,
            listOf("Old phone is not online", "only 1 of 2 Android online")), RequestMatcher.match(preset, online))
        val none = preset.copy(name = "Gone", devices = listOf(DeviceTarget.of(IOS, "gone", null)))
        // When no target matches an online device, match fails with a message naming the preset.
        assertEquals(MatchResult.Failure("No device of preset \"Gone\" is online."), RequestMatcher.match(none, online))
    }

    @Test
    fun fromDefinitionRekeysDurationsAndSkipsMissingEntries() {
        // s1 is listed both as a SCENARIO and as a CHAIN, but only the scenario has an entry.
        // CHAIN s1 and SCENARIO gone have no entry and are dropped.
        val def = PresetDefinition(listOf(PresetDefinition.Mapping("m1", "Module One")),
            listOf(PresetDefinition.Item(ItemKind.SCENARIO, "s1"), PresetDefinition.Item(ItemKind.CHAIN, "s1"),
                PresetDefinition.Item(ItemKind.CHAIN, "c1"), PresetDefinition.Item(ItemKind.SCENARIO, "gone")),
            listOf(PresetDefinition.Entry("s1", "Scenario 1", "m1")), listOf(PresetDefinition.Entry("c1", "Chain 1", null)))
        val offline = ConnectedDevice("pixel-old", ANDROID, null, false, false)
        val snap = PresetSnapshot.fromDefinition(def, TestProject.devices.take(1) + offline,
            mapOf("SCENARIO:s1" to setOf(IOS)), mapOf("s1" to 1000L, "c1" to 3000L, "other" to 5L))
        // A chain with no module gets a null module id and an empty module name.
        assertEquals(listOf(RunItem(ItemKind.SCENARIO, "s1", "Scenario 1", "m1", "Module One", setOf(IOS)),
            RunItem(ItemKind.CHAIN, "c1", "Chain 1", null, "", setOf(ANDROID, IOS))), snap.items)
        assertEquals(mapOf("SCENARIO:s1" to 1000L, "CHAIN:c1" to 3000L), snap.durations)
        // The estimate is the mean of the kept durations: (1000 + 3000) / 2 = 2000.
        assertEquals(2000L, snap.estimateMillis)
        // The offline device is left out, so only the first fixture device remains.
        assertEquals(listOf(EMU), snap.devices.map { it.serial })
    }

    @Test
    fun counterStaysWithinZeroToFive() {
        // Construction, increment, decrement and setCountAndSelected all clamp to 0..5: 9 becomes
        // 5, -1 becomes 0, and decrement at 0 stays at 0.
        assertEquals(5, BoundedCounter(9).count)
        val c = BoundedCounter(-1)
        assertEquals(0, c.count)
        c.decrement()
        assertEquals(0, c.count)
        c.setCountAndSelected(7, true)
        assertEquals(5 to true, c.count to c.selected)
        c.increment()
        assertEquals(5, c.count)
        c.decrement()
        assertEquals(4, c.count)
        c.setCountAndSelected(-3, false)
        assertEquals(0 to false, c.count to c.selected)
    }

    @Test
    fun editorKeepsOfflineTargetsAndAddsPositivePools() {
        val offline = DeviceTarget.of(ANDROID, "gone", "Old phone")
        val config = Preset("P", RunMode.EACH_DEVICE, listOf(offline, DeviceTarget.of(IOS, IPH, null),
            DeviceTarget.forPlatform(ANDROID, 3), DeviceTarget(ANDROID, null, null, null)), 0, false)
        // The editor receives the serials of the fixture devices as its known set, and "gone" is
        // not among them.
        val editor = PresetEditorState(config, TestProject.devices.map { it.serial }.toSet())
        // IPH is named by serial and does not raise iosCount, which stays 0.
        assertEquals(4 to 0, editor.androidCount to editor.iosCount)
        val picked = listOf(DeviceTarget.of(ANDROID, EMU, null))
        // withExtraTargets keeps the picked targets first, then the offline target, then a pool
        // for each platform with a positive count. The IPH target and the old pools are replaced.
        assertEquals(picked + offline + DeviceTarget.forPlatform(ANDROID, 4), editor.withExtraTargets(picked))
        editor.androidCount = 0
        editor.iosCount = 2
        // A zero count adds no pool, so only the iOS pool of 2 follows the offline target.
        assertEquals(picked + offline + DeviceTarget.forPlatform(IOS, 2), editor.withExtraTargets(picked))
    }
}
