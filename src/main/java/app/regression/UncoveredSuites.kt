/*
 * Shows a one-row banner counting items that no suite picks up, with a "Review" toggle that opens
 * a dropdown listing them. UncoveredSuitesPanel owns the open flag and hands UncoveredSuitesList a
 * wrapped callback that forwards the chosen item's ref and then clears that flag. Choosing an
 * entry therefore both reports it and dismisses the dropdown, and an outside tap or back press
 * clears the flag too. A divider is drawn under the banner whether or not the popup is open.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId

/** Compact "Review" pill + popup listing items no suite covers; the banner stays one row and
 *  the full list opens on demand. Clicking an entry hands its ref to [onSelect] and closes the popup. */
@Composable
fun UncoveredSuitesPanel(list: List<UncoveredItem>, onSelect: (ItemRef) -> Unit) {
    // Remembered only while the panel stays in composition; if it leaves and returns, the popup
    // starts closed again.
    var open by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Popup offsets take pixels, so the 28 dp drop is converted once; at density 2.0 that is 56
    // px, which places the popup just below the 24 dp pill.
    val dropPx = with(density) { 28.dp.roundToPx() }
    Row(
        Modifier.uiId("home.suites.uncovered").fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives the message whatever width the pill leaves and ellipsizes it, so the
        // banner stays one line however large the count.
        Text(
            "${list.size} not in any suite: no tag a suite runs.",
            Modifier.weight(1f), color = ConductorChromeTokens.textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The Popup is anchored to this Box, so its alignment and offset are measured from the
        // pill's bounds rather than from the whole row.
        Box(contentAlignment = Alignment.TopStart) {
            // A second click on the pill closes the popup again.
            PillButton("Review", { open = !open }, height = 24.dp, fontSize = 11.5.sp)
            if (open) {
                // The popup is focusable, which routes back presses and outside taps to
                // onDismissRequest.
                Popup(
                    alignment = Alignment.TopEnd,
                    offset = IntOffset(0, dropPx),
                    onDismissRequest = { open = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    // The selection is reported before the flag clears, so onSelect still runs
                    // while the list is showing.
                    UncoveredSuitesList(list) { onSelect(it); open = false }
                }
            }
        }
    }
    // Placed after the Row, so it appears beneath the banner in the caller's layout.
    HDivider()
}

/** The popup body: one clickable row per uncovered item. */
@Composable
private fun UncoveredSuitesList(list: List<UncoveredItem>, onSelect: (ItemRef) -> Unit) {
    // Clip comes before background and border, so all three share the rounded shape. Scrolling
    // comes before padding, so the padding scrolls with the rows inside the 320 dp cap.
    Column(
        Modifier.uiId("home.suites.uncoveredList").width(300.dp).heightIn(max = 320.dp)
            .clip(RoundedCornerShape(10.dp)).background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(10.dp))
            .verticalScroll(rememberScrollState()).padding(6.dp),
    ) {
        Text("Open one to tag it", Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = ConductorChromeTokens.textDim, fontSize = 11.5.sp)
        // An empty list leaves only the header line in the popup.
        list.forEach { u ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                    .clickable(role = Role.Button) { onSelect(u.ref) }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(u.name, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only CHAIN refs get the extra "chain" label; every other kind shows just its
                // name.
                if (u.ref.kind == ItemKind.CHAIN) MonoText("chain")
            }
        }
    }
}
