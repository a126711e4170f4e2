/*
 * Finds each match of one regex and asks the subclass for a span over the matched text, skipping
 * any match that an existing ClickableSpan already overlaps. A null span leaves the match bare.
 * hasLinks only checks whether any match exists.
 */
package cat.face.links.handlers

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import java.util.regex.Pattern

/**
 * Puts a span on every match of the pattern, except where a link is already set.
 */
abstract class NotOverlappingLinkHandler(private val pattern: Pattern) : SpanHandler {

    open fun contains(text: CharSequence): Boolean = pattern.matcher(text).find()

    abstract fun createSpan(url: String): Any?

    override fun hasLinks(text: CharSequence): Boolean = contains(text)

    override fun applySpans(builder: SpannableStringBuilder) {
        val matcher = pattern.matcher(builder)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            // getSpans returns every span touching the range, so any overlap at all skips the
            // whole match.
            if (builder.getSpans(start, end, ClickableSpan::class.java).isNotEmpty()) continue
            createSpan(builder.substring(start, end))?.let {
                builder.setSpan(it, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
