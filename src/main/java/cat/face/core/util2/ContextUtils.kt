/*
 * Context extensions that find the hosting Activity, read the theme's accent color and convert a
 * dimension resource to whole pixels.
 */
package cat.face.core.util2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.support.annotation.DimenRes
import android.util.TypedValue

fun Context.toActivitySafe(): Activity? {
    var context: Context = this

    // Peels ContextWrapper layers until an Activity appears, and gives null if the chain ends on a
    // plain Context.
    while (context !is Activity && context is ContextWrapper) {
        context = context.baseContext
    }

    return if (context is Activity) context else null
}

fun Context.fetchAccentColor(): Int {
    val typedValue = TypedValue()
    val a = obtainStyledAttributes(typedValue.data, intArrayOf(android.R.attr.colorAccent))
    // Falls back to 0 when the attribute does not resolve, and the typed array must be recycled
    // after reading.
    val color = a.getColor(0, 0)
    a.recycle()
    return color
}

fun Context.getDimension(@DimenRes resource: Int): Int {
    // Truncates the fractional pixel value instead of rounding it.
    return resources.getDimension(resource).toInt()
}
