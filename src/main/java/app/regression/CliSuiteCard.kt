/*
 * Shows a terminal icon button that opens a floating panel with the command for running a suite,
 * so the user can select it or press a copy button. Two remembered flags drive this: popupOpen
 * decides whether the Popup is composed at all, and copied picks the copy button's label. Pressing
 * copy passes the command to the caller's onCopy and only flips that label, so what copying does
 * is left to the callback.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.uiId

/** CLI-command popup: an icon button that toggles a focusable popup, aligned to the
 *  top-end and offset 30dp down, showing the suite's command as selectable monospace text
 *  plus a `Copy` button. The "Copied" label resets whenever the command changes or the
 *  button is toggled. */
@Composable
fun CliCommandPopup(command: String, onCopy: (String) -> Unit) {
    // Not keyed on command, so an open panel stays open when a new command arrives and only its
    // label state is rebuilt.
    var popupOpen by remember { mutableStateOf(false) }
    var copied by remember(command) { mutableStateOf(false) }
    val density = LocalDensity.current
    // Popup offsets are whole pixels, so the 30dp gap is converted with the current density, e.g.
    // 60px at density 2.0.
    val gapPx = with(density) { 30.dp.roundToPx() }

    // The Popup is placed relative to this Box around the button, so TopEnd lines the panel's
    // top-end up with the button's top-end before the downward offset.
    Box {
        TooltipIconButton(
            icon = ConductorIcons.terminal,
            label = "CI command",
            modifier = Modifier.uiId("home.suites.cliButton"),
            onClick = {
                popupOpen = !popupOpen
                copied = false
            },
        )

        if (popupOpen) {
            // A focusable popup can take keyboard focus, and its dismiss requests close it by
            // clearing popupOpen.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, gapPx),
                onDismissRequest = { popupOpen = false },
                properties = PopupProperties(
                    focusable = true,
                ),
            ) {
                // One shape serves both clip and border so the filled background and the outline
                // share the same rounded corners.
                val shape = RoundedCornerShape(InsetCards.radius)
                // Clip comes before background so the fill stays inside the rounded shape, and
                // padding comes last so content sits inside the border.
                Column(
                    modifier = Modifier.uiId("home.suites.cli")
                        .widthIn(max = 460.dp)
                        .clip(shape)
                        .background(ConductorChromeTokens.bg1)
                        .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "Run this suite on CI, from the project folder:",
                        color = ConductorChromeTokens.textDim,
                        fontSize = 12.sp,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A non-filling weight lets a long command shrink and wrap within the
                        // 460dp cap while keeping room for the copy button, without stretching
                        // short commands.
                        SelectionContainer(modifier = Modifier.weight(1f, fill = false)) {
                            Text(
                                command,
                                color = ConductorChromeTokens.text,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        PillButton(
                            text = if (copied) "Copied" else "Copy",
                            onClick = {
                                onCopy(command)
                                copied = true
                            },
                            height = 26.dp,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
