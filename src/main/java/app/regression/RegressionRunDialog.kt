/*
 * Renders the body of a regression-run dialog inside RegressionDialog. It has a header with a
 * title and close button, a centered status area, and a footer with Cancel. The errorMessage
 * parameter alone picks the status content: null shows a spinner with a reading note, and any
 * other value shows a warning icon above that text. The function holds no state, so the caller
 * changes the view by recomposing with a new errorMessage.
 */
package app.regression

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.Spinner

// Shows a spinner while the run is being prepared, or the error message once one is known.
@Composable
fun RegressionRunDialog(errorMessage: String?, onClose: () -> Unit) {
    // onClose goes to the wrapper as well as to the header close button and to Cancel, so all
    // three share one exit callback.
    RegressionDialog(onClose) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(start = 16.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(ConductorIcons.play, size = 8.dp, tint = ConductorChromeTokens.indigo)
            Text("Run regression suite", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = ConductorChromeTokens.text, maxLines = 1)
            // The weighted spacer takes up the leftover width, which pushes the close button to
            // the right edge whatever the title's length.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClose, contentDescription = "Close regression run dialog", size = 26.dp) { Icon(ConductorIcons.close, size = 13.dp) }
        }
        HDivider()
        // Calling weight here means the content lambda is laid out in a Column scope. This box
        // fills the height left between the two 50 dp bars and centers its content.
        Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // widthIn caps the status text at 520 dp, so a long error wraps into centered lines
            // instead of spanning the whole dialog.
            Column(
                modifier = Modifier.widthIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only null counts as still preparing. Any non-null message swaps the spinner for
                // the warning branch on the next recomposition.
                if (errorMessage == null) {
                    Spinner(16.dp)
                    Text("Reading the suite and devices…", fontSize = 12.sp, color = ConductorChromeTokens.textDim)
                } else {
                    Icon(ConductorIcons.warning, size = 16.dp, tint = ConductorChromeTokens.warn)
                    Text(
                        errorMessage,
                        fontSize = 12.sp,
                        color = ConductorChromeTokens.warn,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp,
                    )
                }
            }
        }
        HDivider()
        Row(Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            GhostActionButton("Cancel", onClick = onClose)
        }
    }
}
