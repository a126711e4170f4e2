/*
 * Squares a FrameLayout by measuring it with the width spec in both directions.
 */
package io.ellato.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout kept square: its height follows its width.
 */
class ConstrainedFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is dropped, so the height follows the width even when the
        // parent offers less.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
