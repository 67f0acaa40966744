/*
 * Draws the home window: the suites board and presets card, at most one overlay (new suite, suite
 * editor, run dialog or preset editor), and a tag dialog above it all. HomeScreen keeps data,
 * presets, overlay and status as Compose state, and it takes new data only from a successful save.
 * Retagging an item rebuilds an open suite editor while keeping its unsaved name and tags.
 * RunDialog builds a snapshot on the IO dispatcher and hands the ready store to ReadyRunDialog,
 * whose Run passes its result to the runner.
 */
package ge.devtool.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.regression.*
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.ProjectData
import ge.devtool.app.storage.ProjectStore
import ge.devtool.app.ui.chrome.ConductorChromeTokens as C
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What is open over the home screen. */
internal sealed interface Overlay {
    data object NewSuite : Overlay
    /**
     * [editing] is the name the suite had when it was opened, or null for a new suite.
     */
    data class SuiteEditor(val state: SearchState, val editing: String?) : Overlay
    /**
     * From the board it carries the picked serials and no preset; from the presets card it carries
     * no serials and the preset.
     */
    data class Run(val suite: String, val serials: List<String>, val preset: Preset?) : Overlay
    data class EditPreset(val preset: Preset?) : Overlay
}

/** The home screen: the suites board above the presets card, and whatever is open over them. */
@Composable
fun HomeScreen(
    project: ProjectStore,
    devices: List<ConnectedDevice>,
    runner: (RegressionResult, PresetSnapshot, (String) -> Unit) -> String,
    copy: (String) -> Unit,
) {
    // Read once; after that it changes only through save.
    var data by remember { mutableStateOf(project.load()) }
    // Reloaded from the store after every preset write.
    var presets by remember { mutableStateOf(project.presets()) }
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    var tagging by remember { mutableStateOf<ItemRef?>(null) }
    // Shows save failures, validation errors and run output.
    var message by remember { mutableStateOf<String?>(null) }
    // Adopts [next] only when the write succeeds. A failure keeps the old data and shows the
    // store's message, and the false result lets callers keep their dialog open.
    fun save(next: ProjectData): Boolean = when (val r = project.save(next)) {
        is OperationResult.Success -> true.also { data = next }
        is OperationResult.Failure -> false.also { message = r.message }
    }
    // Reads the current data's candidates, so a call made after a save sees the new tags.
    fun editorFor(suite: Suite?, name: String) = SearchState(project.candidates(data), suite, name)
    // A saved preset keeps the workspace flag of the preset with the same name, or becomes
    // app-only when the name is new; passing p.name as the existing name makes it replace that
    // entry.
    val callbacks = ScenarioCallbacks(
        onSavePreset = { p ->
            message = project.savePreset(p.copy(inWorkspace = presets.firstOrNull { it.name == p.name }?.inWorkspace ?: false), p.name)
            presets = project.presets()
        },
        onRenamePreset = { name, proposed -> project.renamePreset(name, proposed).also { presets = project.presets() } },
        onMessage = { message = it },
    )

    // Overlays are drawn after the column, so they sit on top of it.
    Box(Modifier.fillMaxSize().background(C.bg0)) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Edit finds the suite by its text and does nothing when the suite is gone.
            suitesSection(
                SuitesUiState(project.cards(data), project.uncovered(data), devices, null),
                SuitesActions(
                    onNewSuite = { overlay = Overlay.NewSuite },
                    onSelectUncovered = { tagging = it },
                    onCopy = copy,
                    onEdit = { name -> data.suites.firstOrNull { it.text == name }?.let { overlay = Overlay.SuiteEditor(editorFor(it, it.text), it.text) } },
                    onRun = { name, serials -> overlay = Overlay.Run(name, serials, null) },
                ),
                Modifier.weight(1f),
            )
            Presets(
                presets,
                data.suites.map { it.text },
                PresetCallbacks(
                    onNew = { overlay = Overlay.EditPreset(null) },
                    onEdit = { name -> overlay = Overlay.EditPreset(presets.firstOrNull { it.name == name }) },
                    onRun = { name, suite -> overlay = Overlay.Run(suite, emptyList(), presets.firstOrNull { it.name == name }) },
                ),
            )
            message?.let { Text(it, Modifier.uiId("home.message"), color = C.textDim, fontSize = 12.sp) }
        }
        when (val o = overlay) {
            // The chosen name opens an editor with no suite; the trailing lambda cancels.
            Overlay.NewSuite -> NewSuiteForm(data.suites.map { it.text }, { overlay = Overlay.SuiteEditor(editorFor(null, it), null) }) { overlay = null }
            is Overlay.SuiteEditor -> SuiteEditor(o.state, onOpen = { tagging = it }, onClose = { overlay = null }) { suite ->
                val error = validateSuiteName(suite.text, data.suites.map { it.text } - listOfNotNull(o.editing).toSet())
                // The edited suite's original name is left out of the taken names, so keeping that
                // name is no clash; a null error clears the old message.
                message = error
                // An edited suite is replaced in place, which keeps the board order.
                val suites = if (o.editing == null) data.suites + suite else data.suites.map { if (it.text == o.editing) suite else it }
                // On an invalid name or a failed write, the editor stays open with its edits.
                if (error == null && save(data.copy(suites = suites))) overlay = null
            }
            is Overlay.Run -> RunDialog(project, o, devices, presets, callbacks, runner, onDeletePreset = { project.deletePreset(it); presets = project.presets() }) { overlay = null }
            is Overlay.EditPreset -> {
                // Rebuilt only when the overlay value changes. The snapshot with no suite holds
                // every item, and an existing preset's choices are restored into it.
                val store = remember(o) {
                    DeviceSelectionStore(project.snapshot(data, null, devices), emptyList(), BoundedCounter()).also { s -> o.preset?.let(s::restoreState) }
                }
                val editor = remember(o) { PresetEditorState(o.preset, devices.map { it.serial }.toSet()) }
                PresetEditor(
                    store, editor,
                    savePreset = { p, existing -> project.savePreset(p, existing).also { presets = project.presets() } },
                    onPresetDeleted = { message = project.deletePreset(it); presets = project.presets() },
                    onClose = { overlay = null },
                )
            }
            null -> {}
        }
        // Drawn last, so it covers the suite editor that opened it.
        tagging?.let { ref ->
            val item = project.item(data, ref) ?: return@let
            TagItemDialog(item.name, item.tags, onClose = { tagging = null }) { tags ->
                if (save(project.withItemTags(data, ref, tags))) {
                    tagging = null
                    // The open suite editor lists the new tags, keeping its edits.
                    (overlay as? Overlay.SuiteEditor)?.let { o ->
                        overlay = o.copy(state = editorFor(o.state.initialSuite, o.state.suiteName).also {
                            // save has already replaced data, so editorFor read the retagged
                            // items; the name typed in the editor is put back.
                            it.suiteName = o.state.suiteName
                            // Applying the old list again restores the editor's unsaved tags.
                            it.rebuildTags(o.state.tags)
                        })
                    }
                }
            }
        }
    }
}

