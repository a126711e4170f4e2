/*
 * Sets a TextView's typeface from the cached asset fonts when its fontFamily attribute equals one
 * of three string resources; any other or missing value leaves the typeface as it is.
 */
package cat.face.ui

import android.util.AttributeSet
import android.widget.TextView

private val textViewAttrArray = intArrayOf(android.R.attr.fontFamily)

fun TextView.initFont(attrs: AttributeSet?) {
    // Using textViewStyle as the default style attribute also picks up a fontFamily set through
    // the theme, not only in the layout attrs.
    val array = context.obtainStyledAttributes(
        attrs, textViewAttrArray, android.R.attr.textViewStyle, 0)

    array.getString(0)?.let {
        when (it) {
            context.getString(R.string.font_montserrat) -> {
                setTypeface(Fonts.getMontserratRegular(context))
            }

            context.getString(R.string.font_montserrat_semi_bold) -> {
                setTypeface(Fonts.getMontserratSemiBold(context))
            }

            context.getString(R.string.font_montserrat_bold) -> {
                setTypeface(Fonts.getMontserratBold(context))
            }

            else -> {
            }
        }
    }
    // Recycled after the read, since the TypedArray is not used again.
    array.recycle()
}
