/*
 * Contract for one kind of link: detect it in text, then span it.
 */
package cat.face.links.handlers

import android.text.SpannableStringBuilder

interface SpanHandler {
    fun hasLinks(text: CharSequence): Boolean

    fun applySpans(builder: SpannableStringBuilder)
}