/** A suite's name and tags, with what the tags match; closing with changes asks first. */
@Composable
internal fun SuiteEditor(state: SearchState, onOpen: (ItemRef) -> Unit, onClose: () -> Unit, onSave: (Suite) -> Unit) {
    var confirming by remember { mutableStateOf(false) }
    // With unsaved changes, closing shows the prompt instead, and Escape first dismisses an open
    // prompt.
    val close = { if (state.hasChanges()) confirming = true else onClose() }
    RegressionDialog(close, onEscape = { if (confirming) confirming = false else close() }, content = {
        if (confirming) {
            // Saving from the prompt uses the same onSave as the button, so the caller still
            // validates.
            ConfirmDiscardDialog(
                "Discard changes to ${state.suiteName}?", "The suite's name and tags aren't saved yet.",
                onSave = { confirming = false; onSave(state.currentSuite()) }, onDiscard = onClose, onDismiss = { confirming = false },
            )
        }
    }) {
        Row(
            Modifier.uiId("home.suiteEditor").fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextInput(state.suiteName, { state.suiteName = it }, placeholder = "Suite name", modifier = Modifier.width(220.dp))
            // A tag chip removes its tag; the field adds what is typed on Enter.
            state.tags.forEach { tag -> Box(Modifier.clickable { state.rebuildTags(state.tags - tag) }) { TagChip(tag) } }
            // A null draft is passed as an empty string, and each Enter clears the draft.
            TextInput(state.draft ?: "", state::onTextChanged, placeholder = "Add a tag, then Enter", modifier = Modifier.width(200.dp).uiId("home.suiteEditor.tag"),
                onSubmit = { state.rebuildTags(state.tags + (state.draft ?: "")); state.draft = null })
            Spacer(Modifier.weight(1f))
            GhostActionButton("Cancel", onClick = close)
            // Only a blank name disables Save; the caller rejects duplicate names.
            PrimaryActionButton("Save", enabled = state.suiteName.isNotBlank(), onClick = { onSave(state.currentSuite()) })
        }
        HDivider()
        Column(Modifier.weight(1f)) { SuiteTagsContent(state, onOpen) }
    }
}

/** Edits one item's tags, typed as `#SMOKE #NIGHTLY`. */
@Composable
internal fun TagItemDialog(name: String, tags: List<String>, onClose: () -> Unit, onSave: (List<String>) -> Unit) {
    // Re-seeded when [name] changes, so tags [SMOKE, Nightly] show as "#SMOKE #Nightly".
    var text by remember(name) { mutableStateOf(tags.joinToString(" ") { "#$it" }) }
    // Drops '#' and repeats that differ only in case: "#SMOKE, smoke #Nightly" saves [SMOKE,
    // Nightly], and empty text saves no tags.
    val save = { onSave(TagMerger.add(emptyList(), text)) }
    ModalCard(Modifier.uiId("home.tagItem"), "Tags of $name", onDismiss = onClose) {
        NameInputField(text, "#SMOKE #NIGHTLY", { text = it }, save)
        ActionRow("Save", true, save, onClose)
    }
}

