package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.CheckMark
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.pillControl

/**
 * Small shared composables: single-line text styles, pill labels, selection glyphs, a pill button,
 * and the device-info helpers.
 */

@Composable
internal fun MetaText(
    text: String, color: Color = ConductorChromeTokens.textDim,
    fontSize: TextUnit = 13.sp,
) = Text(
    text, color = color, fontSize = fontSize, fontWeight = FontWeight.SemiBold,
    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
)

/** Monospace meta/status text. */
@Composable
internal fun MonoText(
    text: String, color: Color = ConductorChromeTokens.textFaint,
    fontSize: TextUnit = 10.5.sp, modifier: Modifier = Modifier,
    maxLines: Int = 1,
) = Text(
    text, modifier = modifier, color = color, fontSize = fontSize,
    fontFamily = AppFonts.mono, maxLines = maxLines,
    overflow = TextOverflow.Ellipsis, softWrap = false,
)

/**
 * A pill label whose single line ellipsizes inside a max width.
 */
@Composable
internal fun PillLabel(
    text: String, bg: Color, fg: Color,
    modifier: Modifier = Modifier, maxWidth: Dp = 140.dp,
) {
    // Clip comes before background so the fill follows the pill shape. Padding comes after, so the
    // fill also covers the inset around the text.
    Box(
        modifier
            .height(22.dp)
            .widthIn(max = maxWidth)
            .clip(ConductorChromeTokens.pillShape())
            .background(bg)
            .padding(horizontal = 9.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text, color = fg, fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
    }
}

/** A meta-line crumb driven by a [RunTag]; nothing is shown for empty text. */
@Composable
internal fun StatusLabel(tag: RunTag) {
    // Returning early keeps an empty tag from laying out a blank pill or text that would still
    // take up spacing.
    if (tag.text.isEmpty()) return
    when (tag.tone) {
        LabelLevel.Dim -> MonoText(tag.text, color = ConductorChromeTokens.textDim)
        LabelLevel.Warn -> PillLabel(
            tag.text,
            ConductorChromeTokens.PillBg.warn,
            ConductorChromeTokens.PillBg.warnFg
        )
    }
}

/**
 * A run item's name, followed by a `chain` tag when the item is a chain.
 */
@Composable
internal fun RowScope.ChainRow(item: RunItem) {
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.itemName,
            Modifier.weight(1f, fill = false),
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
        if (item.kind == ItemKind.CHAIN) {
            Text(
                "chain", color = ConductorChromeTokens.textFaint, fontSize = 11.sp,
                maxLines = 1, softWrap = false,
            )
        }
    }
}

/** A check-mark glyph for a selection state. */
@Composable
internal fun SelectionCheck(checked: Boolean?) = CheckMark(checked)

/** A platform glyph (apple/android) tinted with the platform colour. */
@Composable
internal fun PlatformIcon(platform: DevicePlatform, size: Dp = 10.dp) {
    // Every platform other than IOS gets the android glyph.
    if (platform == DevicePlatform.IOS) {
        Icon(ConductorIcons.apple, size = size, tint = ConductorChromeTokens.ios)
    } else {
        Icon(ConductorIcons.android, size = size, tint = ConductorChromeTokens.android)
    }
}

/**
 * A device's whole descriptor via [joinDeviceInfo].
 */
internal fun describeDevice(device: ConnectedDevice): String=joinDeviceInfo(device)

/**
 * The `serial · OS` detail line — order is fixed (serial first). Falls back to whichever part
 * we have (or an empty string).
 */
internal fun joinDeviceInfo(device: ConnectedDevice): String{
    // Only null parts are dropped, and the order stays serial first. A serial "A1" with OS
    // "Android 14" gives "A1 · Android 14", and a null serial gives just "Android 14". If both are
    // null the result is "". An empty string is not null, so it still takes a slot and its
    // separator.
    return listOfNotNull(device.serial, device.osLabel).joinToString(" · ")
}

/**
 * A clickable pill button with a single-line label; [height] and [fontSize] are adjustable.
 */
@Composable
internal fun PillButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    height: Dp = 28.dp, fontSize: TextUnit = 12.sp,
) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Box(
        modifier.height(height).pillControl()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = ConductorChromeTokens.text, fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
    }
}
