/*
 * Provides the dark text fields of the chrome. TextInput wraps BasicTextField and turns either a
 * hardware Enter press or the IME Done action into onSubmit. It draws its frame through
 * InputFrame, which shows a faint placeholder under the editable text while the value is empty.
 * SearchInput is TextInput fixed to one line, optionally adding an accessibility description to
 * the caller's modifier. The field is controlled: the caller owns value and must feed each change
 * back through onValueChange, or typing has no visible effect.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the typed text and the placeholder, so both render at the same size; the placeholder
 * only swaps the colour.
 */
private val inputStyle = TextStyle(color = ConductorChromeTokens.text, fontSize = 13.sp)

/** Dark text field; Enter calls [onSubmit]. */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean = true,
    placeholder: String = "",
    onSubmit: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onPreviewKeyEvent {
            // The preview handler runs before the field sees the key. Returning true consumes
            // Enter, so Enter submits instead of inserting a newline even when singleLine is
            // false. Only KeyDown is matched, so one press fires onSubmit once and not again on
            // key up.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { onSubmit(); true } else false
        },
        textStyle = inputStyle,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        cursorBrush = SolidColor(ConductorChromeTokens.indigo),
        decorationBox = { inner -> InputFrame(value, placeholder, inner) },
    )
}

/** Single-line filter field. */
@Composable
fun SearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    contentDescription: String? = null,
) = TextInput(
    value, onValueChange, placeholder = placeholder,
    modifier = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription },
)

@Composable
private fun InputFrame(value: String, placeholder: String, inner: @Composable () -> Unit) {
    val shape = ConductorChromeTokens.shape
    Box(
        Modifier.clip(shape).background(ConductorChromeTokens.bg0)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder appears only when the value is empty and a placeholder was given. The
        // Box stacks it beneath inner, so the cursor is drawn over it.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            BasicText(placeholder, style = inputStyle.copy(color = ConductorChromeTokens.textFaint))
        }
        // inner is the editable text supplied by BasicTextField. Compose requires the decoration
        // box to call it exactly once, or the field neither shows nor takes input.
        inner()
    }
}
