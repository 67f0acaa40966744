/*
 * Rows are either module headers with keys and picked count, or items flagged picked, listing
 * other devices.
 */
package app.regression

import ge.devtool.app.model.ConnectedDevice

/** A row in the module-grouped item list. */
internal sealed interface ListRow {
    data class Module(
        val key: String,
        val name: String,
        val keys: List<String>,
        val picked: Int,
        val open: Boolean,
    ) : ListRow

    data class Item(val item: RunItem, val picked: Boolean, val elsewhere: List<ConnectedDevice>) : ListRow
}
