package cat.face.ui

import android.content.res.Resources
import cat.face.core.util.DimensUtil

/**
 * dp and sp to pixels with the system display metrics, rounded to the nearest pixel.
 */
object DimenUtils {
    fun dp(value: Int): Int = DimensUtil.dp(value)

    fun dp(value: Float): Int = Math.round(DimensUtil.dp(value))

    fun dpToPx(value: Int): Int = DimensUtil.dpToPx(value)

    fun sp(value: Int): Int = Math.round(value * Resources.getSystem().displayMetrics.scaledDensity)
}

val Int.dp: Int
    get() = DimenUtils.dp(this)

fun Int.dp(): Int = DimenUtils.dp(this)

val Int.sp: Int
    get() = DimenUtils.sp(this)

fun dpToPx(value: Int): Int = DimenUtils.dpToPx(value)
