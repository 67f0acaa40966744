package app.regression

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.SearchInput
import ge.devtool.app.ui.chrome.uiId

/**
 * The picker panel for the focused device: a header with the device and how many scenarios are
 * picked on it, a filter box, and one check-box list of module headers and scenario rows.
 * Nothing is shown when no device is focused or the focused device can't be found.
 */

// ----- HEADER, FILTER INPUT + LIST --------------------------------------

@Composable
fun PickerScreen(store: DeviceSelectionStore) {
    // Nothing is drawn when no device is focused or the repository has no device for that key.
    val device =
        store.focusedSerial
        ?.let { store.repository.findDevice(it) }
        ?: return

    Row(
        Modifier
            .uiId("home.regressionRun.picker")
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PlatformIcon(device.platform, size = 16.dp)
        Text(
            "Scenarios for ${describeDevice(device)}",
            color = ConductorChromeTokens.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // Read from the store by serial rather than counted from the listed rows.
        MonoText(
            "${store.getKeysForDevice(device.serial).size} picked",
            color = ConductorChromeTokens.textDim,
        )
        Spacer(Modifier.weight(1f))
    }
    SearchInput(
        value = store.searchQuery,
        onValueChange = { store.setSearchQuery(it) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp),
        placeholder = "Filter…",
        contentDescription = "Filter the scenarios",
    )

    HDivider()
    val groups =
        PresetGrouper.buildPickerRows(store)
        // An empty list stops here, before the LazyColumn, and shows a message instead.
        if (groups.isEmpty()) {
            // A blank filter means the device itself has nothing to run.
            val filtered = store.searchQuery.isNotBlank()
            DeviceRunSection.EmptyMessage(
                if (filtered) "No matches."
                else "${describeDevice(device)} can't run any item of the suite (no app id for its platform)."
            )
            return
        }
    LazyColumn(Modifier.fillMaxSize()) { populateItems(groups, store, this) }

}

// ----- Module + SCENARIO ROWS --------------------------------------------

/**
 * A module header: a tri-state checkbox (none, some or all of the module's scenarios picked)
 * that hands all of the module's keys to the store, then a chevron, the name and `k of n`.
 * A click on the rest of the line goes to [toggleModule].
 */
@Composable
private fun ModuleRow(store: DeviceSelectionStore,module: ListRow.Module) {
    // The checkbox state comes from the picked count: 0 is Off, the full key count is On, anything
    // else is Indeterminate (2 of 5 shows a dash). With no keys the 0 branch matches first, so the
    // state is Off.
    val checkState =
        when (module.picked) {
            0 -> ToggleableState.Off
            module.keys.size -> ToggleableState.On
            else -> ToggleableState.Indeterminate
        }
    Row(
        Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The checkbox square: tri-state, announced as a checkbox.
        Box(
            Modifier
                .size(22.dp)
                .triStateToggleable(
                    state = checkState,
                    role = Role.Checkbox,
                    onClick = { selectAllInModule(store,module) },
                )
                .semantics { describeModule(module, this) },
            contentAlignment = Alignment.Center,
        ) { SelectionCheck(if (checkState == ToggleableState.Indeterminate) null else checkState == ToggleableState.On) }
        // The rest of the line; the chevron turns when the module is open.
        Row(
            Modifier
                .weight(1f)
                .clickable { toggleModule(store,module) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The chevron is turned 90 degrees while the module is open and left at 0 while it is
            // closed.
            Box(Modifier.rotate(if ( module.open) 90f else 0f)) {
                Icon(
                    ConductorIcons.chevron,
                    size = 12.dp,
                    tint = ConductorChromeTokens.textDim,
                )
            }
            Text(
                module.name,
                color = ConductorChromeTokens.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Shows picked against total, such as "2 of 5", matching the checkbox state above.
            MonoText(
                "${module.picked} of ${module.keys.size}",
                color = ConductorChromeTokens.textDim,
            )
            Spacer(Modifier.weight(1f))
        }
    }
    HDivider()
}

/**
 * A scenario line: the whole line is a checkbox toggle for the scenario on the focused device,
 * showing its check, the scenario itself and the other devices it is also on.
 */
@Composable
private fun ScenarioRow(store: DeviceSelectionStore,scenario: ListRow.Item) {
    // The whole line is one toggle, so a tap anywhere on it, not only on the check, flips the
    // scenario.
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .toggleable(
                value = scenario.picked,
                role = Role.Checkbox,
                onValueChange = { setScenarioChecked(store,scenario, it) },
            )
            .padding(start = 40.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SelectionCheck(scenario.picked)
        ChainRow( scenario.item)
        // The label appears only when another device has this scenario too.
        if (scenario.elsewhere.isNotEmpty()) {
            // Names the other devices that have this scenario too.
            MonoText("also on " + scenario.elsewhere.joinToString { deviceLabel(it) },
                color = ConductorChromeTokens.textDim)
        }
    }
    HDivider()
}

/**
 * A click on the header line, outside the checkbox, sends the module key to the store's toggleModule.
 */
private fun toggleModule(store: DeviceSelectionStore,module: ListRow.Module) {
    store.toggleModule(module.key)
}

/**
 * Always passes all of the module's keys, whatever the checkbox currently shows; the store decides
 * what that does to the picks.
 */
private fun selectAllInModule(store: DeviceSelectionStore,module: ListRow.Module) {
    store.setKeysForFocusedDevice(module.keys)
}

private fun describeModule(module: ListRow.Module,sc: SemanticsPropertyReceiver) {
    sc.contentDescription = "Pick all of ${module.name}"
}

/**
 * The store flips the key for the focused device, so the new state follows from the key alone.
 */
private fun setScenarioChecked(store: DeviceSelectionStore,scenario: ListRow.Item,checked: Boolean) {
    store.toggleKeyForFocusedDevice(scenario.item.key)
}

/**
 * The list key of a row: module keys get a "module:" prefix so they stay apart from the
 * scenario keys.
 */
private fun itemKey(row: ListRow): Any =
    if (row is ListRow.Module) "module:${row.key}" else (row as ListRow.Item).item.key
/**
 * Wraps describeDevice so joinToString can use it as its transform.
 */
private fun deviceLabel(device: ConnectedDevice): CharSequence = describeDevice(device)

private fun populateItems(
    groups: List<ListRow>,
    regressionRunStore: DeviceSelectionStore,
    scope: LazyListScope,
) {
    // Compose rejects duplicate keys, so module keys carry a "module:" prefix that keeps them
    // apart from scenario keys. Stable keys keep each row's state when filtering reshapes the
    // list.
    scope.items (
        count = groups.size,
        key = { itemKey(groups[it]) },
        contentType = { null },
    ) { index ->
        when (val row = groups[index]){
            is ListRow.Module -> ModuleRow(regressionRunStore,row)
            is ListRow.Item -> ScenarioRow(regressionRunStore,row)
        }
    }
}
