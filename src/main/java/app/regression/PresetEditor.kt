package app.regression

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens as Ct
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.chrome.ActionButtonWithIcon

/**
 * Editor for creating or editing a preset: [Save preset…] opens a small name prompt,
 * and an existing preset can be deleted from the footer. [onClose] runs on a successful
 * save, a confirmed delete, Cancel, the close button, or Esc when no prompt is open.
 */
@Composable
fun PresetEditor(
    store: DeviceSelectionStore,
    editor: PresetEditorState,
    /** Saves the preset; returns an error message to show, or null on success. */
    savePreset: (Preset, existingName: String?) -> String?,
    /** Called with the preset's name when its deletion is confirmed, before [onClose]. */
    onPresetDeleted: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Both flags live only while the editor is composed, so reopening the editor starts with
    // neither prompt open.
    val namingOpen = remember { mutableStateOf(false) }
    val confirmingDelete = remember { mutableStateOf(false) }

    RegressionDialog(
        onClose,
        onEscape = {
            when {
                // Esc closes the innermost layer first: the delete confirmation, then the name
                // prompt, and only then the editor itself.
                confirmingDelete.value -> confirmingDelete.value = false
                namingOpen.value -> namingOpen.value = false
                else -> onClose()
            }
        },
        content = {
            if (namingOpen.value) {
                // A successful save closes the whole editor through onSaved, while this prompt's
                // own close only hides the prompt and leaves the edits in place.
                SavePresetDialog(
                    store = store,
                    editor = editor,
                    savePreset = savePreset,
                    onSaved = onClose,
                    onClose = { namingOpen.value = false },
                )
            }
            val editing = editor.config
            if (confirmingDelete.value && editing != null) {
                ConfirmDeleteDialog(
                    title = "Delete preset \"${editing.name}\"?",
                    message = "Suites aren't changed; only the preset goes.",
                    onConfirm = {
                        onPresetDeleted(editing.name)
                        onClose()
                    },
                    onCancel = { confirmingDelete.value = false },
                )
            }
        },
        panel = {
            Row(
                modifier = Modifier.uiId("home.presetEditor").fillMaxWidth().height(64.dp)
                    .padding(start = 24.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    val editing = editor.config
                    Text(
                        text = if (editing != null) "Edit ${editing.name}" else "New preset",
                        color = Ct.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(
                        text = "Where and how a suite runs; works with any suite.",
                        color = Ct.textDim,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                RunModeSelector(store.mode, store::changeMode)
                IconButton(
                    onClick = onClose,
                    contentDescription = "Close preset",
                    size = 32.dp,
                ) {
                    Text("×")
                }
            }
            HDivider()
            store.status?.let { PresetMessageBar(it, onDismiss = store::clearStatus) }
            RegressionCard(store, modifier = Modifier.weight(1f))
            EditorFooter(
                store = store,
                editor = editor,
                onDeletePreset = { confirmingDelete.value = true },
                onCancel = onClose,
                onSavePreset = { namingOpen.value = true },
            )
        },
    )
}

/**
 * The preset the editor would save right now under [name]: the store's current plan,
 * with the editor's extra devices and save placement applied.
 */
fun buildPreset(store: DeviceSelectionStore, editor: PresetEditorState, name: String): Preset =
    RunSummaryFormatter.buildPlan(name, store).let { plan ->
        plan.copy(
            name = name,
            devices = editor.withExtraTargets(plan.devices),
            inWorkspace = editor.placeInWorkspace,
        )
    }

/**
 * Footer with the selection summary, the "any device" counts and the Delete, Cancel and Save
 * actions. The save action opens the name prompt rather than saving directly.
 */
@Composable
private fun EditorFooter(
    store: DeviceSelectionStore,
    editor: PresetEditorState,
    onDeletePreset: () -> Unit,
    onCancel: () -> Unit,
    onSavePreset: () -> Unit,
) {
    HDivider()
    // Current selection, plus how many arbitrary Android / iOS devices to add.
    ChromeRow {
        RetrySettings(store.options)
        StopOnFailureToggle(store.options)
        AnyDeviceCount("Any Android", editor.androidCount) { editor.androidCount = it }
        AnyDeviceCount("Any iOS", editor.iosCount) { editor.iosCount = it }
    }
    HDivider()
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Delete is offered only when editing an existing preset, that is, when config is
        // non-null.
        if (editor.config != null) {
            ActionButtonWithIcon(
                "Delete preset",
                ConductorIcons.trash,
                onDeletePreset,
            )
        }
        Spacer(Modifier.weight(1f))
        GhostActionButton("Cancel", onClick = onCancel)
        // Disabled while the selection would save a preset without devices.
        PrimaryActionButton(
            "Save preset…",
            enabled = buildPreset(store, editor, name = "x").devices.isNotEmpty(),
            onClick = onSavePreset,
        )
    }
}

/** Stepper for a number of unspecified devices of one platform, with an explaining tooltip. */
@Composable
private fun AnyDeviceCount(label: String, count: Int, onCountChange: (Int) -> Unit) {
    // The platform word comes from the label, so "Any Android" gives "Android". Labels are
    // expected to start with "Any ".
    val platform = label.removePrefix("Any ")
    ChromeTooltip(
        "Run on any $count $platform device online when the run starts, not specific ones; works on any computer and CI.",
    ) {
        // The count stays within 0..9: decrement is enabled only above 0 and increment only below
        // 9.
        RetryCounter(
            label,
            count,
            "$label devices",
            count > 0,
            count < 9,
            { onCountChange(count - 1) },
            { onCountChange(count + 1) },
            decrementDescription = "Fewer $platform devices",
            incrementDescription = "More $platform devices",
        )
    }
}

/**
 * Name prompt that builds the preset from the current store and editor state at the moment Save or
 * Done is pressed.
 */
@Composable
private fun SavePresetDialog(
    store: DeviceSelectionStore,
    editor: PresetEditorState,
    savePreset: (Preset, existingName: String?) -> String?,
    onSaved: () -> Unit,
    onClose: () -> Unit,
) {
    // The name is saved trimmed, so a name of only spaces counts as empty and keeps Save disabled.
    val trimmed = editor.name.trim()
    // savePreset returns an error message, or null on success. The message is stored in
    // editor.saveError so the prompt can show it. The editor closes only on null. The edited
    // preset's current name is passed so a save can be matched to the preset being edited; it is
    // null for a new preset.
    val onSave = {
        val preset = buildPreset(store, editor, name = trimmed)
        val existingName = editor.config?.name
        editor.saveError = savePreset(preset, existingName)
        if (editor.saveError == null) onSaved()
    }
    ModalCard(
        modifier = Modifier.uiId("home.presetEditor.name"),
        title = "Save preset",
        onDismiss = onClose,
    ) {
        NameInputField(
            value = editor.name,
            placeholder = "Preset name",
            onValueChange = {
                editor.name = it
                // Clear any previous error so the field stops flagging red as
                // soon as the user edits the name in response to it.
                editor.saveError = null
            },
            onSubmit = { if (trimmed.isNotEmpty()) onSave() },
        )
        // With an empty name a placeholder is used, so the target and summary line can still be
        // built before the user types anything.
        val preview = buildPreset(store, editor, name = trimmed.ifEmpty { "preset" })
        Text(
            "${RunSummaryFormatter.modeLabel(preview.mode)} · ${RunSummaryFormatter.summarize(preview)}",
            color = Ct.textDim, fontSize = 12.sp, maxLines = 1,
        )
        // The false option comes first, so "App only" is the left segment.
        val savePlacements = listOf(false, true)
        SegmentedControl(
            options = savePlacements,
            selected = editor.placeInWorkspace,
            onSelect = { editor.placeInWorkspace = it },
            label = { if (it) "In repo" else "App only" },
        )
        // An error from the last save replaces the placement hint and is drawn in the fail colour.
        // Editing the name clears it.
        Text(
            editor.saveError
                ?: if (editor.placeInWorkspace) "Saved in run-presets.json: teammates get it with the project."
                else "Kept in the app on this computer only.",
            color = if (editor.saveError != null) Ct.fail else Ct.textFaint,
            fontSize = 11.5.sp,
        )
        ActionRow(
            primaryLabel = "Save",
            primaryEnabled = trimmed.isNotEmpty(),
            onPrimary = onSave,
            onCancel = onClose,
        )
    }
}
