/*
 * Draws a split Run button: the left part runs on the picked devices, and the caret part opens a
 * popup list where devices are ticked on or off. The picked serials live in remembered state
 * inside DeviceRunBar and are reset whenever the device list or connected serial changes. They
 * reach the caller only through onRun when Run is pressed. DeviceList holds no state and reports
 * each toggle back to the bar, while the hover modifier tints each segment independently.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

// Run button, split into two segments by a vertical rule. The left segment runs on the selected
// devices; the caret segment opens the device picker.
@Composable
fun DeviceRunBar(
    enabled: Boolean,
    connectedDevices: List<ConnectedDevice>,
    connectedSerial: String?,
    onRun: (selectedSerials: List<String>) -> Unit,
) {
    // Keyed on the serial list and connectedSerial, so any change to either throws away the user's
    // picks and reselects: connectedSerial if it is listed, else the first device, else nothing.
    var selectedSerials by remember(connectedDevices.map { it.serial }, connectedSerial) {
        // Example: with devices A and B and connectedSerial B, the start set is {B}. With
        // connectedSerial C, which is not listed, it is {A}.
        val initial = when {
            connectedSerial != null && connectedDevices.any { it.serial == connectedSerial } -> connectedSerial
            else -> connectedDevices.firstOrNull()?.serial
        }
        // setOfNotNull makes the start set empty when there is no device, rather than one holding
        // null.
        mutableStateOf(setOfNotNull(initial))
    }
    // This remember has no keys, so the popup stays open while the device list changes underneath
    // it.
    var pickerOpen by remember { mutableStateOf(false) }
    // Density converts the dp offset below into the pixels that IntOffset takes, so the gap under
    // the bar is the same at any screen density.
    val density = LocalDensity.current
    // Bar height (30.dp, set on the Row below) plus a 4.dp gap, so the popup opens just under the
    // bar. Change both together.
    val popupYOffsetPx = with(density) { (30.dp + 4.dp).roundToPx() }

    // Filtering through connectedDevices drops serials of devices that went away. The result
    // follows the device list order, not the order the user picked them.
    val selectedDevices = connectedDevices.filter { it.serial in selectedSerials }
    val buttonLabel = when {
        // Counts only devices still connected, e.g. 3 picked with 1 unplugged reads "Run on 2
        // devices". A single device just reads "Run".
        selectedDevices.size > 1 -> "Run on ${selectedDevices.size} devices"
        else -> "Run"
    }
    // With no devices at all, Run stays enabled and onRun gets an empty list. With devices present
    // but none selected, Run is disabled.
    val runEnabled = enabled && (selectedDevices.isNotEmpty() || connectedDevices.isEmpty())
    // The colours follow runEnabled, so the whole pill greys out even while the caret may still be
    // clickable.
    val surfaceColor = if (runEnabled) ConductorChromeTokens.primary else ConductorChromeTokens.bg3
    // The same colour is used for the play icon, label, divider rule and caret alike.
    val contentColor = if (runEnabled) Color.White else ConductorChromeTokens.textMuted

    // Clipping the outer row to the pill shape also rounds each segment's hover fill at the ends.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(ConductorChromeTokens.pillShape())
            .background(surfaceColor),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fillMaxHeight makes the whole 30dp height of the segment clickable, not just the icon
        // and label.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .pointerHoverHighlight(runEnabled)
                .clickable(enabled = runEnabled) {
                    onRun(selectedDevices.map { it.serial })
                }
                .padding(start = 14.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(ConductorIcons.play, size = 10.dp, tint = contentColor)
            Text(
                text = buttonLabel,
                color = contentColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        // The 1dp by 16dp rule uses the content colour at 30% alpha, so it dims along with the
        // label when Run is disabled.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(16.dp)
                .background(contentColor.copy(alpha = 0.30f)),
        )
        // This wrapper anchors the Popup to the caret segment rather than the whole bar.
        Box {
            // The caret's hover follows enabled, like its click, so it still highlights while Run
            // is greyed out.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .pointerHoverHighlight(enabled)
                    .clickable(enabled = enabled, role = Role.Button) {
                        // The caret follows `enabled`, not runEnabled, so the picker still opens
                        // when nothing is selected and the user can choose a device.
                        pickerOpen = !pickerOpen
                    }
                    .padding(start = 9.dp, end = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription gives the icon-only segment an accessible name.
                Icon(
                    ConductorIcons.caret,
                    size = 9.dp,
                    tint = contentColor,
                    contentDescription = "Pick devices",
                )
            }

            // The popup is composed only while open, so closing it removes it and its focus.
            if (pickerOpen) {
                Popup(
                    offset = IntOffset(0, popupYOffsetPx),
                    onDismissRequest = { pickerOpen = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    // The list gets the bar's full selection set, which may still hold serials no
                    // longer connected, but rows are drawn only for connected devices.
                    DeviceList(
                        devices = connectedDevices,
                        selectedSerials = selectedSerials,
                        onToggle = { serial ->
                            selectedSerials = if (serial in selectedSerials) {
                                selectedSerials - serial
                            } else {
                                selectedSerials + serial
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Device picker list: one checkable row per device; toggling a row calls [onToggle] with its serial.
 */
