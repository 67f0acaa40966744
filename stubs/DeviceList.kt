// Stand-in for the tools that find connected phones and simulators (adb, simctl...), which these
// machines lack: it reads the devices from a plain file whose path is the setting `regression.devices`.
package ge.devtool.app.devices

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File

object DeviceList {
    /** One device a line: `serial | ANDROID or IOS | OS label | physical or simulator | online or offline`; `#` starts a comment. */
    fun read(file: File = File(System.getProperty("regression.devices") ?: "devices.txt")): List<ConnectedDevice> =
        if (!file.exists()) emptyList() else file.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { line ->
            val f = line.split('|').map { it.trim() }
            val platform = DevicePlatform.valueOf(f[1].uppercase())
            ConnectedDevice(f[0], platform, f[2].ifEmpty { null }, f[4] == "online", platform == DevicePlatform.IOS && f[3] == "physical")
        }
}
