/*
 * Draws the chrome's buttons without the default click indication, using a hover-tracking
 * interaction source to tint the background instead. IconButton is a square icon control and
 * iconButton a labelled one; ActionButton is the pill that every action button delegates to, and
 * the public variants only choose its fill, text colour, border and icon. Each button sets the
 * Button role, and the icon controls also set a content description.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 8% white, laid over a fill on hover to lighten it.
 */
private val hoverOverlay = Color.White.copy(alpha = 0.08f)

/** Square clickable box with hover highlight and centred [content]. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    content: @Composable () -> Unit,
) {
    // The same source is passed to clickable, so hovering over the box is reported to it.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Clipping before the background keeps the hover fill inside the shape; with indication null,
    // the highlight is the only feedback.
    Box(
        modifier.size(size).clip(ConductorChromeTokens.shape)
            .background(if (hovered) ConductorChromeTokens.bg3 else Color.Transparent)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Small icon button labelled with the first word of [description] (icon art is a placeholder). */
@Composable
fun iconButton(icon: IconDef, description: String, tint: Color = ConductorChromeTokens.textDim, onClick: () -> Unit) {
    // Same hover handling as IconButton, on a row sized to its label.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // The whole row carries the description as its semantics label.
    Row(
        Modifier.height(26.dp).clip(ConductorChromeTokens.shape)
            .background(if (hovered) ConductorChromeTokens.bg3 else Color.Transparent)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the row carries it.
        Icon(icon, null, 12.dp, tint)
        // Only the first word is shown: " Delete preset" gives "Delete".
        BasicText(description.trim().substringBefore(' '), style = TextStyle(color = tint, fontSize = 12.sp))
    }
}

/**
 * Shared pill button with a fill, text colour, optional border and optional icon; when disabled it
 * ignores both hover and clicks.
 */
@Composable
private fun ActionButton(
    label: String,
    fill: Color,
    fg: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
    bordered: Boolean = false,
    icon: IconDef? = null,
    iconTint: Color = fg,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val shape = ConductorChromeTokens.pillShape()
    // A hovered, enabled button lightens its fill by compositing the overlay over it.
    val bg = if (hovered && enabled) hoverOverlay.compositeOver(fill) else fill
    // A transparent fill shows the plain overlay on hover, and the border is drawn in the same
    // pill shape.
    Row(
        Modifier.height(30.dp).clip(shape)
            .background(if (hovered && enabled && fill == Color.Transparent) hoverOverlay else bg)
            .then(if (bordered) Modifier.border(1.dp, ConductorChromeTokens.borderStrong, shape) else Modifier)
            .clickable(source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint defaults to the text colour.
        if (icon != null) Icon(icon, null, 13.dp, iconTint)
        BasicText(label, style = TextStyle(color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

/** Filled primary action; greyed out and inert when not [enabled]. */
@Composable
fun PrimaryActionButton(label: String, enabled: Boolean = true, icon: IconDef? = null, onClick: () -> Unit) =
    ActionButton(
        label,
        if (enabled) ConductorChromeTokens.primary else ConductorChromeTokens.bg3,
        if (enabled) Color.White else ConductorChromeTokens.textMuted,
        onClick, enabled = enabled, icon = icon,
    )

/** Transparent bordered secondary action. */
@Composable
fun GhostActionButton(label: String, onClick: () -> Unit) =
    ActionButton(label, Color.Transparent, ConductorChromeTokens.text, onClick, bordered = true)

/** Filled destructive action. */
@Composable
fun DangerActionButton(label: String, onClick: () -> Unit) =
    ActionButton(label, ConductorChromeTokens.fail, Color.White, onClick)

/** Ghost action with a leading icon, tinted as destructive. */
@Composable
fun ActionButtonWithIcon(label: String, icon: IconDef, onClick: () -> Unit) =
    ActionButton(label, Color.Transparent, ConductorChromeTokens.fail, onClick, bordered = true, icon = icon)
