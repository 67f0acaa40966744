package app.regression

import ge.devtool.app.devices.DeviceList
import ge.devtool.app.storage.ProjectStore
import java.io.File
import java.nio.file.Files

/** A fresh copy of the sample project with its own app-presets file, and the sample devices online. */
object TestProject {
    fun store(): ProjectStore {
        val dir = Files.createTempDirectory("project").toFile()
        File("sample").copyRecursively(dir)
        return ProjectStore(dir, File(dir, "app/presets.json"))
    }

    val devices = DeviceList.read(File("stubs/devices.txt")).filter { it.isOnline }
}
