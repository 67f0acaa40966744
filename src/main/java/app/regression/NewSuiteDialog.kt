/*
 * Shows a dialog form for naming a new suite and checks the name before handing it on. The draft
 * text and the current error live in remembered state shared by the two private helpers. Typing
 * replaces the draft and clears the error. Submitting validates the draft against the existing
 * names and calls onCreate with the trimmed name only when validation passes.
 */
package app.regression

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

/** Returns an error message for an unusable suite name, or null when the name is fine. */
fun validateSuiteName(name: String, existingNames: List<String>): String? =
    if (name.isBlank()) {
        "Give the suite a name."
    } else if (existingNames.any { it.equals(name.trim(), ignoreCase = true) }) {
        "Another suite has this name."
    } else {
        // Duplicates compare the trimmed name ignoring case, so "  smoke " is rejected when
        // "Smoke" exists.
        null
    }

@Composable
fun NewSuiteForm(existingNames: List<String>, onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // This is keyed on existingNames and onCreate so it never submits against stale values, while
    // draft and error are stable state objects read at call time.
    val onSubmit = remember(existingNames, onCreate) { { submitSuite(existingNames, onCreate, draft, error) } }
    ContentDialog.Panel(width = 420.dp, height = 260.dp, modifier = Modifier.uiId("home.suites.newName"), onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("New suite", color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            val onNameChange = remember { { s: String -> onNameChanged(draft, error, s) } }
            NameInputField(draft.value, "Suite name", onNameChange, onSubmit)
            // While an error is set, it replaces the hint and switches to the fail colour.
            Text(
                error.value ?: "Smoke, Payments, Nightly… Next you pick the tags it runs.",
                color = if (error.value != null) ConductorChromeTokens.fail else ConductorChromeTokens.textFaint,
                fontSize = 11.5.sp,
            )
            // Next is enabled only for a non-blank draft, though submitSuite still rejects blank
            // names itself.
            ActionRow("Next", draft.value.isNotBlank(), onSubmit, onDismiss)
        }
    }
}

private fun submitSuite(
    existingNames: List<String>,
    onCreate: (String) -> Unit,
    draft: MutableState<String>,
    error: MutableState<String?>,
) {
    val message = validateSuiteName(draft.value, existingNames)
    error.value = message
    // The error is written first, so a rejected name leaves its message showing.
    if (message == null) onCreate(draft.value.trim())
}

private fun onNameChanged(draft: MutableState<String>, error: MutableState<String?>, value: String) {
    draft.value = value
    // Each keystroke hides any old error until the next submit.
    error.value = null
}
