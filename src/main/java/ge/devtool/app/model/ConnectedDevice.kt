/*
 * Describes the devices a run can target and the platforms that items are matched against.
 */
package ge.devtool.app.model

/** The platforms a device can run. */
enum class DevicePlatform {
    ANDROID, IOS;

    companion object {
        /**
         * Every platform, in declared order.
         */
        fun all(): List<DevicePlatform> = entries
    }
}

/** A phone or simulator the app sees; [isPhysicalIos] marks a real iPhone, which queues apart from simulators. */
data class ConnectedDevice(
    val serial: String,
    val platform: DevicePlatform,
    val osLabel: String?,
    val isOnline: Boolean,
    val isPhysicalIos: Boolean,
)
