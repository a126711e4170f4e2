/*
 * Gives link touch handling a text layout, spanned text and redraw.
 */
package cat.face.links

import android.text.Layout

interface LinkableTextContainer {
    val textLayout: Layout?
    val textSpanned: CharSequence?
    fun invalidate()
}
