package app.regression

/** One row inside a device column. */
internal data class ColumnItem(val item: RunItem, val position: Int? = null)
