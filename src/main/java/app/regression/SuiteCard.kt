package app.regression

/** What one suite card shows: its name, item count, tags and the command line that runs it. */
data class SuiteCard(
    val name: String,
    val count: Int,
    val tags: List<String>,
    val cliCommand: String,
)
