package app.regression

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import ge.devtool.app.HomeScreen
import org.junit.Rule
import org.junit.Test

class HomeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun boardShowsSuiteCardsAndPresets() {
        rule.setContent { HomeScreen(TestProject.store(), TestProject.devices, { _, _, _ -> "" }) {} }
        rule.onNodeWithTag("home.suites").assertIsDisplayed()
        rule.onNodeWithText("4 items").assertIsDisplayed()
        rule.onNodeWithTag("home.presets").assertIsDisplayed()
        rule.onNodeWithText("Two Androids").assertIsDisplayed()
    }
}
