/*
 * Holds an item reference with its name; equality compares both fields.
 */
package app.regression

data class UncoveredItem(
    val ref: ItemRef,
    val name: String,
)
