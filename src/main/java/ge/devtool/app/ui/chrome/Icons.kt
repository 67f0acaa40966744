/*
 * Maps icon names to classpath PNGs and draws them in Compose. Each IconDef only builds a resource
 * path. loadIcon reads those bytes once per name, decodes them with Skia and keeps the bitmap in a
 * process-wide map. Icon remembers that bitmap per name and paints it at a fixed size through a
 * tint filter.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap

/** An icon backed by the classpath PNG `icons/<name>.png`. */
class IconDef(val name: String) {
    val resourcePath: String get() = "icons/$name.png"
}

/** The app's icon set (placeholder art). */
object ConductorIcons {
    val play = IconDef("play")
    val caret = IconDef("caret")
    val chevron = IconDef("chevron")
    val chevronDown = IconDef("chevronDown")
    val close = IconDef("close")
    val edit = IconDef("edit")
    val trash = IconDef("trash")
    val module = IconDef("module")
    val scenario = IconDef("scenario")
    val pipeline = IconDef("pipeline")
    val terminal = IconDef("terminal")
    val android = IconDef("android")
    val apple = IconDef("apple")
    val plus = IconDef("plus")
    val warning = IconDef("warning")
    val suite = IconDef("suite")
}

/**
 * Keyed by icon name rather than by IconDef instance, so two IconDefs with the same name share one
 * bitmap. Entries are never removed. Kotlin's getOrPut on a concurrent map may run the loader
 * twice under a race, but only one bitmap is kept.
 */
private val iconCache = ConcurrentHashMap<String, ImageBitmap>()

private fun loadIcon(icon: IconDef): ImageBitmap = iconCache.getOrPut(icon.name) {
    // A missing resource makes getResourceAsStream return null, which error turns into an
    // IllegalStateException. use closes the stream after the bytes are read.
    val bytes = IconDef::class.java.classLoader.getResourceAsStream(icon.resourcePath)?.use { it.readBytes() }
        ?: error("Missing icon resource ${icon.resourcePath}")
    org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
}

/** Draws [icon] tinted with [tint] at [size]. */
@Composable
fun Icon(icon: IconDef, contentDescription: String? = null, size: Dp = 16.dp, tint: Color = ConductorChromeTokens.text) {
    // Keyed on the name, so a new IconDef instance with the same name reuses the remembered bitmap
    // instead of calling loadIcon again.
    val bitmap = remember(icon.name) { loadIcon(icon) }
    Image(bitmap, contentDescription, Modifier.size(size), colorFilter = ColorFilter.tint(tint))
}
