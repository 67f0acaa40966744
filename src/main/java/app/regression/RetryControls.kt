/*
 * Builds the retry controls for a settings strip: a stepper that shows a count between minus and
 * plus buttons, and a switch-style toggle for stopping on the first failure. RetrySettings and
 * StopOnFailureToggle read their state from a BoundedCounter and hand its methods to the UI as
 * callbacks, while RetryCounter draws the stepper only from the plain values it is given.
 * ChromeRow lays such controls out side by side in a padded, full-width row. The toggle and the
 * stepper's bordered box share controlHeight, so they line up in one row.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * Used for both the toggle row and the stepper's bordered box, so both controls are 30dp tall when
 * placed next to each other.
 */
private val controlHeight = 30.dp

/**
 * The method references are remembered per counter, so recomposition reuses the same callbacks
 * until a different counter instance is passed in. Whether each button is enabled comes from the
 * counter's canDecrement and canIncrement, not from any check here.
 */
@Composable
fun RetrySettings(counter: BoundedCounter, modifier: Modifier = Modifier) {
    RetryCounter(
        title = "Retries",
        count = counter.count,
        description = "Retries per item",
        canDecrement = counter.canDecrement,
        canIncrement = counter.canIncrement,
        onDecrement = remember(counter) { counter::decrement },
        onIncrement = remember(counter) { counter::increment },
        modifier = modifier,
        decrementDescription = "Fewer retries",
        incrementDescription = "More retries",
    )
}

/**
 * The whole row is one Switch-role toggleable, so tapping either the label or the dot flips the
 * setting. The new value goes to counter.setSelectedState, and the dot reads counter.selected
 * back. Because clip comes before toggleable, the press ripple stays inside the chrome shape.
 * Because padding comes after it, the 4dp inset is still part of the tap area.
 */
@Composable
fun StopOnFailureToggle(counter: BoundedCounter, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .height(controlHeight)
            .clip(ConductorChromeTokens.shape)
            .toggleable(
                value = counter.selected,
                role = Role.Switch,
                onValueChange = counter::setSelectedState,
            )
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(on = counter.selected)
        Text(
            text = "Stop on first failure",
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Fills the available width, insets its children by 24dp horizontally and 12dp vertically, and
 * puts 28dp between each child and the next.
 */
@Composable
fun ChromeRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Draws a 1dp line that fills the parent's height. Inside the stepper, the parent is held to
 * controlHeight, so the line is 30dp tall.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .fillMaxHeight()
            .background(ConductorChromeTokens.borderStrong),
    )
}

/**
 * Builds a 28dp-wide tap target that fills the row's height. When disabled, clickable ignores taps
 * and the glyph is drawn in the faint colour. The description is set as the content description,
 * so screen readers announce it.
 */
@Composable
private fun ActionButton(title: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(28.dp)
            .fillMaxHeight()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (enabled) ConductorChromeTokens.text else ConductorChromeTokens.textFaint,
            fontSize = 14.sp,
        )
    }
}

// Switch-style indicator: the knob moves to the end when on.
@Composable
private fun StatusDot(on: Boolean) {
    // The 2dp padding inside the 24 by 14dp track leaves 20 by 10dp of room, so the 10dp knob sits
    // flush at whichever end the alignment picks. A 7dp corner radius is half of the 14dp height,
    // which gives the track rounded ends.
    Box(
        modifier = Modifier
            .size(width = 24.dp, height = 14.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(if (on) ConductorChromeTokens.indigoDim else ConductorChromeTokens.bg4)
            .padding(2.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (on) Color.White else ConductorChromeTokens.textDim),
        )
    }
}

/**
 * Does not hold any state: it shows the given count and forwards taps to the given callbacks. The
 * caller decides which buttons are enabled and what the count becomes.
 */
@Composable
fun RetryCounter(
    title: String,
    count: Int,
    description: String,
    canDecrement: Boolean,
    canIncrement: Boolean,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    modifier: Modifier = Modifier,
    decrementDescription: String = "Less",
    incrementDescription: String = "More",
) {
    // The description is attached to the whole row, while each button carries its own description.
    Row(
        modifier = modifier.semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            maxLines = 1,
        )
        // Clip and border use the same shape, so button ripples stay inside the drawn outline.
        Row(
            modifier = Modifier
                .height(controlHeight)
                .clip(ConductorChromeTokens.shape)
                .border(1.dp, ConductorChromeTokens.borderStrong, ConductorChromeTokens.shape),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionButton("−", decrementDescription, canDecrement, onDecrement)
            Divider()
            // The fixed 30dp width keeps the plus button in place when the count gains a digit,
            // for example going from 9 to 10.
            Text(
                text = count.toString(),
                modifier = Modifier.width(30.dp),
                color = ConductorChromeTokens.text,
                fontSize = 12.5.sp,
                fontFamily = AppFonts.mono,
                textAlign = TextAlign.Center,
            )
            Divider()
            ActionButton("+", incrementDescription, canIncrement, onIncrement)
        }
    }
}
