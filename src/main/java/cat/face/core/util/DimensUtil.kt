package cat.face.core.util

import android.content.res.Resources

/**
 * Converts dp to pixels with the system display density. Int forms round to the nearest pixel.
 */
object DimensUtil {
    private val density: Float
        get() = Resources.getSystem().displayMetrics.density

    fun dp(value: Int): Int = Math.round(value * density)

    fun dp(value: Float): Float = value * density

    fun dpF(value: Float): Float = value * density

    fun dpToPx(value: Int): Int = dp(value)
}
