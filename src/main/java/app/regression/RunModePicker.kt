/*
 * Renders a segmented control for choosing a run mode. The selector lays out one item per mode,
 * each wrapped in a tooltip showing that mode's description. No selection state is held here: the
 * caller passes the current mode and receives the tapped one through onSelect, so the highlight
 * moves only after the caller updates mode. The row is a selectable group and each item a
 * radio-role selectable, so accessibility services treat the items as one exclusive choice.
 */
package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

@Composable
fun RunModeSelector(mode: RunMode, onSelect: (RunMode) -> Unit) {
  Row(
    modifier = Modifier
      .uiId("home.regressionRun.split")
      .clip(RoundedCornerShape(10.dp))
      .background(ConductorChromeTokens.bg0)
      .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(10.dp))
      .padding(2.dp)
      .selectableGroup(),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Items appear in the order allModes() returns, and tapping the already selected item still
    // calls onSelect.
    RunMode.allModes().forEach { option ->
      ChromeTooltip(text = option.describe()) {
        RunModeItem(
          mode = option,
          selected = option == mode,
          onClick = { onSelect(option) },
        )
      }
    }
  }
}

/**
 * The when has no else branch, so any new RunMode value needs a description here before this
 * compiles.
 */
private fun RunMode.describe(): String = when (this) {
  RunMode.EACH_DEVICE -> "Every item runs on every device. For checks across OS versions and models."
  RunMode.SHARED_QUEUE -> "Each device takes the next item when it is free, so all finish about together."
  RunMode.OWN_LIST -> "Pick a device, then the scenarios or whole modules it runs."
}

@Composable
private fun RunModeItem(mode: RunMode, selected: Boolean, onClick: () -> Unit) {
  val shape = RoundedCornerShape(10.dp)
  // Unselected items keep a transparent 1dp border, so selecting an item does not change its size.
  Box(
    modifier = Modifier
      .height(28.dp)
      .clip(shape)
      .background(if (selected) ConductorChromeTokens.bg3 else Color.Transparent)
      .border(1.dp, if (selected) ConductorChromeTokens.borderStrong else Color.Transparent, shape)
      .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
      .padding(horizontal = 12.dp),
    contentAlignment = Alignment.Center,
  ) {
    // The label is limited to one line, so a long mode label cannot grow past the fixed 28dp
    // height.
    Text(
      text = RunSummaryFormatter.modeLabel(mode),
      color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
    )
  }
}
