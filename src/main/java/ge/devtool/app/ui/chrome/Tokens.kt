/*
 * Holds the dark-theme constants the chrome draws with: background steps bg0 to bg4, borders, text
 * shades, status and platform colours, translucent badge colours and corner shapes. Everything is
 * a read-only value except pillShape, which builds a new shape on each call.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dark-theme colours and shapes of the app chrome. */
object ConductorChromeTokens {
    val bg0 = Color(0xFF0E0F12)
    val bg1 = Color(0xFF15171C)
    val bg2 = Color(0xFF1C1F25)
    val bg3 = Color(0xFF262A31)
    val bg4 = Color(0xFF31363E)
    val border = Color(0xFF2C3038)
    val borderStrong = Color(0xFF3E444F)
    val text = Color(0xFFECEEF2)
    val textDim = Color(0xFFB6BCC6)
    val textMuted = Color(0xFF979EAA)
    val textFaint = Color(0xFF7C838F)
    val warn = Color(0xFFF5A524)
    val fail = Color(0xFFEF4444)
    val indigo = Color(0xFF818CF8)
    val indigoDim = Color(0xFF4F54B0)
    val accentBg = Color(0xFF1E2042)
    val primary = Color(0xFF4F46E5)
    val ios = Color(0xFF5AC8FA)
    val android = Color(0xFF3DDC84)

    /** Pill (badge) background/foreground pairs. */
    object PillBg {
        // Same RGB as warn but with a low alpha, so the badge fill lets the surface beneath show
        // through.
        val warn = Color(0x33F5A524)
        val warnFg = Color(0xFFFBBF24)
        val indigoFg = Color(0xFFA5B4FC)
    }

    val shape: Shape = RoundedCornerShape(8.dp)
    /**
     * The 50 is a percentage, so each corner radius is half the shorter side and both ends come
     * out fully round.
     */
    fun pillShape(): Shape = RoundedCornerShape(50)
    val radius: Dp = 12.dp
}

/** Inset card metrics. */
object InsetCards {
    /**
     * Follows the chrome radius, so changing ConductorChromeTokens.radius changes inset cards as
     * well.
     */
    val radius: Dp = ConductorChromeTokens.radius
}
