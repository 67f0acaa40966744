package app.regression

import androidx.compose.runtime.mutableStateOf
import ge.devtool.app.model.DevicePlatform

class PresetEditorState(
    val config: Preset?,
    names: Set<String>
) {
    private val nameState = mutableStateOf(config?.name ?: "")
    private val blockingState = mutableStateOf(config?.inWorkspace ?: false)
    private val selectedKeyState = mutableStateOf<String?>(null)
    private val androidCountState = mutableStateOf(countVisibleFor(DevicePlatform.ANDROID))
    private val iosCountState = mutableStateOf(countVisibleFor(DevicePlatform.IOS))

    var name: String
        get() = nameState.value
        set(value) { nameState.value = value }

    var placeInWorkspace: Boolean
        get() = blockingState.value
        set(value) { blockingState.value = value }

    var workspaceKey: String?
        get() = selectedKeyState.value
        set(value) { selectedKeyState.value = value }

    // Keyed targets whose key is not among the given names
    private val unavailableItems: List<DeviceTarget> =
        (config?.devices ?: emptyList()).filter { it.serial?.let { key -> key !in names } == true }

    fun withExtraItems(list: List<DeviceTarget>): List<DeviceTarget> {
        // Unavailable targets are kept, and each platform gets one target only when its count is
        // above zero.
        return list + unavailableItems + listOf(
            androidCount.takeIf { it > 0 }?.let {
                DeviceTarget.forPlatform(DevicePlatform.ANDROID, it)
            },
            iosCount.takeIf { it > 0 }?.let {
                DeviceTarget.forPlatform(DevicePlatform.IOS, it)
            }
        ).filterNotNull()
    }

    private fun countVisibleFor(platform: DevicePlatform): Int {
        // A null count counts as one, so visible Android targets with counts 3 and null give 4.
        return config?.devices?.filter { it.serial == null && it.platform == platform }?.sumOf { it.count ?: 1 } ?: 0
    }

    var androidCount: Int
        get() = androidCountState.value
        set(value) { androidCountState.value = value }

    var iosCount: Int
        get() = iosCountState.value
        set(value) { iosCountState.value = value }
}
