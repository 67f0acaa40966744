package app.regression

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SearchState(
    private val items: List<SuiteCandidate>,
    initialSuite: Suite?,
    fallback: String,
) {
    val initialSuite: Suite? = initialSuite

    var suiteName by mutableStateOf(initialSuite?.text ?: fallback)

    var tags by mutableStateOf(initialSuite?.tags ?: emptyList())
        private set

    var draft by mutableStateOf<String?>(null)

    var open by mutableStateOf(false)

    var editing by mutableStateOf(false)

    var selected by mutableStateOf<ItemRef?>(null)

    var searching by mutableStateOf(false)
        private set

    // Suite name to restore when a search is cancelled or reverted.
    private var savedText = suiteName

    fun reset() {
        editing = false
        selected = null
    }

    /**
     * Without an initial suite, only tags count as a change; otherwise the trimmed name and tags
     * are compared.
     */
    fun hasChanges(): Boolean = if (initialSuite != null) currentSuite() != initialSuite else tags.isNotEmpty()

    fun beginSearch() {
        savedText = suiteName
        searching = true
    }

    fun cancelSearch() {
        // Typed text survives a cancel; only a blank field falls back to the text saved when
        // searching began.
        if (suiteName.isBlank()) suiteName = savedText
        searching = false
    }

    fun revert() {
        suiteName = savedText
        draft = null
        searching = false
    }

    fun onTextChanged(text: String) {
        draft = text
        // Only the first edit of a search snapshots suiteName, so revert returns to the pre-search
        // text.
        if (!searching) beginSearch()
    }

    // Builds the tag list from scratch by merging each text in turn.
    fun rebuildTags(texts: List<String>) {
        tags = texts.fold(emptyList<String>()) { acc, text ->
            TagMerger.add(acc, text)
        }
    }

    val matchingItems: List<SuiteCandidate>
        get() {
            val active = tags.toSet()
            // No tags means no matches, not every item.
            if (active.isEmpty()) return emptyList()
            return items.filter { TagMatcher.matches(it.tags, active) }
        }

    val groupMatches: List<Pair<String?, List<SuiteCandidate>>>
        get() =
            matchingItems
                .groupBy { it.module }
                .toList()

    fun currentSuite(): Suite = Suite(suiteName.trim(), tags)
}
