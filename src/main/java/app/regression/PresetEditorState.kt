package app.regression

import androidx.compose.runtime.mutableStateOf
import ge.devtool.app.model.DevicePlatform

class PresetEditorState(
    val config: Preset?,
    onlineSerials: Set<String>
) {
    private val nameState = mutableStateOf(config?.name ?: "")
    private val placeInWorkspaceState = mutableStateOf(config?.inWorkspace ?: false)
    private val saveErrorState = mutableStateOf<String?>(null)
    private val androidCountState = mutableStateOf(poolCountFor(DevicePlatform.ANDROID))
    private val iosCountState = mutableStateOf(poolCountFor(DevicePlatform.IOS))

    var name: String
        get() = nameState.value
        set(value) { nameState.value = value }

    var placeInWorkspace: Boolean
        get() = placeInWorkspaceState.value
        set(value) { placeInWorkspaceState.value = value }

    var saveError: String?
        get() = saveErrorState.value
        set(value) { saveErrorState.value = value }

    // Targets naming a device that is not online
    private val offlineTargets: List<DeviceTarget> =
        (config?.devices ?: emptyList()).filter { it.serial?.let { serial -> serial !in onlineSerials } == true }

    fun withExtraTargets(list: List<DeviceTarget>): List<DeviceTarget> {
        // Offline targets are kept, and each platform gets one target only when its count is
        // above zero.
        return list + offlineTargets + listOf(
            androidCount.takeIf { it > 0 }?.let {
                DeviceTarget.forPlatform(DevicePlatform.ANDROID, it)
            },
            iosCount.takeIf { it > 0 }?.let {
                DeviceTarget.forPlatform(DevicePlatform.IOS, it)
            }
        ).filterNotNull()
    }

    private fun poolCountFor(platform: DevicePlatform): Int {
        // A null count counts as one, so pool Android targets with counts 3 and null give 4.
        return config?.devices?.filter { it.serial == null && it.platform == platform }?.sumOf { it.count ?: 1 } ?: 0
    }

    var androidCount: Int
        get() = androidCountState.value
        set(value) { androidCountState.value = value }

    var iosCount: Int
        get() = iosCountState.value
        set(value) { iosCountState.value = value }
}
