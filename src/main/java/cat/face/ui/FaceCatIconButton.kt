/*
 * A centred TextView whose icon sits in its top compound drawable slot; its font family comes from
 * layout attributes through initFont.
 */
package cat.face.ui

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * A label with its icon above it.
 */
class FaceCatIconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        initFont(attrs)
    }

    fun setTextResId(@StringRes resId: Int) {
        setText(resId)
    }

    fun setIconResId(@DrawableRes resId: Int) {
        // Passing zero for the other three slots clears any start, end or bottom drawable.
        setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0)
    }
}
