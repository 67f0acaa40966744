/*
 * Modifier extensions and an animation spec shared across the chrome: test tags, the pill surface
 * built from the tokens, a floating shadow, and two tap handlers. One handler eats taps and the
 * other turns them into a dismiss callback.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Stable id used by UI tests to find this node. */
fun Modifier.uiId(id: String): Modifier = this.testTag(id)

/** Pill-shaped control surface: bg3 fill with a strong border. */
fun Modifier.pillControl(): Modifier {
    val shape = ConductorChromeTokens.pillShape()
    // Clipping comes first so the bg3 fill stays inside the rounded pill. The border is then drawn
    // on top with the same shape.
    return this.clip(shape).background(ConductorChromeTokens.bg3).border(1.dp, ConductorChromeTokens.borderStrong, shape)
}

/** Floating-surface shadow in [shape]. */
fun Modifier.glassLift(shape: Shape): Modifier = this.shadow(16.dp, shape, clip = false)

/** Consumes taps so they don't reach what lies underneath. */
fun Modifier.swallowTaps(): Modifier = this.pointerInput(Unit) { detectTapGestures { } }

/** Calls [onDismiss] on a tap anywhere in this area that nothing above took; adds no semantics, so a dialog's nodes stay apart. */
fun Modifier.tapToDismiss(onDismiss: () -> Unit): Modifier = this.pointerInput(onDismiss) { detectTapGestures { onDismiss() } }

/** Shared animation spec for panels expanding/collapsing. */
fun <T> panelAnimationSpec(): FiniteAnimationSpec<T> = tween(220)
