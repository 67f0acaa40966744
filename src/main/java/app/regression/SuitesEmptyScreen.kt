/*
 * Renders the screen shown when there are no suites: a header, a row of numbered tip cards and a
 * button that calls the onNew callback. The public composable walks the private tips list and
 * hands each entry, with its 1-based position, to tipCard, which draws one bordered card. The only
 * state is the scroll state remembered by the outer box. The uiId tags mark the content column and
 * the button's wrapper.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

/**
 * Suites empty state: an icon, a headline and subtitle, a row of numbered tips and a button to
 * create the first suite. The content is capped at 640dp wide and centred in the scrollable area.
 */
@Composable
internal fun suitesEmptyState(
    onNew: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scroll comes before padding, so the 24dp inset scrolls with the content. The centred box
    // keeps the column in the middle when it fits and lets it scroll when it is taller than the
    // viewport.
    Box(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 640dp cap stops the tip cards from stretching across wide windows. Top arrangement
        // stacks the children in order, with the spacers setting the gaps.
        Column(Modifier.widthIn(max = 640.dp).uiId("home.suites.empty"), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(ConductorChromeTokens.accentBg), Alignment.Center) {
                Icon(ConductorIcons.suite, null, 22.dp, ConductorChromeTokens.indigo)
            }
            Spacer(Modifier.height(16.dp))
            Text("Group your tests into suites", color = ConductorChromeTokens.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(
                "A suite runs every scenario and chain with its tags, on your devices or on CI, in one go.",
                color = ConductorChromeTokens.textDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(20.dp))
            // height(IntrinsicSize.Max) makes the row as tall as its tallest card. Each card's
            // fillMaxHeight then matches that height, so cards with one-line and two-line examples
            // line up.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) splits the width left after the 10dp gaps equally among the cards. i
                // + 1 numbers the three tips 1, 2 and 3.
                tips.forEachIndexed { i, tip -> tipCard(i + 1, tip, Modifier.weight(1f).fillMaxHeight()) }
            }

            Spacer(Modifier.height(22.dp))
            // CTA sized to its content, not stretched to the column width.
            Box(Modifier.uiId("home.suites.newFirst"), contentAlignment = Alignment.TopStart) {
                PrimaryActionButton("New suite", icon = ConductorIcons.plus, onClick = onNew)
            }
        }
    }
}

/**
 * Draws one tip card with a circular number badge, a title and the example text, centred in a
 * column with 6dp gaps.
 */
@Composable
private fun tipCard(n: Int, tip: SuiteStep, modifier: Modifier) {
    // clip and border share one shape so the outline follows the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // Clip runs before background so the fill is rounded. Padding comes last, so it insets the
    // content inside the border.
    Column(
        modifier.clip(shape).background(ConductorChromeTokens.bg2).border(1.dp, ConductorChromeTokens.border, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(22.dp).clip(CircleShape).background(ConductorChromeTokens.accentBg), Alignment.Center) {
            Text("$n", color = ConductorChromeTokens.indigo, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        }
        // The title is held to one line and ellipsised, so a long title does not change the card's
        // height.
        Text(tip.title, color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Entries flagged mono are drawn with MonoText, which is given only the colour. Other
        // examples are centred 12sp text capped at two lines.
        if (tip.mono) MonoText(tip.example, color = ConductorChromeTokens.textDim)
        else Text(tip.example, color = ConductorChromeTokens.textDim, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * mono defaults to false, so only entries that set it take the MonoText branch.
 */
private data class SuiteStep(val title: String, val example: String, val mono: Boolean = false)
/**
 * List order sets the card order and the badge numbers. With three entries the row shows three
 * equal columns.
 */
private val tips =
    listOf(
        SuiteStep("Tag your tests", "#SMOKE on scenarios and chains"),
        SuiteStep("Name a suite", "Smoke runs every #SMOKE"),
        SuiteStep("Run it anywhere", "--suite Smoke on CI", mono = true),
    )
