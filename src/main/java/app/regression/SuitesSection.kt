/*
 * Renders the suites board inside an inset card: a header with an optional New-suite button, an
 * optional panel of uncovered items, and then either an empty state or a wrapping grid of suite
 * cards. Each card shows the suite's name, its CLI copy and edit controls, its item count and
 * tags. It also carries a DeviceRunBar fed by the board's shared device list and connected serial.
 * Every action is forwarded through SuitesActions and keyed by suite name. The section keeps no
 * state of its own apart from the grid's scroll position.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

/** Suites board: one card per suite, with its tags and run controls. */
@Composable fun suitesSection(suites: SuitesUiState, actions: SuitesActions, modifier: Modifier = Modifier) =
    InsetCard(modifier.uiId("home.suites")) { suitesContent(suites = suites, actions = actions) }

/**
 * FlowRow and its itemVerticalAlignment parameter need the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.suitesContent(suites: SuitesUiState, actions: SuitesActions) {
    // Stacks the header, divider, optional uncovered panel and body from the top with no extra
    // gaps.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Taking the remaining width pushes the New-suite button to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("Suites", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("What runs together, on your devices or on CI", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
            }
            if (suites.suites.isNotEmpty()) {
                // New-suite lives in the header only while suites exist; with none it sits in the
                // empty state below.
                Box(Modifier.uiId("home.suites.new"), contentAlignment = Alignment.TopStart) {
                    PrimaryActionButton("New suite", true, ConductorIcons.plus, actions.onNewSuite)
                }
            }
        }
        HDivider()
        // The uncovered panel sits above both the empty state and the grid, so it shows even when
        // there are no suites.
        if (suites.uncovered.isNotEmpty()) UncoveredSuitesPanel(suites.uncovered, actions.onSelectUncovered)
        if (suites.suites.isEmpty()) {
            // The empty state gets only onNewSuite, which keeps New suite reachable while the
            // header button is hidden.
            suitesEmptyState(onNew = actions.onNewSuite)
        } else {
            // The body scrolls on its own so the header stays put.
            FlowRow(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cards follow the list order, and FlowRow wraps them into as many columns as fit.
                // For example, a 900dp body less 32dp padding fits three 280dp cards with two 12dp
                // gaps, which is 864dp.
                suites.suites.forEach { suite ->
                    // One fixed size per card so the grid lines up in tidy columns.
                    val shape = RoundedCornerShape(ConductorChromeTokens.radius)
                    // Clip comes before background so the fill follows the rounded corners. The
                    // border takes the same shape so its outline matches.
                    Column(
                        Modifier
                            .width(280.dp)
                            .clip(shape)
                            .background(ConductorChromeTokens.bg2)
                            .border(1.dp, ConductorChromeTokens.border, shape)
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // 2dp spacing keeps the copy and edit controls tight against each other at
                        // the row's right end.
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the name whatever width is left after the copy and
                            // edit controls. A long name is cut to one ellipsized line instead of
                            // pushing those buttons off the card.
                            Text(suite.name, color = ConductorChromeTokens.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            // CliCommandPopup gets this suite's cliCommand, and what it copies
                            // reaches actions.onCopy.
                            CliCommandPopup(suite.cliCommand, onCopy = actions.onCopy)
                            TooltipIconButton(ConductorIcons.edit, "Edit suite", modifier = Modifier.uiId("home.suites.edit")) {
                                // Suites are passed to edit and tag callbacks by name, not by
                                // position.
                                actions.onEdit(suite.name)
                            }
                        }
                        // Count and tags wrap together inside the fixed card width, and
                        // itemVerticalAlignment centres the count text against the pills on each
                        // line.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            itemVerticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only a count of exactly 1 reads "item", so an empty suite shows "0
                            // items".
                            MonoText("${suite.count} ${if (suite.count == 1) "item" else "items"}", ConductorChromeTokens.textDim)
                            // Each tag is drawn as a TagChip, which prefixes it with "#".
                            if (suite.tags.isEmpty()) Text("No tags yet", color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
                            else suite.tags.forEach { TagChip(it) }
                        }
                        // This adds to the column's 8dp spacing, giving 10dp before the run bar.
                        Spacer(Modifier.height(2.dp))
                        // Run controls are enabled only when the suite has at least one item.
                        // Whatever the bar reports goes to onRun for this suite, keyed by
                        // its name.
                        DeviceRunBar(suite.count > 0, suites.devices, suites.connectedSerial) {
                            // The bar passes the serials of still-connected picks in device-list
                            // order, and the card adds only the suite's name.
                            actions.onRun(suite.name, it)
                        }
                    }
                }
            }
        }
    }
}

/** Small icon button wrapped in a tooltip that shows [label]. */
@Composable
fun TooltipIconButton(icon: IconDef, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same label serves as the tooltip text and the button's own label.
    ChromeTooltip(label) {
        IconButton(onClick, label, modifier, 26.dp) {
            Icon(icon, size = 14.dp, tint = ConductorChromeTokens.textDim)
        }
    }
}
