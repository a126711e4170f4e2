package cat.face.links.spans

import android.text.style.ClickableSpan

abstract class LongClickableSpan : ClickableSpan() {
    /**
     * Returns whether the long click was handled.
     */
    abstract fun onLongClick(): Boolean
}
