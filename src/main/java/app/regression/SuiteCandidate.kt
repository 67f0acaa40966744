/*
 * A candidate item for a suite, with its reference, name, optional module and tags.
 */
package app.regression

data class SuiteCandidate(
    val ref: ItemRef,
    val name: String,
    val module: String?,
    val tags: List<String>,
)
