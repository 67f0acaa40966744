/*
 * Renders the home screen's presets card: a header with a button for creating a preset, then
 * either an empty-state hint or a horizontally scrolling row of fixed-width preset cards. Presets
 * passes the whole suite list and the callback bundle down to each PresetCard, which shows the
 * name, a scope label, an edit button, a one-line summary and a suite picker. Every user action
 * leaves through PresetCallbacks and carries the preset name, plus the suite name for runs, so the
 * caller must find presets by name. RunButton is the pill-shaped trigger for that picker.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.pillControl
import ge.devtool.app.ui.chrome.uiId

/** Card listing the saved presets. Each preset shows its device target/split summary and a picker
 * to run any suite with it. */
@Composable
fun Presets(
    presets: List<Preset>,
    suites: List<String>,
    callbacks: PresetCallbacks,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended here, so any outer sizing or placement applies to the
    // whole card.
    InsetCard(modifier.uiId("home.presets")) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the title column all leftover width, which pushes the New preset
                // button to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Presets",
                        color = ConductorChromeTokens.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Where and how it runs: devices, split, retries. Works with any suite.",
                        color = ConductorChromeTokens.textDim,
                        fontSize = 12.sp,
                    )
                }
                PillButton("New preset", onClick = callbacks.onNew, height = 28.dp, fontSize = 12.5.sp)
            }
            HDivider()

            // With an empty list, a hint replaces the card row, so no blank scroll area is shown.
            if (presets.isEmpty()) {
                Text(
                    "No presets yet. Save your devices and split once, then run any suite with them.",
                    Modifier.padding(20.dp),
                    color = ConductorChromeTokens.textFaint,
                    fontSize = 12.5.sp,
                )
            } else {
                // The padding comes after horizontalScroll, so it is part of the scrolled content.
                // For example, three cards need 3×280 + 2×12 + 2×16 = 896 dp, and the row scrolls
                // whenever less width is available.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every card gets the full suite list, so each preset can be run with any
                    // suite.
                    presets.forEach { preset -> PresetCard(preset, suites, callbacks) }
                }
            }
        }
    }
}

/**
 * Builds one 280 dp card. The modifiers clip and fill the background first, then draw the border
 * with the same shape, and pad only at the end. This keeps the border on the rounded outline and
 * the content inside it.
 */
@Composable
private fun PresetCard(preset: Preset, suites: List<String>, callbacks: PresetCallbacks) {
    val shape = RoundedCornerShape(ConductorChromeTokens.radius)
    Column(
        Modifier
            .width(280.dp)
            .clip(shape)
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Weight 1f with a single ellipsized line keeps a long name from pushing the scope
            // label and the edit button out of the row.
            Text(
                preset.name,
                Modifier.weight(1f),
                color = ConductorChromeTokens.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // inWorkspace picks the label: true shows "Shared" and false shows "This computer".
            Text(
                if (preset.inWorkspace) "Shared" else "This computer",
                Modifier.padding(end = 4.dp),
                color = ConductorChromeTokens.textFaint,
                fontSize = 11.5.sp,
                maxLines = 1,
            )
            // Edit reports only the preset name, so the caller must find the preset to edit by
            // that name.
            TooltipIconButton(
                ConductorIcons.edit, "Edit preset", Modifier.uiId("home.presets.edit"),
            ) { callbacks.onEdit(preset.name) }
        }
        // The mode label and the summary are joined with a middle dot into one monospaced line.
        MonoText(
            "${RunSummaryFormatter.modeLabel(preset.mode)} · ${RunSummaryFormatter.summarize(preset)}",
            color = ConductorChromeTokens.textDim,
        )
        Spacer(Modifier.height(2.dp))
        // Each suite becomes a row whose action captures this preset's name and that suite.
        // Choosing a row calls onRun(preset name, suite).
        val rows = suites.map { suite ->
            SuiteRow(
                suite,
                trailingIcon = ConductorIcons.play,
                action = { callbacks.onRun(preset.name, suite) },
            )
        }
        // With no suites, one disabled "No suites yet" row is passed instead, so the picker never
        // opens empty. The shared run-button slot builds the trigger and receives the callback that opens
        // the list.
        SuiteListView(
            rows.ifEmpty { listOf(SuiteRow("No suites yet", enabled = false)) },
            ActionButtonLambdas.buttonLambda,
        )
    }
}

/** Trigger that opens the suite picker of a preset card. */
@Composable
internal fun RunButton(onClick: () -> Unit) {
    // Clickable sits after pillControl and before padding. As a result, the whole 28 dp pill,
    // padding included, is the tap target, and it is announced as a button.
    Row(
        Modifier
            .uiId("home.presets.run")
            .height(28.dp)
            .pillControl()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.play, size = 10.dp, tint = ConductorChromeTokens.text)
        Text(
            "Run a suite",
            color = ConductorChromeTokens.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // The trailing chevron shows that pressing the trigger opens a list rather than starting a
        // run directly.
        Icon(ConductorIcons.chevronDown, size = 12.dp, tint = ConductorChromeTokens.textDim)
    }
}
