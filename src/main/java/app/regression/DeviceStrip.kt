/*
 * Lays out a horizontally scrolling strip of cards, one per DeviceColumn, each with a header and
 * then either a lazy list of its items or a caller-supplied empty message. DeviceStrip works out
 * one shared card width from the space it has. It passes that width, a selection flag and the
 * optional click callback down to DeviceCard, which draws the card frame and hands the header to
 * DevicePanel. A card counts as selected when its device key equals selectedDevice. Each card
 * animates in once when its key first appears, and its rows animate as they are added, moved or
 * removed.
 */
package app.regression

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.panelAnimationSpec

/**
 * Floor for card width: when the strip cannot give every card this much, the row grows wider than
 * the viewport and scrolls horizontally.
 */
private val minCardWidth = 260.dp
private val cardSpacing = 12.dp

@Composable
internal fun DeviceStrip(
    devices: List<DeviceColumn>,
    emptyLabel: (DeviceColumn) -> String,
    modifier: Modifier = Modifier,
    selectedDevice: String? = null,
    onSelectDevice: ((DeviceColumn) -> Unit)? = null,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize().padding(16.dp)) {
        // Cards share the available width but never get narrower than the minimum.
        val total = devices.size.coerceAtLeast(1)
        // The gaps between cards come off before the width is split; total was coerced to at least
        // 1, so an empty list subtracts no gaps and never divides by zero. Example: maxWidth
        // 1000dp and 3 devices give (1000 - 24) / 3 ≈ 325dp per card. With 5 devices, (1000 - 48)
        // / 5 ≈ 190dp falls below the floor, so each card is 260dp and the row scrolls.
        val requiredWidth = maxWidth - cardSpacing * (total - 1)
        val cardWidth = maxOf(minCardWidth, requiredWidth / total)

        Row(
            modifier = Modifier
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(cardSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // key(device.key) ties the remembered transition state to the device rather than to
            // its position, so reordering keeps each card's state and only newly appearing keys
            // animate in.
            devices.forEach { device ->
                key(device.key) {
                    // Starting at false with a target of true makes the enter animation run when
                    // the card first composes; remember keeps it from restarting on recomposition.
                    val visibleState = remember {
                        MutableTransitionState(false).apply { targetState = true }
                    }
                    // Enter combines a horizontal expansion, a fade and a scale up from 96%, with
                    // the expansion and the scale both driven by the shared panel spec.
                    AnimatedVisibility(
                        visibleState = visibleState,
                        enter = expandHorizontally(animationSpec = panelAnimationSpec<IntSize>())
                            .plus(fadeIn())
                            .plus(scaleIn(
                                animationSpec = panelAnimationSpec<Float>(),
                                initialScale = 0.96f,
                            )),
                        exit = fadeOut(),
                    ) {
                        // emptyLabel is called for every device on each composition, even when the
                        // card has items and never shows the label.
                        DeviceCard(
                            device = device,
                            width = cardWidth,
                            label = emptyLabel(device),
                            selected = device.key == selectedDevice,
                            onSelect = onSelectDevice,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceCard(
    device: DeviceColumn,
    width: Dp,
    label: String,
    selected: Boolean,
    onSelect: ((DeviceColumn) -> Unit)?,
) {
    val shape = RoundedCornerShape(InsetCards.radius)
    // Selection wins over the warning tint, so a selected device with warn set gets the strong
    // border, not the half-transparent warn border.
    val border = when {
        selected -> ConductorChromeTokens.borderStrong
        device.warn -> ConductorChromeTokens.warn.copy(alpha = 0.5f)
        else -> ConductorChromeTokens.border
    }
    val background = if (selected) {
        ConductorChromeTokens.bg2
    } else {
        ConductorChromeTokens.bg1
    }
    // Clipping comes before background and clickable, so the fill and the press feedback follow
    // the rounded shape; the click modifier is added only when onSelect is non-null, otherwise the
    // card ignores clicks.
    Column(
        Modifier.width(width).fillMaxHeight().clip(shape).background(background)
            .border(1.dp, border, shape)
            .then(onSelect?.let { Modifier.clickable { it(device) } }
                ?: Modifier),
    ) {
        DevicePanel(device)
        HDivider()
        if (device.items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
                Text(
                    label,
                    color = ConductorChromeTokens.textFaint,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by their item key, which animateItem relies on to follow rows
                // across list changes; keys must be unique within one device's list, since
                // LazyColumn rejects duplicate keys.
                items(
                    device.items,
                    key = { it.item.key },
                    contentType = { null },
                ) { row ->
                    Row(
                        Modifier.animateItem(
                            fadeInSpec = panelAnimationSpec(),
                            placementSpec = panelAnimationSpec(),
                            fadeOutSpec = panelAnimationSpec(),
                        ).fillMaxWidth().height(34.dp)
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The position slot appears only when the row has a position, so rows
                        // without one lose the 20dp column and their content starts further left.
                        row.position?.let {
                            Text(
                                "$it",
                                modifier = Modifier.width(20.dp),
                                color = ConductorChromeTokens.textFaint,
                                fontSize = 11.sp,
                                textAlign = TextAlign.End,
                            )
                        }
                        ChainRow(row.item)
                        MonoText(row.item.moduleName, ConductorChromeTokens.textFaint)
                    }
                }
            }
        }
    }
}

@Composable
private fun DevicePanel(column: DeviceColumn) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a device, a warning icon takes the place of the platform icon and the title
            // becomes a fixed message.
            column.device
                ?.let { PlatformIcon(it.platform, size = 16.dp) }
                ?: Icon(ConductorIcons.warning, size = 14.dp, tint = ConductorChromeTokens.warn)
            // Using weight with fill = false lets a long title shrink and ellipsize on a narrow
            // card without stretching a short one.
            Text(
                column.device?.let { describeDevice(it) } ?: "No picked device can run",
                modifier = Modifier.weight(1f, fill = false),
                color = ConductorChromeTokens.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count shows column.total, not the size of the items list drawn below.
            MonoText(
                formatCount(column.total, "item"),
                color = ConductorChromeTokens.textDim,
            )
            // The separator dot and the status label appear only when the tag has text, so an
            // empty tag leaves just the count.
            if (column.tag.text.isNotEmpty()) {
                MonoText("·", color = ConductorChromeTokens.textFaint)
                StatusLabel(column.tag)
            }
        }
    }
}
