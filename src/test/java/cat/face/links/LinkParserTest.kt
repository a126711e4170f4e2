/*
 * Checks that LinkParser with a UrlHandler links both a bare host and a full URL, keeping each
 * whole URL as the span's link while the visible text of a long one is cut.
 */
package cat.face.links

import android.text.Spanned
import cat.face.links.handlers.UrlHandler
import cat.face.links.spans.LinkSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkParserTest {
    @Test
    fun urlsBecomeLinkSpansAndLongOnesAreShortenedTo40Characters() {
        val longUrl = "https://example.com/a/very/long/path/that/goes/on/and/on"
        val text = LinkParser(UrlHandler()).linkify("see example.org and $longUrl") as Spanned

        // Sorting by span start puts the spans in text order, so index 1 is the long URL.
        val spans = text.getSpans(0, text.length, LinkSpan::class.java).sortedBy { text.getSpanStart(it) }

        assertEquals(listOf("example.org", longUrl), spans.map { it.link })
        // The URL is 56 characters, so the shown text is its first 40 plus an ellipsis, 41 in all,
        // while the link above keeps all 56.
        assertEquals(longUrl.substring(0, 40) + "\u2026",
                text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString())
    }
}
