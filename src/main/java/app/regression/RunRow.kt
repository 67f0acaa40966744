/*
 * Run-list rows: either a module header with its filtered items and open flag, or one tagged item.
 */
package app.regression

sealed interface RunRow {
    data class Module(
        val key: String,
        val name: String,
        val items: List<RunItem>,
        val open: Boolean,
        val tag: RunTag,
    ) : RunRow

    data class Item(val item: RunItem, val tag: RunTag) : RunRow
}
