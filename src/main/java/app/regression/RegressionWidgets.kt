/*
 * Supplies the shared building blocks of the regression screens: a full-window dialog with a scrim
 * and Esc handling, the device tick row above the run panel, a notice bar, a popup row list, tag
 * pills and a fixed-size modal. The tick row reads and writes a DeviceSelectionStore, and the
 * store's mode decides whether a tick toggles the selection or edits the ordered list. The popup
 * keeps its open state in local remembered state. The dialogs leave opening and closing to the
 * caller's callbacks.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.ConductorChromeTokens as C
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.glassLift
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.tapToDismiss
import ge.devtool.app.ui.chrome.uiId

/** Tints for icon buttons. */
object IconTone {
    val Danger: Color = C.fail
}

/**
 * A large panel on a dim scrim that takes the window; [content] draws overlays above the panel,
 * and Esc calls [onEscape].
 */
@Composable
fun RegressionDialog(
    onClose: () -> Unit,
    onEscape: () -> Unit = onClose,
    content: @Composable () -> Unit = {},
    panel: @Composable ColumnScope.() -> Unit,
) {
    // The requester lets the scrim box claim focus, so its preview key handler receives Esc.
    val focus = remember { FocusRequester() }
    // onFocusChanged reports hasFocus for descendants too, so this stays true while the panel or
    // an overlay inside holds focus.
    var hasFocus by remember { mutableStateOf(false) }
    // Takes the keyboard on open, and back when a field that held it (an overlay's prompt) goes away.
    LaunchedEffect(hasFocus) { if (!hasFocus) focus.requestFocus() }
    // onPreviewKeyEvent sees keys before the focused child does, so Esc reaches onEscape even
    // while a text field inside has focus. Only KeyDown is handled and then consumed, so the key
    // release does not fire it again. focusRequester comes before focusable so that the request
    // targets this box's own focus node.
    Box(
        Modifier.fillMaxSize().background(C.bg0.copy(alpha = 0.7f)).swallowTaps()
            .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onEscape(); true } else false }
            .onFocusChanged { hasFocus = it.hasFocus }.focusRequester(focus).focusable(),
        contentAlignment = Alignment.Center,
    ) {
        val shape = RoundedCornerShape(InsetCards.radius)
        // Takes 94% of the width up to 1280dp and 92% of the height. Clip precedes background so
        // the fill follows the rounded corners.
        Column(
            Modifier.fillMaxWidth(0.94f).widthIn(max = 1280.dp).fillMaxHeight(0.92f).glassLift(shape)
                .clip(shape).background(C.bg1).border(1.dp, C.border, shape),
            content = panel,
        )
        // Drawn after the panel in the same centred Box, so overlays stack above the panel.
        content()
    }
}

/** The devices of the suite to tick, above the run list of the current mode. */
@Composable
fun RegressionCard(store: DeviceSelectionStore, modifier: Modifier = Modifier) {
    Column(modifier) {
        Row(
            Modifier.uiId("home.regressionRun.devices").fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MonoText("RUN ON", C.textDim)
            if (store.repository.devices.isEmpty()) MetaText("No device online.", C.textFaint, 12.sp)
            // In own-list mode a tick adds the device to the ordered list and focuses it.
            val ownList = store.mode == RunMode.OWN_LIST
            store.repository.devices.forEach { device ->
                val ticked = if (ownList) device.serial in store.orderedSerials else device.serial in store.selectedSerials
                Row(
                    Modifier.clip(C.pillShape()).background(if (ticked) C.bg3 else C.bg2)
                        .toggleable(ticked, role = Role.Checkbox) {
                            // There are three outcomes. Outside own-list mode a tick toggles the
                            // device in the selection. In own-list mode a ticked chip is removed
                            // from the ordered list, and an unticked one goes to focusDevice.
                            when {
                                !ownList -> store.toggleDevice(device.serial)
                                ticked -> store.removeOrderedDevice(device.serial)
                                else -> store.focusDevice(device.serial)
                            }
                        }.padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SelectionCheck(ticked)
                    PlatformIcon(device.platform, 12.dp)
                    MetaText(describeDevice(device), if (ticked) C.text else C.textDim, 12.sp)
                }
            }
            // The All/None pill appears only outside own-list mode and only with two or more
            // devices online. Its label flips with allDevicesSelected, but both labels call the
            // same selectAllDevices.
            if (!ownList && store.repository.devices.size > 1) {
                PillButton(if (store.allDevicesSelected) "None" else "All", store::selectAllDevices, height = 26.dp)
            }
        }
        HDivider()
        // weight(1f) gives the run panel all the height left below the chip row and divider.
        RegressionRunScreen.RunPanel(store, Modifier.weight(1f))
    }
}

