/*
 * Compose tests for the suites board on the home screen. They cover cards with item counts, the
 * list of items that no suite covers, making and editing suites, the command popup and the run
 * bar. Each test builds a Home over a fresh copy of the sample project and drives the UI. It then
 * checks visible text, or the project as load reads it back from disk.
 */
package app.regression

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class SuitesJobsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun boardShowsCardsCountsAndUncovered() {
        Home(rule)
        rule.onNodeWithTag("home.suites").assertIsDisplayed()
        // Smoke counts 4 items and Nightly counts 5, and one sample item has no tag that a suite
        // runs.
        rule.onNodeWithText("4 items").assertIsDisplayed()
        rule.onNodeWithText("5 items").assertIsDisplayed()
        rule.onNodeWithText("1 not in any suite: no tag a suite runs.").assertIsDisplayed()
    }

    @Test
    fun emptyBoardOffersTheFirstSuite() {
        // The edit runs before Home loads, so the board opens with no suites.
        Home(rule, TestProject.store { it.copy(suites = emptyList()) })
        rule.onNodeWithTag("home.suites.empty").assertIsDisplayed()
        rule.onNodeWithText("New suite").performClick()
        rule.onNodeWithTag("home.suites.newName").assertIsDisplayed()
    }

    /**
     * Opens the new-suite prompt, types [name] and presses Next, leaving the check of the outcome
     * to the caller.
     */
    private fun Home.newSuite(name: String) {
        rule.onNodeWithText("New suite").performClick()
        type("home.suites.newName", name)
        rule.onNodeWithText("Next").performClick()
    }

    @Test
    fun newSuiteRejectsATakenNameThenOpensTheEditor() {
        val home = Home(rule)
        // " smoke " is refused against Smoke, so the name check ignores spaces at the ends and
        // letter case.
        home.newSuite(" smoke ")
        rule.onNodeWithText("Another suite has this name.").assertIsDisplayed()
        home.type("home.suites.newName", "Auth only")
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithTag("home.suiteEditor").assertIsDisplayed()
    }

    @Test
    fun suiteEditorMergesTagsGroupsMatchesAndAsksBeforeDiscarding() {
        val home = Home(rule)
        home.newSuite("Pay")
        // The typed text holds one tag twice; it is saved once, as PAYMENTS without the hash.
        home.type("home.suiteEditor.tag", "#PAYMENTS, payments").performImeAction()
        rule.onNode(hasText("#PAYMENTS") and hasAnyAncestor(hasTestTag("home.suiteEditor"))).assertIsDisplayed()
        // Grouped by module: the two payment scenarios and the chain under one header.
        rule.onNodeWithText("Payments").assertIsDisplayed()
        rule.onNodeWithText("Refund").assertIsDisplayed()
        rule.onNodeWithText("Log in").assertDoesNotExist()
        // Cancel with unsaved changes asks first, and Save in that prompt stores the suite.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNode(hasText("Save") and hasAnyAncestor(hasTestTag("home.confirmDiscard"))).performClick()
        assertEquals(Suite("Pay", listOf("PAYMENTS")), home.project.load().suites.last())
        // The new Pay suite's card counts 2 items.
        rule.onNodeWithText("2 items").assertIsDisplayed()
    }

    @Test
    fun cardEditRenamesTheSuite() {
        val home = Home(rule)
        rule.onAllNodesWithTag("home.suites.edit").onFirst().performClick()
        // type fills the first text field inside the editor, which holds the suite name.
        home.type("home.suiteEditor", "Smoke all")
        rule.onNodeWithText("Save").performClick()
        assertEquals("Smoke all", home.project.load().suites.first().text)
    }

    @Test
    fun cliPopupCopiesTheSuiteCommand() {
        val home = Home(rule)
        rule.onAllNodesWithTag("home.suites.cliButton").onFirst().performClick()
        rule.onNodeWithTag("home.suites.cli").assertIsDisplayed()
        rule.onNodeWithText("Copy").performClick()
        rule.onNodeWithText("Copied").assertIsDisplayed()
        // The copy goes through Home's copy callback, which records the exact command text.
        assertEquals(listOf("regression --suite \"Smoke\""), home.copied)
    }

    @Test
    fun uncoveredItemIsTaggedFromTheReviewList() {
        val home = Home(rule)
        rule.onNodeWithText("Review").performClick()
        rule.onNodeWithText("Edit avatar").performClick()
        // After edit-avatar is tagged SMOKE, no item is uncovered and Smoke also counts 5 items.
        home.type("home.tagItem", "#SMOKE")
        rule.onNodeWithText("Save").performClick()
        assertEquals(listOf("SMOKE"), home.project.load().scenarios.first { it.id == "edit-avatar" }.tags)
        rule.onNodeWithTag("home.suites.uncovered").assertDoesNotExist()
        rule.onAllNodesWithText("5 items").assertCountEquals(2)
    }

    @Test
    fun runBarOpensTheRunDialogInTheSharedQueueForSeveralDevices() {
        val home = Home(rule)
        rule.onAllNodesWithContentDescription("Pick devices").onFirst().performClick()
        // Adds R58 to the emulator already picked, making two devices.
        rule.onNodeWithText("R58M123ABC · Android 13").performClick()
        // The first click outside the picker closes it.
        rule.onNodeWithText("Run on 2 devices").performClick().performClick()
        home.await("home.regressionRun")
        rule.onNodeWithText("4 items shared by 2 devices").assertIsDisplayed()
    }
}
