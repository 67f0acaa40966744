/*
 * Builds the Regression Run panel. RunPanel crossfades on the store's mode and hands each mode
 * value to ModeBody, which picks one of three layouts. Each Device shows a filter bar over a flat
 * list of module headers and item lines from buildRows. Shared Queue shows the same filter bar
 * over per-device columns from buildColumns. Own List puts a picker sidebar beside the manual run
 * panel. The panel reads its state from DeviceSelectionStore and sends edits back through
 * setSearchQuery and toggleModule.
 */
package app.regression

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.SearchInput
import ge.devtool.app.ui.chrome.uiId

/**
 * The Regression Run panel; its body switches between the three run modes.
 */
object RegressionRunScreen {

    /**
     * Fixed width of the picker column in Own-list mode; the run list beside it takes whatever
     * width is left.
     */
    private val sidebarWidth = 400.dp

    /** Body of the Run panel. */
    @Composable
    fun RunPanel(store: DeviceSelectionStore, modifier: Modifier = Modifier) {
        // The uiId tag sits on this wrapper rather than inside the crossfade, so the same node
        // carries it whichever mode is shown.
        Column(
            modifier
                .uiId("home.regressionRun.items"),
        ) {
            // During the 180 ms fade the old and new bodies are composed together, and each gets
            // its own mode value instead of reading store.mode again, so the outgoing layout stays
            // intact until it has faded out.
            Crossfade(
                targetState = store.mode,
                animationSpec = tween(180),
                label = "runList",
            ) { mode -> ModeBody(store, mode) }
        }
    }

    /** Own-list mode: picker on the left, the device's run list on the right. */
    @Composable
    private fun DeviceDetail(store: DeviceSelectionStore) {
        // With no ticked serials there is no device to edit, so a message replaces the whole split
        // view and the return skips the Row.
        if (store.orderedSerials.isEmpty()) {
            DeviceRunSection.EmptyMessage("Tick a device above to pick the scenarios it runs.")
            return
        }
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(sidebarWidth).fillMaxHeight()) {
                PickerScreen(store)
            }
            // A 1 dp full-height box in the border colour acts as the vertical divider between
            // picker and run list.
            Box(Modifier.width(1.dp).fillMaxHeight().background(ConductorChromeTokens.border))
            // weight(1f) gives this column all width left after the 400 dp sidebar and the 1 dp
            // divider.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Text(
                    describeMode(RunMode.OWN_LIST),
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp),
                    color = ConductorChromeTokens.textDim,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
                ManualRunPanel(store)
            }
        }
    }

    // One-line description for each run mode.
    private fun describeMode(mode: RunMode): String = when (mode) {
        // This when has no else branch, so a new RunMode value will not compile until it gets a
        // line here; these texts double as captions for the filter bar and the Own-list heading.
        RunMode.EACH_DEVICE -> "Every item runs on each picked device. Only the exceptions are marked."
        RunMode.SHARED_QUEUE -> "Expected split. Each device takes the next item when it's free, so the real split can shift."
        RunMode.OWN_LIST -> "Each device runs only its own list. Click a device to change its scenarios on the left."
    }

    /** Caption plus a filter field for the suite. */
    @Composable
    private fun FilterBar(
        store: DeviceSelectionStore,
        caption: String,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the caption shrink and wrap to at most two lines, while the search
            // field keeps its fixed 280 dp.
            Text(
                caption,
                Modifier.weight(1f),
                color = ConductorChromeTokens.textDim,
                fontSize = 12.sp,
                maxLines = 2,
            )
            // The field shows store.searchQuery and passes every edit straight back through
            // setSearchQuery.
            SearchInput(
                store.searchQuery,
                { store.setSearchQuery(it) },
                Modifier.width(280.dp),
                "Filter…",
                "Filter the suite",
            )
        }
    }

    /** Filterable list of modules and their items. */
    @Composable
    private fun ItemList(store: DeviceSelectionStore) {
        // Rows are rebuilt from the store on each composition. A blank query means the suite
        // itself is empty; otherwise the filter hid everything, which picks the message.
        val rows = buildRows(store)
        if (rows.isEmpty()) {
            DeviceRunSection.EmptyMessage(if (store.searchQuery.isBlank()) "The suite is empty." else "No matches.")
            return
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Module keys get a "module:" prefix so a module whose key equals an item's key still
            // yields distinct LazyColumn keys, which must be unique.
            items(
                rows.size,
                key = { i -> when (val r = rows[i]) { is RunRow.Module -> "module:${r.key}"; is RunRow.Item -> r.item.key } },
                contentType = { null },
            ) { i ->
                when (val row = rows[i]) {
                    is RunRow.Module -> ModuleHeader(store, row)
                    is RunRow.Item -> ItemLine(row)
                }
            }
        }
    }

    /** Module header: fold chevron, name, item count and status. */
    @Composable
    private fun ModuleHeader(store: DeviceSelectionStore, row: RunRow.Module) {
        // A click anywhere on the header toggles folding for row.key; screen readers hear e.g.
        // "Login, open" or "Login, folded".
        Row(
            Modifier.fillMaxWidth().height(36.dp).background(ConductorChromeTokens.bg2)
                .clickable { store.toggleModule(row.key) }
                .semantics { contentDescription = "${row.name}, ${if (row.open) "open" else "folded"}" }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron turns 90 degrees when the module is open and stays at 0 when folded.
            Box(Modifier.rotate(if (row.open) 90f else 0f)) {
                Icon(ConductorIcons.chevron, size = 12.dp, tint = ConductorChromeTokens.textDim)
            }
            Text(row.name, color = ConductorChromeTokens.text, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis,
                maxLines = 1)
            // The count is row.items.size, taken straight from the row whether the module is open
            // or folded.
            MonoText(row.items.size.toString())
            Spacer(Modifier.weight(1f))
            StatusLabel(row.tag)
        }
        HDivider()
    }

    /** One item line under a module. */
    @Composable
    private fun ItemLine(row: RunRow.Item) {
        // The 38 dp start padding indents item lines beneath their module header.
        Row(
            Modifier.fillMaxWidth().height(36.dp).padding(start = 38.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChainRow(row.item)
            StatusLabel(row.tag)
        }
        HDivider()
    }

    /**
     * The column argument is ignored, so every empty device column shows the same hint.
     */
    private fun emptyHint(column: DeviceColumn) =
        "Nothing to run here."

    @Composable
    private fun ModeBody(store: DeviceSelectionStore, mode: RunMode) {
        Column(Modifier.fillMaxSize()) {
            when (mode) {
                RunMode.EACH_DEVICE -> {
                    // Each Device: every picked device runs the full selection.
                    FilterBar(store, describeMode(mode))
                    HDivider()
                    ItemList(store)
                }
                RunMode.SHARED_QUEUE -> {
                    // Shared Queue: the expected split, one column per device.
                    FilterBar(store, describeMode(mode))
                    HDivider()
                    // Columns are rebuilt from the store on each composition and passed with the
                    // hint lambda to DeviceStrip.
                    val columns = buildColumns(store)
                    DeviceStrip(
                        columns,
                        { emptyHint(it) },
                    )
                }
                // Own-list mode shows no filter bar; DeviceDetail lays out its own picker and run
                // list.
                RunMode.OWN_LIST -> DeviceDetail(store)
            }
        }
    }
}