/** One notice under the header: amber for warnings, red when [PresetNotice.blocking]. */
@Composable
fun PresetMessageBar(notice: PresetNotice, onDismiss: () -> Unit) {
    // Blocking notices use C.fail for icon and text plus a 15% fill of it. Other notices use the
    // warn pill colours.
    val fg = if (notice.blocking) C.fail else C.PillBg.warnFg
    Row(
        Modifier.uiId("home.regressionRun.notice").fillMaxWidth().background(if (notice.blocking) C.fail.copy(alpha = 0.15f) else C.PillBg.warn)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.warning, size = 13.dp, tint = fg)
        // weight(1f) lets the text take the spare width, which keeps the dismiss button at the
        // right end.
        Text(notice.text, Modifier.weight(1f), color = fg, fontSize = 12.sp)
        IconButton(onDismiss, "Dismiss notice", size = 22.dp) { Icon(ConductorIcons.close, size = 10.dp, tint = fg) }
    }
}

object DeviceRunSection {
    /** A centred faint message in place of a list. */
    @Composable
    fun EmptyMessage(text: String) {
        // Fills the parent, so the message sits in the middle of the space the list would have
        // used.
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(text, color = C.textFaint, fontSize = 12.5.sp)
        }
    }
}

/** One row of a [SuiteListView]. */
data class SuiteRow(
    val label: String,
    val trailingIcon: IconDef? = null,
    val enabled: Boolean = true,
    val action: () -> Unit = {},
)

/** A popup list that [trigger] opens with the callback it is handed; a pick runs the row's action and closes it. */
@Composable
fun SuiteListView(rows: List<SuiteRow>, trigger: @Composable (onOpen: () -> Unit) -> Unit) {
    // The open state lives here, so each SuiteListView keeps its own popup. The callback handed to
    // the trigger toggles it, so a second press closes the list.
    var open by remember { mutableStateOf(false) }
    Box {
        trigger { open = !open }
        if (open) {
            // IntOffset is in pixels, so the 34 is not scaled with density. onDismissRequest
            // resets open, and focusable lets the popup take keyboard focus.
            Popup(offset = IntOffset(0, 34), onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
                Column(
                    Modifier.uiId("home.presets.suites").width(240.dp).clip(RoundedCornerShape(10.dp)).background(C.bg1)
                        .border(1.dp, C.borderStrong, RoundedCornerShape(10.dp)).padding(6.dp),
                ) {
                    // A disabled row is still listed, drawn faint, but its click is off. A pick
                    // closes the list first and then runs the row's action.
                    rows.forEach { row ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .clickable(enabled = row.enabled, role = Role.Button) { open = false; row.action() }
                                .padding(horizontal = 8.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(row.label, Modifier.weight(1f), color = if (row.enabled) C.text else C.textFaint, fontSize = 12.5.sp, maxLines = 1)
                            row.trailingIcon?.let { Icon(it, size = 10.dp, tint = C.textDim) }
                        }
                    }
                }
            }
        }
    }
}

/** A suite tag as a pill. */
@Composable
fun TagChip(tag: String) = PillLabel("#$tag", C.accentBg, C.PillBg.indigoFg)

object ContentDialog {
    /** A bare modal panel of a fixed size on a dim scrim; a tap on the scrim calls [onDismiss]. */
    @Composable
    fun Panel(width: Dp, height: Dp, modifier: Modifier = Modifier, onDismiss: () -> Unit, content: @Composable () -> Unit) {
        // The panel is centred at exactly width by height. Unlike RegressionDialog, it has no Esc
        // handling and no focus requester.
        Box(Modifier.fillMaxSize().background(C.bg0.copy(alpha = 0.6f)).tapToDismiss(onDismiss), contentAlignment = Alignment.Center) {
            val shape = RoundedCornerShape(InsetCards.radius)
            // The caller's modifier is applied before size, so whatever it adds wraps around the
            // fixed-size panel.
            Box(modifier.size(width, height).glassLift(shape).clip(shape).background(C.bg1).border(1.dp, C.border, shape).swallowTaps()) {
                content()
            }
        }
    }
}
