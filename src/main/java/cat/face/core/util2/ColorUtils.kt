/*
 * Replaces a color's alpha with a 0..1 fraction and keeps its RGB, so 0.5 gives alpha 127.
 */
package cat.face.core.util2

import android.graphics.Color

fun Int.withAlpha(alpha: Float): Int {
    return Color.argb(
            (alpha * 255).toInt(),
            Color.red(this),
            Color.green(this),
            Color.blue(this)
    )
}
