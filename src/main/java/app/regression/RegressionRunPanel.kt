/*
 * Shows the picked devices as a strip of columns built from the selection store. It marks the
 * store's focused serial and sends column clicks back to the store as the new focus.
 */
package app.regression

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.uiId

@Composable
fun ManualRunPanel(store: DeviceSelectionStore) {
    val devices = buildDeviceColumns(store)
    // Columns with no device ignore clicks. Otherwise the column's device is focused by its
    // serial.
    val onSelect: (DeviceColumn) -> Unit = { col ->
        col.device?.let { store.focusDevice(it.serial) }
    }
    DeviceStrip(
        devices         = devices,
        emptyLabel      = { "Nothing picked yet. Tick scenarios on the left." },
        modifier        = Modifier.uiId("home.regressionRun.manual"),
        selectedDevice  = store.focusedSerial,
        onSelectDevice  = onSelect,
    )
}
