package app.regression

import ge.devtool.app.model.ConnectedDevice

/** A single column in the device grid. */
internal data class DeviceColumn(
    val key: String,
    /** The device, or null for the synthetic "cant-run" column. */
    val device: ConnectedDevice?,
    val items: List<ColumnItem>,
    val total: Int,
    val tag: RunTag,
    val warn: Boolean = false,
)
