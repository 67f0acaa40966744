/*
 * Composables for the preset manager: ManagePresets lists every preset in a modal and, for each
 * one, shows a plain row, an inline rename field or an inline delete confirmation. Which view a
 * row gets depends on two remembered names, the one being renamed and the one being deleted. The
 * row actions set one name and clear the other, so a row opened from its buttons shows only one
 * inline editor at a time. The caller's rename callback decides whether a name is valid. Its
 * Boolean result both closes the field in ManagePresets and drives the warning in RenameDialog.
 */
package app.regression

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.iconButton
import ge.devtool.app.ui.chrome.uiId

// Preset-manager overlays, composed inside a ModalCard on the Regression Run screen.

/** Rename / delete presets. Any preset may be removed. */
@Composable fun ManagePresets(
    list: List<Preset>, rename: (name: String, proposed: String) -> Boolean,
    onDelete: (name: String) -> Unit, onDone: () -> Unit,
) {
    // Rows are matched by preset name, not by position, so two presets sharing a name would both
    // switch view together.
    val renaming = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }
    ModalCard(modifier = Modifier.uiId("home.regressionRun.managePresets"), title = "Manage presets", onDismiss = onDone, width = 480.dp) {
        // With an empty list, the hint shows but the scroll column and the Done row still render.
        if (list.isEmpty()) Text("No presets yet.", color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
        // Scrollable list, capped in height however many presets exist.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
            for (p in list) {
                val n = p.name
                when {
                    // Only a successful rename closes the rename field. On failure the field
                    // stays open, so the user can correct the name. The callback gets the preset's
                    // current name and the proposed one.
                    n == renaming.value -> RenameDialog(n, { rename(p.name, it).also { ok -> if (ok) renaming.value = null } }) { renaming.value = null }
                    // Clearing deleting after onDelete stops the state from pointing at a name
                    // that is no longer in the list.
                    n == deleting.value -> DeleteDialog(n, { onDelete(p.name); deleting.value = null }) { deleting.value = null }
                    else -> PresetRow(p, { renaming.value = p.name; deleting.value = null }, { deleting.value = p.name; renaming.value = null })
                }
                // A divider follows every entry, including the last one and any open inline
                // editor.
                HDivider()
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            GhostActionButton("Done", onClick = onDone)
        }
    }
}

/** One preset row: name line + run summary + rename/delete actions. */
@Composable private fun PresetRow(preset: Preset, onRename: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight with fill = false lets a long name shrink and ellipsize, which keeps
                // room for the mode label, while a short name does not stretch.
                Text(preset.name, Modifier.weight(1f, fill = false), color = ConductorChromeTokens.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                MetaText(RunSummaryFormatter.modeLabel(preset.mode))
            }
            Text(RunSummaryFormatter.summarize(preset), color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The preset name is part of each icon's description, so the buttons on different rows can
        // be told apart.
        iconButton(ConductorIcons.edit, "Rename ${preset.name}", onClick = onRename)
        iconButton(ConductorIcons.trash, "Delete ${preset.name}", tint = IconTone.Danger, onClick = onDelete)
    }
}

/** Inline rename field inside the preset list. */
@Composable private fun RenameDialog(name: String, rename: (String) -> Boolean, onCancel: () -> Unit) {
    // The draft starts as the preset's current name and keeps the user's edits across
    // recompositions.
    val draft = remember { mutableStateOf(name) }
    val invalid = remember { mutableStateOf(false) }
    // The draft is trimmed before the check, so "  Nightly " is offered as "Nightly". A false
    // result shows the warning, and a true result makes ManagePresets close this field.
    fun checkRename() { invalid.value = !rename(draft.value.trim()) }
    // Any edit hides the warning until the next failed attempt.
    fun updateRename(value: String) { draft.value = value; invalid.value = false }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        NameInputField(draft.value, "Preset name", ::updateRename, ::checkRename)
        if (invalid.value) Text("Blank, or another preset's name.", color = ConductorChromeTokens.warn, fontSize = 11.5.sp, maxLines = 1)
        // A blank or whitespace-only draft such as "   " disables the Rename button.
        ActionRow("Rename", primaryEnabled = draft.value.isNotBlank(), onPrimary = ::checkRename, onCancel = onCancel)
    }
}

/** Inline two-step delete confirmation. */
@Composable private fun DeleteDialog(name: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes the remaining width and ellipsizes, so both buttons stay visible
        // however long the name is.
        Text(
            "Delete \"$name\"? It is removed from the project.",
            Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Keep only calls onCancel, which in ManagePresets clears the deleting state. Nothing is
        // removed unless Delete is pressed.
        GhostActionButton("Keep", onClick = onCancel)
        PrimaryActionButton("Delete", onClick = onConfirm)
    }
}