@Composable
private fun DeviceList(
    devices: List<ConnectedDevice>,
    selectedSerials: Set<String>,
    onToggle: (String) -> Unit,
) {
    // Clip before background, plus a border of the same shape, rounds both the fill and the
    // outline of the 260dp column.
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = Modifier
            .width(260.dp)
            .clip(shape)
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape)
            .padding(6.dp),
    ) {
        MonoText(
            text = "RUN ON",
            color = ConductorChromeTokens.textDim,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        )
        // In DeviceRunBar an empty device list also resets the selection to empty, so the parallel
        // hint below stays hidden in that case.
        if (devices.isEmpty()) {
            Text(
                text = "No device online.",
                modifier = Modifier.padding(8.dp),
                color = ConductorChromeTokens.textFaint,
                fontSize = 12.sp,
            )
        }
        // Each whole row is the toggle target, with checkbox role. The check mark is drawn from
        // the same membership test.
        devices.forEach { device ->
            Row(
                modifier = Modifier
                    .toggleable(
                        value = device.serial in selectedSerials,
                        role = Role.Checkbox,
                        onValueChange = { onToggle(device.serial) },
                    )
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                SelectionCheck(checked = device.serial in selectedSerials)
                PlatformIcon(
                    platform = device.platform,
                    size = 14.dp,
                )
                // One ellipsized line keeps long device names inside the 260dp column.
                Text(
                    describeDevice(device),
                    color = ConductorChromeTokens.text,
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Counts raw selected serials, the same ones the rows above show as checked.
        if (selectedSerials.size > 1) {
            Text(
                text = "Runs in parallel: each device takes the next scenario when it's free.",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = ConductorChromeTokens.textFaint,
                fontSize = 11.5.sp,
            )
        }
    }
}

/**
 * Highlight shown while the pointer hovers an enabled segment. Disabled segments never highlight.
 */
@Composable
private fun Modifier.pointerHoverHighlight(enabled: Boolean): Modifier {
    // Remembered per call site, so each segment keeps its own hover state.
    val interactionSource = remember { MutableInteractionSource() }
    // collectIsHoveredAsState turns hover enter and exit interactions into state, so each change
    // recomposes and recolours the segment.
    val hovered by interactionSource.collectIsHoveredAsState()
    // Hover is tracked even when disabled. Only the colour is suppressed, so re-enabling under a
    // resting pointer highlights at once.
    return hoverable(interactionSource = interactionSource).background(
        color = if (enabled && hovered) Color.White.copy(alpha = 0.14f) else Color.Transparent,
    )
}
