/*
 * Makes a spannable copy of the text and lets every handler add spans to it, but only when some
 * handler reports links; otherwise the input comes back unchanged. After the handlers run, the
 * text under each span found that is longer than 40 characters is cut to 40 characters plus an
 * ellipsis.
 */
package cat.face.links

import android.text.SpannableStringBuilder
import cat.face.links.handlers.SpanHandler

class LinkParser(private vararg val handlers: SpanHandler) {

    /**
     * Empty text returns false before any handler is asked, and one handler reporting links is
     * enough.
     */
    fun containsLinks(text: CharSequence) = text.isNotEmpty() && handlers.any { it.hasLinks(text) }

    fun linkify(text: CharSequence): CharSequence = when {
        // The handlers change only the builder copy, never the caller's text.
        containsLinks(text) -> applyHandlers(SpannableStringBuilder(text))
        else -> text
    }

    private fun applyHandlers(builder: SpannableStringBuilder): SpannableStringBuilder {

        handlers.forEach { it.applySpans(builder) }

        val spans = builder.getSpans(0, builder.length - 1, Any::class.java)
        truncateSpans(builder, spans)
        return builder
    }

    companion object {
        // Shortens the text of spans longer than 40 characters and appends an ellipsis
        private fun truncateSpans(builder: SpannableStringBuilder, spans: Array<out Any>) {
            spans.forEach {
                val spanStart = builder.getSpanStart(it)
                val spanEnd = builder.getSpanEnd(it)
                if (spanEnd - spanStart > 40) {
                    val flags = builder.getSpanFlags(it)
                    val text = builder.subSequence(spanStart, spanEnd).subSequence(0, 40)
                            .toString() + "\u2026"
                    builder.replace(spanStart, spanEnd, text)
                    builder.removeSpan(it)
                    // The span is attached again over the shortened text with its old flags; for
                    // example, a span over 10 to 60 becomes 10 to 51, which is 40 characters plus
                    // the ellipsis.
                    builder.setSpan(it, spanStart, spanStart + text.length, flags)
                }
            }
        }
    }
}
