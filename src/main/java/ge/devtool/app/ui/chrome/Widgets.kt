/*
 * Small Compose widgets built on the token colours: a divider, a bordered card column, a tri-state
 * check glyph, a spinning arc, a hover tooltip and a segmented selector. CheckMark and Spinner
 * paint directly on a Canvas and scale their strokes from the canvas size, so they work at any
 * size. Spinner drives its start angle from an infinite transition. SegmentedControl is stateless:
 * it highlights the option equal to selected and reports clicks through onSelect, leaving the
 * caller to pass the new selection back in.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 1dp full-width separator line. */
@Composable
fun HDivider() = Box(Modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))

/** Rounded bg1 card with a 1dp border. */
@Composable
fun InsetCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // InsetCards.radius follows ConductorChromeTokens.radius, so cards round at 12dp rather than
    // at the 8dp of inputs and tooltips.
    val shape = RoundedCornerShape(InsetCards.radius)
    Column(
        modifier.clip(shape).background(ConductorChromeTokens.bg1).border(1.dp, ConductorChromeTokens.border, shape),
        content = content,
    )
}

/** Tri-state checkbox glyph: true = checked, false = empty, null = partially ("some") selected. */
@Composable
fun CheckMark(checked: Boolean?) {
    val shape = RoundedCornerShape(4.dp)
    val base = Modifier.size(16.dp).clip(shape)
    // Only false gets the outlined empty box. true and null share the indigo fill and differ only
    // in the glyph drawn below.
    val box = if (checked == false) base.border(1.dp, ConductorChromeTokens.borderStrong, shape)
    else base.background(ConductorChromeTokens.indigo)
    Canvas(box) {
        // Every coordinate is a fraction of the width alone, which assumes a square canvas; the
        // fixed 16dp size makes it square. Example: at w = 32px the tick runs from (8, 16.64) to
        // (13.76, 22.4) to (24.32, 10.24).
        val w = size.width
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        when (checked) {
            true -> drawPath(
                Path().apply { moveTo(w * 0.25f, w * 0.52f); lineTo(w * 0.43f, w * 0.7f); lineTo(w * 0.76f, w * 0.32f) },
                Color.White, style = stroke,
            )
            // The partial state is a horizontal dash at mid-height from 28% to 72% of the width.
            // At w = 32px it runs from x = 8.96 to x = 23.04 at y = 16.
            null -> drawLine(Color.White, Offset(w * 0.28f, w / 2), Offset(w * 0.72f, w / 2), stroke.width, StrokeCap.Round)
            // An unchecked box draws nothing here; its look comes entirely from the border set
            // above.
            false -> Unit
        }
    }
}

/** Indeterminate rotating arc. */
@Composable
fun Spinner(size: Dp) {
    // One full turn every 900ms with linear easing, so the speed is constant and the wrap from 360
    // back to 0 shows no jump.
    val angle by rememberInfiniteTransition(label = "spinner").animateFloat(
        0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "spinnerAngle",
    )
    Canvas(Modifier.size(size)) {
        // The stroke is 14% of the shorter side. The arc is inset by half the stroke on each edge
        // so the stroke isn't clipped. For a 20px canvas: sw = 2.8, the arc box starts at (1.4,
        // 1.4) and is 17.2px across. The 270-degree sweep leaves a 90-degree gap that turns with
        // angle.
        val sw = this.size.minDimension * 0.14f
        drawArc(
            ConductorChromeTokens.indigo, angle, 270f, false,
            topLeft = Offset(sw / 2, sw / 2),
            size = Size(this.size.width - sw, this.size.height - sw),
            style = Stroke(sw, cap = StrokeCap.Round),
        )
    }
}

/** Shows a small tooltip with [text] when hovering [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    // TooltipArea shows the tooltip box while the pointer hovers content. The box reuses the bg3
    // fill and strong border of pill controls.
    TooltipArea(
        tooltip = {
            Box(
                Modifier.clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.bg3)
                    .border(1.dp, ConductorChromeTokens.borderStrong, ConductorChromeTokens.shape)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) { BasicText(text, style = TextStyle(color = ConductorChromeTokens.text, fontSize = 11.5.sp)) }
        },
        content = content,
    )
}

/** Row of mutually exclusive segments. */
@Composable
fun <T> SegmentedControl(options: List<T>, selected: T, onSelect: (T) -> Unit, label: (T) -> String) {
    val outer = RoundedCornerShape(8.dp)
    Row(
        Modifier.clip(outer).background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.border, outer).padding(2.dp),
    ) {
        options.forEach { option ->
            val isSelected = option == selected
            Box(
                Modifier.height(26.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) ConductorChromeTokens.bg3 else Color.Transparent)
                    .selectable(isSelected, role = Role.RadioButton, onClick = { onSelect(option) })
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    label(option),
                    style = TextStyle(
                        color = if (isSelected) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
                        fontSize = 12.5.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}
