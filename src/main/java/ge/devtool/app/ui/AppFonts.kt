/*
 * Holds the app's single shared font family, the platform monospace.
 */
package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily

/** App-wide font families. */
object AppFonts {
    val mono: FontFamily = FontFamily.Monospace
}
