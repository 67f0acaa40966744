package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens as C
import ge.devtool.app.ui.chrome.DangerActionButton
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.glassLift
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.tapToDismiss
import ge.devtool.app.ui.chrome.uiId

/**
 * Modal dialogs: the "save preset" form and the delete and discard
 * confirmations, all drawn in one shared modal card.
 */

/** The one modal chrome: centred card on a dim scrim; tapping the scrim dismisses. */
@Composable
fun ModalCard(
  modifier: Modifier,
  title: String,
  onDismiss: () -> Unit,
  width: Dp = 420.dp,
  content: @Composable ColumnScope.() -> Unit,
) {
  // One shape is shared by glassLift, clip and border so their corners line up.
  val shape = RoundedCornerShape(InsetCards.radius)
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(C.bg0.copy(alpha = 0.6f))
      .tapToDismiss(onDismiss),
    contentAlignment = Alignment.Center,
  ) {
    // Order matters: the caller's modifier comes first so its id tags the card, not the scrim.
    // Clip precedes background and border so the fill stays inside the rounded shape. swallowTaps
    // sits on the card so taps inside it are not taken as scrim taps that would dismiss.
    Column(
      modifier = Modifier
        .then(modifier)
        .width(width)
        .glassLift(shape)
        .clip(shape)
        .background(C.bg1)
        .border(1.dp, C.border, shape)
        .swallowTaps()
        .padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Long titles are cut to one line rather than growing the card.
      Text(title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
      content()
    }
  }
}

/** Form that names and saves a preset. Shows a one-line summary of the preset
 *  the trimmed name produces and warns when it replaces an existing one. */
@Composable
fun SavePresetSection(
  deviceSelection: DeviceSelectionStore,
  presets: List<Preset>,
  onSave: (String) -> Unit,
  onDiscard: () -> Unit,
) {
  // remember has no key, so presetName seeds the field once. Later changes to it do not reset
  // what the user typed. A null name starts the field empty.
  var name by remember { mutableStateOf(deviceSelection.presetName ?: "") }
  // Saving, the summary and the replace warning all use the trimmed name. So "  a " saves as "a",
  // and a name of only spaces cannot be saved by button or by Enter.
  val trimmed = name.trim()
  ModalCard(
    modifier = Modifier.uiId("home.regressionRun.savePreset"),
    title = "Save as preset",
    onDismiss = onDiscard,
    content = {
      NameInputField(
        value = name,
        placeholder = "Preset name",
        onValueChange = { name = it },
        onSubmit = { trimmed.takeIf(String::isNotEmpty)?.let(onSave) },
      )
      val summary =
        deviceSelection.toPreset(trimmed.ifEmpty { "preset" }).let { target ->
          "${RunSummaryFormatter.modeLabel(target.mode)} · " +
            RunSummaryFormatter.summarize(target)
        }
      Text(summary, color = C.textDim, fontSize = 12.sp, maxLines = 1)
      if (presets.any { it.name == trimmed }) {
        // The match is exact and case-sensitive on the trimmed name. "A" does not warn about an
        // existing "a".
        Text(
          "Replaces the preset of that name.",
          color = C.warn,
          fontSize = 11.5.sp,
          maxLines = 1,
        )
      }
      ActionRow(
        primaryLabel = "Save",
        primaryEnabled = trimmed.isNotEmpty(),
        onPrimary = { onSave(trimmed) },
        onCancel = onDiscard,
      )
    },
  )
}

/** Single-line full-width text field for a name. */
@Composable
fun NameInputField(
  value: String,
  placeholder: String,
  onValueChange: (String) -> Unit,
  onSubmit: () -> Unit,
) {
  TextInput(
    value = value,
    onValueChange = onValueChange,
    singleLine = true,
    placeholder = placeholder,
    onSubmit = onSubmit,
    modifier = Modifier.fillMaxWidth(),
  )
}

/** Right-aligned action row: a cancel button plus a primary confirm button. */
@Composable
fun ActionRow(
  primaryLabel: String,
  primaryEnabled: Boolean,
  onPrimary: () -> Unit,
  onCancel: () -> Unit,
) {
  // Cancel is laid out before the primary button, and both are pushed to the right edge.
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    GhostActionButton(label = "Cancel", onClick = onCancel)
    PrimaryActionButton(label = primaryLabel, enabled = primaryEnabled, onClick = onPrimary)
  }
}

/** Delete confirmation: a line of body text over No / Yes, delete. */
@Composable
fun ConfirmDeleteDialog(
  title: String,
  message: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
) {
  // Here a scrim tap equals Cancel; nothing is deleted unless "Yes, delete" is pressed.
  ModalCard(
    modifier = Modifier.uiId("home.confirmDelete"),
    title = title,
    onDismiss = onCancel,
    content = {
      Text(message, color = C.textDim, fontSize = 12.5.sp)
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        GhostActionButton(label = "No", onClick = onCancel)
        DangerActionButton(label = "Yes, delete", onClick = onConfirm)
      }
    },
  )
}

/**
 * Confirms discarding unsaved edits with Discard and Save buttons; tapping
 * outside the card calls [onDismiss].
 */
@Composable
fun ConfirmDiscardDialog(
  title: String,
  message: String,
  onSave: () -> Unit,
  onDiscard: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Scrim taps call onDismiss rather than onDiscard, so tapping outside leaves the unsaved edits
  // in place.
  ModalCard(
    modifier = Modifier.uiId("home.confirmDiscard"),
    title = title,
    onDismiss = onDismiss,
    content = {
      Text(message, color = C.textDim, fontSize = 12.5.sp)
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        GhostActionButton(label = "Discard", onClick = onDiscard)
        PrimaryActionButton(label = "Save", onClick = onSave)
      }
    },
  )
}
