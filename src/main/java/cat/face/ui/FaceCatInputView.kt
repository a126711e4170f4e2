package cat.face.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A text field wrapped in a container; input reads and writes its text.
 */
class FaceCatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val inputEditText: FaceCatEditText = FaceCatEditText(context)

    var input: String?
        get() = inputEditText.text?.toString()
        set(value) = inputEditText.setText(value)

    init {
        addView(inputEditText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
