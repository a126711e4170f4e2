package cat.face.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * An EditText that takes its typeface from android:fontFamily (see initFont).
 */
open class FaceCatEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {
    init {
        initFont(attrs)
    }
}