/** The run dialog of one suite: loading, failed, or ready to configure and run. */
@Composable
internal fun RunDialog(
    project: ProjectStore,
    run: Overlay.Run,
    devices: List<ConnectedDevice>,
    presets: List<Preset>,
    callbacks: ScenarioCallbacks,
    runner: (RegressionResult, PresetSnapshot, (String) -> Unit) -> String,
    onDeletePreset: (String) -> Unit,
    onClose: () -> Unit,
) {
    var state by remember(run) { mutableStateOf<RunSuiteState>(RunSuiteState.Loading) }
    // Restarts when [run] changes. Once the store is ready, a preset is applied; with no preset,
    // more than one serial starts in the shared queue, and one serial keeps the default mode.
    LaunchedEffect(run) {
        state = withContext(Dispatchers.IO) {
            RunSuiteState.create(run.serials, BoundedCounter()) {
                val data = project.load()
                // Reads the saved project from disk rather than the screen's copy, and an unknown
                // name throws with this message.
                val suite = data.suites.firstOrNull { it.text == run.suite } ?: error("there is no suite named \"${run.suite}\"")
                project.snapshot(data, suite, devices)
            }
        }
        (state as? RunSuiteState.Ready)?.state?.let { store ->
            // Several devices start in the shared queue, as the Run bar's picker says.
            if (run.preset != null) store.applyRequest(run.preset) else if (run.serials.size > 1) store.changeMode(RunMode.SHARED_QUEUE)
        }
    }
    // A null message means loading. On Run, the runner's returned text becomes the status line,
    // and its log lines go to standard output.
    when (val s = state) {
        RunSuiteState.Loading -> RegressionRunDialog(null, onClose)
        is RunSuiteState.Failed -> RegressionRunDialog(s.message, onClose)
        is RunSuiteState.Ready -> ReadyRunDialog(run.suite, s.state, presets, callbacks, onDeletePreset, onClose) { result ->
            callbacks.onMessage(runner(result, s.state.repository, ::println))
        }
    }
}

/**
 * The configured run dialog: presets bar, selection card, retry options and Run, with the
 * save-preset and manage-presets panels opened over it. Every choice changes [store], and Run
 * passes the store's built result to [onRun].
 */
@Composable
private fun ReadyRunDialog(
    suite: String,
    store: DeviceSelectionStore,
    presets: List<Preset>,
    callbacks: ScenarioCallbacks,
    onDeletePreset: (String) -> Unit,
    onClose: () -> Unit,
    onRun: (RegressionResult) -> Unit,
) {
    var saving by remember { mutableStateOf(false) }
    var managing by remember { mutableStateOf(false) }
    // Escape closes an open panel first, and closes the dialog only when no panel is open.
    RegressionDialog(onClose, onEscape = { if (saving || managing) { saving = false; managing = false } else onClose() }, content = {
        if (saving) {
            SavePresetSection(store, presets, onSave = { name ->
                callbacks.onSavePreset(store.toPreset(name))
                store.updatePresetName(name)
                saving = false
            }, onDiscard = { saving = false })
        }
        if (managing) {
            // The store takes the new name only when the rename succeeded, and it drops a deleted
            // preset's name.
            ManagePresets(
                presets,
                rename = { name, proposed -> callbacks.onRenamePreset(name, proposed).also { if (it) store.replacePresetName(name, proposed) } },
                onDelete = { onDeletePreset(it); store.clearPresetName(it) },
                onDone = { managing = false },
            )
        }
    }) {
        Row(
            Modifier.uiId("home.regressionRun").fillMaxWidth().height(56.dp).padding(start = 16.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(ConductorIcons.play, size = 8.dp, tint = C.indigo)
            Text("Run $suite", color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.weight(1f))
            // Picking a preset applies it to the store; with no presets, one disabled row says so.
            SuiteListView(presets.map { SuiteRow(it.name, action = { store.applyRequest(it) }) }.ifEmpty { listOf(SuiteRow("No presets yet", enabled = false)) }) {
                PillButton("Presets", it, Modifier.uiId("home.regressionRun.presets"))
            }
            PillButton("Save as preset", { saving = true })
            PillButton("Manage presets", { managing = true })
            RunModeSelector(store.mode, store::changeMode)
            IconButton(onClose, "Close regression run dialog", size = 26.dp) { Icon(ConductorIcons.close, size = 13.dp) }
        }
        HDivider()
        store.status?.let { PresetMessageBar(it, store::clearStatus) }
        RegressionCard(store, Modifier.weight(1f))
        HDivider()
        ChromeRow {
            RetrySettings(store.options)
            StopOnFailureToggle(store.options)
            Text(summaryText(store), Modifier.weight(1f).uiId("home.regressionRun.summary"), color = C.textDim, fontSize = 12.sp, maxLines = 1)
            Box(Modifier.uiId("home.regressionRun.run")) {
                // Enabled only with a selection. The dialog closes after Run even when
                // buildSnapshot returns null.
                PrimaryActionButton("Run", store.hasSelection(), ConductorIcons.play) {
                    store.buildSnapshot()?.let(onRun)
                    onClose()
                }
            }
        }
    }
}
