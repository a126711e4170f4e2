/*
 * Draws a clickable link in one of two color states and passes its link string to optional click
 * and long-click callbacks. setPressed only changes the field that updateDrawState reads, so the
 * text must be redrawn before the new state shows.
 */
package cat.face.links.spans

import android.text.TextPaint
import android.view.View

open class LinkSpan(val link: String,
                    val linkColor: Int = DEFAULT_LINK_COLOR,
                    val linkPressedColor: Int = DEFAULT_PRESSED_LINK_COLOR,
                    val linkPressedBgColor: Int = DEFAULT_PRESSED_BG_LINK_COLOR,
                    val onClick: ((link: String) -> Unit)? = null,
                    val onLongClick: ((link: String) -> Unit)? = null
) : LongClickableSpan() {

    private var pressed = false

    fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    override fun updateDrawState(tp: TextPaint) {
        super.updateDrawState(tp)

        // Both states drop the underline; only the pressed state sets a background color.
        if (!pressed) {
            tp.color = linkColor
            tp.isUnderlineText = false
        } else {
            tp.color = linkPressedColor
            tp.bgColor = linkPressedBgColor
            tp.isUnderlineText = false
        }
    }

    /**
     * The view is ignored, and nothing happens when onClick is null.
     */
    override fun onClick(v: View?) {
        onClick?.invoke(link)
    }

    // Runs the long click callback, if any, and reports whether one was set
    override fun onLongClick(): Boolean {
        onLongClick?.invoke(link)
        return onLongClick != null
    }

    companion object {
        const val DEFAULT_LINK_COLOR = -12220186
        const val DEFAULT_PRESSED_LINK_COLOR = -12094296
        const val DEFAULT_PRESSED_BG_LINK_COLOR = 575108264
    }

}
