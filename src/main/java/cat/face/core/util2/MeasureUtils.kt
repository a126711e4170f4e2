/*
 * Builds an EXACTLY measure spec, and shortens counts to plain, "k" or "m" text with at most one
 * decimal.
 */
package cat.face.core.util2

import android.view.View

fun exactSpec(size: Int): Int {
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}

fun getCounterText(count: Long): String {
    if (count < 1000) {
        return count.toString()
    } else if (count < 1000 * 1000) {
        val countThousand = count.toFloat() / 1000f
        val i = count / 1000
        // Values within 0.1 of the whole unit drop the decimal, so 1050 gives "1k". Otherwise 0.05
        // is subtracted before the rounding format, so 1234 → 1.184 → "1.2k". The separator
        // follows the default locale.
        return if (countThousand - i < 0.1) "${i}k"
        else String.format("%.1fk", countThousand - 0.05f)
    } else {
        val countMillion = count.toFloat() / (1000f * 1000f)
        val i = count / (1000 * 1000)
        return if (countMillion - i < 0.1) "${i}m"
        else String.format("%.1fm", countMillion - 0.05f)
    }
}
