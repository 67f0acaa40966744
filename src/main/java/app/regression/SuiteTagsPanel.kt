/*
 * Shows which scenarios and chains a suite's tag list currently matches. SuiteTagsContent reads
 * the grouped matches and the suite's tags from SearchState. With no matches it shows a hint.
 * Otherwise it builds a lazy list in which each module group adds one ModuleSection header,
 * followed by a ScenarioRow for each entry. ScenarioRow checks each entry tag against the suite's
 * tags to pick its colour, and a click passes the entry's ItemRef to onSelect.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon

/**
 * What the suite's tags currently match: scenarios and chains grouped by
 * module, each group under a header row carrying the module's name and count.
 * A row's tags that belong to the suite are highlighted. Groups and rows are
 * rendered lazily.
 */
@Composable
internal fun SuiteTagsContent(searchState: SearchState, onSelect: (ItemRef) -> Unit) {
    val modules = searchState.groupMatches
    if (modules.isEmpty()) {
        // An empty tag list gets a how-to hint; otherwise the tags are named, so tags smoke and
        // auth give "Nothing is tagged #smoke or #auth yet."
        val message = if (searchState.tags.isEmpty()) {
            "Add a tag: every scenario and chain tagged with it joins this suite, new ones included."
        } else {
            "Nothing is tagged ${searchState.tags.joinToString(" or ") { "#$it" }} yet. " +
                "Tag scenarios and chains in their header."
        }
        // Nothing matches yet: explain how the suite gets filled.
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(message, color = ConductorChromeTokens.textFaint, fontSize = 12.5.sp)
        }
        // Returning early keeps the caption and list below from being emitted for an empty result.
        return
    }

    MonoText(
        "IN THIS SUITE · NEW ONES WITH THESE TAGS JOIN ON THEIR OWN",
        ConductorChromeTokens.textFaint,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
    )
    LazyColumn(Modifier.fillMaxSize()) {
        // Each group splits into its module name (null means no module) and its entries. The
        // header count is the size of that entry list.
        modules.forEach { (module, mods) ->
            item(key = "module:$module") { ModuleSection(module ?: "No module", mods.size) }
            // Row keys join kind and id, so a scenario and a chain with the same id get different
            // keys. Header keys use a "module:" prefix instead.
            items(mods, key = { "${it.ref.kind}:${it.ref.id}" }) { scenario ->
                ScenarioRow(scenario, searchState.tags) { onSelect(scenario.ref) }
            }
        }
    }
}

/**
 * Header row of one module group: module icon, module name and the number of
 * its entries.
 */
@Composable
private fun ModuleSection(module: String, count: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.module, size = 13.dp, tint = ConductorChromeTokens.textDim)
        Text(
            module, color = ConductorChromeTokens.text,
            fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        MonoText("$count", ConductorChromeTokens.textFaint)
    }
    // The divider is emitted after the Row, inside the same lazy item, so it sits under the
    // header.
    HDivider()
}

/**
 * One clickable entry: kind icon, name, its tags (the suite's own highlighted)
 * and a chevron.
 */
@Composable
private fun ScenarioRow(
    candidate: SuiteCandidate,
    tags: List<String>,
    onClick: () -> Unit,
) {
    // A 46dp start padding, against the header's 24dp, indents entries under their module header.
    Row(
        Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 46.dp, end = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any kind other than SCENARIO, such as a chain, gets the pipeline icon.
        val icon = if (candidate.ref.kind == ItemKind.SCENARIO) ConductorIcons.scenario else ConductorIcons.pipeline
        Icon(icon, size = 12.dp, tint = ConductorChromeTokens.textFaint)
        Text(
            candidate.name, Modifier.weight(1f),
            color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        for (tag in candidate.tags) {
            // The match is exact and case-sensitive against the suite's tags. With suite tags
            // [smoke], an entry tagged smoke and slow shows #smoke in indigo and #slow faint.
            val suiteTag = tag in tags
            MonoText("#$tag", if (suiteTag) ConductorChromeTokens.PillBg.indigoFg else ConductorChromeTokens.textFaint)
        }
        // The chevron carries the row's content description, which names the entry for
        // accessibility services.
        Icon(
            ConductorIcons.chevron, size = 11.dp, tint = ConductorChromeTokens.textFaint,
            contentDescription = "Open ${candidate.name}",
        )
    }
    // Every row ends with a divider, like each header.
    HDivider()
}
