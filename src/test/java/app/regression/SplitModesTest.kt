/*
 * Compose tests that render only RegressionCard over a store built by storeOf for the Nightly
 * suite, one run mode per test. Each test checks what the card shows for that mode: modules with
 * platform tags and a filter, the expected split with items that won't run, or per-device lists.
 * nightly calls setContent, so each test calls it once, and it returns the store so that tests can
 * read buildSnapshot after clicking.
 */
package app.regression

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** The three split modes of the Nightly suite, as the run dialog's card shows them. */
class SplitModesTest {
    @get:Rule val rule = createComposeRule()

    private fun nightly(vararg serials: String, mode: RunMode): DeviceSelectionStore {
        val store = storeOf("Nightly", *serials)
        store.changeMode(mode)
        rule.setContent { RegressionCard(store, Modifier.fillMaxSize()) }
        return store
    }

    @Test
    fun eachDeviceListsModulesWithTheirTagsAndFilters() {
        // Only the physical iPhone is selected, so Android-only items carry the no iOS app id tag.
        nightly("00008110-001A", mode = RunMode.EACH_DEVICE)
        // Auth and the module-less group hold only Android items: header and row are each tagged.
        rule.onAllNodesWithText("no iOS app id").assertCountEquals(4)
        // A header click folds its module.
        rule.onNodeWithContentDescription("Auth, open").performClick()
        rule.onNodeWithText("Reset password").assertDoesNotExist()
        // Filtering by pay hides the whole Auth module and keeps Refund.
        rule.onNodeWithContentDescription("Filter the suite").performTextReplacement("pay")
        rule.onNodeWithText("Auth").assertDoesNotExist()
        rule.onNodeWithText("Refund").assertIsDisplayed()
    }

    @Test
    fun sharedQueueShowsTheExpectedSplitAndWhatWontRun() {
        nightly("00008110-001A", "iPhone-15-sim", mode = RunMode.SHARED_QUEUE)
        rule.onNodeWithText("won't run").assertIsDisplayed()
        // Reset password is Android-only, and both picked devices are iOS.
        rule.onNodeWithText("No picked device can run").assertIsDisplayed()
        rule.onNodeWithText("Reset password").assertIsDisplayed()
        // A physical iPhone and a simulator are two queues, so each runs every iOS item.
        rule.onAllNodesWithText("Refund").assertCountEquals(2)
    }

    @Test
    fun ownListsArePickedPerDevice() {
        val store = nightly("R58M123ABC", "00008110-001A", mode = RunMode.OWN_LIST)
        // With R58 selected first, the list for R58 shows first.
        rule.onNodeWithText("Scenarios for R58M123ABC · Android 13").assertIsDisplayed()
        rule.onNodeWithText("Reset password").performClick()
        // Clicking the iPhone inside the manual area moves the focus, and the list, to it.
        rule.onNode(hasText("00008110-001A · iOS 17.4") and hasAnyAncestor(hasTestTag("home.regressionRun.manual"))).performClick()
        rule.onNodeWithText("Scenarios for 00008110-001A · iOS 17.4").assertIsDisplayed()
        rule.onNodeWithText("Refund").performClick()
        // Each device holds only the item clicked while it was focused.
        assertEquals(
            mapOf("R58M123ABC" to listOf("SCENARIO:reset-password"), "00008110-001A" to listOf("SCENARIO:refund")),
            store.buildSnapshot()!!.assignments.keysByDevice,
        )
        rule.onNodeWithText("1 of 3").performClick()
        rule.onNodeWithText("Pay by card").assertDoesNotExist()
    }
}
